/*
 * Serves locally cached video segment files to remote peers through the upload callback, and
 * reports how much was served. Instances are kept per key in two static maps, one for ordinary
 * instances and one for local-flagged instances. A request that passes the network, config,
 * region, live, memory, background and peer-count checks is mapped to a file under a
 * per-video-quality folder and validated, then wrapped in a TsData reader. Bytes read through
 * TsData feed the owning instance's totals, which the heartbeat and VPM reports drain. Each fully
 * read segment records the requesting device with a timestamp in a shared map that drives the peer
 * limit and is pruned by age.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.file.P2PLruDiskUsage;
import com.calbetra.m3u8Proxy.p2pdb.P2PPushDao;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PUpload implements IP2p.IUploadCallback {
    private static final String TAG = "pp2pcache_P2PUpload";
    private File mRootDir;
    /**
     * Overwritten by every request that reaches getP2PTsData, so heartbeats describe the most
     * recent segment's video.
     */
    private String mVid;//从ts中查询
    private String mQua;//从ts中查询
    /**
     * Bytes served since the last heartbeat; guarded by this instance's lock, added to in
     * TsData.getData and reset to zero in sendP2PHeartUploadReal.
     */
    private long readTotal = 0;
    /**
     * Drained by subtracting a snapshot rather than by resetting, so bytes added between the
     * snapshot and the subtraction stay for the next report.
     */
    private long vpmReadTotal = 0; //上报值VPM的
    /**
     * Counts segments that remote devices read to the end; getP2PTsData prunes stale devices
     * whenever this is a multiple of three.
     */
    private AtomicInteger mTsCount = new AtomicInteger(0);
    /**
     * Static and shared by every instance: maps a remote device id to the millisecond time of its
     * latest complete segment read, so its size is the number of distinct recent peers.
     */
    private static Map<String, Long> mMyVideoUploadDeviceCount = new ConcurrentHashMap<String, Long>();
    private static int uploadTsCount = 30;
    private static int VPMUploadTsCount = 6;//VPM的上报控制量
    /**
     * Static, so setLive(true) stops uploads for every instance at once.
     */
    private static boolean mCanUpload = true;
    private static Map<String, IP2p.IUploadCallback> mUploadList = new ConcurrentHashMap<>();
    private static Map<String, IP2p.IUploadCallback> mLocalUploadList = new ConcurrentHashMap<>();
    private boolean mIsLocal = false;
    /**
     * Peer limits are exceeded only when the recorded device count is strictly greater than them.
     */
    private static int CHECK_UPLOAD_BG_DEVICE_COUNT = 3;
    private static int CHECK_UPLOAD_FG_DEVICE_COUNT = 3;
    /**
     * Stored in milliseconds; entries whose age is equal to or greater than this are dropped by
     * removeDeviceCount.
     */
    private static long INVALID_TIMER = 1 * 60 * 1000;//清除设备id的间隔时间
    static {
        // Runs once when the class loads; initUploadConfig is public and can be called again to
        // reload the values.
        initUploadConfig();
    }

    /**
     * Static, so the five-minute heartbeat throttle is shared by all instances rather than kept
     * per video.
     */
    public static long LAST_UPLOADING_TIME = 0;//上一次正在上传的p2p文件 上传时间

    /**
     * 读取上传相关配置，调试属性优先于云端配置
     */
    public static void initUploadConfig() {
        // Each setting takes a non-empty debug system property first, otherwise its cloud key, and
        // strToInt falls back to the literal default if parsing fails.
        try {
            if (TextUtils.isEmpty(SysProp.get("debug.proxy.pp2p.upload.tscount", ""))) {
                String uploadts = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.upload.tscount", "30");
                uploadTsCount = ProxyUtils.strToInt(uploadts, 30);
            } else {
                uploadTsCount = ProxyUtils.strToInt(SysProp.get("debug.proxy.pp2p.upload.tscount", ""), 30);
            }
            if (TextUtils.isEmpty(SysProp.get("debug.proxy.pp2p.up.invalidt", ""))) {
                String invalidt = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.upload.invalid.timer", "60000");
                // Parsed as an int and widened to long, so the timer cannot exceed the int range
                // in milliseconds.
                INVALID_TIMER = ProxyUtils.strToInt(invalidt, 60000);
            } else {
                INVALID_TIMER = ProxyUtils.strToInt(SysProp.get("debug.proxy.pp2p.up.invalidt", ""), 60000);
            }
            if (TextUtils.isEmpty(SysProp.get("debug.proxy.pp2p.upload.vpmtscount", ""))) {
                String uploadTs = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.upload.vpmtscount", "6");
                VPMUploadTsCount = ProxyUtils.strToInt(uploadTs, 6);
            } else {
                VPMUploadTsCount = ProxyUtils.strToInt(SysProp.get("debug.proxy.pp2p.upload.vpmtscount", ""), 6);
            }
            // A debug property overrides all platforms; otherwise platform types 1, 2 and 3 each
            // read their own cloud key and any other type reads the generic key.
            String count = SysProp.get("debug.proxy.pp2p.onbg.upcnt", "");
            if (P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE == 1) {
                if (TextUtils.isEmpty(count)) {
                    count = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onbg.upcnt.magic", "3");
                }
            } else if (P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE == 2) {
                if (TextUtils.isEmpty(count)) {
                    count = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onbg.upcnt.alliance", "3");
                }
            } else if (P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE == 3) {
                if (TextUtils.isEmpty(count)) {
                    count = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onbg.upcnt.alifun", "3");
                }
            } else {
                if (TextUtils.isEmpty(count)) {
                    count = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onbg.upcnt.other", "3");
                }
            }
            CHECK_UPLOAD_BG_DEVICE_COUNT = ProxyUtils.strToInt(count, 3);

            String fg = SysProp.get("debug.proxy.pp2p.onfg.upcnt", "");
            if (P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE == 1) {
                if (TextUtils.isEmpty(fg)) {
                    fg = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onfg.upcnt.magic", "3");
                }
            } else if (P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE == 2) {
                if (TextUtils.isEmpty(fg)) {
                    fg = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onfg.upcnt.alliance", "3");
                }
            } else if (P2PProxyCacheUtils.PROXY_PP2P_PLATFORM_TYPE == 3) {
                if (TextUtils.isEmpty(fg)) {
                    fg = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onfg.upcnt.alifun", "3");
                }
            } else {
                if (TextUtils.isEmpty(fg)) {
                    fg = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.onfg.upcnt.other", "3");
                }
            }
            CHECK_UPLOAD_FG_DEVICE_COUNT = ProxyUtils.strToInt(fg, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper so the timer callback runs on the main thread; each instance owns
     * its own handler, and only message 2 is acted on.
     */
    private Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                processAction();
            }
        }
    };

    public P2PUpload(File root) {
        mRootDir = root;
    }

    public P2PUpload(File root, boolean islocal) {
        mRootDir = root;
        mIsLocal = islocal;
    }

    public static void setLive(boolean isLive) {
        // Static flag, so it affects the instances in both maps.
        mCanUpload = !isLive;
    }

    public static IP2p.IUploadCallback getP2PUPLoad(String vid, File root) {
        IP2p.IUploadCallback u = null;
        try {
            // The root argument is used only when the entry is first created; later calls for the
            // same vid return the existing instance and ignore root.
            if (!mUploadList.containsKey(vid)) {
                mUploadList.put(vid, new P2PUpload(root));
            }
            u = mUploadList.get(vid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return u;
    }

    public static void clear(String refer) {
        try {
            if (mUploadList.containsKey(refer)) {
                mUploadList.remove(refer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取缓存在本地的文件上传
     */
    public static IP2p.IUploadCallback getP2PUPLoadLocal(String refer, File root) {
        IP2p.IUploadCallback u = null;
        try {
            // Once the map holds six or more entries, it is emptied entirely on the next call,
            // dropping every cached local instance before the lookup.
            if(mLocalUploadList.size()>5){
                mLocalUploadList.clear();
            }
            if (!mLocalUploadList.containsKey(refer)) {
                mLocalUploadList.put(refer, new P2PUpload(root,true));
            }
            u = mLocalUploadList.get(refer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return u;
    }

    public static void clearLocal(String refer) {
        try {
            if (mLocalUploadList.containsKey(refer)) {
                mLocalUploadList.remove(refer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getUploadDeviceCount() {
        // Counts only devices that have not yet been pruned by removeDeviceCount.
        return mMyVideoUploadDeviceCount.size();
    }


    @Override
    public IP2p.ITsData getTsData(int tsIndex, String tsUrl, String remoteDeviceID, int requestType) {
        IP2p.ITsData data = null;
        // Every condition is evaluated before branching, including checkRootDir, which may fill in
        // mRootDir as a side effect.
        try {
            boolean uploadEnable = ProxyP2pUtil.isPp2pCacheUploadEnable();
            boolean memory = ProxyP2pUtil.getSystemMemOrangeConfigClose();
            boolean rootDir = checkRootDir();
            boolean isRegion = ProxyP2pUtil.isPp2pCacheRegionEnable();
            boolean checkVideoDeviceCount = checkVideoDeviceCount();
            boolean onBackgroundUploadEnable = P2PProxyCacheUtils.checkOnAppBackgroundUploadEnable();
            boolean netEnable = NetworkStateUtils.getPP2PNetEnable();
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "getTsData uploadEnable : " + uploadEnable + " ,checkRootDir : " + rootDir
                        + " ,isRegion : " + isRegion + " ,mCanUpload : " + mCanUpload + " ,checkVideoDeviceCount : "
                        + checkVideoDeviceCount + ", type : " + requestType
                        + " ,onBackgroundUploadEnable : "+onBackgroundUploadEnable+" , mIsLocal: " + mIsLocal + " ,memClose :" + memory);
            }
            // Instances created with the local flag skip the network check; all others return null
            // when the network is unusable.
            if(!mIsLocal && !netEnable){
                if (PLg.isEnable()) {
                    PLg.d(TAG, "netEnable no .");
                }
            }else if(requestType == 2 && mMyVideoUploadDeviceCount.size() > 0 ){//类型2的请求在已有上传设备时不处理
                if (PLg.isEnable()) {
                    PLg.d(TAG, "getTsData remote copy stop.");
                }
            }else{
                // Exceeding the peer limit unpublishes from the engine, and the same flag also
                // blocks data in the next condition, so the request returns null.
                if (checkVideoDeviceCount) {
                    // 上传设备数超出限制时取消发布
                    PP2PEngineMgr.getInstance().unPublish();
                }
                if (uploadEnable && rootDir && isRegion && mCanUpload && !checkVideoDeviceCount && onBackgroundUploadEnable && !memory) {
                    data = getP2PTsData(tsIndex,tsUrl,remoteDeviceID,requestType);
                }
            }
        } catch (Exception e) {
            // Any exception from the checks or the lookup makes the method return null.
            e.printStackTrace();
        }
        return data;
    }

    private boolean checkRootDir() {
        // A missing root is replaced by the app's individual cache directory, and the directory
        // must exist for uploads to proceed.
        if(mRootDir==null){
            mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
        }
        return mRootDir != null && mRootDir.exists();
    }
    
    private void sendP2PHeartUploadReal() {
        String vid = mVid; //这里vid和qua有可能都是null
        // Returning here also leaves readTotal untouched, so served bytes keep accumulating until
        // a request sets mVid.
        if (TextUtils.isEmpty(vid)) {
            PLg.e(TAG, "sendP2PHeartUploadReal vid is null");
            return;
        }
        try {
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "sendP2PHeartUploadReal vid : " + vid);
            }
            HashMap<String, String> statics = new HashMap<String, String>();
            // When no push record exists for this vid and quality, the four record-based fields
            // are reported as empty strings.
            P2PCacheBean p2PPushBean = P2PPushDao.getP2PPushBean(vid, mQua);
            String ft = p2PPushBean != null ? p2PPushBean.isPrepush : "";
            String datainfo = p2PPushBean != null ? p2PPushBean.dataInfo : "";
            String sceneInfo = p2PPushBean != null ? p2PPushBean.sceneInfo : "";
            String publishUrl = p2PPushBean != null ? p2PPushBean.isPublish : "";
            StringBuilder hot = new StringBuilder();
            hot.append("vid:").append(mVid).append("_qua:").append(mQua);
            statics.put("pp2p_cache_hot_info", String.valueOf(hot.toString()));//待上传的原始视频信息
            statics.put("pp2p_cache_upload_from_local", String.valueOf(mIsLocal));//是否来源本机
            statics.put("pp2p_cache_upload_cdn", String.valueOf(publishUrl));//上传资源url
            statics.put("pp2p_cache_upload_from", String.valueOf(ft));//是否来源公网预推
            statics.put("pp2p_cache_dataInfo", String.valueOf(datainfo));//来源节目数据
            statics.put("pp2p_cache_sceneInfo", String.valueOf(sceneInfo));//来源场景
            statics.put("pp2p_cache_from_device_id", mMyVideoUploadDeviceCount.keySet().toString());//从设备id
            statics.put("pp2p_cache_from_device_cnt", String.valueOf(mMyVideoUploadDeviceCount.size()));//从设备数
            statics.put("pp2p_cache_write_disk_size", String.valueOf(P2PProxyCacheUtils.getHasWriteDiskSize()));//IO写入量
            // The read and the reset happen under the same lock that TsData.getData uses for
            // additions, so no bytes are lost or counted twice.
            synchronized (this) {
                statics.put("pp2p_ts_upload_size", String.valueOf(readTotal));//上传量
                readTotal = 0;
            }
            statics.put("pp2p_cache_disk_external", String.valueOf(!StorageUtils.isInternalStorage()));//是外置sdcard
            statics.put("pp2p_cache_disk_free", String.valueOf(StorageUtils.freeUsedSize()));//剩余空间
            // Sizes are divided by P2P_DISK_BYTE, so these three fields share that unit while free
            // space is passed through as returned.
            statics.put("pp2p_cache_disk_will_used", String.valueOf(P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE));//期望使用量
            statics.put("pp2p_cache_disk_total", String.valueOf(P2PDiskUsage.DISK_TOTAL_SIZE));//磁盘总空间
            statics.put("p2p_cache_disk_used_size", String.valueOf(P2PLruDiskUsage.TOTAL_SIZE / P2PConstant.P2P_DISK_BYTE));//p2p已经使用的空间

            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99852", statics);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTimer() {
        if (mTimerHandler != null) {
            // Removing the pending message first keeps at most one timer queued, so each served
            // segment pushes the forced heartbeat out to 120000 ms later.
            mTimerHandler.removeMessages(2);
            mTimerHandler.sendEmptyMessageDelayed(2, 4 * 30 * 1000);
        }
    }
    /**
     * 清除过时上传设备
     */

    private void removeDeviceCount() {
        try {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "removeDeviceCount before mMyVideoUploadDeviceCount size : " + mMyVideoUploadDeviceCount.size()
                        + " ,INVALID_TIMER : " + INVALID_TIMER);
            }
            // ConcurrentHashMap iterators allow removal during iteration, so entries can be
            // deleted inside this loop.
            Iterator<String> iterator = mMyVideoUploadDeviceCount.keySet().iterator();
            long currTime = System.currentTimeMillis();
            long diff;
            while (iterator.hasNext()) {
                String device = iterator.next();
                // Example with the default 60000 ms timer: an entry stored at 1000000 and checked
                // at 1060000 has a diff of 60000 and is removed.
                diff = currTime - mMyVideoUploadDeviceCount.get(device);
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "removeDeviceCount deviceDiff : " + diff);
                }
                if (diff >= INVALID_TIMER) {
                    mMyVideoUploadDeviceCount.remove(device);
                }
            }
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "removeDeviceCount after mMyVideoUploadDeviceCount size : " + mMyVideoUploadDeviceCount.size()
                        + " ,INVALID_TIMER : " + INVALID_TIMER);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 判断上传设备数是否超出限制
     */
    public static boolean checkVideoDeviceCount() {
        try {
            // When the device-count switch is off, this always returns false whatever the map
            // size.
            boolean checkDevice = P2PProxyCacheUtils.getUploadDeviceCountOpen();
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "checkVideoDeviceCount  mMyVideoUploadDeviceCount size : " + mMyVideoUploadDeviceCount.size() + " ,checkDevice : " + checkDevice);
            }
            // The background limit applies while the app is in the background, and the foreground
            // limit otherwise.
            int defConfigCount = P2PProxyCacheUtils.mOnAppBackground?CHECK_UPLOAD_BG_DEVICE_COUNT:CHECK_UPLOAD_FG_DEVICE_COUNT;
            // Example with a limit of 3: four recorded devices return true, three return false.
            if (checkDevice && mMyVideoUploadDeviceCount.size() > defConfigCount) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private void sendP2PUploadHeart(boolean force) {
        long currTime = System.currentTimeMillis();
        // Example: with the last heartbeat at 0 and now at 300000 ms the report is sent; at 299999
        // it is skipped unless forced.
        long diff = currTime - LAST_UPLOADING_TIME;
        if (diff >= 60 * 5 * 1000 || force) {
            // The shared timestamp is updated before the task runs, so other calls inside the
            // window skip even while this report is still pending.
            LAST_UPLOADING_TIME = currTime;
            P2PThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The heartbeat is sent before pruning, so the reported device list still
                    // includes devices that are about to expire.
                    sendP2PHeartUploadReal();
                    removeDeviceCount();
                }
            });
        }
    }

    private void sendP2PUploadVPM() {
        long total;
        // Snapshot example: 1000 bytes are taken, 200 more are read meanwhile, and the subtraction
        // leaves 200 for the next report.
        synchronized (this) {
            total = vpmReadTotal;
        }
        // A non-positive total sends nothing and leaves vpmReadTotal unchanged.
        if (total <= 0) {
            total = 0;
        }
        if (total > 0) {
            HashMap<String, String> statics = new HashMap<String, String>();
            statics.put("pp2p_ts_upload_size", String.valueOf(total));//累加上传量
            synchronized (this) {
                vpmReadTotal -= total;
            }
            ProxyP2pUtil.sendP2PCacheEventVPM(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99852", statics);
        }
    }

    //计时器到期时触发，强制上报心跳
    private void processAction() {
        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
            PLg.d(TAG, "processAction");
        }
        // Forcing bypasses the five-minute throttle, and this path does not re-arm the timer.
        sendP2PUploadHeart(true);
    }

    private IP2p.ITsData getP2PTsData(int tsIndex, String tsUrl, String deviceid, int type) {
        try {
            boolean checkFileSuccess = true;//检查通过，用于判断该文件是否可以给外界使用
            boolean isMD5File = false;//是否为md5定开文件
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "getP2PTsData tsIndex : " + tsIndex + " ,tsUrl : " + tsUrl);
            }
            if (TextUtils.isEmpty(tsUrl)) {
                return null;
            }
            if (!TextUtils.isEmpty(tsUrl) && mRootDir != null && mRootDir.exists()) {
                // The video and quality parsed from the segment name are kept on the instance for
                // the heartbeat report.
                mVid = P2PProxyCacheUtils.getTypeFromFileName(1, "vid", tsUrl);
                mQua = P2PProxyCacheUtils.getTypeFromFileName(1, "quality", tsUrl);
                String specifyCacheFolder = mVid + "_" + mQua;

                // The folder name must be longer than three characters, so a value such as "a_b"
                // is rejected.
                if (!TextUtils.isEmpty(specifyCacheFolder) && specifyCacheFolder.length() > 3) {
                    // A separator is added only when the root path does not already end with one.
                    String mTsCacheRoot = mRootDir.getAbsolutePath().endsWith("/")? mRootDir.getAbsolutePath() + specifyCacheFolder : mRootDir.getAbsolutePath() + "/" + specifyCacheFolder;
                    File tsCacheDir = new File(mTsCacheRoot);
                    File tsFile = new File(tsCacheDir, tsUrl);
                    // Rejects names whose canonical path leaves the cache folder, for example
                    // through ".." segments or symbolic links.
                    if (!isInsideDir(mRootDir, tsCacheDir) || !isInsideDir(tsCacheDir, tsFile)) {
                        if (PLg.isEnable())
                            PLg.d(TAG, "tsurl is not valid");
                        return null;
                    }
                    boolean ret = tsFile.exists();
                    long originFileLength = tsFile.length();
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
                        PLg.d(TAG, "getP2PTsData tsFile exist : " + ret + " ,originFileLength " + originFileLength
                                + " ,fromDeviceId : " + deviceid + " ,isLocal : " + mIsLocal  + " ,tsUrl : " + tsUrl);
                    }
                    // Missing files, and files no longer than the md5 header, fall through and
                    // return null.
                    if (ret && originFileLength > P2PConstant.PROXY_P2P_MD5_LENGTH) {
                        boolean isMd5File = FileUtils.checkTsFileIsMD5File(tsFile);
                        // Files without an md5 header keep checkFileSuccess true and are served
                        // whole with isMD5File false.
                        if (!isMd5File) {
                            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                PLg.d(TAG, "getP2PTsData tsFile no md5 file. ,file length : " + tsFile.length());
                            }
                        } else {
                            boolean usedMD5Encrypt = P2PProxyCacheUtils.isUsedMD5Encrypt();
                            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                PLg.d(TAG, "getP2PTsData tsFile is md5 file." + "  usedMD5 : " + usedMD5Encrypt);
                            }
                            if(usedMD5Encrypt){//开启了md5，需要进行MD5校验
                                String originFileMD5 = FileUtils.getMD5ValueFromMD5File4Check(tsFile);
                                String dstFileMD5 = FileUtils.getMD5FromMD5File(tsFile);
                                // The header value and the computed value must both be non-empty
                                // and equal; otherwise the file is withheld.
                                if (TextUtils.isEmpty(originFileMD5) || TextUtils.isEmpty(dstFileMD5) || !dstFileMD5.equals(originFileMD5)) {
                                    checkFileSuccess = false;
                                } else {
                                    isMD5File = true;
                                }
                                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
                                    PLg.d(TAG, "getP2PTsData originFileMD5 : " + originFileMD5 + " ,dstFileMD5 : " + dstFileMD5
                                            + " ,checkFileSuccess : " + checkFileSuccess + " ,isMD5File : " + isMD5File +" ,dstFileLength : "+tsFile.length());
                                }
                            }else checkFileSuccess = false;//md5文件没开md5功能，不给上层使用
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "getP2PTsData checkFileSuccess : " + checkFileSuccess);
                        }
                        if(checkFileSuccess){//md5检查没有问题，正常使用
                            // Every served segment re-arms the timer, flushes the VPM total and
                            // attempts a throttled heartbeat.
                            startTimer();
                            sendP2PUploadVPM();
                            sendP2PUploadHeart(false);
                            // Because zero is a multiple of three, pruning also runs before any
                            // segment has been fully read; after that it runs at counts 3, 6, 9
                            // and so on.
                            if (mTsCount.get() % 3 == 0) {
                                removeDeviceCount();
                            }
                            // isMD5File is true only for files whose md5 check passed, so TsData
                            // knows to exclude the header.
                            return new TsData(tsUrl, tsFile, deviceid, type, isMD5File);
                        }
                    }
                } else {
                    if (PLg.isEnable())
                        PLg.d(TAG, "tsurl is not valid");
                }
            } else {
                if (PLg.isEnable())
                    PLg.d(TAG, "getP2PTsData tsUrl Or mRootDir is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "getP2PTsData exception : " + e.getMessage());
        }
        return null;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links before comparison, and
        // may throw IOException, which the caller turns into null.
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Appending the separator keeps a sibling such as "/cache/ab" from matching the base
        // "/cache/a".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * One object is created per served request; as an inner class it adds the bytes it reads to
     * the owning P2PUpload's totals.
     */
    private class TsData implements IP2p.ITsData {
        private String mTsUrl;
        private File mTsFile;
        private String mDeviceId;
        /**
         * Total bytes this reader has returned, compared with mFileSize to detect a complete read.
         */
        private long mInnerReadSize = 0;
        private long mFileSize = 0;
        private int mType;
        private boolean mIsMD5File = false;//是否为md5定开文件,用于ts从数据流读取文件
        /**
         * Limits the first-packet check to one attempt per reader.
         */
        private boolean check = true;

        public TsData(String url, File p2pdata, String deviceid, int type,boolean isMD5File) {
            mTsFile = p2pdata;
            mTsUrl = url;
            mDeviceId = deviceid;
            mType = type;
            mIsMD5File = isMD5File;
            if(mIsMD5File){//md5文件长度要减去md5头长度
                mFileSize = mTsFile != null ? mTsFile.length() - P2PConstant.PROXY_P2P_MD5_LENGTH : 0;
            }else{
                mFileSize = mTsFile != null ? mTsFile.length() : 0;
            }
        }

        @Override
        public int getTsIndex() {
            int index = 0;
            try {
                if (!TextUtils.isEmpty(mTsUrl)) {
                    // The segment number is parsed from the "no" field of the name, and 0 is
                    // returned when it is missing or not numeric.
                    String tmpIndex = P2PProxyCacheUtils.getTypeFromFileName(1, "no", mTsUrl);
                    index = ProxyUtils.strToInt(tmpIndex, 0);
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return index;
        }

        @Override
        public int getTsSize(int index) {
            // The index argument is ignored; the size always refers to this reader's own file.
            if(mIsMD5File){//md5文件长度要减去md5头长度
                return mTsFile!=null?(int)mTsFile.length() - P2PConstant.PROXY_P2P_MD5_LENGTH:0;
            }else{
                return mTsFile != null ? (int) mTsFile.length() : 0;
            }
        }

        @Override
        public String getTsUrl() {
            return mTsUrl;
        }

        @Override
        public String getValue(String key) {
            return null;
        }

        @Override
        public int getData(byte[] buffer, int offset, int len, int seek, int timeout) {
            // Returns -1 for a null file, invalid arguments or a read exception; otherwise it
            // returns the delegated read count.
            int nread = -1;
            if (mTsFile == null) {
                PLg.e(TAG, "pp2plookup upload(\u21d1) mTsFile is null. ");
                return nread;
            }
            // A seek equal to the logical size is allowed, while anything beyond it is rejected.
            if (buffer == null || offset < 0 || len < 0 || seek < 0 || timeout < 0 || seek > mFileSize) {
                PLg.e(TAG, "pp2plookup upload(\u21d1) file " + " (\u21d3) byteOffset: " + offset + " ,byteCount : " + len + " ,tsOffset : " + seek
                        + " ,timeout : " + timeout + " ,buffer : " + buffer);
                return nread;
            }
            try {
                // The md5 flag is passed through so the read can account for the header on md5
                // files.
                nread = P2PProxyCacheUtils.readBufferFromFile(mTsFile, buffer, offset, len, seek, timeout,mIsMD5File);
                try {
                    if (check) {
                        // 首包校验ts同步字节0x47
                        if ((offset == 0 || offset==45) && seek == 0) {
                            // The flag is cleared before the comparison, so the mismatch log
                            // appears at most once per reader.
                            check = false;
                            if (buffer[offset] != 0x47) {
                                PLg.e(TAG, "pp2plookup" + " getData buff[0] : " + Integer.toHexString(buffer[offset]) + " ,remoteDevice : " + mDeviceId+" ,tsUrl : "+mTsUrl);
                            }
                        }
                    }
                }catch (Exception ee){
                }

                // Locks the outer instance, the same monitor used by the heartbeat and VPM reports
                // when they drain these totals.
                synchronized (P2PUpload.this) {
                    readTotal += nread > 0 ? nread : 0;
                    vpmReadTotal += nread > 0 ? nread : 0;
                }
                mInnerReadSize += nread > 0 ? nread : 0;
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "pp2plookup upload(\u21d1) file : " + mTsFile.getName() + " ,size : " + mTsFile.length()
                            + " ,readCount : " + nread + "(\u21d3)" + " byteOffset: " + offset + " ,byteCount : " + len
                            + " ,tsOffset : " + seek + ", type : " + mType + " mInnerReadSize : " + mInnerReadSize);
                }
                // Example: for a 188000-byte logical file, reads of 100000 and 88000 bytes reach
                // the size and record the device; later reads on the same reader record it again.
                if(mInnerReadSize > 0 && mFileSize > 0 && mInnerReadSize >= mFileSize) { // 整片读完时记录远端设备
                    // Local instances, empty device ids and type-2 requests are not counted toward
                    // peers.
                    if (!mIsLocal && !TextUtils.isEmpty(mDeviceId) && mType != 2 ) {
                        mTsCount.incrementAndGet();
                        Long timer = System.currentTimeMillis();
                        // put refreshes the timestamp for a device that is already present, so
                        // each device is counted once while its entry stays fresh.
                        mMyVideoUploadDeviceCount.put(mDeviceId, timer);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                nread = -1;
            }
            return nread;
        }

        @Override
        public String getDeviceId() {
            return mDeviceId;
        }

        @Override
        public void predicateLowSpeed(boolean isLowSpeed) {


        }
    }

}
