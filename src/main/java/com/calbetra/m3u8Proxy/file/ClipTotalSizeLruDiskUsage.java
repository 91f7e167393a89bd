/*
 * Size-capped LRU policy: LruDiskUsage deletes a directory's oldest files until their total is at
 * most maxSize.
 */
package com.calbetra.m3u8Proxy.file;

import java.io.File;

/**
 * 剪辑缓存策略：按总大小限制，最旧的文件先删除
 */
public class ClipTotalSizeLruDiskUsage extends LruDiskUsage {

    private final long maxSize;

    public ClipTotalSizeLruDiskUsage(long maxSize) {
        // A negative limit becomes 0, so files are deleted until no bytes remain.
        this.maxSize = maxSize < 0 ? 0 : maxSize;
    }

    @Override
    protected boolean accept(File file, long totalSize, int totalCount) {
        // Inclusive limit, as in the preload policy.
        return totalSize <= maxSize;
    }
}
