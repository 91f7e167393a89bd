// Stand-in for the PCDN SDK manager: there is no PCDN network, so every URL stays on the CDN.
package com.edge.pcdn;

import android.content.Context;

public class g {

    /**
     * Nothing to start without a PCDN network; 0 as a start that went through.
     */
    public static int a(Context context, String type, String key, String a, String b, String c) {
        return 0;
    }

    /**
     * The URL as given: the stream is served by the CDN itself.
     */
    public static String a(String type, String url) {
        return url;
    }
}
