/*
 * Keeps one IP2p engine per vid_qua key in a singleton and drives publishing of cached video to
 * peers. setStartWithVid creates and starts an engine on first use of a key, or refreshes its TS
 * list later. publish, unPublish, setStopWithVid and stopAll act on the held engines under the
 * instance lock. A main-looper Handler carries two delayed messages: what 1, a heartbeat that
 * scans the cache directory on P2PThreadPool and sends a report event, and what 2, a delayed
 * background unpublish. The heartbeat re-arms itself while any engine is held and is cancelled
 * when the map empties.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.file.Files;
import com.calbetra.m3u8Proxy.file.P2PLruDiskUsage;
import com.calbetra.m3u8Proxy.p2pdb.P2PPushDao;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.p2p.d;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PP2PEngineMgr {

    private static final String TAG = "pp2pcache_" + PP2PEngineMgr.class.getSimpleName();
    /**
     * Only touched under the instance lock, except the heartbeat and count readers.
     */
    private HashMap<String, IP2p> mP2PPeerList = new HashMap<>();
    /**
     * True after any publish since the last unPublish. unPublish does nothing while it is false.
     */
    private AtomicBoolean mPublish = new AtomicBoolean(false);
    /**
     * Cache root scanned by the heartbeat. While it is null, the heartbeat fills in the default
     * cache directory.
     */
    private File mRootDir;
    /**
     * Runs on the main thread: what 1 triggers heartAction and what 2 triggers unPublishThread.
     * Both hand the real work to P2PThreadPool.
     */
    private Handler mHeartHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                heartAction();
            } else if (msg.what == 2) {
                unPublishThread();
            }
        }
    };

    /**
     * A null argument selects the default individual cache directory for ProxyConfig.sContext.
     */
    public void setRootDir(File rootDir) {
        if (rootDir == null) {
            this.mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
        } else {
            this.mRootDir = rootDir;
        }
    }

    /**
     * On the first call for a key, it takes an engine from d.a().c() and stores it, then starts
     * loading baseUrl with variables, publishes ranges and arms the heartbeat. A null engine
     * leaves the key unregistered, so a later call tries again. Later calls only pass variables to
     * updateCacheTsList and push the heartbeat back. Exceptions are printed and swallowed.
     */
    public synchronized void setStartWithVid(String vid_qua, String baseUrl, ArrayList<String> variables, boolean publish,
                                      List<HashMap<String, String>> ranges, HashMap<String, String> downloadRange) {
        try {
            if (mP2PPeerList == null || TextUtils.isEmpty(vid_qua)) {
                return;
            }
            if (!mP2PPeerList.containsKey(vid_qua)) {
                IP2p ip2p = d.a().c();
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "setStartWithVid ip2p.startLoad vid_qua : " + vid_qua + " ,ip2p : " + ip2p);
                }
                if (ip2p != null) {
                    mP2PPeerList.put(vid_qua, ip2p);
                    ip2p.startLoad(baseUrl, variables, 0, 0, false, false, publish, false);
                    ip2p.publish(ranges, downloadRange);
                    mPublish.set(true);
                    // startHeart removes any pending heartbeat first, so repeated calls postpone
                    // it rather than stacking messages.
                    startHeart();
                }
            } else {
                IP2p ip2p = mP2PPeerList.get(vid_qua);
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "setStartWithVid ip2p.updateCacheTsList vid_qua : " + vid_qua + " ,ip2p : " + ip2p);
                }
                if (ip2p != null) {
                    ip2p.updateCacheTsList(variables);
                    // 保活
                    startHeart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each engine is unpublished before its load is stopped. The map is then emptied and the
     * pending heartbeat cancelled; mPublish is left unchanged.
     */
    public synchronized void stopAll() {
        try {
            if (mP2PPeerList != null) {
                for (Map.Entry<String, IP2p> entry : mP2PPeerList.entrySet()) {
                    if (entry != null) {
                        if (entry.getValue() != null) {
                            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                                PLg.d(TAG, "stopAll vid_qua :" + entry.getKey());
                            }
                            entry.getValue().unpublish();
                            entry.getValue().stopLoad();
                        }
                    }
                }
                mP2PPeerList.clear();
            }
            stopHeart();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the last engine cancels the heartbeat. Empty or unknown keys still reach that
     * check.
     */
    public synchronized void setStopWithVid(String vid_qua) {
        try {
            if (mP2PPeerList != null) {
                if (!TextUtils.isEmpty(vid_qua) && mP2PPeerList.containsKey(vid_qua)) {
                    IP2p ip2p = mP2PPeerList.remove(vid_qua);
                    if (ip2p != null) {
                        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "setStopWithVid vid_qua :" + vid_qua);
                        }
                        ip2p.unpublish();
                        ip2p.stopLoad();
                    }
                }
            }
            if (mP2PPeerList != null && mP2PPeerList.size() <= 0) {
                stopHeart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts on a key already started by setStartWithVid. Unknown keys are ignored, so this
     * never creates an engine.
     */
    public synchronized void publish(String vid_qua, List<HashMap<String, String>> ranges,
                              HashMap<String, String> downloadRange) {
        try {
            if (mP2PPeerList == null || TextUtils.isEmpty(vid_qua)) {
                return;
            }
            if (mP2PPeerList.containsKey(vid_qua)) {
                IP2p ip2p = mP2PPeerList.get(vid_qua);
                if (ip2p != null) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "publish vid_qua :" + vid_qua);
                    }
                    ip2p.publish(ranges, downloadRange);
                    mPublish.set(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpublishes every held engine but keeps each one in the map with loading still running, so
     * publish can resume it. mPublish is cleared once any engine was unpublished.
     */
    public synchronized void unPublish() {
        try {
            if (mP2PPeerList == null || !mPublish.get()) {
                return;
            }
            for (Map.Entry<String, IP2p> entry : mP2PPeerList.entrySet()) {
                if (entry == null) {
                    continue;
                }
                IP2p ip2p = entry.getValue();
                if (ip2p != null) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "unpublish vid_qua :" + entry.getKey());
                    }
                    ip2p.unpublish();
                    mPublish.set(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules unPublishThread after the configured minutes: the default 3 gives 3 × 60 × 1000 =
     * 180000 ms. The earlier pending message is removed first, so repeated calls restart the
     * countdown. Skipped entirely when background unpublish is disabled.
     */
    public void unPublishDelay() {
        if (mHeartHandler == null || !P2PProxyCacheUtils.checkOnAppBackgroundUnpublishEnable()) {
            return;
        }
        int delayMinutes = CloudConfigWrapper.getConfigIntValue("sysplayer.debug.proxy.pp2p.unpublish.delay", 3);
        mHeartHandler.removeMessages(2);
        mHeartHandler.sendEmptyMessageDelayed(2, delayMinutes * 60 * 1000);
    }

    /**
     * Re-checks the enable flag when the task runs, because the setting may change during the
     * delay.
     */
    public void unPublishThread() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (P2PProxyCacheUtils.checkOnAppBackgroundUnpublishEnable()) {
                    unPublish();
                }
            }
        });
    }

    /**
     * Cancels a pending delayed unpublish; heartbeat messages are untouched.
     */
    public void removeMessageOnBgUnpublish() {
        if (mHeartHandler != null) {
            mHeartHandler.removeMessages(2);
        }
    }

    public synchronized void setUploadCallback(String vid_qua, IP2p.IUploadCallback callback) {
        try {
            if (mP2PPeerList == null || TextUtils.isEmpty(vid_qua)) {
                return;
            }
            if (mP2PPeerList.containsKey(vid_qua)) {
                IP2p ip2p = mP2PPeerList.get(vid_qua);
                if (ip2p != null) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "setUploadCallback ip2p.setUploadCallback vid_qua : " + vid_qua + " ,ip2p : " + ip2p);
                    }
                    ip2p.setUploadCallback(callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels only the heartbeat; a pending delayed unpublish (what 2) stays queued.
     */
    private void stopHeart() {
        if (mHeartHandler != null) {
            mHeartHandler.removeMessages(1);
        }
    }

    /**
     * Does nothing while no engine is held. The delay comes from config in minutes; the default 5
     * gives 300000 ms.
     */
    private void startHeart() {
        if (mHeartHandler == null) {
            return;
        }
        if (mP2PPeerList == null || mP2PPeerList.size() <= 0) {
            return;
        }
        mHeartHandler.removeMessages(1);
        int delayMinutes = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.canupload.heartbeat", 5);
        mHeartHandler.sendEmptyMessageDelayed(1, delayMinutes * 60 * 1000);
    }

    /**
     * Called on the main thread when the heartbeat fires. The scan and report run on
     * P2PThreadPool, while the next heartbeat is armed right away at the end. The interval
     * therefore counts from each firing, not from when a report finishes.
     */
    private void heartAction() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                StringBuilder builder = new StringBuilder();
                int count = 0;
                try {
                    if (mRootDir == null) {
                        mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
                    }
                    if (mRootDir != null && mRootDir.exists()) {
                        File[] fileList = mRootDir.listFiles();
                        if (fileList != null && fileList.length > 0) {
                            for (int i = 0; i < fileList.length; i++) {
                                File file = fileList[i];
                                // Only subdirectories are examined; plain files in the root are
                                // skipped.
                                if (file != null && !file.isDirectory()) {
                                    continue;
                                }
                                // A directory whose files total zero bytes or less is deleted and
                                // not counted.
                                if (file != null && Files.countTotalSizeDir(Arrays.asList(file.listFiles())) <= 0) {
                                    FileUtils.delFolder(file.getAbsolutePath());
                                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                                        PLg.d(TAG, "heartAction delete invalid file.");
                                    }
                                } else {
                                    count++;
                                    // vid and quality are parsed from the directory name and used
                                    // to look up the push record. Fields from a missing record are
                                    // reported as empty strings. Each entry appends text like
                                    // "vid:V_qua:Q_isPrepush:..._isPublish:P;".
                                    String vid = P2PProxyCacheUtils.getTypeFromFileName(0, "vid", fileList[i].getName());
                                    String qua = P2PProxyCacheUtils.getTypeFromFileName(0, "quality", fileList[i].getName());
                                    P2PCacheBean bean = P2PPushDao.getP2PPushBean(vid, qua);
                                    String isPrepush = bean != null ? bean.isPrepush : "";
                                    String dataInfo = bean != null ? bean.dataInfo : "";
                                    String sceneInfo = bean != null ? bean.sceneInfo : "";
                                    String publish = bean != null ? bean.isPublish : "";
                                    builder.append("vid:").append(vid).append("_");
                                    builder.append("qua:").append(qua).append("_");
                                    builder.append("isPrepush:").append(isPrepush).append("_");
                                    builder.append("dataInfo:").append(dataInfo).append("_");
                                    builder.append("sceneInfo:").append(sceneInfo).append("_");
                                    builder.append("isPublish:").append(publish).append(";");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure partway through the scan still sends the report with the entries
                    // gathered so far.
                    e.printStackTrace();
                }
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "heartAction hotInfo : " + builder.toString());
                }
                params.put("pp2p_cache_hot_info", builder.toString());
                params.put("pp2p_cache_disk_external", String.valueOf(!StorageUtils.isInternalStorage()));
                params.put("pp2p_cache_disk_free", String.valueOf(StorageUtils.freeUsedSize()));
                // Byte totals are divided by P2P_DISK_BYTE before being reported.
                params.put("pp2p_cache_disk_will_used", String.valueOf(P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE));
                params.put("pp2p_cache_disk_total", String.valueOf(P2PDiskUsage.DISK_TOTAL_SIZE));
                params.put("p2p_cache_disk_used_size", String.valueOf(P2PLruDiskUsage.TOTAL_SIZE / P2PConstant.P2P_DISK_BYTE));
                params.put("p2p_cache_publish_count", String.valueOf(getPublishCount()));
                params.put("p2p_cache_file_count", String.valueOf(count));
                params.put("p2p_cache_file_list", String.valueOf(getPublishVidList()));
                // Sent as a cache event with code "99860", together with the engine count and key
                // list read at send time.
                ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD,
                        "99860", params);
            }
        });
        startHeart();
    }

    /**
     * Counts the engines held, one per started key, whether or not they are currently published.
     */
    public int getPublishCount() {
        return mP2PPeerList != null ? mP2PPeerList.size() : 0;
    }

    /**
     * Each key is followed by ':'; for example, keys A and B give "A:B:" in HashMap order. An
     * empty map gives "".
     */
    public synchronized String getPublishVidList() {
        StringBuilder builder = new StringBuilder();
        if (mP2PPeerList != null) {
            for (String key : mP2PPeerList.keySet()) {
                builder.append(key).append(":");
            }
        }
        return builder.toString();
    }

    private PP2PEngineMgr() {

    }

    /**
     * The holder is initialized on the first getInstance call, and JVM class initialization
     * creates the instance exactly once.
     */
    private static class ClassHolder {
        private static PP2PEngineMgr instance = new PP2PEngineMgr();
    }

    public static PP2PEngineMgr getInstance() {
        return ClassHolder.instance;
    }
}
