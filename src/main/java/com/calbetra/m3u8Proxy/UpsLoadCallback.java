package com.calbetra.m3u8Proxy;

import java.util.Map;

/**
 * Answer of UpsWrapper.fetchM3U8List: video id to m3u8 URL, empty when nothing was found.
 */
public interface UpsLoadCallback {
    void upsLoad(Map<String, String> m3u8List);
}
