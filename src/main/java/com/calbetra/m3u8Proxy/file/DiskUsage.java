package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.io.IOException;

/**
 * 磁盘缓存策略
 */
public interface DiskUsage {

    /**
     * Called when a cache file was written, so the policy can trim the directory it lies in.
     */
    void touch(File file) throws IOException;
}
