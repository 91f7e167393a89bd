/*
 * Singleton that hands each finished preload file to a PreloadTotalSizeLruDiskUsage, created once
 * with the ProxyConfig.PROXY_KEY_PRELOAD_CACHE_SIZE limit, so the total size of preload files can
 * be tracked against it.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.file.DiskUsage;
import com.calbetra.m3u8Proxy.file.PreloadTotalSizeLruDiskUsage;

import java.io.File;
import java.io.IOException;

public class PreloadCacheMgr {

    private DiskUsage diskUsage;

    private static class ClassHolder {
        private static PreloadCacheMgr inStance = new PreloadCacheMgr();
    }

    public static PreloadCacheMgr getInstance() {
        return ClassHolder.inStance;
    }

    private PreloadCacheMgr() {
        init();
    }

    private void init() {
        diskUsage = new PreloadTotalSizeLruDiskUsage(ProxyConfig.PROXY_KEY_PRELOAD_CACHE_SIZE);
    }

    /**
     * A null file is ignored, and an IOException from touch is printed but not rethrown to the
     * caller.
     */
    public void onComplete(File file) {
        if(file != null) {
            try {
                diskUsage.touch(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
