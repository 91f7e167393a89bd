/*
 * Lists the five supported HTTP methods. lookup matches a name ignoring case, so "get" gives GET,
 * and returns null for an unknown or null name.
 */
package com.calbetra.m3u8Proxy;

public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD;

    public static HttpMethod lookup(String method) {
        HttpMethod[] methods = values();
        int length = methods.length;

        for(int i = 0; i < length; ++i) {
            HttpMethod m = methods[i];
            if(m.toString().equalsIgnoreCase(method)) {
                return m;
            }
        }

        return null;
    }
}
