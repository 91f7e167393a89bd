/*
 * Spills fully downloaded TS segments from memory to files in an "exb" cache directory. Limits
 * apply to total bytes, bytes written per day and the number of saved segments. init() runs lazily
 * once: it picks external cache storage, with an optional fallback to internal storage, deletes
 * leftover files, and loads the persisted daily usage. save writes a segment and records its path
 * under a key hash, while the release methods delete one file or all files for a hash and lower
 * the counters. DISK_SIZE and TS_COUNT live only in memory, while DAILY_DISK_SIZE and its day
 * survive restarts through shared preferences.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class ExtendedBuffer {
    private static final String TAG = "ExtendedBuffer";

    /**
     * Set once, on the first init(); after that, init() only reports whether a directory was
     * obtained.
     */
    private static volatile boolean INIT = false;
    private static boolean INTERNAL_STORAGE = false;
    private static File BUFFER_DIR = null;
    /**
     * Maps a key hash to the absolute paths saved for it; changed only under the class lock.
     */
    private static SparseArray<HashSet<String>> SAVEDFILES = new SparseArray<>();
    /**
     * Maps a saved absolute path to the size added to DISK_SIZE for it.
     */
    private static final ConcurrentHashMap<String, Long> SAVEDSIZES = new ConcurrentHashMap<>();

    private static long DISK_SIZE = 0;

    /**
     * Day number counted from the epoch, shifted by RuntimeConfig.TIME_ZONE_OFFSET.
     */
    private static int LAST_SAVE_DATE = 0;
    private static long DAILY_DISK_SIZE = 0;
    private static int TS_COUNT = 0;

    private static SharedPreferences DISK_USED = null;

    private static boolean init() {
        // Unlocked fast path; the check is repeated inside the lock so only one thread performs
        // setup.
        if (INIT) {
            return BUFFER_DIR != null;
        }

        synchronized (ExtendedBuffer.class) {
            if (INIT) {
                return BUFFER_DIR != null;
            }

            createDirLocked(true);

            // Internal storage is tried only when external storage failed and the backup flag is
            // on. In every other case, leftover files in the internal "exb" directory are deleted
            // instead.
            if ((BUFFER_DIR == null) && RuntimeConfig.GREEDIER_PP2P_USING_DATA_BLOCK_AS_BACKUP) {
                if (PLg.isEnable()) {
                    PLg.w(TAG, "will using internal storage");
                }
                createDirLocked(false);
                INTERNAL_STORAGE = BUFFER_DIR != null;
            } else {
                File dir = new File(ProxyConfig.sContext.getCacheDir(), "exb");
                if (dir.exists() && dir.isDirectory()) {
                    File[] filesB = dir.listFiles();
                    int countFilesB = filesB != null ? filesB.length : 0;
                    for (int i = 0; i < countFilesB; i++) {
                        File file = filesB[i];
                        boolean result = file.delete();
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "delete previous unused filesB[" + i + "]=" + file.getName() + "; result=" + result);
                        }
                    }
                }
            }

            // Only the day and the daily byte count are restored. The total size and count start
            // at zero because the buffer directory was just emptied.
            DISK_USED = ProxyConfig.sContext.getSharedPreferences("today_disk_used", Context.MODE_PRIVATE);
            try {
                int date = DISK_USED.getInt("last_date", 0);
                long size = DISK_USED.getLong("last_use", 0);
                LAST_SAVE_DATE = date;
                DAILY_DISK_SIZE = size;
            } catch (Throwable ignored) {

            }

            INIT = true;
            return (BUFFER_DIR != null);
        }
    }

    private static void createDirLocked(boolean externalStorage) {
        File base = externalStorage ?
                StorageUtils.getCacheDirectory(ProxyConfig.sContext, true) : ProxyConfig.sContext.getCacheDir();
        File dir = new File(base, "exb");
        // A plain file named "exb" is removed so the directory can be created in its place.
        if (dir.exists() && !dir.isDirectory()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdir();
        }
        // BUFFER_DIR is set only when the directory exists, and every file in it is deleted
        // because no saved paths are known at startup.
        if (dir.exists()) {
            BUFFER_DIR = dir;
            File[] files = BUFFER_DIR.listFiles();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++) {
                File file = files[i];
                boolean result = file.delete();
                if (PLg.isEnable()) {
                    PLg.d(TAG, "delete previous unused files[" + i + "]=" + file.getName() + "; result=" + result);
                }
            }
        }
    }

    public static boolean isInternalStorage() {
        return INTERNAL_STORAGE;
    }

    public static boolean available() {
        return init();
    }

    public static int tsCount() {
        return TS_COUNT;
    }

    public static boolean tsCountAvailable() {
        // The lower bound also rejects a negative count.
        return (TS_COUNT < RuntimeConfig.GREEDIER_PP2P_MAX_TS_COUNT) && (TS_COUNT >= 0);
    }

    public static boolean diskAvailable() {
        return (DISK_SIZE < RuntimeConfig.GREEDIER_PP2P_MAX_DISK);
    }

    public static boolean dailyDiskAvailable() {
        return (DAILY_DISK_SIZE < RuntimeConfig.GREEDIER_PP2P_MAX_DISK_DAILY);
    }

    public static long availableDiskSize() {
        // Remaining daily quota, capped at the total-disk limit and floored at 0. Example: daily
        // limit 500 with 200 used gives 300, or 100 if the disk limit is 100; with 600 used it
        // gives 0.
        long result = RuntimeConfig.GREEDIER_PP2P_MAX_DISK_DAILY - DAILY_DISK_SIZE;
        if (result > RuntimeConfig.GREEDIER_PP2P_MAX_DISK) {
            result = RuntimeConfig.GREEDIER_PP2P_MAX_DISK;
        } else if (result <= 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns the absolute path of the written file, or null when setup failed, the segment is
     * incomplete, a limit blocks it (unless force is set) or writing threw.
     */
    public static String save(int hash, TsMemoryFile ts, boolean force) {
        if (!init()) {
            return null;
        }

        File file = null;
        FileOutputStream fos = null;
        String result = null;
        try {
            if ((ts == null) || !ts.isDownloaded()) {
                return null;
            }

            // Example: a 10-byte segment with 4-byte blocks gives limit 2, rem 2 and count 3, so
            // exactly three blocks must be present.
            int limit = ts.mFileSize / TsMemoryPool.fileSize();
            int rem = ts.mFileSize % TsMemoryPool.fileSize();
            int count = limit + (rem > 0 ? 1 : 0);
            if (count != ts.mSmall.size()) {
                PLg.e(TAG, "invalid save, key=" + hash + "; ts=" + ts);
                return null;
            }

            // day number in the configured time zone, used to reset the daily quota
            long nowDate = (System.currentTimeMillis() + RuntimeConfig.TIME_ZONE_OFFSET) / (24 * 60 * 60 * 1000);
            // On a new day the daily counter is reset and the new day is persisted before the
            // quota check.
            if (nowDate != LAST_SAVE_DATE) {
                LAST_SAVE_DATE = (int) nowDate;
                DAILY_DISK_SIZE = 0;
                try {
                    DISK_USED.edit().putInt("last_date", LAST_SAVE_DATE).putLong("last_use", DAILY_DISK_SIZE).apply();
                } catch (Throwable ignored) {

                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "save to exb: reset daily disk used");
                }
            }
            if ((DAILY_DISK_SIZE >= RuntimeConfig.GREEDIER_PP2P_MAX_DISK_DAILY) && !force) {
                if (PLg.isEnable()) {
                    PLg.w(TAG, "save to exb[" + ts.mTsIndex + "/" + ts.mRealTsIndex + "]: daily used disk(" + DAILY_DISK_SIZE +
                            ") is more than config(" + RuntimeConfig.GREEDIER_PP2P_MAX_DISK_DAILY + ")");
                }
                return null;
            }
            // Set only after the daily quota check passes. A rejection by the count or disk limit
            // below leaves it true, while a daily-quota rejection leaves it unchanged.
            ts.canSaveToExbLater = true;
            if ((TS_COUNT >= RuntimeConfig.GREEDIER_PP2P_MAX_TS_COUNT) && !force) {
                if (PLg.isEnable()) {
                    PLg.w(TAG, "save to exb[" + ts.mTsIndex + "/" + ts.mRealTsIndex + "]: saved ts count(" + TS_COUNT +
                            ") is more than config(" + RuntimeConfig.GREEDIER_PP2P_MAX_TS_COUNT + ")");
                }
                return null;
            }
            if ((DISK_SIZE >= RuntimeConfig.GREEDIER_PP2P_MAX_DISK) && !force) {
                if (PLg.isEnable()) {
                    PLg.w(TAG, "save to exb[" + ts.mTsIndex + "/" + ts.mRealTsIndex + "]: used disk(" + DISK_SIZE +
                            ") is more than config(" + RuntimeConfig.GREEDIER_PP2P_MAX_DISK + ")");
                }
                return null;
            }

            // The hash, segment index and current millisecond keep file names distinct when the
            // same segment is saved twice.
            String name = "" + hash + "_" + ts.mTsIndex + "_" + System.currentTimeMillis();
            file = new File(BUFFER_DIR, name);
            fos = new FileOutputStream(file);
            // Full blocks are written whole; the last block contributes only its first rem bytes.
            for (int i = 0; i < limit; i++) {
                ts.mSmall.get(i).saveTo(fos);
            }
            if (rem > 0) {
                ts.mSmall.get(limit).saveTo(fos, 0, rem);
            }
            fos.close();
            result = file.getAbsolutePath();

            // Counters and the path set change only after the file is fully written and closed.
            synchronized (ExtendedBuffer.class) {
                DISK_SIZE += ts.mFileSize;
                DAILY_DISK_SIZE += ts.mFileSize;
                ++TS_COUNT;

                try {
                    // Only the daily total is persisted.
                    DISK_USED.edit().putLong("last_use", DAILY_DISK_SIZE).apply();
                } catch (Throwable ex) {

                }


                HashSet<String> set = SAVEDFILES.get(hash);
                if (set == null) {
                    set = new HashSet<>();
                    SAVEDFILES.put(hash, set);
                }
                set.add(result);
                SAVEDSIZES.put(result, (long) ts.mFileSize);
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "save to exb: name=" + name + "; used=" + TS_COUNT + "/" + DISK_SIZE + "/" + DAILY_DISK_SIZE);
            }
            return result;
        } catch (Throwable ex) {

        }
        // Reached only when something in the try threw. The stream is closed and the partial file
        // removed.
        ts.canSaveToExbLater = false;
        ProxyUtils.safeClose(fos);
        if ((file != null) && file.exists()) {
            file.delete();
        }
        return result;
    }

    /**
     * Every path returns false, so callers learn nothing from the result.
     */
    public static boolean release(int hash, TsMemoryFile ts, int length) {
        if (!init()) {
            return false;
        }

        long release = 0;
        File file = null;
        String name = null;
        try {
            name = ts.tsFilePath;
            if (TextUtils.isEmpty(name)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "release exb: invalid name=" + name + "; release=" + release + "; remain=" + TS_COUNT + "/" + DISK_SIZE + "/" + DAILY_DISK_SIZE);
                }
                return false;
            }

            file = new File(name);
            // The caller's length is used when the file is already gone; otherwise the actual file
            // size is used.
            release = length;
            if (file.exists()) {
                release = file.length();
                file.delete();
            }

            synchronized (ExtendedBuffer.class) {
                HashSet<String> set = SAVEDFILES.get(hash);
                if (set != null) {
                    // Counters drop only when the path is registered under this hash; otherwise
                    // the released size is zeroed and affects only the log line. DAILY_DISK_SIZE
                    // is never reduced, so the daily quota counts bytes written, not bytes held.
                    if (set.contains(name)) {
                        set.remove(name);
                        SAVEDSIZES.remove(name);

                        DISK_SIZE -= release;
                        --TS_COUNT;
                        if (TS_COUNT < 0) {
                            TS_COUNT = 0;
                        }
                    } else {
                        release = 0;
                    }
                } else {
                    release = 0;
                }
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "release exb: name=" + name + "; release=" + release + "; remain=" + TS_COUNT + "/" + DISK_SIZE + "/" + DAILY_DISK_SIZE);
            }
        } catch (Throwable ex) {

        }
        return false;
    }
    /**
     * Drops every file saved under the hash. The map entry is removed under the lock, and the
     * files are deleted outside it.
     */
    public static void release(int hash) {
        if (!init()) {
            return;
        }
        HashSet<String> set;
        synchronized (ExtendedBuffer.class) {
            set = SAVEDFILES.get(hash);
            SAVEDFILES.delete(hash);
        }
        if (set != null) {
            long release = 0;
            int count = 0;
            for (String name : set) {
                try {
                    File file = new File(name);
                    Long saved = SAVEDSIZES.remove(name);
                    if (file.exists()) {
                        // Existing files add their actual size; missing files add the size
                        // recorded when they were saved. Every path lowers TS_COUNT.
                        release += file.length();
                        file.delete();
                    } else if (saved != null) {
                        release += saved;
                    }
                    ++count;
                } catch (Throwable ex) {

                }
            }

            synchronized (ExtendedBuffer.class) {
                DISK_SIZE -= release;

                TS_COUNT -= count;
                if (TS_COUNT < 0) {
                    TS_COUNT = 0;
                }
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "release exb with key=" + hash + "; release=" + count + "/" + release + "; remain=" + TS_COUNT + "/" + DISK_SIZE + "/" + DAILY_DISK_SIZE);
            }
        }
    }
}
