/*
 * Applies a plain size cap to the cache, with no exemptions for pushed videos. accept keeps an
 * entry only while the running total is below the cap, and isStopDownload stops a download once
 * the current total plus the requested size would reach it. init records the current file and
 * reads a vid from its name, and notify passes that vid to the callback together with the delete
 * list. If init has not been given a non-null file, notify passes a null vid.
 */
package com.calbetra.m3u8Proxy.file;

import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class P2PPlayDestroyLruDiskUsage extends P2PLruDiskUsage{

    private final long maxSize;
    private File mCurrentFile;
    private DiskUsageCallback mDiskUsageCallback;
    private String mCurrentVid;
    private static String TAG = "pp2pcache_P2PPlayDestroyLruDiskUsage";

    /**
     * A negative cap is clamped to 0, so accept then returns false for any non-negative total and
     * isStopDownload returns true.
     */
    public P2PPlayDestroyLruDiskUsage(DiskUsageCallback diskUsageCallback, long maxSize) {
        if (maxSize < 0) {
            maxSize = 0;
        }
        this.maxSize = maxSize;
        mDiskUsageCallback = diskUsageCallback;
    }

    protected boolean accept(File path, long totalSize, int number) {
        try {
            // Strict comparison: with maxSize 100, a total of 99 is accepted and a total of 100 is
            // not.
            if (totalSize < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "accept(true) totalSize < maxSize totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "accept exception : " + e.getMessage());
        }
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, " default accept(false), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
        return false;
    }

    protected boolean isStopDownload(List<File> fileList, long totalSize, long needSize, int number) {
        try {
            // Example: totalSize 80 and needSize 20 with maxSize 100 gives 100, which is not below
            // 100, so the download stops.
            if ((totalSize + needSize) < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "isStopDownload(false) totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "isStopDownload exception : " + e.getMessage());
        }
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, "default isStopDownload(true), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
        return true;
    }

    protected void init(File currentFile) {
        // The lock is on the class, so it is shared by every instance rather than held per object;
        // mCurrentVid is written outside it.
        synchronized (P2PPlayDestroyLruDiskUsage.class) {
            if (mCurrentFile != null) {
                mCurrentFile = null;
            }
            mCurrentFile = currentFile;
        }
        if (currentFile != null) {
            mCurrentVid = P2PProxyCacheUtils.getTypeFromFileName(1, "vid", currentFile.getName());
        }
    }

    protected void notify(ArrayList<String> deleteList, boolean appendSuccess) {
        // mCurrentVid may still be null, or left over from an earlier init, when this runs.
        if (mDiskUsageCallback != null) {
            mDiskUsageCallback.notify(deleteList, mCurrentVid, appendSuccess);
        }
    }
}
