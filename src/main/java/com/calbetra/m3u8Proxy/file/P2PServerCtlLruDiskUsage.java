/*
 * Applies a size cap to the cache but spares videos on a push list, so pushed content can stay
 * even when the cache as a whole is over the cap. The push list is static and shared by all
 * instances. setPushVideoList replaces it, and the constructor fills it from the database only
 * when it is empty. When over the cap, accept and isStopDownload add up only the pushed
 * directories and compare that sum with the cap. Both read the file recorded by init, so init must
 * run first or they fall back to reject and stop. notify forwards deletions tagged with the vid
 * taken in init.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.p2pdb.P2PCacheDao;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PConstant;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class P2PServerCtlLruDiskUsage extends P2PLruDiskUsage{

    private final long maxSize;
    /**
     * Guarded by its own monitor; other locks may be held around it, but only the class lock, and
     * always taken first.
     */
    private static ArrayList<String> mPushVideoList = new ArrayList<String>();
    private File mCurrentFile;
    private DiskUsageCallback mDiskUsageCallback;
    private String mCurrentVid;
    private static String TAG = "pp2pcache_P2PServerCtlLruDiskUsage";

    /**
     * Copies the elements, so later changes to the caller's list do not reach this one.
     */
    public static void setPushVideoList(ArrayList<String> pushVideoList) {
        synchronized (mPushVideoList) {
            mPushVideoList.clear();
            mPushVideoList.addAll(pushVideoList);
        }
    }

    private void addVideoFromDBToList() {
        synchronized (mPushVideoList) {
            // A list set through setPushVideoList before construction is kept; the database is
            // queried only when the list is empty.
            if (mPushVideoList.size() <= 0) {
                P2PProxyCacheUtils.makeTime();
                List<String> hotVideoList = P2PCacheDao.getHotVideoListByPrepush(P2PConstant.HOT_LIST_REQUEST_TIME);
                mPushVideoList.addAll(hotVideoList);
            }
        }
    }

    public P2PServerCtlLruDiskUsage(DiskUsageCallback diskUsageCallback, long maxSize) {
        if (maxSize < 0) {
            maxSize = 0;
        }
        this.maxSize = maxSize;
        mDiskUsageCallback = diskUsageCallback;
        // Every construction while the list is still empty runs the database query again.
        addVideoFromDBToList();
    }


    protected boolean accept(File currentFile, long totalSize, int number) {
        try {
            if (totalSize < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "accept(true) totalSize < maxSize totalSize  : "
                            + totalSize + " ,maxSize : " + maxSize);
                return true;
            }
            // Snapshot of the current file taken under the class lock and of the push list under
            // its own lock, so later checks do not hold either.
            File file;
            ArrayList<String> pushList;
            // Lock order is the class lock, then the list lock; setPushVideoList takes only the
            // list lock, so the two orders cannot deadlock.
            synchronized (P2PServerCtlLruDiskUsage.class) {
                file = mCurrentFile;
                synchronized (mPushVideoList) {
                    pushList = new ArrayList<String>(mPushVideoList);
                }
            }
            // Being over the cap without a prior init means reject, even when the argument file is
            // valid.
            if (file == null) {
                PLg.e(TAG, "accept(false) currentFile is null.");
                return false;
            }
            if (currentFile == null) {
                PLg.e(TAG, "accept(false) file is null.");
                return false;
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "accept file : " + currentFile.getName()
                        + " ,file modify : " + currentFile.lastModified() + " ,pushList:"
                        + P2PProxyCacheUtils.getArrayListContent(pushList));

            // Over the cap, a plain file (not a directory) always falls through to the final
            // false.
            if (currentFile.isDirectory()) {
                // Directory names are read at index 0, unlike index 1 in init and index 2 for m3u8
                // names.
                String pushVid = P2PProxyCacheUtils.getTypeFromFileName(0, "vid", currentFile.getName());
                if (!TextUtils.isEmpty(pushVid) && P2PProxyCacheUtils.checkVidIsContainArray(pushVid, pushList)) {
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                        PLg.d(TAG, "accept(true) totalSize > maxSize totalSize  : "
                                + totalSize + " ,maxSize : " + maxSize + " ,fileName : " + currentFile.getName() + " ,pushVid");

                    File parentFile = currentFile.getParentFile();
                    if (parentFile == null) {
                        PLg.e(TAG, "accept(false) parentFile is null.");
                        return false;
                    }
                    // The siblings include currentFile itself. If listFiles returns null, the set
                    // stays empty, the sum is 0, and the entry is accepted whenever maxSize is
                    // above 0.
                    File[] sameTimePushFiles = parentFile.listFiles();
                    int length = sameTimePushFiles != null ? sameTimePushFiles.length : 0;
                    // TreeSet orders the directories by path and drops duplicates, so each
                    // directory is counted once.
                    Set<File> sameTimeDirSet = new TreeSet<File>();
                    String vid = null;
                    for (int i = 0; i < length; i++) {
                        if (sameTimePushFiles[i] != null && sameTimePushFiles[i].isDirectory()) {
                            vid = P2PProxyCacheUtils.getTypeFromFileName(0, "vid", sameTimePushFiles[i].getName());
                            if (!TextUtils.isEmpty(vid) && P2PProxyCacheUtils.checkVidIsContainArray(vid, pushList)) {
                                sameTimeDirSet.add(sameTimePushFiles[i]);
                            }
                        }
                    }
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                        PLg.d(TAG, "accept file sameTimeDirList:"
                                + P2PProxyCacheUtils.getArrayListContent(new ArrayList<File>(sameTimeDirSet)));

                    long sameTimeSize = 0;
                    for (File dir : sameTimeDirSet) {
                        if(dir != null) {
                            sameTimeSize += countTotalSize(Files.getListFiles(dir));
                        }
                    }
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                        PLg.d(TAG, "accept(true) totalSize > maxSize totalSize  : "
                                + totalSize + " ,maxSize : " + maxSize + " ,sameTimeSize : " + sameTimeSize);

                    // Example: maxSize 500 with a total of 700, where the pushed sibling
                    // directories sum to 300, gives 300 < 500, so the pushed directory is kept
                    // despite the overall overflow.
                    if (sameTimeSize < maxSize) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "accept exception : " + e.getMessage());
        }
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, " default accept(false), totalSize  : " + totalSize + " ,maxSize : " + maxSize);
        return false;
    }


    /**
     * Returns false to let a download go on and true to stop it; any exception ends in true.
     */
    protected boolean isStopDownload(List<File> fileList, long totalSize, long need, int number) {
        try {
            if ((totalSize + need) < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "isStopDownload(false) totalSize  : " + totalSize + " ,maxSize : " + maxSize);
                return false;
            }
            File file;
            ArrayList<String> pushList;
            synchronized (P2PServerCtlLruDiskUsage.class) {
                file = mCurrentFile;
                synchronized (mPushVideoList) {
                    pushList = new ArrayList<String>(mPushVideoList);
                }
            }
            if (file == null) {
                PLg.e(TAG, "isStopDownload(true) currentFile is null.");
                return true;
            }
            // The current m3u8 playlist is looked for next to the current file, in its parent
            // directory.
            File currentResDir = file.getParentFile();
            if (currentResDir == null) {
                PLg.e(TAG, "isStopDownload(true) parentFile is null.");
                return true;
            }

            File[] files = currentResDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !TextUtils.isEmpty(name) && name.endsWith(".m3u8");
                }
            });
            String currentM3U8File = "";
            if (files != null && files.length > 0) {
                // listFiles has no defined order, so with several playlists the first one returned
                // is used.
                currentM3U8File = files[0].getName();
            }
            if (TextUtils.isEmpty(currentM3U8File)) {
                PLg.e(TAG, "isStopDownload(true) currentM3U8File is null.");
                return true;
            }
            // The timer field is only checked for being non-empty; when it is empty, the download
            // stops.
            String currentTime = P2PProxyCacheUtils.getTypeFromFileName(2, "timer", currentM3U8File);
            if (TextUtils.isEmpty(currentTime)) {
                PLg.e(TAG, "isStopDownload(true) currentTime is null.");
                return true;
            }
            Set<File> sameTimeDirLists = new TreeSet<File>();
            // A null fileList leaves the set empty, so the download goes on whenever need alone is
            // below maxSize.
            if (fileList != null) {
                for (File dir : fileList) {
                    if (dir != null && dir.isDirectory()) {
                        File[] dirfiles = dir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return !TextUtils.isEmpty(name) && name.endsWith(".m3u8");
                            }
                        });
                        String  m3u8Name = "";
                        if (dirfiles != null && dirfiles.length > 0) {
                            m3u8Name = dirfiles[0].getName();
                        }

                        if (!TextUtils.isEmpty(m3u8Name)) {
                            // Here the vid comes from the playlist inside each directory, at index
                            // 2, not from the directory name.
                            String vid = P2PProxyCacheUtils.getTypeFromFileName(2, "vid", m3u8Name);
                            if (!TextUtils.isEmpty(vid) && P2PProxyCacheUtils.checkVidIsContainArray(vid, pushList)) {
                                sameTimeDirLists.add(dir);
                            }
                        }
                    }
                }
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "isStopDownload sameTimeDirLists.size() " + sameTimeDirLists.size() + ",pushList:" + P2PProxyCacheUtils.getArrayListContent(pushList));

            long sameTimeSize = 0;
            for (File dir : sameTimeDirLists) {
                sameTimeSize += countTotalSize(Files.getListFiles(dir));
            }

            // Example: sameTimeSize 300 with need 150 and maxSize 500 gives 450 < 500, so the
            // download continues even though the overall total is over the cap.
            if ((sameTimeSize + need) < maxSize) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "isStopDownload(false) sameTimeSize " + sameTimeSize + " ,appendSize " + need + " ,maxSize : "
                            + maxSize);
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
        // The class lock is shared by all instances, and accept and isStopDownload read
        // mCurrentFile under it; mCurrentVid is set outside the lock.
        synchronized (P2PServerCtlLruDiskUsage.class) {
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
        // mCurrentVid is null until init has received a non-null file.
        if (mDiskUsageCallback != null) {
            mDiskUsageCallback.notify(deleteList, mCurrentVid , appendSuccess);
        }
    }
}
