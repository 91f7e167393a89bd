/*
 * Keeps video segments cached on disk and announces them to a peer-to-peer engine so other devices
 * can fetch them. At startup, init scans each per-video folder under the root directory and
 * rebuilds publishEngineData, which maps a "vid_quality" key to a playlist URL plus local segment
 * file names. It publishes each entry through PP2PEngineMgr once the pp2p service is running. It
 * then loads a hot-video list from a debug file or an HTTP source, queues it in mDownloadM3U8List
 * and downloads the queued videos one after another: each finished task reports through
 * LoadCallback into cacheMessage, which publishes the result and starts the next entry.
 * Separately, the playing* methods save and publish segments of the video being watched, while
 * stopLoadAll, removeDownloadTask and cleanAllCacheData stop downloads, withdraw videos or wipe
 * the cache.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.PUtils.StreamTypeUtils;
import com.calbetra.m3u8Proxy.PUtils.SubtitleUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.TsMemoryFile;
import com.calbetra.m3u8Proxy.UpsLoadCallback;
import com.calbetra.m3u8Proxy.p2pdb.P2PPushDao;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UpsWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PCacheMgr {
    private static final String TAG = "pp2pcache_P2PCacheMgr";

    /**
     * Holder idiom: the instance is created when ClassHolder is first loaded, which happens on the
     * first getInstance call, and JVM class initialization makes that creation happen once even
     * with concurrent callers.
     */
    private static class ClassHolder {
        private static P2PCacheMgr inStance = new P2PCacheMgr();
    }

    public static P2PCacheMgr getInstance() {
        return ClassHolder.inStance;
    }

    private Context mContext;
    /**
     * Global stop switch checked by LoadRun, loadM3U8Action, runLoadM3U8Action and the fetch
     * callback. It is set by stopLoadAll and cleared only by readConfig, so after a stop no new
     * hot-video download starts until init runs again.
     */
    private AtomicBoolean mP2PLoadStop = new AtomicBoolean(false);
    /**
     * Sequence number given to each P2PLoadTsData task. It starts at 1, is reset by readConfig,
     * and is compared with the configured cap in runLoadM3U8Action to decide whether to fetch
     * another hot-video batch.
     */
    private AtomicInteger mSequence = new AtomicInteger(1);

    private File mRootDir;
    /**
     * Download tasks in progress, keyed by their playlist URL; entries are added in loadM3U8Action
     * and removed in cacheMessage when the task reports its cache.
     */
    private Map<String, P2PLoadTsData> mRunningTaskList = new ConcurrentHashMap<>();
    /**
     * Published videos keyed by "vid_quality". Each value pairs the playlist URL with the names of
     * locally held segment files. Rescans replace an entry with a fresh empty list, while
     * cacheMessage appends to the existing list.
     */
    private Map<String, Pair<String, ArrayList<String>>> publishEngineData = new ConcurrentHashMap<>();
    /**
     * Queue of hot videos still to download; LinkedHashMap keeps the order produced by
     * sortMapByValue, so the first iterator entry is the next video taken.
     */
    private Map<String, HotVideoEntity> mDownloadM3U8List = new LinkedHashMap<>();


    /**
     * Also hands the same directory to PP2PEngineMgr, so the engine and this cache share one root
     * folder.
     */
    public void setSaveDir(File rootDir) {
        mRootDir = rootDir;
        PP2PEngineMgr.getInstance().setRootDir(mRootDir);
    }

    private class StartRun implements Runnable {

        @Override
        public void run() {
            // The whole startup is skipped if the pool thread was interrupted before this task
            // ran.
            if (!Thread.interrupted()) {
                startRun();
            }
        }
    }


    /**
     * Startup is asynchronous: the state reset, the local rescan and hot-list loading all run in
     * one P2PThreadPool task, so the caller returns before anything is published.
     */
    public void init() {
        P2PThreadPool.execute(new P2PCacheMgr.StartRun());
    }

    /**
     * The order matters: state is reset first, local files are published next, and only then is
     * new download work queued. Any Throwable is logged so a failure does not escape the pool
     * task.
     */
    private void startRun() {
        try {
            if (PLg.isEnable())PLg.d(TAG, "startRun >>> ");
            readConfig();
            loadLocalM3U8FileToEngine();
            loadHotVideoData();
        } catch (Throwable e) {
            e.printStackTrace();
            PLg.e(TAG, "startRun >>> exception : " + e.getMessage());
        }
    }

    /**
     * Resets download state: clears the stop flag, restarts the sequence at 1 and forgets running
     * tasks.
     */
    private void readConfig() {
        mP2PLoadStop.set(false);
        mSequence.set(1);
        mRunningTaskList.clear();
    }

    /**
     * Expected segment totals per "vid_quality", recorded by publishFileToEngine and reported as
     * ts_count by getParams.
     */
    private Map<String, Integer> publishEngineDataTsCount = new ConcurrentHashMap<>();

    /**
     * Largest gap between segment numbers that getVidQuaSlice still merges into one range; it is 2
     * until updateContinuousCheckCount reads config.
     */
    private int mContinueCheckCount = 2;
    private void updateContinuousCheckCount() {
        // A non-empty system property overrides the cloud config value, and both fall back to 2.
        // Example: with the property unset and a cloud value of "3", the gap becomes 3.
        String debugCount = SysProp.get("debug.proxy.pp2p.continue.check", "");
        mContinueCheckCount = ProxyUtils.strToInt(TextUtils.isEmpty(debugCount) ? CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.continue.check", "2") : debugCount, 2);
        if (PLg.isEnable())PLg.d(TAG, "updateContinuousCheckCount continueCheckCount:" + mContinueCheckCount);
    }

    /**
     * Falls back to the default individual cache directory when no folder was set. Returns false
     * if there is still none or it does not exist on disk.
     */
    private boolean checkRootDir() {
        if (mRootDir == null) {
            mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
        }
        return (mRootDir != null && mRootDir.exists());
    }

    /*初始化启动，加载本地已下载内容，并通知引擎*/
    public boolean loadLocalM3U8FileToEngine() {
        try {

            if (!checkRootDir()) {
                PLg.e(TAG, "loadLocalM3U8FileToEngine mSaveDir == null ");
                return false;
            }
            File[] dirs = mRootDir.listFiles();
            if (dirs == null || dirs.length <= 0) {
                PLg.e(TAG, "loadLocalM3U8FileToEngine dirs == null ");
                return false;
            }
            // Config is re-read on each scan so that slice merging uses the current gap.
            updateContinuousCheckCount();
            if (PLg.isEnable())PLg.d(TAG, "loadLocalM3U8FileToEngine  enter.");
            for (File itDir : dirs) {
                if (itDir == null) {
                    continue;
                }
                // Only the first matching .m3u8 file is read: its name carries the expected
                // segment total and its first line the playlist URL.
                File[] files1 = itDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && name.endsWith(".m3u8"));
                    }
                });
                boolean isDisPublish = true;
                int count = 0;
                String vid_qua = "";
                if (files1 != null && files1.length > 0) {
                    // A missing or unparsable count becomes 0.
                    count = ProxyUtils.strToInt(P2PProxyCacheUtils.getTypeFromFileName(2, "count", files1[0].getName()), 0);
                    ArrayList<String> cacheList = P2PProxyCacheUtils.getFileContentByPath(files1[0].getAbsolutePath());
                    if (cacheList != null && cacheList.size() > 0) {
                        String mCacheString = cacheList.get(0);
                        String decodeStr = mCacheString;
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable())PLg.d(TAG, "decode before str : " + decodeStr + "\n");
                        }
                        if (TextUtils.isEmpty(decodeStr) || !decodeStr.startsWith("http://")) {
                            decodeStr = SubtitleUtils.decode(TextUtils.isEmpty(decodeStr) ? "" : decodeStr);
                        }
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable())PLg.d(TAG, "decode after decodeStr : " + decodeStr);
                        }
                        if (!TextUtils.isEmpty(decodeStr) && decodeStr.startsWith("http://")) {
                            // The key is the vid query parameter, then "_", then the quality
                            // parsed from the URL, so it always contains "_" and is never empty.
                            // put replaces any earlier entry, so each rescan rebuilds the file
                            // list instead of appending duplicates.
                            vid_qua = ProxyUtils.findParam(decodeStr, "vid=", "&", true) + "_" + StreamTypeUtils.getQualityByUrl(decodeStr);
                            if (!TextUtils.isEmpty(vid_qua)) {
                                isDisPublish = false;
                                publishEngineData.put(vid_qua, new Pair<>(decodeStr, new ArrayList<String>()));
                            }
                        }
                    }
                }
                if (isDisPublish) {
                    P2PCacheBean bean = P2PPushDao.getVideoBeanById(itDir.getName());
                    if (bean != null) {
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable())PLg.d(TAG, "loadLocalM3U8FileToEngine bean : " + bean.toString() + " ,dir : " + itDir.getName());
                        }
                        count = ProxyUtils.strToInt(bean.vvCount, 0);
                        vid_qua = itDir.getName();
                        if (!TextUtils.isEmpty(vid_qua)) {
                            publishEngineData.put(vid_qua, new Pair<>(bean.m3u8Url, new ArrayList<String>()));
                        }
                        isDisPublish = false;
                    }
                }

                // Segment files are all names except playlist files and names ending in ".d".
                File[] files = itDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && !name.endsWith(".m3u8") && !name.endsWith(".d"));
                    }
                });
                // With neither a playlist URL nor a bean, vid_qua stays empty and the folder is
                // ignored.
                if (!TextUtils.isEmpty(vid_qua)) {
                    if (files != null && files.length > 0) {
                        if (publishEngineData.containsKey(vid_qua)) {
                            List<String> fileList = new LinkedList<>();
                            for (File itFile : files) {
                                fileList.add(itFile.getName());
                            }
                            publishEngineData.get(vid_qua).second.addAll(fileList);

                            // The flag is true only when the folder holds no more than the
                            // expected total and is fewer than P2PConstant.M3U8_TS_IS_ALL_DIFF
                            // files short of it. More files than the count, or a larger shortfall,
                            // give false. Example: count 100 with 98 files is a shortfall of 2,
                            // which is true only if 2 is below that constant.
                            if ((count - fileList.size() < P2PConstant.M3U8_TS_IS_ALL_DIFF)
                                    && (count - fileList.size() >= 0)) {
                                isDisPublish = true;
                            } else {
                                isDisPublish = false;
                            }
                            if (PLg.isEnable())PLg.d(TAG, "loadLocalM3U8FileToEngine vid_qua : " + vid_qua + "(" + count + ") ,downCount : " + fileList.size());
                        }
                    } else {
                        // A folder without segments has nothing to share, so its entry and total
                        // are removed and publishing is skipped.
                        publishEngineData.remove(vid_qua);
                        publishEngineDataTsCount.remove(vid_qua);
                        continue;
                    }
                    // Runs on the scanning thread and can block it while the pp2p service starts.
                    publishLocalFileToEngineWaitAccs(vid_qua, isDisPublish, count);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "loadLocalM3U8FileToEngine Exception  " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * pp2p未启动时先启动并等待，最多等待3次，启动后再发布到引擎
     */
    private void publishLocalFileToEngineWaitAccs(String vidQuality, boolean isAllDownloadFinish, int allTsCount) {

        // Up to three rounds. Each round asks ProxyP2pUtil to start pp2p and waits on the
        // P2PCacheMgr class monitor, for 3, then 6, then 9 seconds, at most 18 seconds in all; a
        // notify on that monitor ends a wait early. If the service is already running at the top
        // of a round, the entry is published at once and the loop ends.
        int waitCount = 0;

        while (waitCount < 3) {
            if (!ProxyP2pUtil.isPp2pStarted()) {
                if (PLg.isEnable())PLg.d(TAG, "publishLocalFileToEngineWaitAccs");
                ProxyP2pUtil.startPp2p(false);
                synchronized (P2PCacheMgr.class) {
                    // Example: waitCount 0 waits 3000 ms, waitCount 1 waits 6000 ms and waitCount
                    // 2 waits 9000 ms.
                    long startTime = (waitCount + 1) * 3000;
                    try {
                        P2PCacheMgr.class.wait(startTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    waitCount++;
                }
            } else {
                publishFileToEngine(vidQuality, isAllDownloadFinish, allTsCount);
                break;
            }
        }
        // Covers a service that came up during the last wait. A publish inside the loop leaves
        // waitCount below 3, so this check never publishes twice.
        if (waitCount == 3 && ProxyP2pUtil.isPp2pStarted()) {
            publishFileToEngine(vidQuality, isAllDownloadFinish, allTsCount);
        }

    }


    /**
     * Turns segment file names into ranges of segment numbers for the engine. The number in each
     * name (field "no") is parsed, duplicates are removed and the numbers are sorted; neighbours
     * whose gap is at most mContinueCheckCount join one range. Each range is returned as a map
     * with "start" and "end". Names without a valid number are ignored, and a null or empty list
     * gives an empty result.
     */
    private List<HashMap<String, String>> getVidQuaSlice(ArrayList<String> cacheList) {
        List<HashMap<String, String>> mMapKeyList = new ArrayList<>();
        List<HashMap<String, String>> mReList = new ArrayList<>();
        if (cacheList != null && cacheList.size() > 0) {
            try {
                ArrayList<Integer> listSort = new ArrayList<>();
                int mStartNum = -1;
                for (String itCache : cacheList) {
                    // A name whose number cannot be parsed yields -1 and is dropped by the check
                    // below.
                    mStartNum = ProxyUtils.strToInt(P2PProxyCacheUtils.getTypeFromFileName(1, "no", itCache), -1);
                    if (mStartNum >= 0) {
                        listSort.add(mStartNum);
                    }

                }
                if (listSort != null && listSort.size() > 0) {
                    // Duplicates are removed with a HashSet, then the numbers are sorted, because
                    // HashSet order is not ascending.
                    HashSet hashSet = new HashSet(listSort);
                    listSort.clear();
                    listSort.addAll(hashSet);
                    Collections.sort(listSort);
                    // Each range is held as a single-entry map from first number to last number,
                    // both as strings.
                    HashMap<String, String> mKeyMap = new HashMap();
                    if (listSort.size() == 1) {
                        mKeyMap.put(listSort.get(0) + "", listSort.get(0) + "");
                        if (!mMapKeyList.contains(mKeyMap)) {
                            mMapKeyList.add(mKeyMap);
                        }
                    } else if (listSort.size() > 1) {
                        mKeyMap.put(listSort.get(0) + "", listSort.get(0) + "");
                        for (int index = 1, size = listSort.size(); index < size; index++) {

                            if (!mMapKeyList.contains(mKeyMap)) {
                                mMapKeyList.add(mKeyMap);
                            }
                            // mKeyMap is the same object already stored in mMapKeyList, so
                            // widening its end value here updates the stored range in place.
                            // Example with gap 2 and numbers 1,2,3,7,8: {1:1} grows to {1:3};
                            // 7-3=4 opens {7:7}, which grows to {7:8}, giving ranges 1–3 and 7–8.
                            if (listSort.get(index) - listSort.get(index - 1) <= mContinueCheckCount) {
                                // Replacing the value of the only key is not a structural change,
                                // and the loop breaks at once, so writing during iteration does
                                // not throw ConcurrentModificationException.
                                for (Map.Entry<String, String> entry : mKeyMap.entrySet()) {
                                    if (mKeyMap.size() == 1) {
                                        mKeyMap.put(entry.getKey(), listSort.get(index) + "");
                                    }
                                    break;
                                }
                            } else {
                                // The gap is too large, so a new single-point range starts at this
                                // number.
                                mKeyMap = new HashMap<>();
                                mKeyMap.put(listSort.get(index) + "", listSort.get(index) + "");
                                if (!mMapKeyList.contains(mKeyMap)) {
                                    mMapKeyList.add(mKeyMap);
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Converts each single-entry range map into a map with "start" set to its first
                // number and "end" set to its last.
                for (int i = 0, mapKeySize = mMapKeyList.size(); i < mapKeySize; i++) {
                    HashMap<String, String> vidQuaMap = mMapKeyList.get(i);
                    HashMap<String, String> vidQuaTypeMap = new HashMap<>();
                    for (Map.Entry<String, String> entry : vidQuaMap.entrySet()) {
                        if (vidQuaMap.size() == 1) {
                            vidQuaTypeMap.put("start", entry.getKey() + "");
                            vidQuaTypeMap.put("end", entry.getValue() + "");
                            mReList.add(vidQuaTypeMap);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ProxyInnerConfig.P2P_DEBUG) {
                for (int i = 0, size = mReList.size(); i < size; i++) {
                    if (PLg.isEnable())PLg.d(TAG, " value : " + mReList.get(i).toString());
                }
            }
        }
        return mReList;
    }

    /**
     * Extra engine parameters: alive_count is P2PUpload's upload device count, and ts_count is the
     * stored total, sent as "0" when unknown or not positive.
     */
    private HashMap getParams(String vid_qua) {
        HashMap mReMap = new HashMap<>();
        String aliveCount = P2PUpload.getUploadDeviceCount() + "";
        mReMap.put("alive_count", aliveCount);
        int tsCount = 0;
        if (publishEngineDataTsCount.containsKey(vid_qua)) {
            tsCount = publishEngineDataTsCount.get(vid_qua);
        }
        mReMap.put("ts_count", tsCount <= 0 ? "0" : tsCount + "");
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "getParams : " + mReMap.toString());
        return mReMap;
    }

    /**
     * Holds the publishEngineData monitor while reading the entry and calling the engine. An entry
     * with no segment names is dropped instead of published. Otherwise the total is stored, and
     * the engine receives the URL, the names, the finish flag, the ranges and the parameters. An
     * upload callback is bound for the key, and a cache event tagged pType 0 is sent with fields
     * from the P2PPushDao bean.
     */
    private void publishFileToEngine(String vidQuality, boolean disPublish, int tsCount) {
        try {
            synchronized (publishEngineData) {
                if (publishEngineData.containsKey(vidQuality)) {
                    Pair<String, ArrayList<String>> vidQuaPair = publishEngineData.get(vidQuality);
                    if (vidQuaPair.second.size() <= 0) {
                        publishEngineData.remove(vidQuality);
                        publishEngineDataTsCount.remove(vidQuality);
                        return;
                    }
                    if (PLg.isEnable())PLg.d(TAG, "publishFileToEngine vid_qua : " +vidQuality + " ,isAllDownloadFinish : " + disPublish);
                    publishEngineDataTsCount.put(vidQuality, tsCount);
                    PP2PEngineMgr.getInstance().setStartWithVid(vidQuality,
                            vidQuaPair.first,
                            vidQuaPair.second,
                            disPublish,
                            getVidQuaSlice(vidQuaPair.second),
                            getParams(vidQuality));
                    PP2PEngineMgr.getInstance().setUploadCallback(vidQuality, P2PUpload.getP2PUPLoad(vidQuality, mRootDir));

                    HashMap<String, String> sum = new HashMap<>();
                    StringBuilder vidStatus = new StringBuilder();
                    vidStatus.append("vid:").append(vidQuality);
                    vidStatus.append("_pType:").append("0");
                    // The key is split on "_" to look up the bean. Only an exact two-part key such
                    // as "abc_3" supplies vid and quality; any other shape passes two empty
                    // strings.
                    String[] vidAndQuality = vidQuality.split("_");
                    String from = "";
                    String dataInfo = "";
                    String sceneInfo = "";
                    String isPublish = "";
                    P2PCacheBean p2PCacheBean = P2PPushDao.getP2PPushBean((vidAndQuality != null && vidAndQuality.length == 2) ? vidAndQuality[0] : "", (vidAndQuality != null && vidAndQuality.length == 2) ? vidAndQuality[1] : "");
                    if (p2PCacheBean != null) {
                        // Without a bean these fields stay empty; String.valueOf turns a null
                        // field into the text "null".
                        from = p2PCacheBean.isPrepush;
                    }
                    if (p2PCacheBean != null) {
                        dataInfo = p2PCacheBean.dataInfo;
                    }
                    if (p2PCacheBean != null) {
                        sceneInfo = p2PCacheBean.sceneInfo;
                    }
                    if (p2PCacheBean != null) {
                        isPublish = p2PCacheBean.isPublish;
                    }
                    vidStatus.append("_isPublish:").append(isPublish);

                    sum.put("pp2p_cache_upload_from", String.valueOf(from));
                    sum.put("pp2p_cache_dataInfo", String.valueOf(dataInfo));
                    sum.put("pp2p_cache_sceneInfo", String.valueOf(sceneInfo));
                    sum.put("pp2p_cache_hot_info", vidStatus.toString());

                    ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99859", sum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Republishes every entry in publishEngineData with fresh ranges and parameters, sending a
     * pType 1 event for each. Nothing is sent when the map is empty, when
     * P2PUpload.checkVideoDeviceCount returns true, or when background unpublishing is enabled.
     */
    public void publishFileToEngine2Hour() {
        try {
            if (publishEngineData != null && publishEngineData.size() > 0) {
                if (PLg.isEnable())PLg.d(TAG, "publishFileToEngine2Hour bg : " + P2PProxyCacheUtils.mOnAppBackground + " bgunpub : " + P2PProxyCacheUtils.checkOnAppBackgroundUnpublishEnable());
                if (P2PUpload.checkVideoDeviceCount() || P2PProxyCacheUtils.checkOnAppBackgroundUnpublishEnable()) {
                    return;
                }
                // The gap is refreshed first so that republished ranges use the current setting.
                updateContinuousCheckCount();
                Iterator<Map.Entry<String, Pair<String, ArrayList<String>>>> iter = publishEngineData.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Pair<String, ArrayList<String>>> itemCache = iter.next();
                    if (itemCache == null || TextUtils.isEmpty(itemCache.getKey())) {
                        continue;
                    }
                    PP2PEngineMgr.getInstance().publish(itemCache.getKey(),
                            getVidQuaSlice(itemCache.getValue() != null ? itemCache.getValue().second : null),
                            getParams(itemCache.getKey()));
                    HashMap<String, String> sum = new HashMap<>();
                    StringBuilder vidStatus = new StringBuilder();
                    vidStatus.append("vid:").append(itemCache.getKey());
                    vidStatus.append("_pType:").append("1");
                    sum.put("pp2p_cache_hot_info", vidStatus.toString());
                    ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99859", sum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Source of the hot list: with ProxyInnerConfig.LOCAL_FILE set, the lines of a debug file on
     * external storage; otherwise the HTTP source.
     */
    private void loadHotVideoData() {
        if (PLg.isEnable())PLg.d(TAG, "loadHotVideoData local_file : " + ProxyInnerConfig.LOCAL_FILE);
        if (ProxyInnerConfig.LOCAL_FILE) {
            try {
                ArrayList<String> mCacheStringList = new ArrayList<>();
                ArrayList<HotVideoEntity> mReList = new ArrayList<>();
                mCacheStringList.addAll(P2PProxyCacheUtils.getFileContentByPath("/sdcard/p2pcache_debug.cfg"));
                for (String it : mCacheStringList) {
                    if (PLg.isEnable())PLg.d(TAG, "loadHotVideoData test m3u8 url : " + it);
                    // Each line must be "vid_count" with exactly one underscore. For example,
                    // "abc_120" gives videoId abc and vvCount 120. "a_b_5" and lines without "_"
                    // are skipped, and an unparsable count becomes 0.
                    if (TextUtils.isEmpty(it) || !it.contains("_")) {
                        continue;
                    }
                    String[] vidAndCount = it.split("_");
                    if (vidAndCount == null || vidAndCount.length != 2) {
                        continue;
                    }
                    HotVideoEntity entity = new HotVideoEntity();
                    entity.videoId = vidAndCount[0];
                    entity.vvCount = ProxyUtils.strToInt(vidAndCount[1], 0);
                    mReList.add(entity);
                }
                if (mReList.size() > 0) {
                    loadHotM3U8UrlFromVid(mReList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PLg.e(TAG, "loadHotVideoData exception : " + e.getMessage());
            }
        } else {

            loadHotVidListFromHttp();
        }
    }

    /**
     * 以 vid_清晰度_h265 为key转换视频列表
     */
    private Map<String, HotVideoEntity> convertToVid(ArrayList<HotVideoEntity> videoList) {
        // Entries without a videoId are skipped. A missing definition defaults to "2" and a
        // missing h265 to "0", so "abc" with neither becomes "abc_2_0". A later entry with the
        // same key replaces the earlier one.
        Map<String, HotVideoEntity> map = new HashMap<>();
        if (videoList != null) {
            try {
                for (HotVideoEntity it : videoList) {
                    if (it == null || TextUtils.isEmpty(it.videoId)) {
                        continue;
                    }
                    String definition = TextUtils.isEmpty(it.definition) ? "2" : it.definition;
                    String h265 = TextUtils.isEmpty(it.h265) ? "0" : it.h265;
                    map.put(it.videoId + "_" + definition + "_" + h265, it);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * Does nothing when the list is empty or ProxyP2pUtil reports the memory switch closed.
     * Otherwise the queue is replaced by the new list, in the order returned by
     * P2PProxyCacheUtils.sortMapByValue, and the first download is started.
     */
    private void loadHotM3U8UrlFromVid(ArrayList<HotVideoEntity> tmpLst) {
        if (tmpLst != null && tmpLst.size() > 0) {

            if (ProxyP2pUtil.getSystemMemOrangeConfigClose()) {
                if (PLg.isEnable())PLg.d(TAG, "getSystemMemOrangeConfigClose no down");
            } else {
                mDownloadM3U8List.clear();

                mDownloadM3U8List.putAll(P2PProxyCacheUtils.sortMapByValue(convertToVid(tmpLst)));

                runLoadM3U8Action();
            }
        } else {
            if (PLg.isEnable())PLg.d(TAG, "loadHotM3U8UrlFromVid no data");
        }

    }

    /**
     * Pool task for one download; it does nothing if its thread was interrupted or the global stop
     * flag is set.
     */
    private class LoadRun implements Runnable {

        private String loadUrl;
        private long hot;
        private HotVideoEntity entity;

        public LoadRun(HotVideoEntity entity, String loadUrl, long hot) {
            this.loadUrl = loadUrl;
            this.hot = hot;
            this.entity = entity;
        }

        @Override
        public void run() {
            if (!Thread.interrupted() && !mP2PLoadStop.get()) {
                loadM3U8Action(entity, loadUrl, hot);
            }
        }
    }

    /**
     * Starts the next queued video on a pool thread rather than on the fetch callback's thread.
     */
    private void runLoadM3U8ActionThread() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                runLoadM3U8Action();
            }
        });

    }

    /**
     * Synchronized on this, so it never runs at the same time as cacheMessage. Each call takes at
     * most one entry: it removes the head of the queue and asks UpsWrapper for its playlist URL.
     * The next entry is started later by cacheMessage or, after an empty result, by
     * runLoadM3U8ActionThread. A full cache clears the queue, while a no-start region only resets
     * the polling timer and keeps the queue.
     */
    private synchronized void runLoadM3U8Action() {
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, "runLoadM3U8Action mDownloadM3U8List size : " + mDownloadM3U8List.size() + " ,content : " + mDownloadM3U8List.toString());
        if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
            if (PLg.isEnable())PLg.d(TAG, "runLoadM3U8Action checkSaveCacheIsFull is true");
            mDownloadM3U8List.clear();
            return;
        }
        if (P2PProxyCacheUtils.getIsNoStartRegion()) {
            if (PLg.isEnable())PLg.d(TAG, "runLoadM3U8Action noStartRegion is true");
            P2PFetchTimer.getInstance().reSetPollingTimer();
            return;
        }
        try {

            Iterator<Map.Entry<String, HotVideoEntity>> entryIteratory = mDownloadM3U8List.entrySet().iterator();
            if (entryIteratory != null && entryIteratory.hasNext() && !mP2PLoadStop.get()) {
                final Map.Entry<String, HotVideoEntity> entityEntry = entryIteratory.next();
                if (entityEntry != null) {
                    // The entry is removed before the fetch, so a failed or empty fetch does not
                    // retry this video.
                    mDownloadM3U8List.remove(entityEntry.getKey());
                    if (!TextUtils.isEmpty(entityEntry.getKey())) {
                        UpsWrapper wrapper = new UpsWrapper();
                        List<String> vids = new ArrayList<>();
                        // The request carries the queue key ("vid_definition_h265"), while the
                        // callback below reads the result by the entity's videoId.
                        vids.add(entityEntry.getKey());
                        // Passes the pre-push ccode choice read from config.
                        boolean enan = isUsingPrePushCCode();
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) PLg.d(TAG, "runLoadM3U8Action, use prepush ccode : " + enan);
                        wrapper.fetchM3U8List(vids, new UpsLoadCallback() {
                            @Override
                            public void upsLoad(Map<String, String> m3u8List) {
                                try {
                                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                        PLg.d(TAG, "upsLoad : m3u8List : " + m3u8List.toString());
                                    }
                                    // A stop flag set during the fetch discards the result.
                                    if (!mP2PLoadStop.get() && m3u8List != null && m3u8List.size() > 0) {
                                        HotVideoEntity hotVideoEntity = null;
                                        if (entityEntry != null) hotVideoEntity = entityEntry.getValue();

                                        if (hotVideoEntity == null) {
                                            PLg.e(TAG, "upsLoad : entityEntry is null.");
                                        } else {
                                            hotVideoEntity.url = m3u8List.get(hotVideoEntity.videoId);
                                            if (!TextUtils.isEmpty(hotVideoEntity.url))
                                                runLoadM3U8(hotVideoEntity, hotVideoEntity.url, hotVideoEntity.vvCount);
                                            else
                                                PLg.e(TAG, "upsLoad : hotVideoEntity.url is null.");
                                        }
                                    } else if (!mP2PLoadStop.get() && m3u8List != null && m3u8List.size() == 0) {
                                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                            PLg.d(TAG, "upsLoad : m3u8List no data , request next video. m3u8ListSize : " + mDownloadM3U8List.size());
                                        }
                                        // On an empty answer, the next queued video, if any, is
                                        // started in a new pool task.
                                        if (mDownloadM3U8List.size() > 0) {
                                            runLoadM3U8ActionThread();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    PLg.e(TAG, "runLoadM3U8Action fetchM3U8List exception : " + e.getMessage());
                                }

                            }
                        }, enan);
                    }
                }
            } else {
                // When the queue is exhausted, another batch is fetched only while not stopped,
                // while P2PDiskUsage allows more downloads, and while the sequence is below the
                // configured cap. The cap defaults to 0, which disables this step. Example with
                // cap 5: sequence 3 continues and sequence 5 stops.
                if (!mP2PLoadStop.get()) {
                    String debugMax = SysProp.get("debug.proxy.pp2p.cache.sequence", "");
                    int maxCount = ProxyUtils.strToInt(TextUtils.isEmpty(debugMax) ? CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.cache.sequence", "0") : debugMax, 0);
                    boolean continueDown = P2PDiskUsage.checkContinueDownload(mRootDir);
                    if (PLg.isEnable())PLg.d(TAG, "runLoadM3U8Action downloadContinue maxCount : " + maxCount + " ,sequence : " + mSequence.get() + " , continueDown : " + continueDown);
                    if (!mP2PLoadStop.get() && continueDown && mSequence.get() < maxCount && maxCount > 0) {
                        loadHotVidListFromHttpContinue();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "runLoadM3U8Action exception : " + e.getMessage());
        }
    }

    /**
     * Starts a new hot-list request only when the queue is empty, so a batch in progress is never
     * replaced. The existing local folders are given to P2PHotVidMTop through makeExistVideoList
     * before the request.
     */
    private void loadHotVidListFromHttp() {
        if (PLg.isEnable())PLg.d(TAG, "loadHotVidListFromHttp downloading size : " + mDownloadM3U8List.size());
        if (mDownloadM3U8List.size() > 0) {
            if (PLg.isEnable())PLg.d(TAG, "loadHotVidListFromHttp has data downloading");
        } else {
            try {
                P2PHotVidMTop mTop = new P2PHotVidMTop();
                mTop.makeExistVideoList(mRootDir);
                mTop.tryGetHotVidInfo(new P2PHotVidMTop.HotVidCallback() {
                    @Override
                    public void hotVid(ArrayList<HotVideoEntity> httpHotList) {
                        if (PLg.isEnable())PLg.d(TAG, "loadHotVidListFromHttp httpHotList : " + (httpHotList != null ? httpHotList.size() : "no data"));
                        loadHotM3U8UrlFromVid(httpHotList);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                PLg.e(TAG, "loadHotVidListFromHttp Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Same empty-queue guard as loadHotVidListFromHttp, but asks P2PHotVidMTop for the follow-up
     * list.
     */
    private void loadHotVidListFromHttpContinue() {
        if (PLg.isEnable())PLg.d(TAG, "loadHotVidListFromHttpContinue size : " + mDownloadM3U8List.size());
        if (mDownloadM3U8List.size() > 0) {
            if (PLg.isEnable())PLg.d(TAG, "loadHotVidListFromHttpContinue has data downloading");
        } else {
            try {
                P2PHotVidMTop.getContinueVideoList(new P2PHotVidMTop.HotVidCallback() {
                    @Override
                    public void hotVid(ArrayList<HotVideoEntity> httpHotList) {
                        if (PLg.isEnable())PLg.d(TAG, "loadHotVidListFromHttpContinue httpHotList : " + (httpHotList != null ? httpHotList.size() : "no data"));
                        loadHotM3U8UrlFromVid(httpHotList);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                PLg.e(TAG, "loadHotVidListFromHttpContinue Exception : " + e.getMessage());
            }
        }
    }

    private void runLoadM3U8(HotVideoEntity hotVideoEntity, String loadUrl, long hot) {
        P2PThreadPool.execute(new LoadRun(hotVideoEntity, loadUrl, hot));
    }

    /**
     * Each task gets the next sequence number and is registered under its URL before work starts.
     * The listener is attached by startLoadVideoData before initCache, and loadM3U8 runs only when
     * initialization succeeded.
     */
    private void loadM3U8Action(HotVideoEntity hotVideoEntity, String loadUrl, long hot) {
        if (!mP2PLoadStop.get()) {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "loadM3U8Action loadUrl : " + loadUrl + " ,hot : " + hot);
            P2PLoadTsData itemTask = new P2PLoadTsData(mSequence.getAndIncrement());
            mRunningTaskList.put(loadUrl, itemTask);
            itemTask.startLoadVideoData(loadUrl, hot, new P2PCacheMgr.LoadCallback());
            itemTask.initCache(mRootDir);
            if (itemTask.isInit()) {
                itemTask.loadM3U8(hotVideoEntity);
            }
        }
    }

    /**
     * Reads the setting once and caches it in P2P_USING_PREPUSH_CCODE. A non-empty system property
     * wins over cloud config, which defaults to "false", and only the exact text "true" enables
     * it. Later config changes are not seen unless the field is set back to "".
     */
    public static boolean isUsingPrePushCCode() {
        if (TextUtils.isEmpty(P2P_USING_PREPUSH_CCODE)) {
            String debugvalue = SysProp.get("debug.pp2p.prepush.ccode", "");
            P2P_USING_PREPUSH_CCODE = TextUtils.isEmpty(debugvalue) ? CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.prepush.ccode", "false") : debugvalue;
        }
        return "true".equals(P2P_USING_PREPUSH_CCODE);
    }

    public static String P2P_USING_PREPUSH_CCODE = "";

    /**
     * Listener given to every download task: finished caches go to cacheMessage and events go to
     * removeDownloadTask.
     */
    private class LoadCallback implements P2PCacheListener {


        @Override
        public void onCache(String vid, String m3u8Url, List<String> crycleCacheList, boolean isAllDownloadFinish, int allTsCount) {
            cacheMessage(vid, m3u8Url, crycleCacheList, isAllDownloadFinish, allTsCount);
        }

        @Override
        public void onEvent(ArrayList<String> videoInfoList, String event, boolean isExceedBgScene) {
            removeDownloadTask(videoInfoList, event, isExceedBgScene);
        }

    }

    /**
     * Save sessions for videos being played, keyed by "vid_quality". They are created by
     * playingStartReal, used by playingSave and playingPublish, and removed by playingClear.
     */
    private ConcurrentHashMap<String, SaveTsData> mPlayingDataList = new ConcurrentHashMap<>();

    /**
     * Returns at once; the session is created later on a pool thread, so playingSave calls made
     * before then find no entry and return false.
     */
    public void playingStart(String vid, String qua, String m3u8, int tsCount) {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                playingStartReal(vid, qua, m3u8, tsCount);
            }
        });
    }

    /**
     * Returns true only when a session exists for the key, is initialized and accepts the segment;
     * any exception gives false. The key always contains "_", so the empty check never rejects it.
     */
    public boolean playingSave(String vid, String qua, TsMemoryFile tsMemoryFile) {
        String key = vid + "_" + qua;
        boolean saveResult = false;
        try {
            if (!TextUtils.isEmpty(key) && mPlayingDataList.containsKey(key)) {
                SaveTsData saveTsData = mPlayingDataList.get(key);
                if (saveTsData != null && saveTsData.isInit()) {
                    saveResult = saveTsData.saveTs(tsMemoryFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "playingSave exception : " + e.getMessage());
            saveResult = false;
        }
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())PLg.d(TAG, "playingSave vid_qua : " + key + " , saveIsSuccess : " + saveResult);
        return saveResult;
    }

    /**
     * Publishing runs on a pool thread, and only for a video that has a save session.
     */
    public void playingPublish(final String vid, final String qua) {
        try {
            String key = vid + "_" + qua;
            if (mPlayingDataList.containsKey(key)) {
                P2PThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        playingFileToEngine(vid,qua);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*加载指定视频的本地已下载内容，并通知引擎*/
    public boolean playingFileToEngine(String vid,String qua) {
        // Same scan as loadLocalM3U8FileToEngine, but limited to the folder named after the
        // playing video's "vid_quality" key. Unlike that method, it does not re-read the gap
        // setting. A folder with an empty segment list still goes to publishing, where
        // publishFileToEngine drops the empty entry. Returns true when the scan completes,
        // including when no folder matches.
        try {

            if (mRootDir == null) {
                mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
            }
            if (mRootDir == null || !mRootDir.exists()) {
                PLg.e(TAG, "playingFileToEngine mSaveDir == null ");
                return false;
            }
            File[] dirs = mRootDir.listFiles();
            if (dirs == null || dirs.length <= 0) {
                PLg.e(TAG, "playingFileToEngine dirs == null ");
                return false;
            }
            if (PLg.isEnable())PLg.d(TAG, "playingFileToEngine  enter.");
            String playingKey = vid + "_" + qua;

            for (File itDir : dirs) {
                if(itDir == null){
                    continue;
                }
                if(!playingKey.equals(itDir.getName())){
                    continue;
                }
                File[] files1 = itDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && name.endsWith(".m3u8"));
                    }
                });
                boolean isDisPublish = true;
                int count = 0;
                String vid_qua = "";
                if (files1 != null && files1.length > 0) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) PLg.d(TAG, "playingFileToEngine m3u8File : " + files1.length);
                    count = ProxyUtils.strToInt(P2PProxyCacheUtils.getTypeFromFileName(2, "count", files1[0].getName()), 0);
                    ArrayList<String> cacheList = P2PProxyCacheUtils.getFileContentByPath(files1[0].getAbsolutePath());
                    if (cacheList != null && cacheList.size() > 0) {
                        String mCacheString = cacheList.get(0);
                        String decodeStr = mCacheString;
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable())PLg.d(TAG, "decode before str : " + decodeStr + "\n");
                        }
                        if (TextUtils.isEmpty(decodeStr) || !decodeStr.startsWith("http://")) {
                            decodeStr = SubtitleUtils.decode(TextUtils.isEmpty(decodeStr) ? "" : decodeStr);
                        }
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable())PLg.d(TAG, "decode after decodeStr : " + decodeStr);
                        }
                        if (!TextUtils.isEmpty(decodeStr) && decodeStr.startsWith("http://")) {
                            vid_qua = ProxyUtils.findParam(decodeStr, "vid=", "&", true) + "_" + StreamTypeUtils.getQualityByUrl(decodeStr);
                            if (!TextUtils.isEmpty(vid_qua)) {
                                isDisPublish = false;
                                publishEngineData.put(vid_qua, new Pair<>(decodeStr, new ArrayList<String>()));
                            }
                        }
                    }
                }
                if (isDisPublish) {
                    P2PCacheBean bean = P2PPushDao.getVideoBeanById(itDir.getName());
                    if (bean != null) {
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            if (PLg.isEnable())PLg.d(TAG, "loadLocalM3U8FileToEngine bean : " + bean.m3u8Url + " ,dir : " + itDir.getName());
                        }
                        count = ProxyUtils.strToInt(bean.vvCount, 0);
                        vid_qua = itDir.getName();
                        if (!TextUtils.isEmpty(vid_qua)) {
                            publishEngineData.put(vid_qua, new Pair<>(bean.m3u8Url, new ArrayList<String>()));
                        }
                        isDisPublish = false;
                    }
                }

                File[] files = itDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (!TextUtils.isEmpty(name) && !name.endsWith(".m3u8") && !name.endsWith(".d"));
                    }
                });
                if (TextUtils.isEmpty(vid_qua)) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) PLg.d(TAG, "playingFileToEngine vid_qua is null");
                } else {
                    if (publishEngineData.containsKey(vid_qua)) {
                        List<String> fileList = new LinkedList<>();
                        for (File itFile : files) {
                            fileList.add(itFile.getName());
                        }
                        publishEngineData.get(vid_qua).second.addAll(fileList);

                        if ((count - fileList.size() < P2PConstant.M3U8_TS_IS_ALL_DIFF)
                                && (count - fileList.size() >= 0)) {
                            isDisPublish = true;
                        } else {
                            isDisPublish = false;
                        }
                        if (PLg.isEnable())PLg.d(TAG, "playingFileToEngine vid_qua : " + vid_qua + "(" + count + ") ,downCount : " + fileList.size());
                    }
                    publishLocalFileToEngineWaitAccs(vid_qua, isDisPublish, count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "playingFileToEngine Exception  " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Removes the session first so that no more segments are saved. Then, on a pool thread, it
     * rescans all folders so the played video is published like any cached one, and only after
     * that calls deleteM3U8File, because the rescan reads that playlist file.
     */
    public void playingClear(String vid, String qua) {
        try {
            String key = vid + "_" + qua;
            if (PLg.isEnable())PLg.d(TAG, "playingClear vid_qua : " + key);
            if (!TextUtils.isEmpty(key) && mPlayingDataList.containsKey(key)) {
                final SaveTsData tsData = mPlayingDataList.remove(key);
                P2PThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadLocalM3U8FileToEngine();
                        if (tsData != null) tsData.deleteM3U8File();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "playingClear exception : " + e.getMessage());
        }
    }

    /**
     * Reads a segment through P2PUpload's local reader for the "vid_quality" key; returns null for
     * an empty vid or on any exception.
     */
    public IP2p.ITsData getTsDataFromLocal(String vid, String qua, int tsSize, String tsId) {
        IP2p.ITsData download = null;
        if (!TextUtils.isEmpty(vid)) {
            try {
                download = P2PUpload.getP2PUPLoadLocal(vid + "_" + qua, mRootDir).getTsData(tsSize, tsId, "", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return download;
    }

    public void removeTsDataFromLocal(String vid, String qua) {
        P2PUpload.clearLocal(vid + "_" + qua);
    }


    /**
     * The stop flag is set before the queue is cleared and each running task is stopped, so
     * callbacks arriving meanwhile do not start new work. Stopped tasks are left in
     * mRunningTaskList, and both catch blocks keep exceptions from reaching callers.
     */
    public void stopLoadAll() {
        if (PLg.isEnable())PLg.d(TAG, "stopLoad mRunningTaskList size : " + mRunningTaskList.size());
        try {
            mP2PLoadStop.set(true);
            mDownloadM3U8List.clear();
            try {
                Iterator<Map.Entry<String, P2PLoadTsData>> iter = mRunningTaskList.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, P2PLoadTsData> it = iter.next();
                    it.getValue().stop();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从引擎发布列表中移除对应视频，isExceedBgScene为true时先停止所有下载
     */
    public void removeDownloadTask(ArrayList<String> videoInfoList, String event, boolean isExceedBgScene) {
        // The key for each URL is built from the vid and quality parsed out of its text. Only keys
        // that are currently published are removed from both maps, stopped in the engine and
        // cleared from P2PUpload. A null list does nothing, not even the stop.
        if (PLg.isEnable())PLg.d(TAG, "removeDownloadTask isStopDownload : " + isExceedBgScene);

        if (videoInfoList != null) {
            if (isExceedBgScene) {
                stopLoadAll();
            }
            try {
                int len = videoInfoList.size();
                for (int i = 0; i < len; i++) {
                    String m3u8Url = videoInfoList.get(i);
                    String vid_qua = P2PProxyCacheUtils.getTypeFromFileName(0, "vid", m3u8Url)
                            + "_" + P2PProxyCacheUtils.getTypeFromFileName(0, "quality", m3u8Url);
                    if (!TextUtils.isEmpty(vid_qua) && publishEngineData.containsKey(vid_qua)) {
                        publishEngineData.remove(vid_qua);
                        publishEngineDataTsCount.remove(vid_qua);
                        PP2PEngineMgr.getInstance().setStopWithVid(vid_qua);
                        P2PUpload.clear(vid_qua);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a download task's report. It adds the reported segment names to the entry, creating
     * the entry if absent, and publishes it, which can block for up to 18 seconds while pp2p
     * starts. It then forgets the task and starts the next queued video. Because it holds the
     * instance lock, runLoadM3U8Action callers wait during all of this.
     */
    private synchronized void cacheMessage(String vid, String m3u8Url, List<String> crycleCacheList, boolean isDisPublish, int tsCount) {
        try {
            String vid_qua = vid + "_" + StreamTypeUtils.getQualityByUrl(m3u8Url);
            if (PLg.isEnable())PLg.d(TAG, "cacheMessage vid_qua : " + vid_qua + " ,isAllDownloadFinish :  " + isDisPublish);

            if (!TextUtils.isEmpty(vid_qua)) {
                if (!publishEngineData.containsKey(vid_qua)) {
                    publishEngineData.put(vid_qua, new Pair<>(m3u8Url, new ArrayList<String>()));
                }
                // Recreates the entry if another thread removed it between the check above and
                // this read.
                if (publishEngineData.get(vid_qua) == null) {
                    publishEngineData.put(vid_qua, new Pair<>(m3u8Url, new ArrayList<String>()));
                }
                publishEngineData.get(vid_qua).second.addAll(crycleCacheList);
                publishLocalFileToEngineWaitAccs(vid_qua, isDisPublish, tsCount);
            }
            // Runs even when the key is empty, so the queue keeps moving.
            mRunningTaskList.remove(m3u8Url);
            runLoadM3U8Action();
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "cacheMessage exception : " + e.getMessage());
        }
    }

    /**
     * On a pool thread, stop is requested for all downloads first, and only then are the files
     * under the root folder deleted.
     */
    public void cleanAllCacheData() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                stopLoadAll();
                if (mRootDir != null) {
                    FileUtils.delAllFile(mRootDir.getAbsolutePath());
                }
            }
        });
    }


    /**
     * A key that already has a session is ignored. P2PSaveTsData is tried first; if it fails to
     * initialize, it is cleared and P2PSaveDestroyTsData is tried with the same arguments. Only an
     * initialized session saves its playlist locally and is registered, so if both fail nothing is
     * stored.
     */
    public void playingStartReal(String vid, String qua, String m3u8, int tsCount) {
        try {
            String key = vid + "_" + qua;
            if (PLg.isEnable())PLg.d(TAG, "playingStart vid_qua : " + key);
            if (!TextUtils.isEmpty(key) && !mPlayingDataList.containsKey(key)) {
                SaveTsData saveTsData = new P2PSaveTsData(vid, qua, m3u8, tsCount, 0, mRootDir);
                if (saveTsData.isInit()) {
                    saveTsData.saveM3U8ToLocal();
                    mPlayingDataList.put(key, saveTsData);
                } else {
                    saveTsData.clear();
                    SaveTsData saveDestroyTsData = new P2PSaveDestroyTsData(vid, qua, m3u8, tsCount, 0, mRootDir);
                    if(saveDestroyTsData.isInit()) {
                        saveDestroyTsData.saveM3U8ToLocal();
                        mPlayingDataList.put(key, saveDestroyTsData);
                    } else {
                        saveDestroyTsData.clear();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "playingStart exception : " + e.getMessage());
        }
    }


}
