/*
 * Caches the TS segments of one video at one quality on local disk while it plays, and records the
 * outcome in the push database. The constructor runs initCache, which enables saving only when
 * every switch, storage and quality check passes, then creates a vid_quality folder and picks a
 * disk-usage policy. saveM3U8ToLocal must then write the playlist marker file, because
 * saveTsFromMemory refuses to run without it. saveTs stores each segment by moving its downloaded
 * file or by copying its memory buffer; both ways verify sizes, delete incomplete output and
 * publish every PUBLISH_COUNT saved segments. The shared init flag gates memory saves, and many
 * failures clear it.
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
import com.calbetra.m3u8Proxy.file.P2PServerCtlLruDiskUsage;
import com.calbetra.m3u8Proxy.file.P2PTotalSizeLruDiskUsage;
import com.calbetra.m3u8Proxy.p2pdb.P2PPushDao;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PSaveTsData implements DiskUsageCallback,SaveTsData {
    private static final String TAG = "pp2pcache_P2PSaveTsData";
    private P2PLruDiskUsage mDiskUsage;
    private String mVid;
    private String mQuality;
    private String mM3U8Url;
    private File mRootDir;
    private File mSubSaveDir;
    private int mTsCount;
    /**
     * Set true only at the end of a fully passed initCache; a full cache, a stop-download verdict,
     * a listing or write error, or a forced notify clears it, and saveTsFromMemory then returns
     * false until initCache runs again.
     */
    private AtomicBoolean init = new AtomicBoolean(false);
    private P2PFileCache mTsCache;
    /**
     * Counts exceptions thrown while copying from memory; once it exceeds 10, the next
     * saveTsFromMemory call clears init.
     */
    private AtomicInteger mSaveFailedCount = new AtomicInteger(0);
    /**
     * Set by saveM3U8ToLocal; while it is false, saveTsFromMemory returns false before touching
     * the disk.
     */
    private boolean hasM3U8File = false;
    private long mHot = 0L;
    /**
     * Segments stored and verified by this instance; drives the publish cadence and the
     * more-than-10 threshold in deleteM3U8File.
     */
    private int saveTsCount = 0;
    /**
     * Reloaded from cloud config in initCache with a default of 10; with 10, a publish fires
     * whenever a save call ends with saveTsCount at 0, 10, 20 and so on.
     */
    private int PUBLISH_COUNT = 10;
    /**
     * Holds only the bytes written by the current memory save; that call's finally block reports
     * it and resets it to zero.
     */
    private long writeDiskSize = 0L;
    /**
     * Bytes taken in by both save paths over the whole session, including segments that were
     * deleted afterwards; reported as cdnSize and in the download event.
     */
    private long saveDownloadSize = 0L;
    /**
     * Result of creating the vid_quality folder, reported in the playlist event.
     */
    private boolean mM3U8DirCreate = false;
    /**
     * Copied from P2PProxyCacheUtils in initCache; when false, checkTsFilePath always fails and
     * every segment goes through the memory path.
     */
    private AtomicBoolean mGetTsFileFromDisk = new AtomicBoolean(true);

    /**
     * Stores the identity data and reads the hot view count used in the playlist file name, then
     * runs initCache at once, so isInit already holds the verdict when construction returns.
     */
    public P2PSaveTsData(String vid,String key,String url,int tsCount,int groupKey,File rootDir){
        mVid = vid;
        mM3U8Url = url;
        mQuality = key;
        mTsCount = tsCount;
        mRootDir = rootDir;
        mHot = P2PHotVidMTop.getHotVideoVVCount(vid);
        initCache();
    }


    public boolean isInit(){
        return init.get();
    }

    /**
     * Drops the disk usage, folder and current cache references without touching init, hasM3U8File
     * or the counters.
     */
    public void clear(){
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "clear ");
        if(mDiskUsage != null){
            mDiskUsage = null;
        }

        if(mSubSaveDir != null){
            mSubSaveDir = null;
        }

        if(mTsCache != null){
            mTsCache = null;
        }
    }

    /**
     * Decides whether this video may be cached at all. A null root folder falls back to the app's
     * individual cache directory. Any single failing check, for example pp2p being off, a force
     * stop, a full write quota or too little free storage, leaves init false and returns before
     * the folder is made. Exceptions are logged and also leave init false.
     */
    public void initCache(){
        try{
            if(mRootDir == null){
                mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
            }


            if(mRootDir == null){
                PLg.e(TAG, "mRootDir is null.");
                init.set(false);
                return;
            }

            // Read before any check can return, so the disk-or-memory choice in checkTsFilePath
            // follows the current setting even when init ends up false.
            mGetTsFileFromDisk.set(P2PProxyCacheUtils.getTsFileFromDisk());
            //如果存储空间不足，关闭缓存
            boolean checkAvailableStorage = P2PDiskUsage.checkAvailableStorage(mRootDir);
            boolean isValidDir = mRootDir != null && mRootDir.exists();
            //P2P总开关是否打开
            boolean pp2pEnable = ProxyP2pUtil.isPp2pEnable();
            //cdn缓存是否打开
            boolean pp2pCacheDown = ProxyP2pUtil.isPp2pCacheDownEnable();
            //是否被强制停止
            boolean isForceStop = P2PProxyCacheUtils.isForceStop();
            //省份是否打开
            boolean isRegion = ProxyP2pUtil.isPp2pCacheRegionEnable();
            //磁盘是否已满
            boolean isWriteFull = P2PProxyCacheUtils.checkSaveCacheIsFull();
            //内存配置是否关闭缓存
            boolean limitVmClose = ProxyP2pUtil.getSystemMemOrangeConfigClose();

            //磁盘总量小于5时不缓存hd4的视频
            boolean isNeedQua = true;
            // Example: a quality such as "hd4" or any string containing it, with DISK_TOTAL_SIZE
            // 4, disables saving; with 5 or more it continues.
            if(!TextUtils.isEmpty(mQuality) && mQuality.contains("hd4")
                    && P2PDiskUsage.DISK_TOTAL_SIZE < 5){
                isNeedQua = false;
            }

            //ts下载保存总开关
            String tsSaveDebug = SysProp.get("debug.proxy.pp2p.ts.save", "");
            // A non-empty system property wins over the runtime config, and only the exact string
            // "true" enables saving, so "TRUE" or "1" turn it off; with the property empty and the
            // config unset the default "true" applies.
            boolean tsSave = "true".equals(TextUtils.isEmpty(tsSaveDebug)?RuntimeConfig.getConfigValue("proxy.pp2p.cache.ts.save","true"):tsSaveDebug);

            //每保存多少个ts发布一次
            PUBLISH_COUNT = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.ts.save.publishcnt",10);
            if(PLg.isEnable()){
                PLg.d(TAG, "initCache checkAvailableStorage : " + checkAvailableStorage + " ,isValidDir : " + isValidDir + " ,pp2pEnable : " + pp2pEnable
                        + " ,pp2pCacheDown :" + pp2pCacheDown + " , isForceStop : " + isForceStop + " ,tsSave : " + tsSave + " ,isRegion : " + isRegion +
                        " , isNeedQua : " + isNeedQua + " pubishCnt : " + PUBLISH_COUNT + " ,writeDiskIsFull : " + isWriteFull + " ,mM3U8DirCreate=" + mM3U8DirCreate + " ,memClose : " + limitVmClose);
            }
            // All conditions must pass; a refused video never reaches the folder creation below,
            // so mSubSaveDir and mDiskUsage stay null.
            if(!pp2pEnable || !pp2pCacheDown || !checkAvailableStorage || !isValidDir ||
                    isForceStop || !tsSave || !isRegion || !isNeedQua || isWriteFull || limitVmClose){
                init.set(false);
                return;
            }


            //vid+quality缓存目录
            mSubSaveDir = new File(mRootDir,mVid+"_"+mQuality);
            //创建vid+quality目录
            mM3U8DirCreate = FileUtils.makesureMakeDir(mSubSaveDir);
            // When P2PHotVidMTop.getHotDownloadCtlByServer() is true the server-controlled LRU
            // policy is used, otherwise the total-size one; both get P2P_CACHE_SIZE and this
            // object as callback, and every P2PFileCache made later is bound to the chosen one.
            if(P2PHotVidMTop.getHotDownloadCtlByServer()){
                mDiskUsage = new P2PServerCtlLruDiskUsage(this,P2PConstant.P2P_CACHE_SIZE);
            }else{
                mDiskUsage = new P2PTotalSizeLruDiskUsage(this,P2PConstant.P2P_CACHE_SIZE);
            }
            init.set(true);
        }catch(Exception e){
            e.printStackTrace();
            PLg.e(TAG, "initCache exception : " + e.getMessage());
            init.set(false);
        }
    }

    /**
     * Searches the file's parent folder, not the file itself, for any name starting with
     * vid_quality and ending in .m3u8, so a playlist written earlier with a different time, hot
     * count or segment count still counts as present.
     */
    private boolean isM3U8Exist(File file){
        boolean isExist = false;
        if(file != null){
            try{
                File[] files = file.getParentFile().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && name.startsWith(mVid+ "_"+mQuality) && name.endsWith(".m3u8"));
                    }
                });

                // listFiles gives null when the folder cannot be listed; only the first match's
                // length is checked, and an empty file counts as missing.
                if(files != null && files.length > 0 && files[0].length() > 0){
                    isExist = true;
                }
            }catch(Exception e){
                e.printStackTrace();
                PLg.e(TAG, "isExist exception : " + e.getMessage());
                // A listing error also switches saving off for this video.
                init.set(false);
            }
        }
        return isExist;
    }

    /**
     * Runs at the end of a session: records the saved result in the push database and sends event
     * 99875, then tries to remove the vid_quality folder.
     */
    public void deleteM3U8File(){
        try{
            // At least 11 saved segments are needed before anything is recorded; with 10 or fewer
            // only the folder cleanup runs.
            if(saveTsCount > 10){
                // Segments still missing; e.g. mTsCount 120 and saveTsCount 115 give 5, which is
                // under 10, so isDownFinish becomes "1".
                long otherTsCount = mTsCount - saveTsCount;
                HashMap<String,String> eventMap = new HashMap<String,String>();
                StringBuilder sb = new StringBuilder();
                sb.append("vid:").append(mVid);
                sb.append("_tscount:").append(mTsCount);

                P2PCacheBean tempbean = P2PPushDao.getVideoBeanById(mVid + "_" + mQuality);
                // A bean that came from a push or carries dataInfo keeps its publish state, push
                // origin, dataInfo and sceneInfo and is tagged push and cdn; any other video is
                // recorded as hot and saved while playing.
                if(tempbean != null && (tempbean.isPrepush == P2PConstant.VIDEO_FROM_PUSH || !TextUtils.isEmpty(tempbean.dataInfo))){
                    P2PCacheBean bean = new P2PCacheBean();
                    bean.videoId = mVid;
                    // vvCount is filled with mTsCount, the same value as the total segment count.
                    bean.vvCount = String.valueOf(mTsCount);
                    bean.cdnSize = String.valueOf(saveDownloadSize);
                    bean.p2pSize = "0";
                    bean.tsCount = String.valueOf(saveTsCount);
                    bean.quality = mQuality;
                    bean.m3u8Url = mM3U8Url;
                    bean.isPublish = tempbean.isPublish;
                    bean.isDownFinish = otherTsCount < 10 ? "1" : "0";//1为下载完成，0为未完成
                    // Always "1" in this branch, because the enclosing check already requires
                    // saveTsCount above 10.
                    bean.isExist = saveTsCount > 10 ? "1":"0";//1表示存在
                    bean.isPrepush = tempbean.isPrepush;
                    bean.dataInfo = tempbean.dataInfo;
                    bean.sceneInfo = tempbean.sceneInfo;
                    bean.h265 = mQuality.startsWith("mp5")?"1":"0";//是否为h265码表
                    bean.reserve1 = "push";
                    bean.reserve2 = "cdn";//下载结果

                    bean.date = String.valueOf(P2PConstant.HOT_LIST_REQUEST_TIME);
                    P2PPushDao.savePushDataToDB(bean);
                }else{
                    P2PCacheBean bean = new P2PCacheBean();
                    bean.videoId = mVid;
                    bean.vvCount = String.valueOf(mTsCount);
                    bean.cdnSize = String.valueOf(saveDownloadSize);
                    bean.p2pSize = "0";
                    bean.tsCount = String.valueOf(saveTsCount);
                    bean.quality = mQuality;
                    bean.m3u8Url = mM3U8Url;
                    bean.isPublish = P2PConstant.VIDEO_FROM_HOT;
                    bean.isDownFinish = otherTsCount < 10 ? "1" : "0";//1为已经*下载*完成，0为未完成
                    bean.isExist = saveTsCount > 10 ? "1":"0";//1表示存在
                    bean.isPrepush = P2PConstant.DOWN_FROM_PLAYING;
                    bean.dataInfo = "";
                    bean.sceneInfo = "";
                    bean.h265 = mQuality.startsWith("mp5")?"1":"0";//是否为h265码表
                    bean.reserve1 = "playing_save";
                    bean.reserve2 = "";
                    bean.date = String.valueOf(P2PConstant.HOT_LIST_REQUEST_TIME);
                    P2PPushDao.savePushDataToDB(bean);
                }

                //cdn下载埋点
                eventMap.put("pp2p_cache_from_down_ts_count",String.valueOf(mTsCount));
                eventMap.put("pp2p_cache_from_down_real_ts_count",String.valueOf(saveTsCount));
                eventMap.put("pp2p_cache_ts_down_size",String.valueOf(saveDownloadSize));
                eventMap.put("pp2p_cache_start_info", sb.toString());
                eventMap.put("pp2p_cache_alarm_start_time",String.valueOf(System.currentTimeMillis()));
                ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99875",eventMap);
            }

            // Only entries that are not .m3u8 files are counted; a null listing and an empty one
            // are treated alike.
            if(mSubSaveDir != null){
                File[] files = mSubSaveDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && !name.endsWith(".m3u8"));
                    }
                });

                if(files == null || files.length <= 0){
                    if(PLg.isEnable())PLg.d(TAG, "deleteM3U8File mSubSaveDir : " + mSubSaveDir.getName());
                    // File.delete removes a directory only when it is empty, so any entry left in
                    // the folder keeps it on disk.
                    mSubSaveDir.delete();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run after initCache and before memory saves: writes the encoded m3u8 URL into a marker
     * file, sets hasM3U8File and sends event 99857. A null folder, as after a refused initCache or
     * clear, or a write IOException leaves hasM3U8File false and clears init.
     */
    public void saveM3U8ToLocal(){
        if(mSubSaveDir == null){
            hasM3U8File = false;
            init.set(false);
            return;
        }

        FileWriter fw = null;
        try{
            P2PProxyCacheUtils.makeTime();
            // Example: vid "v1", quality "mp4", request time T, hot 30 and 120 segments give
            // v1_mp4_T_30_120.m3u8.
            String fileName = mVid+ "_"+mQuality+"_"+P2PConstant.HOT_LIST_REQUEST_TIME+"_"+mHot+"_"+mTsCount+ ".m3u8";

            File m3u8File = new File(mSubSaveDir,fileName);
            // An existing playlist is kept as it is, and the code still sets hasM3U8File and sends
            // the event.
            if(isM3U8Exist(m3u8File)){
                if(ProxyInnerConfig.DEBUG && PLg.isEnable())PLg.d(TAG, "saveM3U8ToLocal is Exist : " + fileName + " ,file length : " + m3u8File.length());
            }else{
                fw = new FileWriter(m3u8File);
                String saveUrl = SubtitleUtils.encode(mM3U8Url);
                fw.write(saveUrl);
                if(ProxyInnerConfig.DEBUG && PLg.isEnable())PLg.d(TAG, "saveM3U8ToLocal write finish : " + fileName + ", totalCount : "
                        + mTsCount + "saveM3U8ToLocal oldUrl : "
                        + mM3U8Url + "\n ,saveUrl : " + saveUrl);
            }
            hasM3U8File = true;
            HashMap<String,String> eventMap = new HashMap<String,String>();
            StringBuilder sb = new StringBuilder();
            sb.append("vid:").append(mVid).append("_").append(mQuality);
            eventMap.put("pp2p_cache_create_dir", String.valueOf(mM3U8DirCreate));
            eventMap.put("pp2p_cache_start_info", sb.toString());
            eventMap.put("pp2p_cache_alarm_start_time",String.valueOf(System.currentTimeMillis()));
            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99857",eventMap);
        }catch (IOException e) {
            e.printStackTrace();
            PLg.e(TAG, "saveM3U8ToLocal exception : " + e.getMessage());
            hasM3U8File = false;
            init.set(false);
        }finally{
            ProxyUtils.safeClose(fw);
        }
    }


    /**
     * Used when the downloaded segment already sits complete on disk: the temp file is moved into
     * the cache by rename instead of being copied. It does not consult init, hasM3U8File or the
     * failure count, and adds nothing to writeDiskSize or mSaveFailedCount.
     */
    private boolean saveTsFromPath(TsMemoryFile tsFile){
        if(tsFile == null){
            PLg.e(TAG, "saveTsFromPath tsFile is null");
            return false;
        }

        if(TextUtils.isEmpty(tsFile.tsFilePath)){
            PLg.e(TAG, "saveTsFromPath tsFilePath is null");
            return false;
        }

        boolean isDelete = false;
        boolean isWriteFinish = false;
        boolean saveFinish = false;
        boolean rename = false;
        try{
            // Cleared first so the finally block never closes or deletes the previous segment's
            // cache when this call returns before creating its own.
            mTsCache = null;
            File tsFileDisk = new File(tsFile.tsFilePath);
            if(tsFileDisk == null || !tsFileDisk.exists()){
                if(PLg.isEnable())PLg.d(TAG, "saveTsFromPath tsFileDisk no exist");
                return false;
            }

            // The name is vid_quality plus the MD5 of the segment's file id and the real segment
            // index, the same scheme as the memory path, so one segment maps to one file either
            // way.
            String saveFileName = mVid+"_"+mQuality+"_"+ ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(tsFile.tsUrl))+"_"+tsFile.mRealTsIndex;
            File saveFile = new File(mSubSaveDir.getAbsolutePath(),saveFileName);

            // A non-empty existing file counts as already saved: the call returns true without
            // adding to saveTsCount.
            if(saveFile.exists() && saveFile.length() > 0){
                isDelete = false;
                if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"saveTsFromPath("+tsFile.mRealTsIndex+") exist saveFile : " + saveFile.getName());
                return true;
            }

            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"saveTsFromPath("+tsFile.mRealTsIndex+") no exist saveFile : " + saveFile.getAbsolutePath() + " ,tsFileDisk : " + tsFileDisk.getAbsolutePath());
            mTsCache = new P2PFileCache(saveFile,mDiskUsage);
            mTsCache.setMD5Value(tsFile.tsContentMD5Value, tsFile.tsETagMD5Value,P2PProxyCacheUtils.isStaticTsDomain(tsFile.tsUrl));

            // A stop verdict for this size switches saving off for the whole video, and the cache
            // file just opened is deleted in finally.
            if(mTsCache.isStopDownload(tsFile.mDownloadedSize)){
                init.set(false);
                isDelete = true;
                if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"saveTsFromPath("+tsFile.mRealTsIndex+") isStopDownload  ,saveFileName : " + saveFileName);
                return false;
            }

            long tsFileDiskLen = tsFileDisk.length();
            // Compares the disk length with the size the downloader reported; saveTs only sends
            // files whose lengths matched at its own check.
            saveFinish = tsFileDiskLen == tsFile.mDownloadedSize;

            // If the move fails, the segment is dropped.
            rename = mTsCache.rename(tsFileDisk);
            if(rename){
                mTsCache.complete();
                // Counted once the move succeeds, even if the checks below then delete the
                // segment.
                saveDownloadSize += tsFileDiskLen;

                long cacheSize = mTsCache.available();
                if(P2PProxyCacheUtils.isUsedMD5Encrypt()){
                    // With MD5 in use the cache holds the digest on top of the data; e.g.
                    // 1,000,000 downloaded bytes must give 1,000,000 plus PROXY_P2P_MD5_LENGTH.
                    isWriteFinish = cacheSize == (tsFile.mDownloadedSize +P2PConstant.PROXY_P2P_MD5_LENGTH);
                }else{
                    isWriteFinish = cacheSize == tsFile.mDownloadedSize;
                }

                // Kept only when the cache reports completion and both size checks hold; only then
                // does saveTsCount grow.
                if(!mTsCache.isCompleted() || !saveFinish || !isWriteFinish){
                    isDelete = true;
                }else{
                    saveTsCount++;
                    isDelete = false;
                }
            }else{
                isDelete = true;
                isWriteFinish = false;
            }

            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "saveTsFromPath("+tsFile.mRealTsIndex+") tsFileDisk : " + tsFileDiskLen
                    + " ,mDownloadedSize : " + tsFile.mDownloadedSize + " ,saveFinish : " + saveFinish + " ,isWriteFinish : " + isWriteFinish
                    + " ,isDelete : " + isDelete + " ,saveFileName : " + saveFileName + " ,rename : " + rename);
        }catch(Throwable e){
            e.printStackTrace();
            // Any throwable deletes the output, but this path does not count it towards the
            // failure limit.
            isDelete = true;
        }finally {
            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "saveTsFromPath writeDiskSize : " + writeDiskSize);
            if(mTsCache != null){
                mTsCache.close();
            }

            // Close always precedes delete on the same cache object; a cache that was never
            // created is left alone.
            if(isDelete && mTsCache != null){
                mTsCache.delete();
            }

            // Runs on every exit, early returns included, so any call that ends with saveTsCount
            // on a multiple of PUBLISH_COUNT publishes; e.g. after the tenth save, an
            // already-saved segment publishes again.
            if((saveTsCount % PUBLISH_COUNT) == 0){
                P2PCacheMgr.getInstance().playingPublish(mVid,mQuality);
            }
        }
        // True means the segment is stored and kept.
        return !isDelete;
    }

    /**
     * Picks the disk path only when the file exists, is non-empty, its length equals
     * mDownloadedSize and mGetTsFileFromDisk is on; an exception leaves result false, which sends
     * the segment to the memory path.
     */
    private boolean checkTsFilePath(TsMemoryFile tsFile){
        if(tsFile == null || TextUtils.isEmpty(tsFile.tsFilePath)){
            return false;
        }

        boolean result = false;
        try{
            File file = new File(tsFile.tsFilePath);
            result = (file != null && file.exists() && file.length() > 0 && file.length() == tsFile.mDownloadedSize);
            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"checkTsFilePath: " + mGetTsFileFromDisk.get() + " ,fileCheck : " + result + " ,file.exists() : "
                    + file.exists() + " ,file length : " + file.length() + " , mDownloadedSize : " + tsFile.mDownloadedSize);
        }catch(Exception e){
            e.printStackTrace();
        }
        return (mGetTsFileFromDisk.get() && result);
    }

    /**
     * Entry point for each segment: a complete file on disk is moved, otherwise the data is copied
     * from memory. Exceptions are logged and reported as false.
     */
    public boolean saveTs(TsMemoryFile tsFile){
        if(tsFile == null){
            PLg.e(TAG, "tsFile is null.");
            return false;
        }

        boolean saveResult = false;
        try{
            boolean checkTs = checkTsFilePath(tsFile);
            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "tsFile.tsFilePath : " + tsFile.tsFilePath + " ,checkTs : " + checkTs);
            if(checkTs){
                saveResult = saveTsFromPath(tsFile);
            }else{
                saveResult = saveTsFromMemory(tsFile);
            }

            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, " saveTs saveResult : " + saveResult);
        }catch(Exception e){
            e.printStackTrace();
        }
        return saveResult;
    }

    /**
     * Copies the in-memory segment into a new cache file in DEFAULT_BUFFER_SIZE chunks. Guards run
     * in order: init, playlist present, non-negative index, save quota not full, at most 10
     * earlier failures; a full quota or too many failures also clears init, so later calls stop at
     * the first guard.
     */
    public boolean saveTsFromMemory(TsMemoryFile tsFile) {
        if(!init.get()){
            PLg.e(TAG, "saveTsFromMemory tsFile is null");
            return false;
        }

        if(!hasM3U8File){
            PLg.e(TAG, "saveTsFromMemory no m3u8 File.");
            return false;
        }

        if(tsFile == null){
            PLg.e(TAG, "saveTsFromMemory tsFile is null");
            return false;
        }

        if(tsFile.mRealTsIndex < 0){
            PLg.e(TAG, "saveTsFromMemory tsFile mRealTsIndex < 0.");
            return false;
        }

        if(P2PProxyCacheUtils.checkSaveCacheIsFull()){
            if(PLg.isEnable())PLg.d(TAG, "saveTsFromMemory checkSaveCacheIsFull is true ");
            init.set(false);
            return false;
        }

        if(mSaveFailedCount.get() > 10){
            init.set(false);
            return false;
        }

        boolean isDelete = false;
        boolean isWriteFinish = false;
        boolean saveFinish = false;
        try{
            mTsCache = null;
            String saveFileName = mVid+"_"+mQuality+"_"+ ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(tsFile.tsUrl)) +"_"+tsFile.mRealTsIndex;
            File saveFile = new File(mSubSaveDir.getAbsolutePath(),saveFileName);

            if(saveFile.exists() && saveFile.length() > 0){
                isDelete = false;
                if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"saveTsFromMemory("+tsFile.mRealTsIndex+") exist saveFile : " + saveFile.getName());
                return true;
            }

            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"saveTsFromMemory("+tsFile.mRealTsIndex+") no exist saveFile : " + saveFile.getName());
            mTsCache = new P2PFileCache(saveFile,mDiskUsage);
            mTsCache.setMD5Value(tsFile.tsContentMD5Value, tsFile.tsETagMD5Value,P2PProxyCacheUtils.isStaticTsDomain(tsFile.tsUrl));
            if(mTsCache.isStopDownload(tsFile.mDownloadedSize)){
                init.set(false);
                isDelete = true;
                if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG,"saveTsFromMemory("+tsFile.mRealTsIndex+") isStopDownload  ,saveFileName : " + saveFileName);
                return false;
            }

            int totalBytes = 0;
            int readLen = 0;
            byte[] tempBuffer = new byte[P2PConstant.DEFAULT_BUFFER_SIZE];
            // Reads until tsFile.read returns 0 and appends each chunk as it arrives, so a failure
            // midway leaves a partial file that finally deletes.
            while((readLen = tsFile.read(tempBuffer, 0, tempBuffer.length)) != 0){
                mTsCache.append(tempBuffer, readLen);
                totalBytes += readLen;
            }

            // complete() is called only for a full, finished download; the keep-or-delete verdict
            // is recomputed below from isCompleted, saveFinish and isWriteFinish.
            if(totalBytes == tsFile.mDownloadedSize && tsFile.isDownloaded()){
                mTsCache.complete();
                isDelete = false;
            }else{
                isDelete = true;
            }

            // Both totals grow by every byte copied, even when the segment is deleted afterwards.
            writeDiskSize += totalBytes;
            saveDownloadSize += totalBytes;

            saveFinish = (totalBytes == tsFile.mDownloadedSize);

            //使用MD5时缓存长度多出MD5的长度
            long cacheSize = mTsCache.available();
            if(P2PProxyCacheUtils.isUsedMD5Encrypt()){
                isWriteFinish = cacheSize == (tsFile.mDownloadedSize + P2PConstant.PROXY_P2P_MD5_LENGTH);
            }else{
                isWriteFinish = cacheSize == tsFile.mDownloadedSize;
            }

            if(!mTsCache.isCompleted() || !saveFinish || !isWriteFinish){
                isDelete = true;
            }else{
                saveTsCount++;
                isDelete = false;
            }

            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "saveTsFromMemory(" + tsFile.mRealTsIndex + ") totalBytes : " + totalBytes
                    + " ,mDownloadedSize : " + tsFile.mDownloadedSize + " ,saveFinish : " + saveFinish + " ,isWriteFinish : " + isWriteFinish
                    + " ,isDelete : " + isDelete + " ,writeDiskSize : " + writeDiskSize + " ,saveFileName : " + saveFileName);
        }catch(Throwable e){
            e.printStackTrace();
            if(PLg.isEnable())PLg.d(TAG, "saveTsFromMemory Exception  : " + e.getMessage());
            isDelete = true;
            // Only exceptions count towards the limit checked at entry; size mismatches do not.
            mSaveFailedCount.incrementAndGet();
        }finally {
            if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "saveTsFromMemory writeDiskSize : " + writeDiskSize);

            //更新存储控制参数
            if(writeDiskSize > 0){
                // Reports this call's bytes to P2PProxyCacheUtils and resets the field, so each
                // byte is reported once even though the field lives on across calls.
                P2PProxyCacheUtils.updateSaveCacheDataSize(writeDiskSize);
                writeDiskSize = 0;
            }

            if(mTsCache != null){
                mTsCache.close();
            }

            if(isDelete && mTsCache != null){
                mTsCache.delete();
            }

            // Same publish rule as the disk path, early returns included.
            if((saveTsCount % PUBLISH_COUNT) == 0){
                P2PCacheMgr.getInstance().playingPublish(mVid,mQuality);
            }

        }
        return !isDelete;
    }

    /**
     * Receives a list of ids to drop; force clears init so this video stops saving. Entries leave
     * the push database before P2PCacheMgr cancels the download tasks, and any exception from that
     * is swallowed.
     */
    public void notify(ArrayList<String> delete,String netIp,boolean force) {
        if(force){
            init.set(false);
        }

        if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "notify : delete : " + P2PProxyCacheUtils.getArrayListContent(delete));
        deleteVIDInPushDB(delete);

        try{
            P2PCacheMgr.getInstance().removeDownloadTask(delete,netIp,force);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Works on a copy of the list and skips empty entries; an exception ends the loop and leaves
     * the later ids in the database.
     */
    public void deleteVIDInPushDB(ArrayList<String> deleteList){
        if(deleteList != null && deleteList.size() > 0){
            try{
                ArrayList<String> tempArrayList = new ArrayList<String>();
                tempArrayList.addAll(deleteList);
                if(tempArrayList != null && tempArrayList.size() > 0){
                    int deleteCount = tempArrayList.size();
                    for(int index=0; index<deleteCount; index++){
                        String temp = tempArrayList.get(index);
                        if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "deleteVIDInPushDB vid_qua : " + temp);
                        if(!TextUtils.isEmpty(temp)){
                            P2PPushDao.deleteById(temp);
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
