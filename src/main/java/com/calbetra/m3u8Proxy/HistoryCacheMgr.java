/*
 * Process-wide singleton, created lazily through a holder class, wrapping a
 * PreloadTotalSizeLruDiskUsage sized by ProxyConfig.PROXY_KEY_PRELOAD_CACHE_SIZE. onComplete hands
 * each finished file to that disk usage policy via touch. A null file is ignored, and an
 * IOException is printed and swallowed.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.file.DiskUsage;
import com.calbetra.m3u8Proxy.file.PreloadTotalSizeLruDiskUsage;

import java.io.File;
import java.io.IOException;

public class HistoryCacheMgr {
    private DiskUsage diskUsage;

    /**
     * The holder class is initialized on the first getInstance() call, which the JVM performs
     * exactly once even across threads.
     */
    private static class ClassHolder {
        private static HistoryCacheMgr inStance = new HistoryCacheMgr();
    }

    public static HistoryCacheMgr getInstance() {
        return ClassHolder.inStance;
    }

    private HistoryCacheMgr() {
        init();
    }

    private void init() {
        diskUsage = new PreloadTotalSizeLruDiskUsage(ProxyConfig.PROXY_KEY_PRELOAD_CACHE_SIZE);
    }

    public void onComplete(File file) {
        if (file != null) {
            try {
                diskUsage.touch(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
