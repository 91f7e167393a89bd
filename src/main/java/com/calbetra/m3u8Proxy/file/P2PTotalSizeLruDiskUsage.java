/*
 * Decides which cached video directories may stay once the cache passes its size cap, and whether
 * a download should stop. It groups sibling directories by the timer and hot fields parsed from
 * the name of the first .m3u8 file listed in each directory. init records the current cache file
 * and its vid. accept and isStopDownload compare directories against that current file's timer and
 * hot values and sum the sizes of each group. notify passes directory paths, the stored vid and
 * the force flag to the callback given at construction.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * P2P disk usage policy with a size limit; cached directories are kept or dropped by their timer and popularity (hot).
 */
public class P2PTotalSizeLruDiskUsage extends P2PLruDiskUsage {

    static private String TAG = "pp2pcache_P2PTotalSizeLruDiskUsage";

    /**
     * Cap compared against totalSize and against the summed size of each group; the constructor
     * clamps it, so it is never negative.
     */
    private final long maxSize;
    /**
     * Current cache file set by init and read under the class-wide lock; the .m3u8 in its parent
     * directory supplies the reference timer and hot values.
     */
    private File mCurrentFile;
    /**
     * vid parsed from the current file's name in init and handed to the callback by notify; init
     * with null leaves the previous value in place.
     */
    private String mCurrentVid;
    /**
     * May be null, in which case notify does nothing.
     */
    private DiskUsageCallback mDiskUsageCallback;

    public P2PTotalSizeLruDiskUsage(DiskUsageCallback callback, long maxSize) {
        // A negative cap becomes 0, e.g. -5 gives 0; then totalSize < maxSize cannot hold for a
        // non-negative total, so every call goes on to the group rules.
        this.maxSize = maxSize < 0 ? 0 : maxSize;
        this.mDiskUsageCallback = callback;
    }

    @Override
    protected boolean accept(File file, long totalSize, int userAllocCount) {
        try {
            File currentFile;
            // Snapshot taken under a lock on the class object, which is shared by all instances,
            // so the rest of the call uses one reference even if init runs meanwhile.
            synchronized (P2PTotalSizeLruDiskUsage.class) {
                currentFile = mCurrentFile;
            }

            if (currentFile == null) {
                PLg.e(TAG, "accept(false) currentFile is null.");
                return false;
            }

            if (file == null) {
                PLg.e(TAG, "accept(false) file is null.");
                return false;
            }

            if (ProxyInnerConfig.P2P_DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "accept file : " + file.getName() + " , file modify : " + file.lastModified());
                }
            }

            // Under the cap every file is accepted without touching the disk, e.g. maxSize 100 and
            // totalSize 99 returns true.
            if (totalSize < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "accept(true) totalSize < maxSize totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                    }
                }
                return true;
            }

            // current m3u8 file
            File[] listM3U8Files = currentFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (!TextUtils.isEmpty(name) && name.endsWith(".m3u8"));
                }
            });
            // Only the first .m3u8 name the listing returns is used; without one there is no timer
            // to compare, so the file is refused.
            String currentM3U8File = "";
            if (listM3U8Files != null && listM3U8Files.length > 0) {
                currentM3U8File = listM3U8Files[0].getName();
            }
            if (TextUtils.isEmpty(currentM3U8File)) {
                PLg.e(TAG, "accept(false) currentM3U8File is null.");
                return false;
            }

            // 截取 timer
            String currentTime = P2PProxyCacheUtils.getTypeFromFileName(2, "timer", currentM3U8File);
            // Without a timer no grouping is possible, so the file is refused.
            if (TextUtils.isEmpty(currentTime)) {
                PLg.e(TAG, "accept(false) currentTime is null.");
                return false;
            }
            // A missing or unparsable hot value becomes 0, which switches off the hot grouping
            // below for every directory.
            long currentHot = ProxyUtils.strToLong(P2PProxyCacheUtils.getTypeFromFileName(2, "hot", currentM3U8File), 0);

            // file root dir
            File rootDir = file.getParentFile();
            if (rootDir == null) {
                PLg.e(TAG, "accept(false) rootDir is null.");
                return false;
            }
            // Four groups of sibling directories: timer equal to the current one or not, and hot
            // at least or below the current hot. TreeSet orders and compares File by path, so
            // contains matches by path.
            Set<File> othersDirLists = new TreeSet<>();
            Set<File> sameTimeDirLists = new TreeSet<>();
            Set<File> maxVVCountLists = new TreeSet<>();
            Set<File> minVVCountLists = new TreeSet<>();
            File[] rootFiles = rootDir.listFiles();
            for (File tempFile : rootFiles) {
                if (null == tempFile || !tempFile.isDirectory()) continue;
                File[] m3u8Files = tempFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && name.endsWith(".m3u8"));
                    }
                });

                String m3u8Name = "";
                if (m3u8Files != null && m3u8Files.length > 0) {
                    m3u8Name = m3u8Files[0].getName();
                }

                // A directory with no .m3u8 joins no group, so if it is the file asked about it
                // ends at the final false.
                if (TextUtils.isEmpty(m3u8Name)) continue;

                // hot
                long tempHot = ProxyUtils.strToLong(P2PProxyCacheUtils.getTypeFromFileName(2, "hot", m3u8Name), 0);
                // The timer field parsed from the name is compared as a whole value.
                if (currentTime.equals(P2PProxyCacheUtils.getTypeFromFileName(2, "timer", m3u8Name))) {
                    sameTimeDirLists.add(tempFile);
                } else {
                    othersDirLists.add(tempFile);
                }

                // Hot groups are filled only when both values are positive, e.g. current hot 5
                // puts a directory with hot 5 in the higher group and one with hot 4 in the lower
                // group.
                if (currentHot <= 0 || tempHot <= 0) continue;
                if (tempHot >= currentHot) {
                    maxVVCountLists.add(tempFile);
                } else {
                    minVVCountLists.add(tempFile);
                }
            }

            if (ProxyInnerConfig.P2P_DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "accept sameTimeDirLists.size() " + sameTimeDirLists.size() + " ,othersDirLists.size() " + othersDirLists.size() + " ,maxVVCountLists : " + maxVVCountLists.size() + " ,minVVCountLists : " + minVVCountLists.size());
                }
            }

            // check sameTimeDirLists
            long sameTimeSize = 0;
            // Total size of all same-timer directories, from countTotalSize over each directory's
            // listed files.
            Iterator<File> sameTimeDirIterator = sameTimeDirLists.iterator();
            while (sameTimeDirIterator.hasNext()) {
                sameTimeSize += countTotalSize(Files.getListFiles(sameTimeDirIterator.next()));
            }

            if (ProxyInnerConfig.P2P_DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "accept(false) sameTimeSize " + sameTimeSize + " ,maxSize : " + maxSize);
                }
            }

            // A directory whose timer differs from the current one is refused before any size rule
            // is applied.
            if (othersDirLists.contains(file)) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "accept(false) othersDirLists");
                    }
                }
                return false;
            }

            // If the same-timer group fits, it is kept as a whole: maxSize 100 and sameTimeSize 80
            // accept a same-timer file, while a file in no group falls through to false.
            if (sameTimeSize < maxSize) {
                if (sameTimeDirLists.contains(file)) {
                    if (ProxyInnerConfig.P2P_DEBUG) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "accept(true) sameTimeDirLists");
                        }
                    }
                    return true;
                }
            } else {
                // Otherwise popularity decides: only directories with hot at least the current hot
                // count. With sameTimeSize 120 and biggerSize 90, a lower-hot file is refused and
                // a higher-hot file accepted; if biggerSize reaches 100, every file is refused.
                long biggerSize = 0;
                Iterator<File> biggerVVCountIterator = maxVVCountLists.iterator();
                while (biggerVVCountIterator.hasNext()) {
                    File biggerFile = biggerVVCountIterator.next();
                    biggerSize += countTotalSize(Files.getListFiles(biggerFile));
                }

                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "accept(false) biggerSize : " + biggerSize + " ,maxSize : " + maxSize);
                    }
                }

                if (biggerSize < maxSize) {
                    if (minVVCountLists.contains(file)) {
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "accept(false) minVVCountLists");
                            }
                        }
                        return false;
                    }

                    if (maxVVCountLists.contains(file)) {
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "accept(true) maxVVCountLists");
                            }
                        }
                        return true;
                    }
                }
            }

            if (ProxyInnerConfig.P2P_DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "accept(false) totalSize > maxSize totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "accept exception : " + e.getMessage());
        }
        if (ProxyInnerConfig.P2P_DEBUG) {
            if (PLg.isEnable()) {
                PLg.d(TAG, " default accept(false), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
            }
        }
        return false;
    }

    /**
     * Asks whether fileSize more would break the cap. It returns false, meaning keep downloading,
     * when the whole cache, the same-timer group or the higher-hot group still fits with the
     * addition, and true otherwise.
     */
    @Override
    protected boolean isStopDownload(List<File> cacheFileList, long totalSize, long fileSize, int userAllocCount) {
        try {
            File currentFile;
            synchronized (P2PTotalSizeLruDiskUsage.class) {
                currentFile = mCurrentFile;
            }

            if (currentFile == null) {
                PLg.e(TAG, "isStopDownload(false) currentFile is null.");
                return false;
            }

            // Example: totalSize 70 and fileSize 20 give 90, under a cap of 100, so false is
            // returned at once.
            if (totalSize + fileSize < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "isStopDownload(false) totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                    }
                }
                return false;
            }

            // current m3u8 file
            File[] listM3U8Files = currentFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (!TextUtils.isEmpty(name) && name.endsWith(".m3u8"));
                }
            });
            String currentM3U8File = "";
            if (listM3U8Files != null && listM3U8Files.length > 0) {
                currentM3U8File = listM3U8Files[0].getName();
            }

            // Unlike accept, a missing current .m3u8 or timer here yields true.
            if (TextUtils.isEmpty(currentM3U8File)) {
                PLg.e(TAG, "isStopDownload(true) currentM3U8File is null.");
                return true;
            }

            // 截取 timer
            String currentTime = P2PProxyCacheUtils.getTypeFromFileName(2, "timer", currentM3U8File);
            if (TextUtils.isEmpty(currentTime)) {
                PLg.e(TAG, "isStopDownload(true) currentTime is null.");
                return true;
            }
            long currentHot = ProxyUtils.strToLong(P2PProxyCacheUtils.getTypeFromFileName(2, "hot", currentM3U8File), 0);

            Set<File> sameTimeDirLists = new TreeSet<>();
            Set<File> maxVVCountLists = new TreeSet<>();
            // Only the directories in cacheFileList are scanned, not the whole root, and only the
            // same-timer and higher-hot groups are built; a null list throws and ends in true.
            Iterator<File> cacheIterator = cacheFileList.iterator();
            while (cacheIterator.hasNext()) {
                File tempFile = cacheIterator.next();
                if (!tempFile.isDirectory()) continue;
                File[] listM3U8Files2 = tempFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && name.endsWith(".m3u8"));
                    }
                });

                String m3u8Name = "";
                if (listM3U8Files2 != null && listM3U8Files2.length > 0) {
                    m3u8Name = listM3U8Files2[0].getName();
                }

                if (TextUtils.isEmpty(m3u8Name)) continue;

                // hot
                long tempHot = ProxyUtils.strToLong(P2PProxyCacheUtils.getTypeFromFileName(2, "hot", m3u8Name), 0);
                if (currentTime.equals(P2PProxyCacheUtils.getTypeFromFileName(2, "timer", m3u8Name))) {
                    sameTimeDirLists.add(tempFile);
                }

                if (currentHot <= 0 || tempHot <= 0) continue;
                if (tempHot >= currentHot) {
                    maxVVCountLists.add(tempFile);
                }
            }

            if (ProxyInnerConfig.P2P_DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "isStopDownload sameTimeDirLists.size() " + sameTimeDirLists.size() + " ,maxVVCountLists : " + maxVVCountLists.size());
                }
            }

            // check sameTimeDirLists
            long sameTimeSize = 0;
            Iterator<File> sameTimeDirIterator = sameTimeDirLists.iterator();
            while (sameTimeDirIterator.hasNext()) {
                sameTimeSize += countTotalSize(Files.getListFiles(sameTimeDirIterator.next()));
            }

            // Example: totalSize 95 with fileSize 20 got past the first check, but same-timer 60
            // plus 20 is 80 < 100, so false.
            if (sameTimeSize + fileSize < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "isStopDownload(false) sameTimeSize " + sameTimeSize + " ,appendSize " + fileSize + " ,maxSize : " + maxSize);
                    }
                }
                return false;
            }

            // check maxVVCountLists
            long biggerSize = 0;
            Iterator<File> biggerVVCountIterator = maxVVCountLists.iterator();
            while (biggerVVCountIterator.hasNext()) {
                File biggerFile = biggerVVCountIterator.next();
                biggerSize += countTotalSize(Files.getListFiles(biggerFile));
            }
            // Last chance: with biggerSize 85 and fileSize 20 the sum 105 reaches the cap, so
            // control falls through to true.
            if (biggerSize + fileSize < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "isStopDownload(false) biggerSize : " + biggerSize + " ,appendSize : " + fileSize + " ,maxSize : " + maxSize);
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "isStopDownload exception : " + e.getMessage());
        }

        if (ProxyInnerConfig.P2P_DEBUG) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "default isStopDownload(true), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
            }
        }
        return true;
    }

    @Override
    protected void init(File cacheFile) {
        synchronized (P2PTotalSizeLruDiskUsage.class) {
            if (mCurrentFile != null) {
                mCurrentFile = null;
            }
            mCurrentFile = cacheFile;
        }

        // vid
        if (cacheFile != null) {
            String fileName = cacheFile.getName();

            mCurrentVid = P2PProxyCacheUtils.getTypeFromFileName(1, "vid", fileName);
        }
    }

    /**
     * Forwards to the callback along with the vid stored by the latest non-null init.
     */
    @Override
    protected void notify(ArrayList<String> dirPaths, boolean isForceDel) {
        if (mDiskUsageCallback != null) {
            mDiskUsageCallback.notify(dirPaths, mCurrentVid, isForceDel);
        }
    }

}
