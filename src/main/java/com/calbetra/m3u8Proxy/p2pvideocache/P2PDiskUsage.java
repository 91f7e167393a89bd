/*
 * Decides whether the P2P video cache may start or keep downloading, and how large it may grow,
 * using local storage figures and remotely configured limits. diskUsage sizes the cache. It reads
 * total storage, derives a reserve (DISK_KEEP_SIZE) and picks a percentage from a six-entry bucket
 * list, then writes the results into static fields here and in P2PConstant. checkAvailableStorage
 * and checkContinueDownload call it first, then compare free space minus the reserve with what the
 * cache directory already holds. checkAvailableStorageByPlayingDestroy runs a separate check with
 * its own limit and reserve. Each path can report a disk-usage event through the shared extra map,
 * but only the first report is sent, because a static flag is then cleared.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.PUtils.HardwardInfoUtil;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.file.Files;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class P2PDiskUsage {
    private final static String TAG = "pp2pcache_P2PDiskUsage";
    //总大小
    public static float DISK_TOTAL_SIZE = 0f;

    /**
     * Event payload shared by diskUsage, which clears it and adds three entries, and
     * checkAndSendCacheDiskUsageEvent, which adds the rest and sends it, so a sent map mixes the
     * latest diskUsage run with the sender's own readings.
     */
    private static HashMap<String, String> extra = new HashMap<String, String>();
    //预保留大小
    public static long DISK_KEEP_SIZE = (long) (P2PConstant.P2P_DISK_BYTE * 0.5f);

    /**
     * Size counted in the cache directory by the most recent checkAvailableStorage call that got
     * that far; the other checks do not update it.
     */
    public static long currentUsedSize = 0;

    /**
     * Cleared after the first event is sent and never set back within this class, so at most one
     * disk-usage event leaves from here while the class stays loaded.
     */
    private static boolean CAN_SEND_DISKUSAGE_EVENT = true;
    /**
     * 获取磁盘使用空间信息
     *
     * @return 是否可以开启缓存
     */
    private static boolean diskUsage() {
        // Stays false unless the bucket list has exactly six entries and total size reaches
        // DISK_SIZE_05G; the finally block still clamps the cache size and refreshes extra in
        // those cases and when an exception is thrown.
        boolean canStart = false;
        String buckets = P2PConstant.DISK_USAGE_BUCKET;
        int checkPlatformType = 0;
        boolean isExternalStorage = false;
        float diskTotalSize = 0;

        try {
            //debug用
            buckets = SysProp.get("debug.proxy.pp2p.cache.bucket", "");
            // An empty debug property falls through to cloud config, whose default is
            // P2PConstant.DISK_USAGE_BUCKET.
            if (TextUtils.isEmpty(buckets)) {
                buckets = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.cache.bucket", P2PConstant.DISK_USAGE_BUCKET);
            }
            isExternalStorage = !StorageUtils.isInternalStorage();
            // External storage uses the summed external size, floored at 1 so a zero reading is
            // not kept; internal storage replaces it with total internal memory, with no such
            // floor.
            diskTotalSize = isExternalStorage ? HardwardInfoUtil.getAllExternalStorageSize() : 0;
            diskTotalSize = diskTotalSize > 0 ? diskTotalSize : 1;
            if (!isExternalStorage) {
                diskTotalSize = HardwardInfoUtil.getTotalInternalMemorySize();
            }
            // Selects the platform branch for both the reserve below and the maxSize cap in
            // finally; if an exception strikes before this line it stays 0 and finally uses the
            // max_other key.
            checkPlatformType = P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE;
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "diskUsage checkPlatformType : " + checkPlatformType);

            // Sizes here are in units that become raw sizes when multiplied by P2P_DISK_BYTE, and
            // the logs label them G. If an exception occurs earlier, DISK_TOTAL_SIZE keeps its
            // previous value.
            DISK_TOTAL_SIZE = diskTotalSize;
            //debug预留大小
            String testDkeep = SysProp.get("debug.proxy.pp2p.cache.dremain", "");
            // A debug reserve is taken as it is, skipping the platform percentage floors; only the
            // 0.2 minimum below still applies.
            if (!TextUtils.isEmpty(testDkeep)) {
                DISK_KEEP_SIZE = ProxyUtils.strToLong(testDkeep, (long) (P2PConstant.P2P_DISK_BYTE * 0.5f));
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "diskUsage debug remain : " + testDkeep);
            } else {
                DISK_KEEP_SIZE = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.remain", (long) (P2PConstant.P2P_DISK_BYTE * 0.5f));
                // Platforms 1, 2 and 3 each read their own reserve default (1, 0.8 and 0.8 times
                // P2P_DISK_BYTE), then raise it to a percentage of total size. Example for
                // platform 1 with total 8 and the default 20 percent: 0.2 * 8 = 1.6 exceeds the
                // default of 1, so the reserve becomes 1.6 times P2P_DISK_BYTE.
                if (checkPlatformType == 1) {//magic
                    try {
                        //默认有1G（但还要看最小预留值，看哪个大）
                        DISK_KEEP_SIZE = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.remain_magic", (long) (P2PConstant.P2P_DISK_BYTE * 1f));
                        int DISK_KEEP_SIZE_MIN_PER = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.cache.remain_magic_per", 20);
                        if (DISK_KEEP_SIZE < ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE))) {
                            DISK_KEEP_SIZE = (long) ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE));
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                            PLg.d(TAG, "diskUsage magic DISK_KEEP_SIZE(G) : " + (DISK_KEEP_SIZE / P2PConstant.P2P_DISK_BYTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (checkPlatformType == 2) {//联盟
                    try {
                        //默认有0.8G（但还要看最小预留值，看哪个大）
                        DISK_KEEP_SIZE = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.remain_alliance", (long) (P2PConstant.P2P_DISK_BYTE * 0.8f));
                        // Platforms 2 and 3 read the same remain_magic_per key as platform 1, but
                        // with a default of 10.
                        int DISK_KEEP_SIZE_MIN_PER = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.cache.remain_magic_per", 10);
                        if (DISK_KEEP_SIZE < ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE))) {
                            DISK_KEEP_SIZE = (long) ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE));
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                            PLg.d(TAG, "diskUsage alliance DISK_KEEP_SIZE(G) : " + (DISK_KEEP_SIZE / P2PConstant.P2P_DISK_BYTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (checkPlatformType == 3) {//饭
                    try {
                        //默认有0.8G（但还要看最小预留值，看哪个大）
                        DISK_KEEP_SIZE = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.remain_alifun", (long) (P2PConstant.P2P_DISK_BYTE * 0.8f));
                        int DISK_KEEP_SIZE_MIN_PER = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.cache.remain_magic_per", 10);
                        if (DISK_KEEP_SIZE < ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE))) {
                            DISK_KEEP_SIZE = (long) ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE));
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                            PLg.d(TAG, "diskUsage alifun DISK_KEEP_SIZE(G) : " + (DISK_KEEP_SIZE / P2PConstant.P2P_DISK_BYTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Other platforms keep the general remain value read above and only apply
                        // the remain_per floor, default 10 percent.
                        int DISK_KEEP_SIZE_MIN_PER = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.cache.remain_per", 10);
                        if (DISK_KEEP_SIZE < ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE))) {
                            DISK_KEEP_SIZE = (long) ((DISK_KEEP_SIZE_MIN_PER / 100f) * (DISK_TOTAL_SIZE * P2PConstant.P2P_DISK_BYTE));
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                            PLg.d(TAG, "diskUsage android DISK_KEEP_SIZE(G) : " + (DISK_KEEP_SIZE / P2PConstant.P2P_DISK_BYTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            //最小保留空间
            if (DISK_KEEP_SIZE < P2PConstant.P2P_DISK_BYTE * 0.2f) {
                // Whichever branch ran, the reserve never ends below 0.2 times P2P_DISK_BYTE.
                DISK_KEEP_SIZE = (long) (P2PConstant.P2P_DISK_BYTE * 0.2f);
            }

            // The bucket string must split into exactly six comma-separated percentages, one per
            // size band; any other count leaves canStart false and P2P_CACHE_SIZE unassigned here.
            String[] bucketArray = buckets.split(",");
            int[] totalDiskSizes = new int[6];
            if (bucketArray != null && bucketArray.length == 6) {
                for (int i = 0; i < bucketArray.length; i++) {
                    // An unparseable entry becomes 0 percent, which the clamp in finally later
                    // raises to a cache size of 1.
                    totalDiskSizes[i] = ProxyUtils.strToInt(bucketArray[i], 0);
                }
                // Below DISK_SIZE_05G nothing is assigned and canStart stays false. Otherwise the
                // band picks an index: up to DISK_SIZE_1G uses 0, the bands ending at
                // DISK_SIZE_2G, 5G, 10G and 20G use 1 to 4, and anything larger uses 5. Example:
                // total 16 with entry 4 set to 10 gives 16 * 10 / 100 = 1.6 times P2P_DISK_BYTE.
                if (diskTotalSize < P2PConstant.DISK_SIZE_05G) {

                } else if (diskTotalSize >= P2PConstant.DISK_SIZE_05G && diskTotalSize <= P2PConstant.DISK_SIZE_1G) {
                    P2PConstant.P2P_CACHE_SIZE = (long) ((diskTotalSize * totalDiskSizes[0] / 100f) * P2PConstant.P2P_DISK_BYTE);
                    canStart = true;
                } else if (diskTotalSize > P2PConstant.DISK_SIZE_1G && diskTotalSize <= P2PConstant.DISK_SIZE_2G) {
                    P2PConstant.P2P_CACHE_SIZE = (long) ((diskTotalSize * totalDiskSizes[1] / 100f) * P2PConstant.P2P_DISK_BYTE);
                    canStart = true;
                } else if (diskTotalSize > P2PConstant.DISK_SIZE_2G && diskTotalSize <= P2PConstant.DISK_SIZE_5G) {
                    P2PConstant.P2P_CACHE_SIZE = (long) ((diskTotalSize * totalDiskSizes[2] / 100f) * P2PConstant.P2P_DISK_BYTE);
                    canStart = true;
                } else if (diskTotalSize > P2PConstant.DISK_SIZE_5G && diskTotalSize <= P2PConstant.DISK_SIZE_10G) {
                    P2PConstant.P2P_CACHE_SIZE = (long) ((diskTotalSize * totalDiskSizes[3] / 100f) * P2PConstant.P2P_DISK_BYTE);
                    canStart = true;
                } else if (diskTotalSize > P2PConstant.DISK_SIZE_10G && diskTotalSize <= P2PConstant.DISK_SIZE_20G) {
                    P2PConstant.P2P_CACHE_SIZE = (long) ((diskTotalSize * totalDiskSizes[4] / 100f) * P2PConstant.P2P_DISK_BYTE);
                    canStart = true;
                } else {
                    P2PConstant.P2P_CACHE_SIZE = (long) ((diskTotalSize * totalDiskSizes[5] / 100f) * P2PConstant.P2P_DISK_BYTE);
                    canStart = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "diskUsage exception : " + e.getMessage());
        } finally {
            long diskMaxUseSize = (long) DISK_TOTAL_SIZE;

            long maxSize = 0;

            //debug用
            String testMax = SysProp.get("debug.proxy.pp2p.cache.dmax", "");
            // maxSize caps the cache size. The debug property wins; otherwise the key follows the
            // platform type, each defaulting to 2 times P2P_DISK_BYTE.
            if (!TextUtils.isEmpty(testMax)) {
                maxSize = ProxyUtils.strToLong(testMax, (long) (P2PConstant.P2P_DISK_BYTE * 2f));
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "diskUsage debug maxSize : " + (maxSize / P2PConstant.P2P_DISK_BYTE));
            } else if (checkPlatformType == 1) {
                maxSize = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.max_magic", (long) (P2PConstant.P2P_DISK_BYTE * 2f));
            } else if (checkPlatformType == 2) {
                maxSize = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.max_alliance", (long) (P2PConstant.P2P_DISK_BYTE * 2f));
            } else if (checkPlatformType == 3) {
                maxSize = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.max_alifun", (long) (P2PConstant.P2P_DISK_BYTE * 2f));
            } else {
                maxSize = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.max_other", (long) (P2PConstant.P2P_DISK_BYTE * 2f));
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "maxSize(G) : " + (maxSize / P2PConstant.P2P_DISK_BYTE));
            }
            // Clamps to at least 1 and at most maxSize, so a zero result, or a value left from an
            // earlier call when no band was assigned, is still bounded.
            P2PConstant.P2P_CACHE_SIZE = P2PConstant.P2P_CACHE_SIZE <= 0 ? 1 : P2PConstant.P2P_CACHE_SIZE;
            P2PConstant.P2P_CACHE_SIZE = P2PConstant.P2P_CACHE_SIZE >= maxSize ? maxSize : P2PConstant.P2P_CACHE_SIZE;
            // On internal storage the bucket-derived size is discarded, and the clamp above no
            // longer applies. The configured internal maximum (default 0.1 times P2P_DISK_BYTE) is
            // used instead, capped at 0.4; a configured 0.6 becomes 0.4.
            if (!isExternalStorage) {
                long internalCacheSize;

                long defaultInternalMaxSize = (long) (P2PConstant.P2P_DISK_BYTE * 0.1);
                long codeMaxSize = (long) (P2PConstant.P2P_DISK_BYTE * 0.4);
                //内置存储时限制缓存大小
                String testInternalMax = SysProp.get("debug.proxy.pp2p.cache.inmax", "");
                if (!TextUtils.isEmpty(testInternalMax)) {
                    internalCacheSize = ProxyUtils.strToLong(testInternalMax, defaultInternalMaxSize);
                } else {
                    internalCacheSize = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.internal.max", defaultInternalMaxSize);
                }

                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "diskUsage internalCacheSize : " + internalCacheSize + ", code max size:" + codeMaxSize);
                internalCacheSize = internalCacheSize > codeMaxSize ? codeMaxSize : internalCacheSize;
                P2PConstant.P2P_CACHE_SIZE = internalCacheSize;

            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "diskUsage P2PConstant.P2P_CACHE_SIZE(1) : " + (P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE) + " (G) ,P2PConstant.DISK_USAGE_BUCKET : " + buckets +
                        " diskTotalSize : " + diskTotalSize + " (G) ,canStart : " + canStart + " ,isExternal : " + isExternalStorage);
            // Resets the payload so keys from an earlier run do not carry over;
            // checkAndSendCacheDiskUsageEvent adds the remaining keys.
            extra.clear();
            extra.put("pp2p_cache_disk_external", String.valueOf(isExternalStorage));
            extra.put("pp2p_cache_disk_total", String.valueOf(diskTotalSize));
            extra.put("pp2p_cache_disk_can_start", String.valueOf(canStart));
        }
        return canStart;
    }

    /**
     * 判断是否有磁盘空间可存
     *
     * @return true：可以下载，false：不可以下载
     */
    public static boolean checkAvailableStorage(File saveDir) {
        // realStart only feeds the log; canStart is what gets returned and reported, and every
        // branch sets both the same way.
        boolean realStart = false;
        boolean canStart = true;//初始为true

        long saveDirCurrentSize = 0;
        try {
            // The early returns still run the finally block, but the event they send first clears
            // the send flag, so the finally call then sends nothing.
            if (saveDir == null) {
                PLg.e(TAG, "checkAvailableStorage saveDir is null, false.");
                checkAndSendCacheDiskUsageEvent(false, true, false, 0);
                return false;
            }
            // diskUsage recomputes DISK_KEEP_SIZE and P2P_CACHE_SIZE on every call, so the values
            // used below are fresh.
            if (!diskUsage()) {
                PLg.e(TAG, "checkAvailableStorage diskUsage, false.");
                checkAndSendCacheDiskUsageEvent(false, false, true, 0);
                return false;
            }
            //预留空间
            long adJustDisk = DISK_KEEP_SIZE;

            // listFiles() returns null for a path that is not a readable directory. The resulting
            // exception is caught and sets canStart to false.
            saveDirCurrentSize = Files.countTotalSizeDir(Arrays.asList(saveDir.listFiles()));

            currentUsedSize = saveDirCurrentSize;

            // Free space is scaled by P2P_DISK_BYTE before it is compared with the raw reserve and
            // directory size.
            float diskFreeSize = StorageUtils.freeUsedSize();  //获取空闲空间空间

            // Room that can still be written while leaving the reserve untouched; negative when
            // free space is already below the reserve.
            float canUsed = diskFreeSize * P2PConstant.P2P_DISK_BYTE - adJustDisk;

            // Shrinks the cache limit to what already sits in the directory plus the room left.
            // Example, all times P2P_DISK_BYTE: 0.3 cached, 1.5 free and a reserve of 1 give
            // canUsed 0.5, so a limit of 1 becomes 0.8.
            if (canUsed > 0 && saveDirCurrentSize + canUsed < P2PConstant.P2P_CACHE_SIZE) {
                P2PConstant.P2P_CACHE_SIZE = (long) (saveDirCurrentSize + canUsed);//将实际磁盘状态，及缓存大小更新
            }

            if (canUsed <= 0) {
                // With the reserve breached, caching still goes on if the directory holds more
                // than the shortfall and more than 0.5 times P2P_DISK_BYTE is free. The limit then
                // falls below the current size: 0.8 free, reserve 1 and 0.5 cached give canUsed
                // -0.2 and a limit of 0.3.
                if (saveDirCurrentSize > 0 && (saveDirCurrentSize + canUsed) > 0 && diskFreeSize * P2PConstant.P2P_DISK_BYTE > (long) (P2PConstant.P2P_DISK_BYTE * 0.5f)) {	//已缓存大小, 还能再缓存
                    P2PConstant.P2P_CACHE_SIZE = (long) (saveDirCurrentSize + canUsed);//将实际磁盘状态，及缓存大小更新
                    realStart = true;
                    canStart = true;
                } else {
                    // Otherwise caching is refused and part of the cache is cleared to recover
                    // space.
                    realStart = false;
                    canStart = false;
                    //空间不足，清理部分缓存
                    P2PProxyCacheUtils.clearPartCache();
                }
            } else {
                //代表还能再缓存
                realStart = true;
                canStart = true;
            }
            if (PLg.isEnable())
                PLg.d(TAG, "checkAvailableStorage P2PConstant.P2P_CACHE_SIZE(2) : " + (P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE) + " (G) ,adJustDisk : " + (adJustDisk / P2PConstant.P2P_DISK_BYTE) + " (G), saveDirCurrentSize : " + (saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE) + " (G) ,diskFreeSize : " + ((diskFreeSize * P2PConstant.P2P_DISK_BYTE) / P2PConstant.P2P_DISK_BYTE) + " (G) ,canUsed : " + (canUsed / P2PConstant.P2P_DISK_BYTE) + " (G) ,realStart : " + realStart);
            if (ProxyInnerConfig.DEBUG && PLg.isEnable())
                PLg.d(TAG, "checkAvailableStorage saveDirCurrentSize(G) : " + (saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE) + " saveDir : " + ((saveDir != null) ? saveDir.getAbsolutePath() : "empty dri"));
        } catch (Exception e) {
            e.printStackTrace();
            canStart = false;
        } finally {
            // Reports the outcome only if no event has been sent yet.
            checkAndSendCacheDiskUsageEvent(canStart, false, false, saveDirCurrentSize);
        }
        return canStart;
    }

    /**
     * 判断是否可以继续下载
     *
     * @param saveDir 缓存目录
     * @return true：可以继续下载，false：不可以
     */
    public static boolean checkContinueDownload(File saveDir) {
        // Returns true only after every gate passes: a directory, a successful diskUsage, the
        // continue switch and no server control. There is no finally block, so only the first two
        // gates report events.
        boolean realStart = false;
        try {
            if (saveDir == null) {
                PLg.e(TAG, "checkContinueDownload saveDir is null, false.");
                checkAndSendCacheDiskUsageEvent(false, true, false, 0);
                return realStart;
            }
            if (!diskUsage()) {
                PLg.e(TAG, "checkContinueDownload diskUsage, false.");
                checkAndSendCacheDiskUsageEvent(false, false, true, 0);
                return realStart;
            }
            String dc = SysProp.get("debug.proxy.pp2p.cache.dc", "");
            // The switch is on only for the exact string true, taken from the debug property or
            // else from cloud config, whose default is empty, so it is off by default.
            boolean continueDownload = "true".equals(TextUtils.isEmpty(dc) ? CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.cache.dcontinue", "") : dc);
            if (!continueDownload) {
                PLg.e(TAG, "checkContinueDownload continueDownload, false.");
                return realStart;
            }
            // When the server controls hot downloads, this method returns false.
            boolean isServerCtl = P2PHotVidMTop.getHotDownloadCtlByServer();
            if (isServerCtl) {
                PLg.e(TAG, "checkContinueDownload isServerCtl, true.");
                return realStart;
            }
            //预留空间
            long adJustDisk = DISK_KEEP_SIZE;

            // A directory that cannot be listed makes Arrays.asList throw, and the catch turns
            // that into false.
            long saveDirCurrentSize = Files.countTotalSizeDir(Arrays.asList(saveDir.listFiles()));

            float diskFreeSize = StorageUtils.freeUsedSize();  //获取空闲空间空间

            float canUsed = diskFreeSize * P2PConstant.P2P_DISK_BYTE - adJustDisk;

            // Continuing needs the cached size to stay under half the room above the reserve.
            // Example, all times P2P_DISK_BYTE: 3 free and a reserve of 1 give canUsed 2, so the
            // directory must hold less than 1. P2P_CACHE_SIZE is not changed after diskUsage.
            if (canUsed > 0 && saveDirCurrentSize < canUsed / 2) {
                realStart = true;
            } else {
                realStart = false;
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "checkContinueDownload P2PConstant.P2P_CACHE_SIZE(2) : " + (P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE) + " (G) ,adJustDisk : " + (adJustDisk / P2PConstant.P2P_DISK_BYTE) + " (G), saveDirCurrentSize : " + (saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE) + " (G) ,diskFreeSize : " + ((diskFreeSize * P2PConstant.P2P_DISK_BYTE) / P2PConstant.P2P_DISK_BYTE) + " (G) ,canUsed : " + (canUsed / P2PConstant.P2P_DISK_BYTE) + " (G) ,realStart : " + realStart + " ,dcontinue : " + continueDownload);
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "checkContinueDownload saveDirCurrentSize(G) : " + (saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE) + " saveDir : " + ((saveDir != null) ? saveDir.getAbsolutePath() : "empty dri"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realStart;
    }

    /**
     * 判断是否有磁盘空间可存
     *
     * @return true：可以下载，false：不可以下载
     */
    public static boolean checkAvailableStorageByPlayingDestroy(File saveDir) {
        // Skips diskUsage, so DISK_KEEP_SIZE and P2P_CACHE_SIZE are not recomputed; it works on
        // P2P_PLAY_DESTROY_CACHE_SIZE with its own reserve.
        boolean canStart = true;//初始为true

        long saveDirCurrentSize = 0;
        try {
            if (saveDir == null) {
                PLg.e(TAG, "checkAvailableStorage saveDir is null, false.");
                // Reports false, matching the return value. The finally block sends nothing
                // more, because the flag has already been cleared.
                checkAndSendCacheDiskUsageEvent(false, true, false, 0);
                return false;
            }

            // Any non-empty debug ldisk value sets the limit to 0 instead of the configured
            // low.disk size, whose default is 0.28 times P2P_DISK_BYTE.
            String strDisk = SysProp.get("debug.proxy.pp2p.cache.ldisk", "");
            //debug用
            if (TextUtils.isEmpty(strDisk)) {
                P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.low.disk", (long) (0.28f * P2PConstant.P2P_DISK_BYTE));
            } else {
                P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE = 0;
            }

            long adJustDisk = 0;
            // Likewise, any non-empty debug ldisk.rem leaves the reserve at 0; otherwise it comes
            // from low.remain, default 0.1 times P2P_DISK_BYTE.
            String strRem = SysProp.get("debug.proxy.pp2p.ldisk.rem", "");
            if (TextUtils.isEmpty(strRem)) {
                adJustDisk = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.pp2p.cache.low.remain", (long) (P2PConstant.P2P_DISK_BYTE * 0.1f));
            }

            saveDirCurrentSize = Files.countTotalSizeDir(Arrays.asList(saveDir.listFiles()));

            float diskFreeSize = StorageUtils.freeUsedSize();  //获取空闲空间空间

            float canUsed = diskFreeSize * P2PConstant.P2P_DISK_BYTE - adJustDisk;

            // Same shrink as in checkAvailableStorage. With canUsed positive the new limit is
            // positive, so the negative test below is met only by a negative configured value.
            if (canUsed > 0 && saveDirCurrentSize + canUsed < P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE) {
                P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE = (long) (saveDirCurrentSize + canUsed);//将实际磁盘状态，及缓存大小更新
            }

            if (P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE < 0) {
                canStart = false;
            } else {
                canStart = true;
            }

            // Being at or past the reserve refuses caching whatever the limit is.
            if (canUsed <= 0) {
                canStart = false;
            }

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "checkAvailableStorage P2PConstant.P2P_CACHE_SIZE(2) : " + (P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE) + " (G) ,adJustDisk : " + (adJustDisk / P2PConstant.P2P_DISK_BYTE) + " (G), saveDirCurrentSize : " + (saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE) + " (G) ,diskFreeSize : " + ((diskFreeSize * P2PConstant.P2P_DISK_BYTE) / P2PConstant.P2P_DISK_BYTE) + " (G) ,canUsed : " + (canUsed / P2PConstant.P2P_DISK_BYTE) + " (G) ,realStart : " + canStart);
            if (ProxyInnerConfig.DEBUG && PLg.isEnable())
                PLg.d(TAG, "checkAvailableStorage saveDirCurrentSize(G) : " + (saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE) + " saveDir : " + ((saveDir != null) ? saveDir.getAbsolutePath() : "empty dri"));
        } catch (Exception e) {
            e.printStackTrace();
            canStart = false;
        } finally {
            // Reports only if no event has gone out yet; the keep and will-use figures in the
            // payload come from the last diskUsage run, not from this check.
            checkAndSendCacheDiskUsageEvent(canStart, false, false, saveDirCurrentSize);
        }
        return canStart;
    }

    /**
     * isEmpty marks the null-directory case and isFailed the diskUsage failure. Apart from the
     * directory size, the reported sizes come from static fields.
     */
    private static void checkAndSendCacheDiskUsageEvent(boolean realStart, boolean isEmpty, boolean isFailed, float saveDirCurrentSize) {
        if (CAN_SEND_DISKUSAGE_EVENT) {
            extra.put("pp2p_cache_disk_real_start", String.valueOf(realStart));
            extra.put("pp2p_cache_hot_dir_info", String.valueOf(isEmpty));
            extra.put("pp2p_cache_disk_failed", String.valueOf(isFailed));
            extra.put("pp2p_cache_disk_total", String.valueOf(DISK_TOTAL_SIZE));
            // Overwrites the external and total entries that diskUsage put in extra with the
            // current readings.
            boolean isExternalStorage = !StorageUtils.isInternalStorage();
            extra.put("pp2p_cache_disk_external", String.valueOf(isExternalStorage));

            float diskFreeSize = 0;
            // Free space is not read in the null-directory case and is reported as 0.
            if (!isEmpty) {
                diskFreeSize = StorageUtils.freeUsedSize();  //获取空闲空间空间
            }
            float externalAll = 0;
            float internalAll = 0;
            float externalFree = 0;
            float internalFree = 0;
            // The storage in use takes DISK_TOTAL_SIZE and the free reading. When caching is on
            // external storage, internal figures are queried separately so both sides are
            // reported.
            if (StorageUtils.isInternalStorage()) {
                internalAll = DISK_TOTAL_SIZE;
                internalFree = diskFreeSize;
            } else {
                externalAll = DISK_TOTAL_SIZE;
                externalFree = diskFreeSize;
                internalFree = HardwardInfoUtil.getAvailableInternalMemorySize();
                internalAll = HardwardInfoUtil.getTotalInternalMemorySize();
            }
            extra.put("pp2p_cache_disk_external_all", String.valueOf(externalAll));
            extra.put("pp2p_cache_disk_internal_all", String.valueOf(internalAll));
            extra.put("pp2p_cache_disk_external_free", String.valueOf(externalFree));
            extra.put("pp2p_cache_disk_internal_free", String.valueOf(internalFree));
            extra.put("pp2p_cache_disk_free", String.valueOf(diskFreeSize));

            // Keep, will-use and used sizes are divided by P2P_DISK_BYTE to match the units of
            // DISK_TOTAL_SIZE and the free readings.
            extra.put("p2p_cache_disk_keep_size", String.valueOf((DISK_KEEP_SIZE / P2PConstant.P2P_DISK_BYTE)));
            extra.put("pp2p_cache_disk_will_used", String.valueOf((P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE)));
            extra.put("pp2p_cache_has_used", String.valueOf((saveDirCurrentSize / P2PConstant.P2P_DISK_BYTE)));

            // Sent with a fixed error code and event id. The flag is cleared only after the send
            // call returns, so an exception from it leaves sending enabled.
            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99854", extra);
            CAN_SEND_DISKUSAGE_EVENT = false;

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "checkAndSendCacheDiskUsageEvent, isExternal: " + isExternalStorage +
                        ", realStart:" + realStart + ", dirIsEmpty:" + isEmpty + ", diskFreeSize:" + diskFreeSize +
                        ", saveDirCurrentSize:" + saveDirCurrentSize + ", diskKeepSize:" + DISK_KEEP_SIZE + ", p2pCacheSize:" + P2PConstant.P2P_CACHE_SIZE);
        }
    }
}
