/*
 * Copies the ts segments of one video and quality into its own subdirectory under a root cache
 * directory while playback runs, but only when every config, storage, region, quality and
 * time-window check in initCache passes. The constructor fills the fields and runs initCache,
 * which sets the init flag and creates the subdirectory and its LRU disk usage. saveM3U8ToLocal
 * has to succeed before saveTsFromMemory accepts segments, since that path requires hasM3U8File.
 * saveTs either moves a finished file from disk or streams the segment from memory, and both paths
 * share mTsCache, the byte and segment counters and the periodic publish to P2PCacheMgr. The
 * disk-usage callback notify can switch saving off.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.PUtils.SubtitleUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.RuntimeConfig;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.TsMemoryFile;
import com.calbetra.m3u8Proxy.file.DiskUsageCallback;
import com.calbetra.m3u8Proxy.file.P2PFileCache;
import com.calbetra.m3u8Proxy.file.P2PLruDiskUsage;
import com.calbetra.m3u8Proxy.file.P2PPlayDestroyLruDiskUsage;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PSaveDestroyTsData implements DiskUsageCallback, SaveTsData {
    private static final String TAG = "pp2pcache_P2PSaveDestroyTsData";
    private String mVid;
    private String mM3U8Url;
    private String mQuality;
    private P2PFileCache mTsCache;
    private File mSubSaveDir;
    private boolean hasM3U8File;
    /**
     * Hot play count read in the constructor; it only appears in the m3u8 file name.
     */
    private long mHot = 0;
    /**
     * Segment count from the caller, written into the m3u8 file name and reported in the
     * deleteM3U8File event.
     */
    private int mTsCount;
    private P2PLruDiskUsage mDiskUsage;
    private File mRootDir;
    /**
     * Number of segments saved and verified by either path; the publish step in both finally
     * blocks runs whenever it is a multiple of PUBLISH_COUNT.
     */
    private int saveTsCount = 0 ;
    /**
     * Default of 10, replaced in initCache by the cloud value
     * "proxy.pp2p.cache.ts.save.publishcnt".
     */
    private int PUBLISH_COUNT = 10;
    /**
     * Counts only bytes streamed from memory, including segments later discarded; it is logged and
     * nothing else.
     */
    private long writeDiskSize = 0;
    /**
     * Counts bytes from both save paths and is reported as pp2p_cache_ts_down_size in
     * deleteM3U8File.
     */
    private long saveDownloadSize = 0;
    private boolean mM3U8DirCreate = false;
    /**
     * Gates the disk path in checkTsFilePath; initCache reloads it from
     * P2PProxyCacheUtils.getTsFileFromDisk().
     */
    private AtomicBoolean mGetTsFileFromDisk = new AtomicBoolean(true);
    /**
     * False until initCache passes all checks; set back to false by many failures and by notify,
     * after which saveTsFromMemory refuses every segment.
     */
    private AtomicBoolean init = new AtomicBoolean(false);
    /**
     * Incremented only when saveTsFromMemory throws, not on a size mismatch; once it passes 10,
     * saving from memory is switched off.
     */
    private AtomicInteger mSaveFailedCount = new AtomicInteger(0);

    /**
     * The fields are assigned before initCache because initCache builds the subdirectory name from
     * mVid and mQuality.
     */
    public P2PSaveDestroyTsData(String vid, String quality, String m3u8Url, int tsCount, int realTsCount, File rootDir) {
        hasM3U8File = false;
        mVid = vid;
        mM3U8Url = m3u8Url;
        mQuality = quality;
        mTsCount = tsCount;
        mRootDir = rootDir;
        mHot = P2PHotVidMTop.getHotVideoVVCount(vid);
        initCache();
    }

    @Override
    public boolean isInit() {
        return init.get();
    }

    @Override
    public void clear() {
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "clear ");
        if (null != mDiskUsage) {
            mDiskUsage = null;
        }
        if (null != mSubSaveDir) {
            FileUtils.delFolder(mSubSaveDir.getAbsolutePath());
            mSubSaveDir = null;
        }
        if (null != mTsCache) {
            mTsCache = null;
        }
    }

    /**
     * Decides whether this instance caches at all; on success it creates <root>/<vid>_<quality>
     * and a P2PPlayDestroyLruDiskUsage that reports back through notify.
     */
    private void initCache() {
        try {
            if (null == mRootDir) {
                // With no root directory passed in, the app's individual cache directory is used
                // instead.
                mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
            }
            if (null == mRootDir) {
                PLg.e(TAG, "mRootDir is null.");
                init.set(false);
                return;
            } else {
                mGetTsFileFromDisk.set(P2PProxyCacheUtils.getTsFileFromDisk());
                boolean checkAvailableStorage = P2PDiskUsage.checkAvailableStorageByPlayingDestroy(mRootDir);
                boolean isValidDir = null != mRootDir && mRootDir.exists();
                boolean pp2pEnable = ProxyP2pUtil.isPp2pEnable();
                boolean isForceStop = P2PProxyCacheUtils.isForceStop();
                boolean isRegion = ProxyP2pUtil.isPp2pCacheRegionEnable();
                boolean memClose = ProxyP2pUtil.getSystemMemOrangeConfigClose();
                boolean lowDiskSave = findHotVideoBySavingDestroyTime();
                // Caching requires this to be false, so it stops once P2PProxyCacheUtils reports a
                // written size above 100.
                boolean hasDiskWrite = P2PProxyCacheUtils.getHasWriteDiskSize() > 100;
                boolean closeTTid = ProxyP2pUtil.checkP2PCacheLowDiskCloseByTTID();
                boolean closeUtdid = P2PProxyCacheUtils.checkP2PCacheLowDiskCloseByUtdid();
                boolean closeModel = P2PProxyCacheUtils.checkP2PCacheLowDiskCloseByModel();
                // True when quality is empty or lacks "hd4"; for example "hd2" passes and "hd4" is
                // excluded.
                boolean isNeedQua = TextUtils.isEmpty(mQuality) || !mQuality.contains("hd4") ? true : false;
                String tsSaveFlag = SysProp.get("debug.proxy.pp2p.ts.savedry", "");
                // A non-empty debug system property overrides the runtime config, and only the
                // exact string "true" enables saving.
                String defTsSave = TextUtils.isEmpty(tsSaveFlag) ? RuntimeConfig.getConfigValue("proxy.pp2p.cache.ts.save.destroy", "true") : tsSaveFlag;
                boolean tsSave = "true".equals(defTsSave);
                PUBLISH_COUNT = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.ts.save.publishcnt", 10);
                if (PLg.isEnable()) {
                    PLg.d(TAG, "initCache checkAvailableStorage : " + checkAvailableStorage
                            + " ,isValidDir : " + isValidDir + " ,pp2pEnable : " + pp2pEnable +
                            " , isForceStop : " + isForceStop + " ,tsSave : " + tsSave + " ,isRegion : " + isRegion + " , isNeedQua : " + isNeedQua +
                            " pubishCnt : " + PUBLISH_COUNT + " ,mM3U8DirCreate=" + mM3U8DirCreate + " ,memClose : " + memClose + " ,lowDiskSave : "
                            + lowDiskSave + " ,hasDiskWrite : " + hasDiskWrite + " ,closeTTid : " + closeTTid + " ,closeModel : " + closeModel
                            + " ,closeUtdid :  " + closeUtdid
                    );
                }
                // All thirteen conditions must hold; if any one fails, init stays false and no
                // subdirectory or disk usage is created.
                if (pp2pEnable && checkAvailableStorage && isValidDir &&
                        !isForceStop && tsSave && isRegion && isNeedQua && !memClose && lowDiskSave && !hasDiskWrite && !closeTTid && !closeModel && !closeUtdid) {
                    mSubSaveDir = new File(mRootDir, mVid + "_" + mQuality);
                    // The result of creating the directory does not affect init; it is only
                    // reported in the saveM3U8ToLocal event.
                    mM3U8DirCreate = FileUtils.makesureMakeDir(mSubSaveDir);
                    mDiskUsage = new P2PPlayDestroyLruDiskUsage(this, P2PConstant.P2P_PLAY_DESTROY_CACHE_SIZE);
                    init.set(true);
                    return;
                }
                init.set(false);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "initCache exception : " + e.getMessage());
            init.set(false);
        }
    }

    /**
     * Scans the directory that holds saveFile for any name that starts with vid_quality and ends
     * in .m3u8. A file left from another request time or hot count therefore still counts. Only
     * the length of the first match is checked.
     */
    private boolean isM3U8Exist(File saveFile) {
        boolean isExist = false;
        if (null == saveFile) return isExist;
        try {
            File[] existFiles = saveFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !TextUtils.isEmpty(filename) && filename.startsWith(mVid + "_" + mQuality) && filename.endsWith(".m3u8");
                }
            });
            isExist = null != existFiles && existFiles.length > 0 && existFiles[0].length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "isExist exception : " + e.getMessage());
            // A listing failure returns false and also switches caching off.
            init.set(false);
        }
        return isExist;
    }

    @Override
    public void deleteM3U8File() {
        try {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "deleteM3U8File ... ");
            ArrayList<String> list = new ArrayList<String>();
            if (null != mSubSaveDir) {
                FileUtils.delFolder(mSubSaveDir.getAbsolutePath());
                list.add(mSubSaveDir.getName());
            }
            P2PCacheMgr.getInstance().removeDownloadTask(list, mVid, false);
            HashMap<String, String> map = new HashMap<String, String>();
            StringBuilder startSb = new StringBuilder();
            startSb.append("vid:").append(mVid);
            startSb.append("_tscount:").append(mTsCount);
            map.put("pp2p_cache_from_down_ts_count", String.valueOf(mTsCount));
            map.put("pp2p_cache_from_down_real_ts_count", String.valueOf(saveTsCount));
            map.put("pp2p_cache_ts_down_size", String.valueOf(saveDownloadSize));
            map.put("pp2p_cache_start_info", startSb.toString());
            map.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99873", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveM3U8ToLocal() {
        if (null == mSubSaveDir) {
            hasM3U8File = false;
            init.set(false);
            return;
        }
        FileWriter writer = null;
        try {
            // makeTime runs before the name is built, and the name reads
            // P2PConstant.HOT_LIST_REQUEST_TIME.
            P2PProxyCacheUtils.makeTime();
            // For example, vid "abc", quality "hd2", request time T, hot 5 and 120 segments give
            // "abc_hd2_T_5_120.m3u8".
            String saveFileName = mVid + "_" + mQuality + "_" + P2PConstant.HOT_LIST_REQUEST_TIME + "_" + mHot + "_" + mTsCount + ".m3u8";
            File saveFile = new File(mSubSaveDir, saveFileName);
            if (isM3U8Exist(saveFile)) {
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveM3U8ToLocal is Exist : " + saveFileName + " ,file length : " + saveFile.length());
                }
            } else {
                writer = new FileWriter(saveFile);
                // The file holds the m3u8 URL after SubtitleUtils.encode, not a playlist.
                String saveUrl = SubtitleUtils.encode(mM3U8Url);
                writer.write(saveUrl);
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveM3U8ToLocal write finish : " + saveFileName + ", totalCount : " + mTsCount + "saveM3U8ToLocal oldUrl : " + mM3U8Url + "\n ,saveUrl : " + saveUrl);
                }
            }
            // Also set when a matching file already existed, so a repeat call still enables saving
            // from memory.
            hasM3U8File = true;
            HashMap<String, String> map = new HashMap<String, String>();
            StringBuilder startSb = new StringBuilder();
            startSb.append("vid:").append(mVid).append("_").append(mQuality);
            map.put("pp2p_cache_create_dir", String.valueOf(mM3U8DirCreate));
            map.put("pp2p_cache_start_info", startSb.toString());
            map.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99874", map);
        } catch (IOException e) {
            e.printStackTrace();
            PLg.e(TAG, "saveM3U8ToLocal exception : " + e.getMessage());
            hasM3U8File = false;
            init.set(false);
        } finally {
            ProxyUtils.safeClose(writer);
        }
    }

    /**
     * Chooses the disk path only when disk mode is on and the file exists, is non-empty and
     * matches mDownloadedSize exactly. For example, a 188000-byte file with mDownloadedSize 188000
     * goes to the disk path; at 187000 bytes it falls back to memory.
     */
    private boolean checkTsFilePath(TsMemoryFile tsFile) {
        if (null != tsFile && !TextUtils.isEmpty(tsFile.tsFilePath)) {
            boolean fileCheck = false;
            try {
                File file = new File(tsFile.tsFilePath);
                fileCheck = null != file && file.exists() && file.length() > 0 && file.length() == tsFile.mDownloadedSize;
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "checkTsFilePath: " + mGetTsFileFromDisk.get() + " ,fileCheck : " + fileCheck + " ,file.exists() : " + file.exists()
                            + " ,file length : " + file.length() + " , mDownloadedSize : " + tsFile.mDownloadedSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mGetTsFileFromDisk.get() && fileCheck;
        }
        return false;
    }

    @Override
    public boolean saveTs(TsMemoryFile tsFile) {
        boolean saveResult = false;
        if (null == tsFile) {
            PLg.e(TAG, "tsFile is null.");
            return saveResult;
        }
        try {
            boolean isTsFileDisk = checkTsFilePath(tsFile);
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "tsFile.tsFilePath : " + tsFile.tsFilePath + " ,checkTs : " + isTsFileDisk);
            }
            saveResult = isTsFileDisk ? saveTsFromPath(tsFile) : saveTsFromMemory(tsFile);
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, " saveTs saveResult : " + saveResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveResult;
    }

    /**
     * Moves an already downloaded segment file into the cache by rename instead of copying bytes.
     * Unlike saveTsFromMemory, it checks neither init nor hasM3U8File.
     */
    private boolean saveTsFromPath(TsMemoryFile tsFile) {
        boolean isDelete = false;
        if (null == tsFile) {
            PLg.e(TAG, "saveTsFromPath tsFile is null");
            return false;
        }
        if (TextUtils.isEmpty(tsFile.tsFilePath)) {
            PLg.e(TAG, "saveTsFromPath tsFilePath is null");
            return false;
        }
        boolean saveFinish = false;
        boolean isWriteFinish = false;
        boolean rename = false;
        try {
            // Resetting first keeps the finally block from closing or deleting the previous
            // segment's cache when this call returns early.
            mTsCache = null;
            File tsFileDisk = new File(tsFile.tsFilePath);
            if (null == tsFileDisk || !tsFileDisk.exists()) {
                if (PLg.isEnable()) PLg.d(TAG, "saveTsFromPath tsFileDisk no exist");
                return false;
            }
            // The name vid_quality_md5(fileId)_realIndex is the same in both save paths, so each
            // path sees segments saved by the other.
            String saveFileName = mVid + "_" + mQuality + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(tsFile.tsUrl)) + "_" + tsFile.mRealTsIndex;
            File saveFile = new File(mSubSaveDir.getAbsolutePath(), saveFileName);
            // A non-empty file under that name counts as success without adding to saveTsCount.
            if (saveFile.exists() && saveFile.length() > 0) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveTsFromPath(" + tsFile.mRealTsIndex + ") exist saveFile : " + saveFile.getName());
                }
                isDelete = false;
                return !isDelete;
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "saveTsFromPath(" + tsFile.mRealTsIndex + ") no exist saveFile : " + saveFile.getAbsolutePath() + " ,tsFileDisk : " + tsFileDisk.getAbsolutePath());
            }
            mTsCache = new P2PFileCache(saveFile, mDiskUsage);
            mTsCache.setMD5Value(tsFile.tsContentMD5Value, tsFile.tsETagMD5Value, P2PProxyCacheUtils.isStaticTsDomain(tsFile.tsUrl));
            // When the disk usage says to stop, caching is switched off and the new cache file is
            // deleted in finally.
            if (mTsCache.isStopDownload(tsFile.mDownloadedSize)) {
                init.set(false);
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveTsFromPath(" + tsFile.mRealTsIndex + ") isStopDownload  ,saveFileName : " + saveFileName);
                }
                isDelete = true;
                return !isDelete;
            }
            long tsFileDiskSize = tsFileDisk.length();
            saveFinish = tsFileDiskSize == tsFile.mDownloadedSize;
            // The source file is moved, not copied, so on success it is gone from its original
            // path.
            rename = mTsCache.rename(tsFileDisk);
            if (rename) {
                mTsCache.complete();
                saveDownloadSize += tsFileDiskSize;
                // With MD5 encryption, the cache holds PROXY_P2P_MD5_LENGTH extra bytes; for
                // example, 188000 downloaded bytes must show as 188000 plus that length.
                isWriteFinish = P2PProxyCacheUtils.isUsedMD5Encrypt() ? mTsCache.available() == (tsFile.mDownloadedSize + P2PConstant.PROXY_P2P_MD5_LENGTH) : mTsCache.available() == tsFile.mDownloadedSize;
                // The segment is kept only when the cache is complete, the source size matched and
                // the cache size matched; otherwise finally deletes it.
                isDelete = !(null != mTsCache && mTsCache.isCompleted() && saveFinish && isWriteFinish);
                if (!isDelete) {
                    saveTsCount += 1;
                }
            } else {
                isDelete = true;
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "saveTsFromPath(" + tsFile.mRealTsIndex + ") tsFileDisk : " + tsFileDiskSize + " ,mDownloadedSize : " +
                        tsFile.mDownloadedSize + " ,saveFinish : " + saveFinish + " ,isWriteFinish : " + isWriteFinish + " ,isDelete : " + isDelete
                        + " ,saveFileName : " + saveFileName + " ,rename : " + rename);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            isDelete = true;
        } finally {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "saveTsFromPath writeDiskSize : " + writeDiskSize);
            if (null != mTsCache) {
                mTsCache.close();
            }
            if (isDelete && null != mTsCache) {
                mTsCache.delete();
            }
            // Runs after every call, failures included, whenever saveTsCount is a multiple of
            // PUBLISH_COUNT, including while it is still 0.
            if ((saveTsCount % PUBLISH_COUNT) == 0) {
                P2PCacheMgr.getInstance().playingPublish(mVid, mQuality);
            }
        }
        return !isDelete;
    }

    /**
     * Streams the in-memory segment into a new cache file in DEFAULT_BUFFER_SIZE chunks and keeps
     * it only if all size checks pass.
     */
    public boolean saveTsFromMemory(TsMemoryFile tsFile) {
        boolean isDelete = false;
        if (!init.get() || !hasM3U8File) {
            return false;
        }
        // A negative real index is rejected because the index becomes part of the file name.
        if (tsFile == null || tsFile.mRealTsIndex < 0) {
            return false;
        }
        if (mSaveFailedCount.get() > 10) {
            init.set(false);
            return false;
        }
        boolean saveFinish = false;
        boolean isWriteFinish = false;
        int totalBytes = 0;
        String saveFileName = null;
        try {
            mTsCache = null;
            saveFileName = mVid + "_" + mQuality + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(tsFile.tsUrl)) + "_" + tsFile.mRealTsIndex;
            File saveFile = new File(mSubSaveDir.getAbsolutePath(), saveFileName);
            // A non-empty file under that name counts as success without adding to saveTsCount.
            if (saveFile.exists() && saveFile.length() > 0) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    isDelete = false;
                    PLg.d(TAG, "saveTs(" + tsFile.mRealTsIndex + ") exist saveFile : " + saveFile.getName());
                }
                return !isDelete;
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "saveTs(" + tsFile.mRealTsIndex + ") no exist saveFile : " + saveFile.getName());
            mTsCache = new P2PFileCache(saveFile, mDiskUsage);
            mTsCache.setMD5Value(tsFile.tsContentMD5Value, tsFile.tsETagMD5Value, P2PProxyCacheUtils.isStaticTsDomain(tsFile.tsUrl));
            // When the disk usage says to stop, caching is switched off and the new cache file is
            // deleted in finally.
            if (mTsCache.isStopDownload(tsFile.mDownloadedSize)) {
                init.set(false);
                isDelete = true;
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveTs(" + tsFile.mRealTsIndex + ") isStopDownload  ,saveFileName : " + saveFileName);
                }
                return !isDelete;
            }
            int byteCount = P2PConstant.DEFAULT_BUFFER_SIZE;
            byte[] buffer = new byte[byteCount];
            int bytesRead = 0;
            // a read of 0 bytes marks the end of the in-memory ts data
            while ((bytesRead = tsFile.read(buffer, 0, buffer.length)) != 0) {
                mTsCache.append(buffer, bytesRead);
                totalBytes += bytesRead;
            }
            // Complete is only marked when the bytes read equal mDownloadedSize; for example,
            // 187000 read against 188000 expected leaves the file incomplete.
            if (totalBytes == tsFile.mDownloadedSize) {
                mTsCache.complete();
                isDelete = false;
            } else {
                isDelete = true;
            }
            writeDiskSize += totalBytes;
            saveDownloadSize += totalBytes;
            saveFinish = totalBytes == tsFile.mDownloadedSize;
            if (P2PProxyCacheUtils.isUsedMD5Encrypt()) {
                isWriteFinish = mTsCache.available() == (tsFile.mDownloadedSize + P2PConstant.PROXY_P2P_MD5_LENGTH);
            } else {
                isWriteFinish = mTsCache.available() == tsFile.mDownloadedSize;
            }
            // This final check replaces the earlier isDelete, adding the cache's completed state
            // and the size it holds.
            isDelete = !(null != mTsCache && mTsCache.isCompleted() && saveFinish && isWriteFinish);
            if (!isDelete) {
                saveTsCount += 1;
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "saveTs(" + tsFile.mRealTsIndex + ") totalBytes : " + totalBytes + " ,mDownloadedSize : " +
                        tsFile.mDownloadedSize + " ,saveFinish : " + saveFinish + " ,isWriteFinish : " + isWriteFinish + " ,isDelete : " + isDelete
                        + " ,writeDiskSize : " + writeDiskSize + " ,saveFileName : " + saveFileName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (PLg.isEnable()) PLg.d(TAG, "saveTs Exception  : " + e.getMessage());
            isDelete = true;
            // Only thrown errors count toward the limit of 10 checked at the top.
            mSaveFailedCount.incrementAndGet();
        } finally {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "saveTs writeDiskSize : " + writeDiskSize);
            if (null != mTsCache) {
                mTsCache.close();
            }
            if (isDelete && null != mTsCache) {
                mTsCache.delete();
            }
            if ((saveTsCount % PUBLISH_COUNT) == 0) {
                P2PCacheMgr.getInstance().playingPublish(mVid, mQuality);
            }
        }
        return !isDelete;
    }

    @Override
    public void notify(ArrayList<String> list, String vid, boolean deleteFlag) {
        if (deleteFlag) {
            init.set(false);
        }
        try {
            P2PCacheMgr.getInstance().removeDownloadTask(list, vid, deleteFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // config format: "enabled,startSecondOfDay,endSecondOfDay,alwaysOn"
    private static synchronized boolean findHotVideoBySavingDestroyTime() {
        boolean matched = false;
        try {
            String sysTimePoint = SysProp.get("debug.proxy.pp2p.cache.lowpot", "");
            String timePoint = TextUtils.isEmpty(sysTimePoint) ? CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.vid.low.disk.point", "true,72000,75600,false") : sysTimePoint;
            if (TextUtils.isEmpty(timePoint)) {
                PLg.e(TAG, "findHotVideoBySavingDestroyTime timePoint is null");
                return matched;
            }
            String[] timeSplit = timePoint.split(",");
            if (null == timeSplit || timeSplit.length != 4) {
                PLg.e(TAG, "findHotVideoBySavingDestroyTime timePoint is null");
                return matched;
            }
            if ("true".equals(timeSplit[3])) {
                PLg.e(TAG, "findHotVideoBySavingDestroyTime timePoint is true");
                matched = true;
            } else if ("false".equals(timeSplit[0])) {
                PLg.e(TAG, "findHotVideoBySavingDestroyTime timePoint is false");
            } else if ("true".equals(timeSplit[0])) {
                int startTime = ProxyUtils.strToInt(timeSplit[1], 0);
                int endTime = ProxyUtils.strToInt(timeSplit[2], 0);
                // A single Calendar instance supplies the hour, minute and second, so all three
                // come from the same instant.
                Calendar now = Calendar.getInstance(TimeZone.getDefault());
                int currTime = now.get(Calendar.HOUR_OF_DAY) * 3600
                        + now.get(Calendar.MINUTE) * 60
                        + now.get(Calendar.SECOND);
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "findHotVideoBySavingDestroyTime startTime : " + startTime + " ,endTime : " + endTime + " ,currTime : " + currTime);
                }
                // Both bounds are inclusive. For example, 20:30:00 gives 73800, which lies within
                // 72000..75600. A window with start above end never matches.
                if (startTime >= 0 && endTime <= 86400 && currTime >= startTime && currTime <= endTime) {
                    matched = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return matched;
    }
}
