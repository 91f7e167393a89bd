/*
 * Contract for storing TS segments locally and managing a local M3U8 copy.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import com.calbetra.m3u8Proxy.TsMemoryFile;

public interface SaveTsData {
    boolean isInit();
    boolean saveTs(final TsMemoryFile file);
    void saveM3U8ToLocal();
    void deleteM3U8File();
    void clear();
}
