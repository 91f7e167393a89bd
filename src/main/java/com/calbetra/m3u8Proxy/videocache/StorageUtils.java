/*
 * Resolves the folder where the proxy keeps its video cache: a "pche" folder under the app's
 * external cache path, or, when that cannot be used and the backup switch is on, a "pche" folder
 * under the app's internal cache. getIndividualCacheDirectory drives the choice. It calls
 * getCacheDirectory for the external root and isUseBackupCache for the switch, and records the
 * outcome in the static INTERNAL_STORAGE flag that isInternalStorage and freeUsedSize read later.
 * Each call also renames a leftover "pp2pcache" folder to "pche". A one-time check guarded by
 * NEED_CHECK_STORAGE clears the internal cache folder.
 */
package com.calbetra.m3u8Proxy.videocache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.HardwardInfoUtil;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;

public final class StorageUtils {
    private static String TAG = "pche_StorageUtils";
    private static final String INDIVIDUAL_DIR_NAME = "pche";

    /**
     * Set only by getIndividualCacheDirectory and true when the folder it picked is the internal
     * one; it is reset to false at the start of each call, so it reflects the latest call.
     */
    private static boolean INTERNAL_STORAGE = false;
    /**
     * Static, so the storage check below runs on the first call in the process and is skipped on
     * later calls.
     */
    private static boolean NEED_CHECK_STORAGE = true;

    /**
     * Returns the external pche folder when it exists or can be made. Otherwise it returns the
     * internal one if the backup switch is on and that folder exists or can be made, and otherwise
     * null. If anything in the try throws, the external path is returned unchecked.
     */
    public static File getIndividualCacheDirectory(Context context) {
        File appCacheDir = null;
        File appCacheDirSub = null;
        File internalCacheDir = null;
        boolean deleteOld = false;
        boolean renamed = false;
        INTERNAL_STORAGE = false;
        try {
            boolean isUseBackupCache = isUseBackupCache();
            // The result is null when storage is not mounted or the folder cannot be made; new
            // File(null, name) then yields the relative path "pche", which the exists and mkdirs
            // checks below handle.
            File cacheDir = StorageUtils.getCacheDirectory(context, true);
            appCacheDirSub = new File(cacheDir, INDIVIDUAL_DIR_NAME);
            File oldRoot = new File(cacheDir, "pp2pcache");
            if (ProxyInnerConfig.P2P_DEBUG) {
                PLg.e(TAG, "getIndividualCacheDirectory  oldDir " + (oldRoot != null ? oldRoot.getAbsolutePath() : "no dir") +
                        " ,old Exist : " + (oldRoot != null ? oldRoot.exists() : " no exist"));
            }
            if (oldRoot != null && oldRoot.exists()) {
                // On failure the old folder is handed to deleteNoUsedDir instead of being kept.
                boolean ret = oldRoot.renameTo(appCacheDirSub);
                // Remembered so the later mkdirs step is skipped when the rename reported success.
                renamed = ret;
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "getIndividualCacheDirectory renamed : " + ret + " ,oldDir : " + oldRoot.getAbsolutePath() + " ,cacheDirSub : " + appCacheDirSub.getAbsolutePath());
                }
                if (!ret) {
                    deleteNoUsedDir(oldRoot);
                }
            }

            if (NEED_CHECK_STORAGE) {
                boolean tryDeleteLastInternalCache = false;
                // Bit sum for the log: 1 = folder already existed, 2 = created just now, 4 =
                // backup switch off. For example, 5 means it existed and backup is off, and 0
                // means creation failed with backup on, the only case that keeps the internal
                // cache.
                int reason = 0;
                //一个原因都删除
                if (!appCacheDirSub.exists()) {
                    if (appCacheDirSub.mkdirs()) {
                        //2.创建成功了
                        tryDeleteLastInternalCache = true;
                        reason += 2;
                    }//else 3.创建失败了--看下一步动作，取到备份cache地址
                } else {
                    //1.已经存在了.尝试删除内部存储的cache
                    tryDeleteLastInternalCache = true;
                    reason += 1;
                }
                //4.没有启用备份cache
                if (!isUseBackupCache) {
                    //未启用备份cache,尝试删除内部的cache
                    tryDeleteLastInternalCache = true;
                    reason += 4;
                }
                if (tryDeleteLastInternalCache) {
                    //移除内部cache
                    File appCacheDirInternal = ProxyConfig.sContext.getCacheDir();
                    File appCacheDirSubInternal = new File(appCacheDirInternal, INDIVIDUAL_DIR_NAME);
                    if (appCacheDirSubInternal.exists()) {
                        // Contents are removed first and then the folder itself.
                        FileUtils.delAllFile(appCacheDirSubInternal.getAbsolutePath());
                        FileUtils.delFile(appCacheDirSubInternal.getAbsolutePath());

                        deleteOld = true;
                    }
                }

                if (PLg.isEnable()) {
                    PLg.i(TAG, "getIndividualCacheDirectory useBackupCache:" + isUseBackupCache + ", tryDeleteLastInternalCache: " + tryDeleteLastInternalCache
                            + ", reason:" + reason + ", has deleted:" + deleteOld);
                }
                NEED_CHECK_STORAGE = false;
            }

            //都不能缓存cache,则缓存到内部存储中
            if (!appCacheDirSub.exists() && isUseBackupCache) {
                File appCacheDirInternal = ProxyConfig.sContext.getCacheDir();
                internalCacheDir = new File(appCacheDirInternal, INDIVIDUAL_DIR_NAME);
                if (internalCacheDir.exists()) {
                    INTERNAL_STORAGE = true;
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                        PLg.i(TAG, "getIndividualCacheDirectory  used exist internal cache: " + internalCacheDir.getAbsolutePath());
                    }
                    //内部存储,不需要创建了
                    return internalCacheDir;
                }
            }
            // Skipped after a successful rename, which leaves appCacheDirSub as the result even if
            // exists returned false.
            if (!appCacheDirSub.exists() && !renamed) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    PLg.e(TAG, "getIndividualCacheDirectory  cacheDirSub no exist : ");
                }
                if (!appCacheDirSub.mkdirs()) {
                    appCacheDirSub = null;
                    if (ProxyInnerConfig.P2P_DEBUG) {
                        PLg.e(TAG, "getIndividualCacheDirectory  cacheDirSub.mkdirs false : ");
                    }
                    //启用了备份cache,且内部存储的cache不是null
                    if (isUseBackupCache && internalCacheDir != null) {
                        if (internalCacheDir.mkdirs()) {
                            INTERNAL_STORAGE = true;
                            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                PLg.i(TAG, "getIndividualCacheDirectory  used internal cache: " + internalCacheDir.getAbsolutePath());
                            }
                        } else {
                            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                PLg.i(TAG, "getIndividualCacheDirectory  internal cache mkdir failed.");
                            }
                            internalCacheDir = null;
                        }
                    }
                } else {
                    appCacheDir = appCacheDirSub;
                }
            } else {
                appCacheDir = appCacheDirSub;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If mkdirs already failed, appCacheDirSub was set to null above, so this can return
            // null.
            appCacheDir = appCacheDirSub;
        }

        // Null falls through when both folders failed or the backup switch is off, so callers must
        // handle a null directory.
        if (appCacheDir == null) {
            appCacheDir = internalCacheDir;
        }
        return appCacheDir;
    }

    /**
     * Returns only the external app cache folder, or null; with preferExternal false or storage
     * not mounted there is no internal fallback.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            externalStorageState = "";
        }
        if (ProxyInnerConfig.P2P_DEBUG) {
            PLg.e(TAG, "getCacheDirectory  externalStorageState : " + externalStorageState);
        }
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            appCacheDir = getExternalCacheDir(context);
        }
        if (ProxyInnerConfig.P2P_DEBUG) {
            if (appCacheDir != null) {
                if (PLg.isEnable()) {
                    PLg.i(TAG, "getCacheDirectory  external appCacheDir path:" + appCacheDir.getAbsolutePath());
                }
            } else {
                if (PLg.isEnable()) {
                    PLg.i(TAG, "getCacheDirectory  external appCacheDir is null.");
                }
            }
        }

        return appCacheDir;
    }

    public static boolean isInternalStorage() {
        return INTERNAL_STORAGE;
    }

    /**
     * Builds <external storage>/Android/data/<package>/cache by hand and creates it if needed;
     * returns null when mkdirs fails.
     */
    private static File getExternalCacheDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            if (ProxyInnerConfig.P2P_DEBUG) {
                PLg.e(TAG, "appCacheDir.no exist");
            }
            if (!appCacheDir.mkdirs()) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    PLg.e(TAG, "appCacheDir.mkdirs false");
                }
                appCacheDir = null;
            }
        }
        return appCacheDir;
    }

    /**
     * Reads free space from whichever storage the last getIndividualCacheDirectory call chose;
     * before any call INTERNAL_STORAGE is false, so external space is reported.
     */
    public static float freeUsedSize() {
        return INTERNAL_STORAGE ? HardwardInfoUtil.getAvailableInternalMemorySize() : HardwardInfoUtil.getAvailaleExternalStorageSize();
    }

    /**
     * Caches the backup switch string; empty means it has not been looked up yet.
     */
    public static String P2P_USING_BACKUP_CACHE = "";

    /**
     * The system property wins over the cloud config, whose default is "false". The result is
     * stored, so later calls skip both lookups unless both returned empty. Only the exact string
     * "true" turns the switch on, so "TRUE" or "1" leave it off.
     */
    public static boolean isUseBackupCache() {
        if (TextUtils.isEmpty(P2P_USING_BACKUP_CACHE)) {
            String debugDir = SysProp.get("debug.pp2p.cache.backup", "");
            if (TextUtils.isEmpty(debugDir)) {
                debugDir = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.cache.backup.dir", "false");
            }
            P2P_USING_BACKUP_CACHE = debugDir;
        }
        return "true".equals(P2P_USING_BACKUP_CACHE);
    }

    /**
     * Catches Throwable so a failed delete never stops the cache lookup.
     */
    private static void deleteNoUsedDir(File file) {
        try {
            if (file != null && file.exists()) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "deleteNoUsedDir : " + file.getAbsolutePath());
                    }
                    FileUtils.delFile(file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
