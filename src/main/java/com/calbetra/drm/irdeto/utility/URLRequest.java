/*
 * Static request helpers with GET and POST method names, where each entry point takes a
 * URLHandler.
 */
package com.calbetra.drm.irdeto.utility;

import com.calbetra.drm.irdeto.URLHandler;

public class URLRequest {
    public static final String GET = "get";
    public static final String POST = "post";

    public static void syncRequest(String url, Object[] objects, Object o, URLHandler handler) {

    }

    public static void userLogin(String username, String password, URLHandler handler) {

    }
}
