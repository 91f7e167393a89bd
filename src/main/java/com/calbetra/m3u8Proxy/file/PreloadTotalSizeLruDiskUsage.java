/*
 * Accepts or refuses a cached preload file by comparing the vid= and ups_ts= values in its
 * absolute path with those of the current file set by init. Two .m3u8 paths compare vid and, for
 * other videos, the playlist's age. Two .ts paths compare vid and timestamp. Paths of differing
 * types are accepted. Going over the cap, or a null or empty file or current path, refuses.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;

/**
 * 预加载通用缓存策略
 */
public class PreloadTotalSizeLruDiskUsage extends LruDiskUsage {

    static private String TAG = "PreloadTotalSizeLruDiskUsage";

    /**
     * Clamped at construction, so never negative.
     */
    private final long maxSize;
    /**
     * Set by init; read by accept without any lock.
     */
    private File mCurrentFile;

    public PreloadTotalSizeLruDiskUsage(long maxSize) {
        this.maxSize = maxSize < 0 ? 0 : maxSize;
    }

    @Override
    protected boolean accept(File file, long totalSize, int userAllocCount) {
        boolean canAccept = false;
        // do/while(false) serves as a block left by break; canAccept only turns true just before a
        // break, so every earlier exit returns false.
        do {
            // Strict comparison: a total equal to the cap, e.g. 100 against 100, still goes on to
            // the path checks.
            if (totalSize > maxSize) break;
            if (file == null) break;
            String filePath = file.getAbsolutePath();

            if (TextUtils.isEmpty(filePath)) break;
            if (mCurrentFile == null) break;
            String currentFilePath = mCurrentFile.getAbsolutePath();

            if (TextUtils.isEmpty(currentFilePath)) break;

            if (PLg.isEnable()) {
                PLg.d(TAG, "accept filePath : " + filePath + " current filePath:" + currentFilePath);
            }

            try {
                do {
                    if (filePath.endsWith(".m3u8") && currentFilePath.endsWith(".m3u8")) {
                        // Each value is looked up with findParam between its key and a |
                        // delimiter; an unparsable timestamp becomes 0.
                        String currentVid = ProxyUtils.findParam(currentFilePath, "vid=", "|", true);
                        long currentUps_ts = ProxyUtils.strToLong(ProxyUtils.findParam(currentFilePath, "ups_ts=", "|", true), 0);
                        String fileUps_vid = ProxyUtils.findParam(filePath, "vid=", "|", true);
                        long fileUps_ts = ProxyUtils.strToLong(ProxyUtils.findParam(filePath, "ups_ts=", "|", true), 0);

                        // Same video with both timestamps positive: an older file is refused, an
                        // equal or newer one accepted, e.g. current 2000 and file 1500 refuse.
                        if (!TextUtils.isEmpty(currentVid) && currentVid.equals(fileUps_vid) && currentUps_ts > 0 && fileUps_ts > 0) {
                            if (fileUps_ts < currentUps_ts) {   //此时当前为oldfile
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "accept m3u8 false, same vid");
                                }
                                canAccept = false;
                                break;
                            }
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "accept m3u8 true, same vid");
                            }
                            canAccept = true;
                            break;
                        }

                        // Other videos, or the same video missing a timestamp, are judged by age
                        // in seconds. Example: now 10000 and ups_ts 9400 give 600, accepted if the
                        // valid time is 1800; a valid time outside 1 to 21599 refuses every file.
                        if (!TextUtils.isEmpty(currentVid) && fileUps_ts > 0) {
                            fileUps_ts = System.currentTimeMillis() / 1000 - fileUps_ts;
                            if (fileUps_ts > 0 && fileUps_ts < ProxyConfig.PROXY_M3U8_VALID_TIME && ProxyConfig.PROXY_M3U8_VALID_TIME > 0 && ProxyConfig.PROXY_M3U8_VALID_TIME < 6 * 60 * 60) {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "accept m3u8 true, not same vid");
                                }
                                canAccept = true;
                                break;
                            }
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "accept m3u8 false, not same vid");
                            }
                            canAccept = false;
                            break;
                        }
                    } else if (filePath.endsWith(".ts") && currentFilePath.endsWith(".ts")) {
                        // Here timestamps are compared without a positivity check, so a file
                        // missing ups_ts (0) against current 500 is refused.
                        String currentVid = ProxyUtils.findParam(mCurrentFile.getAbsolutePath(), "vid=", "|", true);
                        long currentUps_ts = ProxyUtils.strToLong(ProxyUtils.findParam(mCurrentFile.getAbsolutePath(), "ups_ts=", "|", true), 0);
                        String fileUps_vid = ProxyUtils.findParam(filePath, "vid=", "|", true);
                        long fileUps_ts = ProxyUtils.strToLong(ProxyUtils.findParam(filePath, "ups_ts=", "|", true), 0);

                        if (!TextUtils.isEmpty(currentVid) && currentVid.equals(fileUps_vid)) {
                            if (fileUps_ts < currentUps_ts) {   //此时当前为oldfile
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "accept ts false, same vid");
                                }
                                canAccept = false;
                                break;
                            }
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "accept ts true, same vid");
                            }
                            canAccept = true;
                            break;
                        }

                        // Any other video is accepted once the current vid is known; an empty
                        // current vid leaves false.
                        if (!TextUtils.isEmpty(currentVid)) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "accept ts true, not same vid");
                            }
                            canAccept = true;
                            break;
                        }
                    } else {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "accept ts true, not same type file");
                        }
                        canAccept = true;
                        break;
                    }
                } while (false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);
        return canAccept;
    }

    @Override
    protected void init(File cacheFile) {
        if (mCurrentFile != null) {
            mCurrentFile = null;
        }
        mCurrentFile = cacheFile;
    }

}
