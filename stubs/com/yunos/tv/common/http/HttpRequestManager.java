// Stand-in for the host library's HTTP manager: keeps the app-wide OkHttp client and opens
// response bodies.
package com.yunos.tv.common.http;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpRequestManager {
    private static OkHttpClient sClient;

    /**
     * The shared client; until the host installs one, a default one resolving through the pinned
     * host table.
     */
    public static synchronized OkHttpClient b() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder().dns(new HttpDnsLookupHelper(null, true)).build();
        }
        return sClient;
    }

    public static synchronized void a(OkHttpClient client) {
        sClient = client;
    }

    public static synchronized void c() {
        sClient = null;
    }

    /**
     * The body as raw bytes; the charset only matters to readers of text.
     */
    public static InputStream c(Response response, String charset) {
        return response.body().byteStream();
    }
}
