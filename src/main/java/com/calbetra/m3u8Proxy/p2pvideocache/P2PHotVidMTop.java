/*
 * Picks videos to pre-cache for P2P sharing. It scans the local cache for videos already held and
 * sends them, with disk and device figures, in a hot-list request. It parses the response into hot
 * and push entries, stores both in the database, and hands a selection to a HotVidCallback.
 * makeExistVideoList fills hasExistVideoList, which tryGetHotVidInfo sends and checkValidVid uses
 * to filter pushes. The listener clears hotVidRequest and passes both lists to hotDataProcess,
 * which saves them and then either forwards the push list or draws up to three hot entries by
 * weight. Static state such as mVidIsHotVideo, mRootDir, PUSH_VIDEO_MAX and sMakeHotType is shared
 * by all instances and by the static entry points initHotVideo, findHotVideo and
 * getContinueVideoList.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.P2pManager;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.PUtils.StreamTypeUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.file.P2PServerCtlLruDiskUsage;
import com.calbetra.m3u8Proxy.p2pdb.P2PCacheDao;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.ut.device.UTDevice;
import com.yunos.tv.player.config.OttSystemConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import mtopsdk.mtop.common.c;
import mtopsdk.mtop.common.e;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own callback, in-flight flag and map of existing videos.
 * realRequestHotVid creates a fresh instance on every call, so the flag only guards repeated calls
 * made on one instance.
 */
public class P2PHotVidMTop {
    private static final String TAG = "pp2pcache_P2PHotVidMTop";
    private HotVidCallback mHotVidCallback;
    /**
     * Set true when tryGetHotVidInfo starts a request. It is cleared by onFinished after parsing,
     * or when building or sending throws. A call made while it is true returns at once.
     */
    public AtomicBoolean hotVidRequest = new AtomicBoolean(false);
    /**
     * Maps vid to quality for locally cached videos, capped at getHotUploadFileCount entries and
     * rebuilt by makeExistVideoList; the TreeMap keeps the keys in vid order.
     */
    private Map<String, String> hasExistVideoList = new TreeMap<String, String>();

    /**
     * 获取本地已有缓存视频vid信息列表
     */
    public void makeExistVideoList(File rootDir) {
        // Each subdirectory of the root is treated as one cached video: the name of its first
        // .m3u8 file gives vid and quality, and the number of entries in the directory ranks it.
        // The vids with the most entries, up to getHotUploadFileCount, end up in
        // hasExistVideoList. Any exception is logged and stops the rebuild where it is.
        try {
            // A null root falls back to the app's individual cache directory. An existing root is
            // stored in the static mRootDir, which tryGetHotVidInfo then reuses for its storage
            // check.
            if (rootDir == null) {
                rootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
            }
            if (rootDir != null && rootDir.exists()) {
                mRootDir = rootDir;
            } else {
                PLg.e(TAG, "makeExistVideoList rootDir is null.");
                return;
            }
            File[] dirs = rootDir.listFiles();
            if (dirs != null && dirs.length > 0) {
                Map<String, Integer> map = new TreeMap<String, Integer>();
                Map<String, String> qualityMap = new HashMap<String, String>();
                for (int i = 0; i < dirs.length; i++) {
                    if (dirs[i] != null) {
                        // Only names ending in .m3u8 pass the filter. listFiles returns null for a
                        // plain file, so such entries give an empty name and are skipped.
                        File[] files = dirs[i].listFiles(new FilenameFilter() {
                            public boolean accept(File file, String s) {
                                if (!TextUtils.isEmpty(s)) {
                                    return s.endsWith(".m3u8");
                                }
                                return false;
                            }
                        });
                        String name = "";
                        if (files != null && files.length > 0) {
                            name = files[0].getName();
                        }
                        if (!TextUtils.isEmpty(name)) {
                            // Every entry is counted, not only segments: a directory with one
                            // playlist and nine other files counts 10.
                            String[] flies = dirs[i].list();
                            // The playlist file name is parsed by getTypeFromFileName for the
                            // "vid" and "quality" fields; only the vid also goes through
                            // ProxyUtils.getTextDecoder.
                            String vid = ProxyUtils.getTextDecoder(P2PProxyCacheUtils.getTypeFromFileName(2, "vid", name));
                            String quality = P2PProxyCacheUtils.getTypeFromFileName(2, "quality", name);
                            int count;
                            if (flies == null) {
                                count = 0;
                            } else {
                                count = flies.length;
                            }

                            // When two directories carry the same vid, the larger count is kept.
                            // qualityMap, however, keeps the quality of whichever directory came
                            // last in the listing.
                            if (!TextUtils.isEmpty(vid)) {
                                if (map.containsKey(vid)) {
                                    if (count > map.get(vid)) {
                                        map.put(vid, count);
                                    }
                                } else {
                                    map.put(vid, count);
                                }
                                qualityMap.put(vid, quality);
                            }
                        }
                    }
                }
                List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
                // Sorts in descending order because map2 is compared to map1: counts 3, 12, 7
                // become 12, 7, 3. Collections.sort is stable, so ties keep the TreeMap's vid
                // order.
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    public int compare(Map.Entry<String, Integer> map1, Map.Entry<String, Integer> map2) {
                        return ((Comparable<Integer>) (map2.getValue())).compareTo(map1.getValue());
                    }
                });
                // Cleared only once a non-empty listing exists, so a missing or empty root leaves
                // the previous contents in place.
                hasExistVideoList.clear();
                int uploadFileCount = P2PProxyCacheUtils.getHotUploadFileCount();
                int size = list.size();
                // Example: with 30 cached vids and an upload count of 10, only the 10 with the
                // most files are kept.
                if (size > uploadFileCount) {
                    size = uploadFileCount;
                }
                for (int i = 0; i < size; i++) {
                    String vid = list.get(i).getKey();
                    if (qualityMap.containsKey(vid)) {
                        hasExistVideoList.put(vid, qualityMap.get(vid));
                    }
                }
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "makeExistVideoList list : " + hasExistVideoList.toString());
                }
            } else {
                PLg.e(TAG, "makeExistVideoList rootDir no data.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "makeExistVideoList exception : " + e.getMessage());
        }
    }

    /**
     * Parses the hot-list response into two lists. Whatever happens, including a failed ret code,
     * a null event or a parse exception, it then clears hotVidRequest and passes both lists to
     * hotDataProcess, possibly empty, with the summed hot weight.
     */
    public class MyMtopListener implements c.b {
        public void onFinished(e mtopFinishEvent, Object object) {
            ArrayList<HotVideoEntity> mHotList = new ArrayList<HotVideoEntity>();
            ArrayList<HotVideoEntity> mPushList = new ArrayList<HotVideoEntity>();
            long totalCount = 0;
            try {
                if (mtopFinishEvent != null) {
                    MtopResponse mResponse = mtopFinishEvent.a();
                    // Only a ret code equal to SUCCESS, ignoring case, is parsed. Otherwise the
                    // response is logged and both lists stay empty.
                    if (mResponse != null && "SUCCESS".equalsIgnoreCase(mResponse.getRetCode())) {
                        if (ProxyInnerConfig.P2P_DEBUG) {
                            P2PProxyCacheUtils.logLong(TAG, "response : " + (mResponse != null ? mResponse.toString() : " response is null. ,PUSH_VIDEO_MAX : " + PUSH_VIDEO_MAX));
                        }
                        JSONObject rootObj = mResponse.getDataJsonObject();
                        String sceneInfo = "";
                        if (rootObj != null) {
                            try {
                                // sceneInfo is read once at the top level and copied into every
                                // hot and push entity.
                                if (rootObj.has("sceneInfo")) {
                                    sceneInfo = rootObj.optString("sceneInfo");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                PLg.e(TAG, "response(" + "sceneInfo" + ")" + " mtopFinishEvent JSONException :  " + e.getMessage());
                            }
                        }

                        try {
                            // Hot entries carry the server "weight" in vvCount, and a missing
                            // weight counts as 0. totalCount sums these weights so that
                            // getHotVidList can draw in proportion to them. An element that is not
                            // an object throws JSONException, which ends the hot loop but keeps
                            // the entries parsed so far.
                            if (rootObj != null && rootObj.has("hotList")) {
                                org.json.JSONArray jsonArray = rootObj.getJSONArray("hotList");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        HotVideoEntity entity = new HotVideoEntity();
                                        entity.videoId = jsonArray.getJSONObject(i).optString("videoId", "");
                                        entity.vvCount = jsonArray.getJSONObject(i).optLong("weight", 0);
                                        entity.dataInfo = jsonArray.getJSONObject(i).optString("dataInfo", "");
                                        entity.h265 = "";
                                        entity.sceneInfo = sceneInfo;
                                        entity.definition = "";
                                        // Hot entries get blank h265 and definition, and isPrepush
                                        // marks them as coming from the hot list.
                                        entity.isPrepush = P2PConstant.VIDEO_FROM_HOT;
                                        mHotList.add(entity);
                                        totalCount += entity.vvCount;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PLg.e(TAG, "response(" + "hotList" + ")" + " mtopFinishEvent JSONException :  " + e.getMessage());
                        }

                        try {
                            if (rootObj != null && rootObj.has("pushList")) {
                                org.json.JSONArray jsonArray = rootObj.getJSONArray("pushList");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // The check runs before adding, so up to PUSH_VIDEO_MAX
                                        // entries are kept (indices 0 through PUSH_VIDEO_MAX - 1);
                                        // PUSH_VIDEO_MAX is refreshed by getCacheCount before each
                                        // request.
                                        if (i >= PUSH_VIDEO_MAX) {
                                            break;
                                        }
                                        HotVideoEntity entity = new HotVideoEntity();
                                        entity.videoId = jsonArray.getJSONObject(i).optString("videoId", "");
                                        // The "tsRegion" value is kept in the entity field
                                        // tsRegin.
                                        entity.tsRegin = jsonArray.getJSONObject(i).optString("tsRegion", "");
                                        entity.dataInfo = jsonArray.getJSONObject(i).optString("dataInfo", "");
                                        entity.definition = jsonArray.getJSONObject(i).optString("definition", "");
                                        entity.h265 = jsonArray.getJSONObject(i).optString("isH265", "");
                                        entity.sceneInfo = sceneInfo;
                                        // Push entries get falling vvCount values from the static
                                        // PUSH_VIDEO_HOT_BASE, which is never reset between
                                        // responses. The first push entry ever parsed gets
                                        // 100001000 - 1 = 100000999, the next 100000998, so
                                        // earlier entries carry larger counts.
                                        entity.vvCount = --PUSH_VIDEO_HOT_BASE;
                                        entity.isPrepush = P2PConstant.VIDEO_FROM_PUSH;
                                        mPushList.add(entity);
                                    }
                                    // Runs only when the push loop finishes. A JSONException
                                    // inside the loop jumps to the catch, and the list is then
                                    // passed on unfiltered.
                                    checkValidVid(mPushList);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            PLg.e(TAG, "response(" + "pushList" + ")" + " mtopFinishEvent JSONException :  " + e.getMessage());
                        }
                    } else {
                        PLg.e(TAG, "response : " + (mResponse != null ? mResponse.toString() : " response is null."));
                    }
                } else {
                    PLg.e(TAG, "response mtopFinishEvent is null ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                PLg.e(TAG, "response mtopFinishEvent JSONException :  " + e.getMessage());
            }
            // Cleared before hotDataProcess is scheduled, so this instance can start a new request
            // while saving runs on the pool.
            hotVidRequest.set(false);
            hotDataProcess(mHotList, mPushList, totalCount);
        }
    }

    /**
     * 根据实际本地已存在的vid，过滤掉mtop请求返回中已存在的vid，减少重复下载
     */
    private void checkValidVid(ArrayList<HotVideoEntity> pushList) {
        // Filters in place: the caller's list is cleared and refilled, so mPushList itself
        // shrinks. This happens only when the cloud config "proxy.pp2p.cache.hot.check.valid" is
        // exactly "true"; otherwise the list is unchanged. Null entries and entries without a
        // videoId are also dropped when filtering runs.
        try {
            if (pushList != null && pushList.size() > 0) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "checkValidVid before list size : " + pushList.size());
                }
                String check = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.hot.check.valid", "false");
                if ("true".equals(check)) {
                    ArrayList<HotVideoEntity> tempList = new ArrayList<HotVideoEntity>();
                    for (HotVideoEntity entity : pushList) {
                        if (entity != null && !TextUtils.isEmpty(entity.videoId)) {
                            // Membership is decided by P2PProxyCacheUtils.checkVidIsContain
                            // against hasExistVideoList. makeExistVideoList must have filled that
                            // map on this instance for anything to be removed.
                            if (!P2PProxyCacheUtils.checkVidIsContain(entity.videoId, hasExistVideoList)) {
                                tempList.add(entity);
                            }
                        }
                    }
                    pushList.clear();
                    pushList.addAll(tempList);
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "checkValidVid after list : " + pushList.size());
                    }
                }
            } else {
                PLg.e(TAG, "checkValidVid list is null.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getDomain() {
        // A domain is returned only in the debug environment and only when the system property
        // equals "prepare". Every other case returns an empty string, which tryGetHotVidInfo
        // treats as keeping the default domain.
        if (ProxyInnerConfig.P2P_DEBUG_EVN) {
            String env = SysProp.get("debug.proxy.pp2p.mtop.env", "");
            if (PLg.isEnable()) {
                PLg.d(TAG, "setMtopEvn env : " + env);
            }
            if ("prepare".equals(env)) {
                return "prepare-gateway.example";
            }
        }
        return "";
    }

    public void tryGetHotVidInfo(HotVidCallback callback) {
        // The steps run in a set order. The flag is claimed and the callback stored. The root
        // directory is then resolved and checked, so mCheckRootDirSuc is current when getVideoJSON
        // reads it. getCacheCount then refreshes PUSH_VIDEO_MAX before any response is parsed.
        // hasExistVideoList is sent as it stands.
        try {
            // A call made while a request is pending returns without replacing the stored
            // callback.
            if (!hotVidRequest.get()) {
                hotVidRequest.set(true);
            } else {
                return;
            }
            mHotVidCallback = callback;
            if (mRootDir == null) {
                mRootDir = StorageUtils.getIndividualCacheDirectory(ProxyConfig.sContext);
            }
            // The result is reported to the server as checkRootDir through getVideoJSON.
            mCheckRootDirSuc = P2PDiskUsage.checkAvailableStorage(mRootDir);
            MtopOttHotListInfoRequest mRequest = new MtopOttHotListInfoRequest();
            mRequest.count = getCacheCount();
            // Existing vids are converted to TsRegionBean entries for the request. If the
            // converted list is null or empty, getParamsJSON leaves out the videoList key
            // entirely.
            mRequest.params = getVideoJSON(P2PProxyCacheUtils.convertTsListToRegion(hasExistVideoList));
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "tryGetHotVidInfo : " + mRequest.params);
            }
            Mtop mtopInstance = Mtop.a("INNER", ProxyConfig.sContext);
            a builder = mtopInstance.a(mRequest, null);
            if (ProxyInnerConfig.P2P_DEBUG_EVN) {
                String domainStr = getDomain();
                if (!TextUtils.isEmpty(domainStr)) {
                    builder.d(domainStr);
                }
            }
            // MyMtopListener receives the outcome, and its onFinished is what resets hotVidRequest
            // on the normal path.
            builder.b(new MyMtopListener());
            builder.d();
        } catch (Exception e) {
            e.printStackTrace();
            hotVidRequest.set(false);
        }
    }

    private int getCacheCount() {
        // Debug system properties take precedence over cloud config for both values. The method
        // returns the requested hot count and, as a side effect, sets the static PUSH_VIDEO_MAX
        // that caps push parsing. An unparseable debug value falls back to 3 for either value; the
        // cloud default for the push cap is 20.
        int result;
        String val = SysProp.get("debug.proxy.pp2p.cache.count", "");
        if (TextUtils.isEmpty(val)) {
            result = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.count", P2PConstant.P2P_CACHE_VID_COUNT);
        } else {
            result = ProxyUtils.strToInt(val, 3);
        }
        val = SysProp.get("debug.proxy.pp2p.cache.pushcnt", "");
        if (TextUtils.isEmpty(val)) {
            PUSH_VIDEO_MAX = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.pushcnt", 20);
        } else {
            PUSH_VIDEO_MAX = ProxyUtils.strToInt(val, 3);
        }
        return result;
    }

    /**
     * Holds the request's API name, version and session flags as public fields. count and params
     * are overwritten for each call by tryGetHotVidInfo.
     */
    public class MtopOttHotListInfoRequest implements mtopsdk.mtop.domain.a {
        public String API_NAME = "mtop.ott.tvp2pcloud.getHotVideo";
        public String VERSION = "2.0";
        public boolean NEED_ECODE = false;
        public boolean NEED_SESSION = true;
        public int count = P2PConstant.P2P_CACHE_VID_COUNT;
        public String params = "";
    }

    private void hotDataProcess(final ArrayList<HotVideoEntity> clientControlList, final ArrayList<HotVideoEntity> serverControlList, final long totalCount) {
        // Moves the database writes and the selection onto P2PThreadPool, off the thread that
        // delivered the response. The hot list is saved first, then the push list, and only then
        // is the selection made, so the rows dated HOT_LIST_REQUEST_TIME exist before any callback
        // fires.
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveDataToDB(clientControlList);
                    saveDataToDB(serverControlList);
                    makeHotVidList(clientControlList, totalCount, serverControlList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void makeHotVidList(final ArrayList<HotVideoEntity> clientControlList, long totalCount, ArrayList<HotVideoEntity> serverControlList) {
        // The mode comes from the debug property first, then cloud config with default "1". With
        // "1", a non-empty push list is used and sMakeHotType becomes 1; an empty push list falls
        // back to the client draw with type 0. "0" always uses the client draw. Any other value
        // does nothing: no callback runs and sMakeHotType keeps its old value.
        try {
            //1：代表使用服务器下发的列表，0：代表不使用，使用本地算法
            String serverCtl = SysProp.get("debug.proxy.pp2p.hot.svrctl", "");
            if (TextUtils.isEmpty(serverCtl)) {
                serverCtl = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.hot.svrctl", "1");
            }
            if ("1".equals(serverCtl)) {
                if (serverControlList != null && serverControlList.size() > 0) {
                    sMakeHotType = 1;
                    makeHotVidListByServer(serverControlList, 0L);
                } else {
                    sMakeHotType = 0;
                    makeHotVidListByClient(clientControlList, totalCount);
                }
            } else if ("0".equals(serverCtl)) {
                sMakeHotType = 0;
                makeHotVidListByClient(clientControlList, totalCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeHotVidListByServer(ArrayList<HotVideoEntity> serverControlList, long totalCount) {
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
            PLg.d(TAG, "makeHotVidListByServer content  : " + P2PProxyCacheUtils.getArrayListContent(serverControlList));
        }
        try {
            // Builds one report segment per vid of the form
            // "vid:<id>_qua:_dataInfo:<info>_sceneInfo:<scene>;" and collects the vids.
            StringBuilder sb = new StringBuilder();
            ArrayList<String> pushList = new ArrayList<String>();
            for (HotVideoEntity model : serverControlList) {
                if (model != null && !TextUtils.isEmpty(model.videoId)) {
                    sb.append("vid:").append(model.videoId).append("_qua:");
                    sb.append("_dataInfo:").append(model.dataInfo);
                    sb.append("_sceneInfo:").append(model.sceneInfo).append(";");
                    pushList.add(model.videoId);
                }
            }
            // The push vids are registered with P2PServerCtlLruDiskUsage even when there is no
            // callback. The report and hotVid call below need mHotVidCallback, and requests
            // started by realRequestHotVid pass null.
            P2PServerCtlLruDiskUsage.setPushVideoList(pushList);
            if (mHotVidCallback != null) {
                // "hottype:2" marks a server-chosen list. It is sent under the same event id 99861
                // as the client path, and the hottype value tells the two apart.
                sb.append("hottype:").append("2");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pp2p_cache_hot_info", sb.toString());
                ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99861", map);
                mHotVidCallback.hotVid(serverControlList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeHotVidListByClient(ArrayList<HotVideoEntity> clientControlList, long totalCount) {
        // Draws up to three entries from the hot list with continueDown false. The draw then
        // depends only on device ids and the list, so the same list gives the same picks. The
        // result is reported as hottype 1 and passed to the callback.
        try {
            ArrayList<HotVideoEntity> hotLiteVideoList = getHotVidList(clientControlList, totalCount, false);
            if (mHotVidCallback != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("hottype:").append("1");
                sb.append("_hotVidInfo:").append(hotLiteVideoList.toString());

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pp2p_cache_hot_info", sb.toString());
                ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99861", map);
                mHotVidCallback.hotVid(hotLiteVideoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getContinueVideoList(HotVidCallback callback) {
        // Rebuilds a weighted list from the database rows dated HOT_LIST_REQUEST_TIME. A vvCount
        // that does not parse counts as 0. The draw uses continueDown true, so random offsets vary
        // the choice on each call. Nothing is reported or called back when there are no rows.
        // Event id 99866 separates this path from the live request.
        try {
            ArrayList<HotVideoEntity> clientControlList = new ArrayList<HotVideoEntity>();
            long totalCount = 0;
            List<P2PCacheBean> list = P2PCacheDao.getHotVideoListByDate(P2PConstant.HOT_LIST_REQUEST_TIME);
            if (list != null && list.size() > 0) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    HotVideoEntity entity = new HotVideoEntity();
                    P2PCacheBean bean = list.get(i);
                    entity.videoId = bean.videoId;
                    entity.vvCount = ProxyUtils.strToLong(bean.vvCount, 0);
                    entity.dataInfo = bean.dataInfo;
                    entity.sceneInfo = bean.sceneInfo;
                    totalCount += entity.vvCount;
                    clientControlList.add(entity);
                }
                ArrayList<HotVideoEntity> hotLiteVideoList = getHotVidList(clientControlList, totalCount, true);
                if (callback != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("hottype:").append("1");
                    sb.append("_hotVidInfo:").append(hotLiteVideoList.toString());

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("pp2p_cache_hot_info", sb.toString());
                    ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99866", map);
                    callback.hotVid(hotLiteVideoList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 概览算法实现
     */
    public static ArrayList<HotVideoEntity> getHotVidList(ArrayList<HotVideoEntity> clientControlList, long totalCount, boolean continueDown) {
        // Each draw picks a start value in [0, totalCount) and subtracts vvCount in list order
        // until the value is no longer positive; that entry is taken. Example: counts 50, 30, 20
        // with start 70: 70-50=20 is still positive, 20-30=-10 picks the second entry. A start of
        // 0 picks the first entry. A totalCount of 0 throws ArithmeticException at the modulo,
        // which is caught, and an empty list is returned.
        ArrayList<HotVideoEntity> hotVideoList = new ArrayList<HotVideoEntity>();
        try {
            if (clientControlList != null && clientControlList.size() > 0) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    P2PProxyCacheUtils.logLong(TAG, "makeHotVidListByClient content  : " + P2PProxyCacheUtils.getArrayListContent(clientControlList));
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "makeHotVidListByClient size : " + clientControlList.size() + " ,totalCount : " + totalCount);
                    }
                }

                // The device id falls back to a random UUID, then to a fixed string if it is still
                // empty.
                String utid = UTDevice.getUtdid(ProxyConfig.sContext);
                if (TextUtils.isEmpty(utid)) {
                    utid = UUID.randomUUID().toString();
                }
                if (TextUtils.isEmpty(utid)) {
                    utid = "OTT_PROXY_PP2P_CACHE_UTID";
                }
                // The clock-seeded Random is used only when continueDown is set, adding a random
                // long to the hash. Without it the start depends only on the id's hashCode.
                Random random = new Random(System.currentTimeMillis());
                // The first draw has no duplicate check, since the result list is still empty.
                long totalHash = Math.abs(continueDown ? (utid.hashCode() + random.nextLong()) : utid.hashCode()) % totalCount;
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "makeHotVidListByClient total : " + totalHash);
                }
                int size = clientControlList.size();
                for (int i = 0; i < size; i++) {
                    totalHash -= clientControlList.get(i).vvCount;
                    if (totalHash > 0) {
                        continue;
                    } else {
                        hotVideoList.add(clientControlList.get(i));
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "makeHotVidListByClient total(" + i + ")");
                        }
                        break;
                    }
                }

                // The second draw uses the system UUID, with a fixed string when it is empty.
                String uuid = OttSystemConfig.getUUID();
                if (TextUtils.isEmpty(uuid)) {
                    uuid = "OTT_PROXY_PP2P_CACHE_UUID";
                }
                totalHash = Math.abs(continueDown ? (uuid.hashCode() + random.nextLong()) : uuid.hashCode()) % totalCount;
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "makeHotVidListByClient total : " + totalHash);
                }
                for (int i = 0; i < size; i++) {
                    totalHash -= clientControlList.get(i).vvCount;
                    if (totalHash > 0) {
                        continue;
                    } else {
                        // If this draw lands on an entry already taken and that entry is not
                        // first, the one before it is added instead. Example: the first draw took
                        // index 2 and this one lands on 2, so index 1 is added. Landing again on
                        // index 0 adds it a second time, and the predecessor is not itself
                        // checked.
                        if (hotVideoList.contains(clientControlList.get(i)) && i > 0) {
                            hotVideoList.add(clientControlList.get(i - 1));
                        } else {
                            hotVideoList.add(clientControlList.get(i));
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "makeHotVidListByClient total(" + i + ")");
                        }
                        break;
                    }
                }
                
                // The third draw hashes the two ids joined together. It applies the same
                // predecessor rule, checking against both earlier picks.
                totalHash = Math.abs(continueDown ? ((utid + uuid).hashCode() + random.nextLong()) : (utid + uuid).hashCode()) % totalCount;
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "makeHotVidListByClient total : " + totalHash);
                }
                for (int i = 0; i < size; i++) {
                    totalHash -= clientControlList.get(i).vvCount;
                    if (totalHash > 0) {
                        continue;
                    } else {
                        if (hotVideoList.contains(clientControlList.get(i)) && i > 0) {
                            hotVideoList.add(clientControlList.get(i - 1));
                        } else {
                            hotVideoList.add(clientControlList.get(i));
                        }
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "makeHotVidListByClient total(" + i + ")");
                        }
                        break;
                    }
                }
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "makeHotVidListByClient content  : " + P2PProxyCacheUtils.getArrayListContent(hotVideoList));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hotVideoList;
    }

    /**
     * A counter shared by all instances, decremented for each parsed push entity and never reset,
     * so push counts keep falling for the life of the process.
     */
    private static long PUSH_VIDEO_HOT_BASE = 100001000;
    /**
     * The cap on parsed push entries, rewritten by getCacheCount before each request.
     */
    private static int PUSH_VIDEO_MAX = 20;
    /**
     * 1 when the last selection used the server push list, 0 when it used the client draw; it
     * starts at 1.
     */
    private static int sMakeHotType = 1;

    /**
     * Reflects the mode last chosen by makeHotVidList, and is true before any selection has run.
     */
    public static boolean getHotDownloadCtlByServer() {
        return (sMakeHotType == 1) ? true : false;
    }

    /**
     * The result of the latest initHotVideo lookup, read by findHotVideo. There is one flag for
     * the whole process, so it always describes whichever video was looked up last.
     */
    private static AtomicBoolean mVidIsHotVideo = new AtomicBoolean(false);
    /**
     * The cache root, set by makeExistVideoList or filled lazily by tryGetHotVidInfo.
     */
    private static File mRootDir = null;
    /**
     * The storage check from the last tryGetHotVidInfo, sent to the server as checkRootDir.
     */
    private static boolean mCheckRootDirSuc = false;


    public static void initHotVideo(final String requestM3U8Url) {
        // Does nothing for third-party players, which leaves mVidIsHotVideo unchanged. Otherwise
        // it reads the vid parameter and the quality from the playlist URL on the pool and stores
        // whether that vid is hot. findHotVideo returns the previous value until this task
        // finishes.
        if (!ConstantWrapper.OTTPlayer.isThirdParty()) {
            P2PThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String vid = ProxyUtils.findParam(requestM3U8Url, "vid=", "&", true);
                        String quality = StreamTypeUtils.getQualityByUrl(requestM3U8Url);
                        boolean findHotVideo = findHotVideoInfo(vid, quality);
                        mVidIsHotVideo.set(findHotVideo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mVidIsHotVideo.set(false);
                    }
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "initHotVideo mVidIsHotVideo :  " + mVidIsHotVideo.get());
                    }
                }
            });
        }
    }

    /**
     * Returns true only when four conditions all hold: the P2P, cache-download and region switches
     * are on with no force stop; today's list is already downloaded; and the vid has a database
     * row with a videoId. If the list is not yet downloaded, it schedules GetVidTop and returns
     * false for this video. The debug hot flags force true, and quality is only logged.
     */
    private static boolean findHotVideoInfo(String vid, String quality) {
        try {
            if (ProxyInnerConfig.P2P_DEBUG && ProxyInnerConfig.P2P_DEBUG_HOT) {
                return true;
            }
            boolean p2pEnable = ProxyP2pUtil.isPp2pEnable();
            boolean pp2pCacheDown = ProxyP2pUtil.isPp2pCacheDownEnable();
            boolean isForceStop = P2PProxyCacheUtils.isForceStop();
            boolean isRegion = ProxyP2pUtil.isPp2pCacheRegionEnable();
            if (p2pEnable && pp2pCacheDown && !isForceStop && isRegion ) {
                // makeTime is called before HOT_LIST_REQUEST_TIME is read here, matching the order
                // used in saveDataToDB.
                P2PProxyCacheUtils.makeTime();
                boolean hasUpdate = P2PCacheDao.hasDownload(P2PConstant.HOT_LIST_REQUEST_TIME);
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "findHotVideo vid : " + vid + " ,qua : " + quality + 
                            " time : " + P2PConstant.HOT_LIST_REQUEST_TIME + 
                            " ,hasUpdate : " + hasUpdate);
                }
                if (!hasUpdate) {
                    P2PThreadPool.execute(new GetVidTop());
                } else {
                    try {
                        P2PCacheBean cacheBean = P2PCacheDao.getP2PCacheBean(vid);
                        if (null != cacheBean && !TextUtils.isEmpty(cacheBean.videoId)) {
                            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                                PLg.d(TAG, "findHotVideo true. ");
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "findHotVideo pp2pEnable:  " + p2pEnable + " ,pp2pCacheDown : " + pp2pCacheDown +
                            " ,isForceStop : " + isForceStop + " ,isRegion : " + isRegion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ignores both arguments and returns the flag set by the last initHotVideo.
     */
    public static synchronized boolean findHotVideo(String vid, String quality) {
        return mVidIsHotVideo.get();
    }

    /**
     * Wraps realRequestHotVid so the request starts from a pool thread.
     */
    private static class GetVidTop implements Runnable {
        @Override
        public void run() {
            realRequestHotVid();
        }
    }

    /**
     * Uses a fresh instance with no callback, so the request carries an empty existing-video list
     * and no hotVid callback fires. The results reach only the database and the push registration.
     * Without a P2P network nothing is sent.
     */
    private static void realRequestHotVid() {
        if (NetworkStateUtils.getPP2PNetEnable()) {
            P2PHotVidMTop top = new P2PHotVidMTop();
            top.tryGetHotVidInfo(null);
        } else {
            if (PLg.isEnable()) {
                PLg.d(TAG, " realRequestHotVid no network");
            }
        }
    }

    /**
     * Reads the stored vvCount for a vid. It returns 0 for a blank id, a missing row, an
     * unparseable count or any exception. For rows saved from the push list, the value is the
     * count taken from PUSH_VIDEO_HOT_BASE.
     */
    public static synchronized long getHotVideoVVCount(String videoId) {
        long vvCount = 0;
        try {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "getHotVideoVVCount vid : " + videoId);
            }
            if (!TextUtils.isEmpty(videoId)) {
                P2PCacheBean bean = P2PCacheDao.getP2PCacheBean(videoId);
                if (null != bean && !TextUtils.isEmpty(bean.videoId)) {
                    vvCount = ProxyUtils.strToLong(bean.vvCount, 0);
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "getHotVideoVVCount count : " + vvCount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vvCount;
    }

    private static void saveDataToDB(ArrayList<HotVideoEntity> list) {
        // Deletes rows through deleteDate, passing yesterday, the day before and the current
        // request time. It then writes every entity in one replace call dated
        // HOT_LIST_REQUEST_TIME. The two steps sit in separate try blocks, so a failed cleanup
        // does not stop the write. hotDataProcess calls this twice per response, so the cleanup
        // also runs twice. An empty list skips both steps.
        if (list != null && list.size() > 0) {
            final int listSize = list.size();
            P2PProxyCacheUtils.makeTime();
            long startTime = System.currentTimeMillis();
            try {
                Date date = P2PProxyCacheUtils.getNextDay(new Date(), -1);
                String before1Day = P2PProxyCacheUtils.getNextDayStr(date);
                date = P2PProxyCacheUtils.getNextDay(new Date(), -2);
                String before2Day = P2PProxyCacheUtils.getNextDayStr(date);
                long deleteCount = P2PCacheDao.deleteDate(before1Day, before2Day, P2PConstant.HOT_LIST_REQUEST_TIME);
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveDataToDB time   : " + P2PConstant.HOT_LIST_REQUEST_TIME + " ,before1Day : " + before1Day +
                            " ,before2Day : " + before2Day + " ,delete count : " + deleteCount + ",listSize : " + listSize +
                            " used time(ms) : " + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Only videoId, vvCount, quality (taken from definition), isPrepush, dataInfo,
                // sceneInfo, h265 and date carry data; the other columns are written as "0" or
                // empty placeholders.
                ContentValues[] cvs = new ContentValues[listSize];
                for (int i = 0; i < listSize; i++) {
                    HotVideoEntity entity = list.get(i);
                    if (entity == null || TextUtils.isEmpty(entity.videoId)) {
                        continue;
                    }
                    cvs[i] = new ContentValues();
                    cvs[i].put("videoId", entity.videoId);
                    cvs[i].put("vvCount", entity.vvCount);
                    cvs[i].put("p2pSize", "0");
                    cvs[i].put("cdnSize", "0");
                    cvs[i].put("tsCount", "");
                    cvs[i].put("quality", entity.definition);
                    cvs[i].put("m3u8Url", "");
                    cvs[i].put("isPublish", "");
                    cvs[i].put("isDownFinish", "");
                    cvs[i].put("isExist", "");
                    cvs[i].put("isPrepush", entity.isPrepush);
                    cvs[i].put("dataInfo", entity.dataInfo);
                    cvs[i].put("sceneInfo", entity.sceneInfo);
                    cvs[i].put("h265", entity.h265);
                    cvs[i].put("reserve1", "");
                    cvs[i].put("reserve2", "");
                    cvs[i].put("date", P2PConstant.HOT_LIST_REQUEST_TIME);
                }
                P2PCacheDao.getSqlP2PCacheDao().replace(cvs);
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "saveDataToDB total time   : " + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                e.printStackTrace();
                PLg.e(TAG, "saveDataToDB exception : " + e.getMessage());
            }
        } else {
            PLg.e(TAG, "saveDataToDB no data.");
        }
    }

    /**
     * 获取上报磁盘信息
     */
    public static String getVideoJSON(ArrayList<TsRegionBean> list) {
        // Collects disk figures divided by P2P_DISK_BYTE, the device model and the region, area
        // and city names from P2pManager. UT public parameters are then merged in, and videoList
        // is added by getParamsJSON. It returns an empty string if anything throws.
        String jsonData = "";
        try {
            long hasWriteSize = P2PProxyCacheUtils.getHasWriteDiskSize();
            long maxWriteSize = P2PProxyCacheUtils.getMaxWriteDiskSize();
            Map<String, String> map_1 = new HashMap<String, String>();
            map_1.put("proxyVersion", "2.0.4.6");
            map_1.put("checkRootDir", String.valueOf(mCheckRootDirSuc));
            map_1.put("diskTotalSize", String.valueOf(P2PDiskUsage.DISK_TOTAL_SIZE));
            map_1.put("diskUsedSize", String.valueOf(P2PConstant.P2P_CACHE_SIZE / P2PConstant.P2P_DISK_BYTE));
            map_1.put("realUsedSize", String.valueOf(P2PDiskUsage.currentUsedSize / P2PConstant.P2P_DISK_BYTE));
            map_1.put("maxWriteSize", String.valueOf(maxWriteSize / P2PConstant.P2P_DISK_BYTE));
            map_1.put("hasWriteSize", String.valueOf(hasWriteSize / P2PConstant.P2P_DISK_BYTE));
            map_1.put("deviceModel", Build.MODEL);
            map_1.put("regionName", P2pManager.getInstance().getValue("region_name"));
            map_1.put("areaName", P2pManager.getInstance().getValue("area_name"));
            map_1.put("cityName", P2pManager.getInstance().getValue("city_name"));
            if (PLg.isEnable()) {
                PLg.d(TAG, "hotVid getVideoJSON " + map_1.toString());
            }
            // putAll runs after the local values, so a UT parameter with the same key replaces the
            // local one.
            Map<String, String> map_2 = UtWrapper.UtPublic.getParams(); //从Ut获取公参
            map_1.putAll(map_2);
            jsonData = getParamsJSON(map_1, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    /**
     * The list is serialized with fastjson into a JSON array string and stored as a string value,
     * so videoList appears as a quoted string inside the outer object rather than as a nested
     * array. The caller's map is modified in place. An empty string is returned on exception.
     */
    public static String getParamsJSON(Map<String, String> map_1, ArrayList<TsRegionBean> list) {
        String jsonData = "";
        try {
            String tagList = null;
            if (list != null && list.size() > 0) {
                tagList = JSONArray.parseArray(com.alibaba.fastjson.JSON.toJSONString(list)).toJSONString();
            }
            if (!TextUtils.isEmpty(tagList)) {
                map_1.put("videoList", tagList);
            }
            jsonData = com.alibaba.fastjson.JSON.toJSON(map_1).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    /**
     * 是否满足下载指定视频时间点
     */
    public static synchronized boolean findHotVideoBySavingTime() {
        // The config has four comma-separated fields: enabled, start second, end second, always. A
        // fourth field of "true" allows at once, and a first field of "false" then forbids.
        // Otherwise the window is checked. The default's fourth field is true, so it always
        // allows; its window 61200 to 75600 seconds is 17:00:00 to 21:00:00 local time. Any field
        // count other than four gives false.
        boolean canDown = false;
        try {
            String timePoint = SysProp.get("debug.proxy.pp2p.cache.vidPoint", "");
            if (TextUtils.isEmpty(timePoint)) {
                timePoint = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.vid.point2", "true,61200,75600,true");
            }
            if (TextUtils.isEmpty(timePoint)) {
                PLg.e(TAG, "findHotVideoBySaving timePoint is null");
                return canDown;
            }
            String[] vars = timePoint.split(",");
            if (vars != null && vars.length == 4) {
                if ("true".equals(vars[3])) {
                    canDown = true;
                    PLg.e(TAG, "findHotVideoBySaving timePoint is true");
                    return canDown;
                }
                if ("false".equals(vars[0])) {
                    canDown = false;
                    PLg.e(TAG, "findHotVideoBySaving timePoint is false");
                    return canDown;
                }
                if ("true".equals(vars[0])) {
                    int startTime = ProxyUtils.strToInt(vars[1], 0);
                    int endTime = ProxyUtils.strToInt(vars[2], 0);
                    // One Calendar read supplies the hour, minute and second, so all three come from
                    // the same instant.
                    Calendar now = Calendar.getInstance(TimeZone.getDefault());
                    // Seconds since local midnight. Example: 18:30:15 gives 18*3600 + 30*60 + 15 =
                    // 66615, which lies inside the default window.
                    int currTime = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "findHotVideoBySaving startTime : " + startTime + " ,endTime : " + endTime + " ,currTime : " + currTime);
                    }
                    // Both bounds are inclusive. A window with start after end, such as one
                    // crossing midnight, never matches. Unparseable bounds become 0.
                    if (startTime >= 0 && endTime <= 24 * 60 * 60 && currTime >= startTime && currTime <= endTime) {
                        canDown = true;
                    }
                }
            } else {
                PLg.e(TAG, "findHotVideoBySaving timePoint is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canDown;
    }

    /**
     * Receives the selection. From the server path this is the filtered push list. From the client
     * paths it holds up to three weighted picks, and it can be empty when the draw failed.
     */
    public interface HotVidCallback {
        void hotVid(ArrayList<HotVideoEntity> hotVideos);
    }

}
