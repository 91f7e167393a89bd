// Stand-in for the host library's DNS helper: hands out the one HTTP-DNS resolver of the process.
package com.yunos.tv.common.utils;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.c;

public class DnsUtils {
    private static c sService;

    public static synchronized c a(Context context) {
        if (sService == null) {
            sService = new c();
        }
        return sService;
    }
}
