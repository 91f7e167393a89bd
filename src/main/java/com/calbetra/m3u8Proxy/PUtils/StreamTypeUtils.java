package com.calbetra.m3u8Proxy.PUtils;

/**
 * The stream type of a playlist or segment url.
 */
public class StreamTypeUtils {

    // the quality is the url's type parameter, "" without one
    public static String getQualityByUrl(String url) {
        return ProxyUtils.findParam(url, "type=", "&", true);
    }
}
