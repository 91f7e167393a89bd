/*
 * Downloads the segments of one finished HLS playlist into a per-video cache directory, either by
 * fetching each segment over HTTP or by copying it from data held by P2pManager. It then reports
 * the result to a listener, a statistics event and the push database. Callers construct it, call
 * startLoadVideoData, then initCache, check isInit, and finally call loadM3U8, which chooses one
 * of the two flows from the start-region, playing and remote-copy flags. Both flows parse the
 * playlist, write a small marker file and walk the segments through loadTs or loadTsToCopy. Those
 * methods write through the shared mTsCache field, record finished names in mTsFinishList and
 * share failure counters and the mStop flag, any of which can end the walk. Disk-usage callbacks
 * arrive through notify, which can stop the loader and hands deletions to the database and
 * listener on P2PThreadPool.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.HttpNetTool;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.m3u8Proxy.P2pManager;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.PUtils.StreamTypeUtils;
import com.calbetra.m3u8Proxy.PUtils.SubtitleUtils;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.ProxyPreload;
import com.calbetra.m3u8Proxy.RuntimeConfig;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.TsMemoryP2pStream;
import com.calbetra.m3u8Proxy.file.DiskUsageCallback;
import com.calbetra.m3u8Proxy.file.P2PFileCache;
import com.calbetra.m3u8Proxy.file.P2PLruDiskUsage;
import com.calbetra.m3u8Proxy.file.P2PServerCtlLruDiskUsage;
import com.calbetra.m3u8Proxy.file.P2PTotalSizeLruDiskUsage;
import com.calbetra.m3u8Proxy.p2pdb.P2PCacheDao;
import com.calbetra.m3u8Proxy.p2pdb.P2PPushDao;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.m3u8Proxy.videocache.ProxyCacheException;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @ClassName: P2PLoadTsData
 * @Description: ts下载器。
 */
public class P2PLoadTsData implements DiskUsageCallback {
    private static final String TAG = "pp2pcache_P2PLoadTsData";
    /**
     * Playlist URL set by startLoadVideoData. Both flows request it, saveM3U8ToLocal writes it
     * encoded into the marker file, and it is stored in the push rows and passed to the listener's
     * onCache.
     */
    private String mLoadUrl;
    /**
     * Either the vid parameter of the URL or "NV". It prefixes the directory name, every segment
     * file name and the marker file name, keys the cache and push database rows, and is the
     * substring deleteNoFinishTsFile matches.
     */
    private String mVid;
    private int mSequence = 0; // 下载列表的下标索引值
    /**
     * rootDir/vid_quality, created by initCache and null before it. deleteNoFinishTsFile checks it
     * for null, but the download methods call getAbsolutePath on it directly, so they need a
     * successful initCache first.
     */
    private File mSubSaveDir;
    /**
     * Set once the playlist is parsed. In the copy flow it counts every playlist entry, ad and
     * null entries included. In the HTTP flow it counts only the kept segments. It stays 0 when
     * the playlist cannot be read, so isDownFinish is then written as "0".
     */
    private int mTsCount = 0;
    /**
     * Set by loadM3U8. The HTTP flow reads its tsRegin string to choose the segment where
     * downloading starts.
     */
    private HotVideoEntity mHotVideoEntity;
    private P2PCacheListener mP2PCacheListener;
    private P2PLruDiskUsage mDiskUsage;
    /**
     * Cache of the single segment now being written. Both download methods set it to null at the
     * start of each attempt, so their finally blocks only close or delete the file of the current
     * attempt and never touch one left over from an earlier segment.
     */
    private P2PFileCache mTsCache;
    /**
     * Popularity value from startLoadVideoData. It is used only as one field of the marker file
     * name.
     */
    private long mHot = 0;
    /**
     * Every byte read is added, including bytes of segments that end incomplete and are deleted.
     * It is the numerator of the reported speed and the cdnSize of the push rows.
     */
    private long mDownloadTotal = 0; //表示下载的所有ts数据总大小。

    /**
     * Taken from the URL by StreamTypeUtils. It is the second part of every file name, and a value
     * starting with "mp5" marks the push row as h265. savePushInfoToPushDB and its copy variant
     * call startsWith on it.
     */
    private String mQuality;

    /**
     * Monitor used only by waitForSourceData. Nothing in this class calls notify on it, so every
     * wait lasts its full timeout unless the thread is interrupted.
     */
    private final Object waitLock = new Object();
    /**
     * Starts false. It is set to true by a failed initCache, by stop(), by a stop signal from the
     * disk cache, or when remote copying leaves the no-start region. Only a successful initCache
     * clears it again. Every loop in both flows checks it before continuing.
     */
    private AtomicBoolean mStop = new AtomicBoolean(false);
    /**
     * Raised when an HTTP response is unusable or when remote copying uses up its retries. It is
     * reset to 0 whenever any segment's data becomes available. The flows stop once it is above
     * TS_DOWNLOAD_FAILED_COUNT, and after a copy run loadM3U8 also restarts hot-list polling.
     */
    private AtomicInteger mFailedCount = new AtomicInteger(0);
    /**
     * Raised for each IOException or ProxyCacheException during a segment download and never
     * reset. The flows stop once it is above TS_DOWNLOAD_EXCEPTION_COUNT.
     */
    private AtomicInteger mExceptionCount = new AtomicInteger(0);
    /**
     * Names of segments that are complete on disk, whether written now or already present. Its
     * size feeds isDownFinish, isFinishMore, the speed estimate and the listener. onCache receives
     * this same list object, not a copy.
     */
    private ArrayList<String> mTsFinishList = new ArrayList<String>();
    /**
     * Replaced from cloud config at the start of the copy flow unless the debug property is set.
     * Every pass through the do-while in loadTsToCopy counts against it, including passes that
     * only paused for playback or for missing data.
     */
    private int mTsRemoteCopyRetryCount = 8; //TS文件在观看时，远程拷贝的重试次数
    /**
     * Extra HTTP requests per segment when no length comes back. It is set at the start of the
     * HTTP flow, and 0 means a single request.
     */
    private int mTsHttpReqRetryCount = 0;

    /**
     * The sequence only tags log messages. All other state comes from startLoadVideoData and
     * initCache.
     */
    public P2PLoadTsData(int sequence) {
        mSequence = sequence;
    }

    /**
     * 开始下载loadTs
     *
     * @param url
     * @param hot
     * @param listener
     */
    public void startLoadVideoData(String url, long hot, P2PCacheListener listener) {
        // Only stores values and does no I/O. It must run before initCache, because the directory
        // name is built from mVid and mQuality. Called in the other order, string concatenation of
        // the null fields would give a directory named "null_null".
        mLoadUrl = url;
        mP2PCacheListener = listener;

        //对云观看的信息处理。
        mVid = ProxyUtils.findParam(url, "vid=", "&", true);
        // When findParam finds no vid value, "NV" is used instead. All such playlists of the same
        // quality then share one directory and one file-name prefix.
        mVid = TextUtils.isEmpty(mVid) ? "NV" : mVid;

        mQuality = StreamTypeUtils.getQualityByUrl(mLoadUrl);

        mHot = hot;
    }

    /**
     * True only after initCache has created the directory and the disk-usage tracker. isInit
     * combines it with the configuration switch.
     */
    private AtomicBoolean mInit = new AtomicBoolean(false);
    /**
     * Refreshed from P2PProxyCacheUtils on each isInit call and true until the first one. The HTTP
     * flow and loadTs read it to decide whether segments may still be saved while playback runs.
     */
    private AtomicBoolean mPlayingSaveEnable = new AtomicBoolean(true);

    /**
     * ts文件缓存目录初始化
     *
     * @param rootDir
     */
    public void initCache(File rootDir) {
        // Ends in exactly one of two states: success, where init is true and stop is false, or
        // failure, where init is false and stop is true. Failure comes from a null or missing
        // root, PP2P networking being disabled, directory creation failing, or any exception.
        if (rootDir != null && rootDir.exists()) {
            boolean isPP2P = NetworkStateUtils.getPP2PNetEnable();
            if (!isPP2P) {
                mInit.set(false);
                mStop.set(true);
                return;
            }
            try {
                // For example, vid "abc" and quality "q1" give rootDir/abc_q1.
                mSubSaveDir = new File(rootDir, mVid + "_" + mQuality);
                boolean isCreate = FileUtils.makesureMakeDir(mSubSaveDir);
                if (!isCreate) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "initCache isCreate is false");
                    mInit.set(false);
                    mStop.set(true);
                } else {
                    // The server-controlled and total-size trackers get the same capacity and both
                    // receive this object as their callback. Their deletion and stop events
                    // therefore arrive in notify.
                    if (P2PHotVidMTop.getHotDownloadCtlByServer()) {
                        mDiskUsage = new P2PServerCtlLruDiskUsage(this, P2PConstant.P2P_CACHE_SIZE);
                    } else {
                        mDiskUsage = new P2PTotalSizeLruDiskUsage(this, P2PConstant.P2P_CACHE_SIZE);
                    }
                    // Clearing mStop here means that calling initCache again after stop() makes
                    // the loader usable again.
                    mInit.set(true);
                    mStop.set(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mInit.set(false);
                mStop.set(true);
            }
        } else {
            if (PLg.isEnable())
                PLg.d(TAG, "initCache rootDir is null");
            mInit.set(false);
            mStop.set(true);
        }
    }

    /**
     * A non-empty debug property replaces the runtime config value, and only the exact string
     * "true" enables loading, so "TRUE" or "1" disables it. As a side effect it refreshes
     * mPlayingSaveEnable, but the playing flag does not change the result.
     */
    public boolean isInit() {
        // 优先使用debug属性值，方便调试
        String sysDebug = SysProp.get("debug.proxy.pp2p.ts.ldsave", "");
        String sysEnable = TextUtils.isEmpty(sysDebug) ? RuntimeConfig.getConfigValue("proxy.pp2p.cache.ts.load.save", "true") : sysDebug;
        boolean loadTs = "true".equals(sysEnable);//默认为打开
        boolean playing = P2PProxyCacheUtils.getSaveEnableIsPlaying();
        mPlayingSaveEnable.set(playing);

        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, "isInit loadTs : " + loadTs + " ,init : " + mInit.get() + " ,mPlayingSaveEnable :" + mPlayingSaveEnable);
        return (mInit.get() && loadTs);
    }

    /**
     * 服务器拷贝
     */
    private void loadM3U8FormHttpToCopy() {
        // Blocks the calling thread for the whole video. It fetches the playlist, refreshes the
        // copy settings, writes a first push row and registers every segment name with P2pManager.
        // It then copies the segments one by one with pauses between them. In finally it reports
        // statistics, deletes partial files and notifies the listener, even when the playlist
        // could not be read.
        long begin = System.currentTimeMillis();
        HttpNetTool.HttpWrapper conn = null;
        HlsMediaPlaylist hlsPlaylist = null;
        try {
            // Passing null means no Range header is added.
            Map<String, String> reqHeads = getRequestHeader(null);
            boolean is302Like = true; //默认需要获得302以后的地址
            // The redirect URL obtained here is passed to the parser together with the original
            // Uri. The parsed playlist's real URL is later used to resolve each segment URL.
            conn = HttpNetTool.sendHttpRequest(mLoadUrl, reqHeads, is302Like, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(conn);

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy responseCode : " + responseCode);
            if (HttpNetTool.connIsSuccessful(conn)) {
                String tempLoadUrl = conn.getRedirectUrl();
                HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
                hlsPlaylist = (HlsMediaPlaylist) hlsPlaylistParser.parse(Uri.parse(mLoadUrl), HttpNetTool.getInputStream(conn), tempLoadUrl, -1, -1);
            } else {
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy failed.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy exception : " + e.getMessage());
        } finally {
            // Runs after parsing has consumed the stream, and also when the request failed or
            // threw.
            HttpNetTool.cancel(conn);
        }

        // If either debug property is set, the current value is kept. Otherwise the cloud config
        // replaces it. TS_DOWNLOAD_INTERVAL_CP_PLAYING is a static field, so the new interval also
        // applies to every other loader.
        if (TextUtils.isEmpty(SysProp.get("debug.proxy.pp2p.cache.rcpcnt", ""))) {
            mTsRemoteCopyRetryCount = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.remotecp.count", 8);
        }

        if (TextUtils.isEmpty(SysProp.get("debug.proxy.pp2p.cache.rcpInter", ""))) {
            P2PConstant.TS_DOWNLOAD_INTERVAL_CP_PLAYING = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.remotecp.interval", 60000);
        }


        // This first save runs before any segment is copied, so the row carries the counts
        // gathered so far (often 0 segments, so isDownFinish is "0"). Its return value is ignored,
        // and the finally block saves again with the final counts.
        savePushCopyInfoToPushDB();
        final StringBuilder builder = new StringBuilder();
        try {
            // Requires a non-empty playlist with an end tag. A playlist without one skips all
            // copying, but the finally block still reports and notifies with zero finished
            // segments.
            if (hlsPlaylist != null && !hlsPlaylist.isEmpty() && hlsPlaylist.hasEndTag) {

                // The size taken here includes entries the loops below skip.
                mTsCount = hlsPlaylist.segments.size();//m3u8中ts的总个数
                // The marker file is written before any segment is fetched.
                saveM3U8ToLocal();
                List<HlsMediaPlaylist.Segment> allTsInfos = hlsPlaylist.getSegments();
                ArrayList<String> allMd5 = new ArrayList<String>();
                int i = 0;
                // The first pass builds the same names that loadTsToCopy will use for its files:
                // vid_quality_md5(fileId)_i, where i counts only non-null, non-ad segments. For
                // example, entries A, ad, B get positions 0 and 1. A stop during this pass leaves
                // the list short.
                for (HlsMediaPlaylist.Segment segment : allTsInfos) {
                    if (segment == null)
                        continue;
                    String url = segment.getUrl(hlsPlaylist.getRealUrl());
                    // Segments whose URL contains "ccode=0902" or "/ad/" are skipped without
                    // advancing i. The second pass repeats this test so that positions stay
                    // aligned with the registered names.
                    if (!TextUtils.isEmpty(url) && (url.contains("ccode=0902") || url.contains("/ad/")))
                        continue;
                    if (!mStop.get()) {
                        allMd5.add(mVid + "_" + mQuality + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(url)) + "_" + i);
                        i++;
                    } else {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy stop(break): segment url : ");
                        break; // 直接退出for循环，到时候直接发事件让业务删除；
                    }
                }
                // The whole name list goes to P2pManager before any copying starts, with the flags
                // exactly as written here.
                P2pManager.getInstance().startLoad(mLoadUrl, allMd5, 0, 0, false, false, false,true);

                i = 0;
                // i was reset to 0 and the same entries are skipped, so each copied segment's
                // position matches its registered name. A playing pause advances i as well, as the
                // comment below notes.
                for (HlsMediaPlaylist.Segment segment : allTsInfos) {
                    if (segment == null)
                        continue;
                    String url = segment.getUrl(hlsPlaylist.getRealUrl());
                    if (!TextUtils.isEmpty(url) && (url.contains("ccode=0902") || url.contains("/ad/")))
                        continue;

                    // Each of these conditions ends the whole video, not just the current segment.
                    if (!NetworkStateUtils.getPP2PNetEnable()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy netenable(break):  ");
                        break;
                    } else if (mStop.get()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy stop(break): segment url : ");
                        break; // 直接退出for循环，到时候直接发事件让业务删除；
                    } else if (!P2PProxyCacheUtils.getIsNoStartRegion()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy stop(getIsNoStartRegion false)");
                        break;
                    } else if (!P2PProxyCacheUtils.isSupportDynamicP2P(url)) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy isSupportDynamicP2P(break):  ");
                        // 关闭动态P2P，后边片段，无需再加载
                        break;
                    } else {
                        // While playback is active this segment is given up, not retried: the
                        // for-each moves on to the next one once the wait ends, and i is still
                        // advanced, so the next kept segment keeps its own index.
                        boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
                        if (isPlaying) {
                            waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP);
                            i++;
                            continue;
                        }
                    }
                    // These checks run before every segment. The counter comparisons are strict,
                    // so a count equal to the threshold still lets the next segment run.
                    if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy checkSaveCacheIsFull is true");
                        break;
                    }
                    //有下载失败的，且大于N个，则不再下载
                    if (mFailedCount.get() > P2PConstant.TS_DOWNLOAD_FAILED_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy failed count > 3(break): segment url : ");
                        break;
                    }
                    //由于异常，导致下载失败；且失败次数大于N次，则不再下载
                    if (mExceptionCount.get() > P2PConstant.TS_DOWNLOAD_EXCEPTION_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy exception count > 3(break): segment url : ");
                        break;
                    }

                    // Pauses TS_DOWNLOAD_INTERVAL_CP before each copy. An interrupted wait becomes
                    // an IOException that reaches the catch below and ends the walk.
                    waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP);
                    loadTsToCopy(url, i);
                    i++;
                }
            } else {
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy hlsPlaylist is empty.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttpToCopy IOException  : " + e.getMessage());
        } finally {

            // Elapsed time minus one TS_DOWNLOAD_INTERVAL per finished segment, then bytes per
            // millisecond. For example, 100000 ms elapsed, 10 finished segments and a 2000 ms
            // interval leave 80000 ms, and 8000000 bytes give 100.0. A result of zero or less is
            // reported as 0.
            double end = (System.currentTimeMillis() - begin - mTsFinishList.size() * P2PConstant.TS_DOWNLOAD_INTERVAL);
            double realspeed = end > 0 ? mDownloadTotal / end : 0;
            // This second save carries the final counts, and its dataInfo and sceneInfo go into
            // the event.
            P2PCacheBean pushBeanTmp = savePushCopyInfoToPushDB();
            try {
                builder.append("vid:").append(mVid).append("_qua:").append(mQuality);
                HashMap<String, String> argMap = new HashMap<String, String>();
                argMap.put("pp2p_cache_info", builder.toString());
                argMap.put("pp2p_cache_upload_cdn", P2PConstant.DOWN_FROM_PCOPY);
                argMap.put("pp2p_cache_upload_from", String.valueOf(P2PConstant.VIDEO_FROM_PUSH));
                argMap.put("pp2p_cache_dataInfo", String.valueOf((pushBeanTmp != null ? pushBeanTmp.dataInfo : "")));
                argMap.put("pp2p_cache_sceneInfo", String.valueOf((pushBeanTmp != null ? pushBeanTmp.sceneInfo : "")));
                argMap.put("pp2p_cache_run_time", P2PConstant.HOT_LIST_REQUEST_TIME);
                argMap.put("pp2p_cache_ts_down_size", String.valueOf(mDownloadTotal));
                argMap.put("pp2p_cache_from_down_speed", String.valueOf(realspeed));
                argMap.put("pp2p_cache_from_down_ts_count", String.valueOf(mTsCount));
                argMap.put("pp2p_cache_from_down_real_ts_count", String.valueOf(mTsFinishList.size()));
                // The copy flow reports under "99868". The HTTP flow uses "99853" with otherwise
                // matching keys.
                ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99868", argMap);
                // Partial files are removed before the listener is told. msgNotify only queues a
                // task, so the callback may run after this method has returned.
                deleteNoFinishTsFile();
                msgNotify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 服务器拷贝的数据，唯一增加一次dao操作，需要设置是否被拉取过；
     *
     * @return
     */
    private P2PCacheBean savePushCopyInfoToPushDB() {
        // Reads the cache row for the vid, marks it DOWN_FROM_CDN and updates it. It then builds a
        // fresh push bean labelled DOWN_FROM_PCOPY with the current counts and saves it. dataInfo,
        // sceneInfo and date are kept from the existing row, or replaced by defaults when that row
        // lacks them. The bean is returned even after an exception, possibly only partly filled.
        P2PCacheBean pushBean = new P2PCacheBean(); //返回给P2P的类文件

        try {
            P2PCacheBean pushBeanTmp = P2PCacheDao.getP2PCacheBean(mVid);
            if (pushBeanTmp != null && !TextUtils.isEmpty(pushBeanTmp.videoId)) {
                // Only an existing row with a non-empty videoId is updated. Otherwise an empty
                // bean stands in, so every field read from it below falls back to its default.
                pushBeanTmp.isPublish = P2PConstant.DOWN_FROM_CDN;
                P2PCacheDao.updateItemInfo(pushBeanTmp);
            } else {
                pushBeanTmp = new P2PCacheBean();
            }

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "savePushCopyInfoToPushDB");

            pushBean.videoId = mVid;
            pushBean.vvCount = String.valueOf(mTsCount);//ts总个数
            pushBean.cdnSize = String.valueOf(mDownloadTotal);//cdn的数据量
            pushBean.p2pSize = String.valueOf(0);
            pushBean.tsCount = String.valueOf(mTsFinishList.size());
            pushBean.quality = mQuality;
            pushBean.m3u8Url = mLoadUrl;
            pushBean.isPublish = P2PConstant.DOWN_FROM_PCOPY; // CDN 服务器拷贝
            // A video counts as finished when fewer than 10 segments are missing. For example, 120
            // segments with 112 saved leaves 8 missing, which gives "1". A count of zero gives "0".
            pushBean.isDownFinish = (mTsCount > 0 && (mTsCount - mTsFinishList.size()) < 10) ? "1" : "0"; //下载完成，0没有，1==完成
            pushBean.isExist = "1";
            pushBean.isPrepush = P2PConstant.VIDEO_FROM_PUSH; //是推荐
            // These JSON defaults apply whenever the existing row is missing or holds an empty
            // value.
            pushBean.dataInfo = TextUtils.isEmpty(pushBeanTmp.dataInfo) ? "{\"from\":\"collection\"}" : pushBeanTmp.dataInfo;
            pushBean.sceneInfo = TextUtils.isEmpty(pushBeanTmp.sceneInfo) ? "{\"sceneId\":\"exper_one\"}" : pushBeanTmp.sceneInfo;
            // Quality values beginning with "mp5" are flagged as h265.
            pushBean.h265 = mQuality.startsWith("mp5") ? "1" : "0";
            pushBean.reserve1 = "push"; //推送来源类型
            pushBean.reserve2 = "cdn";
            pushBean.date = TextUtils.isEmpty(pushBeanTmp.date) ? P2PConstant.HOT_LIST_REQUEST_TIME : pushBeanTmp.date;

            // Saved on every call, so the two calls in a flow write the pre-download and the final
            // state in that order.
            P2PPushDao.savePushDataToDB(pushBean);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pushBean;
    }

    /**
     * 端上拉取过程
     */
    private void loadM3U8FormHttp() {
        // Same outline as the copy flow but downloads each segment over HTTP. Segments are visited
        // in three passes ordered by the hot entry's tsRegin, and playback is handled by waiting
        // or saving, not by stopping a remote copy. Like the copy flow it reports, deletes partial
        // files and notifies in finally.
        long begin = System.currentTimeMillis();
        HttpNetTool.HttpWrapper conn = null;
        HlsMediaPlaylist hlsPlaylist = null;
        try {
            Map<String, String> reqHeads = getRequestHeader(null);
            boolean is302Like = true; //默认需要获得302以后的地址
            // A non-empty debug property overrides the cloud value, whose default is "0". 1 is
            // passed to strToInt as its fallback value.
            String sysTsRetry = SysProp.get("debug.proxy.pp2p.cache.ts.retry", "");
            mTsHttpReqRetryCount = ProxyUtils.strToInt(
                    TextUtils.isEmpty(sysTsRetry) ? CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.cache.ts.retry", "0") : sysTsRetry, 1);
            conn = HttpNetTool.sendHttpRequest(mLoadUrl, reqHeads, is302Like, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(conn);

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp responseCode : " + responseCode + ", ts req retry count:" + mTsHttpReqRetryCount);
            if (HttpNetTool.connIsSuccessful(conn)) {
                String tempLoadUrl = conn.getRedirectUrl();
                HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
                hlsPlaylist = (HlsMediaPlaylist) hlsPlaylistParser.parse(Uri.parse(mLoadUrl), HttpNetTool.getInputStream(conn), tempLoadUrl, -1, -1);
            } else {
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp failed.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp exception : " + e.getMessage());
        } finally {
            HttpNetTool.cancel(conn);
        }


        // First save, before any download, again with counts of zero.
        savePushInfoToPushDB();

        final StringBuilder builder = new StringBuilder();
        try {
            if (hlsPlaylist != null && !hlsPlaylist.isEmpty() && hlsPlaylist.hasEndTag) {
                // Ad segments are removed before counting, so indexes into allTsInfos are exactly
                // the positions used in file names. Unlike the copy flow, entries are not checked
                // for null before getUrl.
                List<HlsMediaPlaylist.Segment> allTsInfosTmp = hlsPlaylist.getSegments();
                ArrayList<HlsMediaPlaylist.Segment> allTsInfos = new ArrayList<HlsMediaPlaylist.Segment>();
                for (HlsMediaPlaylist.Segment segment : allTsInfosTmp) {
                    String url = segment.getUrl(hlsPlaylist.getRealUrl());
                    if (!TextUtils.isEmpty(url) && (url.contains("ccode=0902") || url.contains("/ad/")))
                        continue;

                    allTsInfos.add(segment);
                }
                // Here mTsCount counts only the kept segments.
                mTsCount = allTsInfos.size();
                saveM3U8ToLocal();
                int startIndex = 0;
                int endIndex = 0;
                int size = allTsInfos.size();
                try {
                    // tsRegin must split into exactly two parts. Each part is converted with the
                    // list size by getTsRegion, and any exception resets both indexes to 0. With
                    // no region both stay 0, so passes one and two do nothing and pass three walks
                    // every segment from index 0.
                    if (!TextUtils.isEmpty(mHotVideoEntity.tsRegin)) {
                        String[] tsRegion = mHotVideoEntity.tsRegin.split(",");
                        if (tsRegion != null && tsRegion.length == 2) {
                            startIndex = P2PProxyCacheUtils.getTsRegion(ProxyUtils.strToInt(tsRegion[0], 0), size);
                            endIndex = P2PProxyCacheUtils.getTsRegion(ProxyUtils.strToInt(tsRegion[1], 0), size);
                            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                                PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp convert startIndex : "
                                        + startIndex + " ,endIndex : " + endIndex + ", tsRegion[0]: " + tsRegion[0] + " ,tsRegion[1]:" + tsRegion[1] + " ,size : " + size);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startIndex = 0;
                    endIndex = 0;
                }
                //参数过滤
                if (startIndex < 0) {
                    // A start index outside 0..size-1 falls back to 0, so an unusable region
                    // starts at the first segment.
                    startIndex = 0;
                } else if (startIndex >= size) {
                    startIndex = 0;
                }

                // An end index below zero becomes 0, and one at or past the size becomes size. For
                // example, with size 40 and converted values 35 and 60: pass one walks 35..39,
                // pass two walks 0..34, and pass three has nothing left.
                if (endIndex < 0) {
                    endIndex = 0;
                } else if (endIndex >= size) {
                    endIndex = size;
                }

                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp startIndex : " + startIndex
                            + " ,endIndex : " + endIndex + " ,size : " + mTsCount);

                //1.先从开始播放的分片下载（等待时重试当前分片）
                int i = startIndex;
                // i advances only after loadTs runs, so a continue below retries the same segment.
                while (i < endIndex) {
                    HlsMediaPlaylist.Segment segment = allTsInfos.get(i);
                    if (segment == null)
                        continue;

                    String url = segment.getUrl(hlsPlaylist.getRealUrl());
                    if (mStop.get()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp stop(break): segment url : ");
                        break; // 直接退出循环，到时候直接发事件让业务删除；
                    } else if (!NetworkStateUtils.getPP2PNetEnable()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp netenable(break):  ");
                        break;
                    } else if (P2PProxyCacheUtils.getIsNoStartRegion()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp noStartRegion(break): segment url : ");
                        break;
                    } else if (!P2PProxyCacheUtils.isSupportDynamicP2P(url)) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp isSupportDynamicP2P(break):  ");
                        // 关闭动态P2P，后边片段，无需再加载
                        break;
                    } else {
                        boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
                        // During playback there are three cases. If saving is allowed and
                        // httpNetWait returns true, the loop checks the same segment again at
                        // once, without a pause. If saving is not allowed, it pauses
                        // TS_DOWNLOAD_INTERVAL_CP_PLAYING and then checks again. If httpNetWait
                        // returns false, the download goes ahead even while playing.
                        if (isPlaying) {
                            if (mPlayingSaveEnable.get()) {
                                if (ProxyPreload.httpNetWait()) {
                                    if (ProxyInnerConfig.DEBUG)
                                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp continue(isPlaying): segment url : ");
                                    continue;
                                }
                            } else {//不支持保存，则延迟
                                waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP_PLAYING);
                                continue;
                            }
                        }
                    }

                    if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp checkSaveCacheIsFull is true");
                        break;
                    }
                    //有下载失败的，且大于N个，则不再下载
                    if (mFailedCount.get() > P2PConstant.TS_DOWNLOAD_FAILED_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp failed count > 3(break): segment url : ");
                        break;
                    }
                    //由于异常，导致下载失败；且失败次数大于N次，则不再下载
                    if (mExceptionCount.get() > P2PConstant.TS_DOWNLOAD_EXCEPTION_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp exception count > 3(break): segment url : ");
                        break;
                    }

                    // This pause of TS_DOWNLOAD_INTERVAL per segment is the time the speed
                    // estimate subtracts.
                    waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL);
                    loadTs(url, i);
                    i++;
                }
                //2.再下载开始位置之前的分片
                i = 0;
                // Pass two fetches the segments before the start index, using the same checks as
                // pass one.
                while (i < startIndex) {
                    HlsMediaPlaylist.Segment segment = allTsInfos.get(i);
                    if (segment == null)
                        continue;

                    String url = segment.getUrl(hlsPlaylist.getRealUrl());
                    if (mStop.get()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp stop(break): segment url : ");
                        break; // 直接退出循环，到时候直接发事件让业务删除；
                    } else if (!NetworkStateUtils.getPP2PNetEnable()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp netenable(break):  ");
                        break;
                    } else if (P2PProxyCacheUtils.getIsNoStartRegion()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp noStartRegion(break): segment url : ");
                        break;
                    } else if (!P2PProxyCacheUtils.isSupportDynamicP2P(url)) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp isSupportDynamicP2P(break):  ");
                        // 关闭动态P2P，后边片段，无需再加载
                        break;
                    } else {
                        boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
                        if (isPlaying) {
                            if (mPlayingSaveEnable.get()) {
                                if (ProxyPreload.httpNetWait()) {
                                    if (ProxyInnerConfig.DEBUG)
                                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp continue(isPlaying): segment url : ");
                                    continue;
                                }
                            } else {//不支持保存，则延迟
                                waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP_PLAYING);
                                continue;
                            }
                        }
                    }

                    if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp checkSaveCacheIsFull is true");
                        break;
                    }
                    //有下载失败的，且大于N个，则不再下载
                    if (mFailedCount.get() > P2PConstant.TS_DOWNLOAD_FAILED_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp failed count > 3(break): segment url : ");
                        break;
                    }
                    //由于异常，导致下载失败；且失败次数大于N次，则不再下载
                    if (mExceptionCount.get() > P2PConstant.TS_DOWNLOAD_EXCEPTION_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp exception count > 3(break): segment url : ");
                        break;
                    }

                    waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL);
                    loadTs(url, i);
                    i++;
                }
                //3.最后向下进行分片下载
                i = endIndex;
                // Pass three fetches from the end index to the last segment.
                while (i < size) {
                    HlsMediaPlaylist.Segment segment = allTsInfos.get(i);
                    if (segment == null)
                        continue;

                    String url = segment.getUrl(hlsPlaylist.getRealUrl());
                    if (mStop.get()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp stop(break): segment url : ");
                        break; // 直接退出循环，到时候直接发事件让业务删除；
                    } else if (!NetworkStateUtils.getPP2PNetEnable()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp netenable(break):  ");
                        break;
                    } else if (P2PProxyCacheUtils.getIsNoStartRegion()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp noStartRegion(break): segment url : ");
                        break;
                    } else if (!P2PProxyCacheUtils.isSupportDynamicP2P(url)) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp isSupportDynamicP2P(break):  ");
                        // 关闭动态P2P，后边片段，无需再加载
                        break;
                    } else {
                        boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
                        if (isPlaying) {
                            if (mPlayingSaveEnable.get()) {
                                if (ProxyPreload.httpNetWait()) {
                                    if (ProxyInnerConfig.DEBUG)
                                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp continue(isPlaying): segment url : ");
                                    continue;
                                }
                            } else {//不支持保存，则延迟
                                waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP_PLAYING);
                                continue;
                            }
                        }
                    }

                    if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp checkSaveCacheIsFull is true");
                        break;
                    }
                    //有下载失败的，且大于N个，则不再下载
                    if (mFailedCount.get() > P2PConstant.TS_DOWNLOAD_FAILED_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp failed count > 3(break): segment url : ");
                        break;
                    }
                    //由于异常，导致下载失败；且失败次数大于N次，则不再下载
                    if (mExceptionCount.get() > P2PConstant.TS_DOWNLOAD_EXCEPTION_COUNT) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp exception count > 3(break): segment url : ");
                        break;
                    }

                    waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL);
                    loadTs(url, i);
                    i++;
                }
            } else {
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp hlsPlaylist is empty.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            PLg.e(TAG, "sequence[" + mSequence + "]loadM3U8FormHttp IOException  : " + e.getMessage());
        } finally {
            try {
                // Same formula as the copy flow. Segments that were already on disk count in
                // mTsFinishList but add no bytes.
                double end = (System.currentTimeMillis() - begin - mTsFinishList.size() * P2PConstant.TS_DOWNLOAD_INTERVAL);
                double realspeed = end > 0 ? mDownloadTotal / end : 0;

                builder.append("vid:").append(mVid).append("_qua:").append(mQuality);
                HashMap<String, String> argMap = new HashMap<String, String>();
                argMap.put("pp2p_cache_info", builder.toString());
                // The final save must come before the event, because its dataInfo and sceneInfo
                // are reported.
                P2PCacheBean pushBeanTmp2 = savePushInfoToPushDB();
                argMap.put("pp2p_cache_upload_cdn", P2PConstant.DOWN_FROM_CDN);
                argMap.put("pp2p_cache_upload_from", String.valueOf(P2PConstant.VIDEO_FROM_PUSH));
                argMap.put("pp2p_cache_dataInfo", String.valueOf((pushBeanTmp2 != null ? pushBeanTmp2.dataInfo : "")));
                argMap.put("pp2p_cache_sceneInfo", String.valueOf((pushBeanTmp2 != null ? pushBeanTmp2.sceneInfo : "")));
                argMap.put("pp2p_cache_ts_down_size", String.valueOf(mDownloadTotal));
                argMap.put("pp2p_cache_run_time", P2PConstant.HOT_LIST_REQUEST_TIME);
                argMap.put("pp2p_cache_from_down_speed", String.valueOf(realspeed));
                argMap.put("pp2p_cache_from_down_ts_count", String.valueOf(mTsCount));
                argMap.put("pp2p_cache_from_down_real_ts_count", String.valueOf(mTsFinishList.size()));
                // Any exception in this reporting block is only printed, so deletion and
                // notification are skipped once something above throws.
                ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99853", argMap);
                deleteNoFinishTsFile();
                msgNotify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private P2PCacheBean savePushInfoToPushDB() {
        P2PCacheBean pushBean = new P2PCacheBean(); //返回给P2P的类文件

        try {
            P2PCacheBean pushBeanTmp = P2PCacheDao.getP2PCacheBean(mVid);
            if (pushBeanTmp != null && !TextUtils.isEmpty(pushBeanTmp.videoId)) {
                // The existing cache row gets the same DOWN_FROM_CDN mark as in the copy variant.
                // The only difference between the two methods is the isPublish value of the new
                // push bean.
                pushBeanTmp.isPublish = P2PConstant.DOWN_FROM_CDN;
                P2PCacheDao.updateItemInfo(pushBeanTmp);
            } else {
                pushBeanTmp = new P2PCacheBean();
            }

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "savePushInfoToPushDB");

            pushBean.videoId = mVid;
            pushBean.vvCount = String.valueOf(mTsCount);//ts总个数
            pushBean.cdnSize = String.valueOf(mDownloadTotal);//cdn的数据量
            pushBean.p2pSize = String.valueOf(0);
            pushBean.tsCount = String.valueOf(mTsFinishList.size());
            pushBean.quality = mQuality;
            pushBean.m3u8Url = mLoadUrl;
            pushBean.isPublish = P2PConstant.DOWN_FROM_CDN;
            pushBean.isDownFinish = (mTsCount > 0 && (mTsCount - mTsFinishList.size()) < 10) ? "1" : "0"; //下载完成，0没有，1==完成
            pushBean.isExist = "1";
            pushBean.isPrepush = P2PConstant.VIDEO_FROM_PUSH; //是推荐
            pushBean.dataInfo = TextUtils.isEmpty(pushBeanTmp.dataInfo) ? "{\"from\":\"collection\"}" : pushBeanTmp.dataInfo;
            pushBean.sceneInfo = TextUtils.isEmpty(pushBeanTmp.sceneInfo) ? "{\"sceneId\":\"exper_one\"}" : pushBeanTmp.sceneInfo;
            pushBean.h265 = mQuality.startsWith("mp5") ? "1" : "0";
            pushBean.reserve1 = "push"; //推送来源类型
            pushBean.reserve2 = "cdn";
            pushBean.date = TextUtils.isEmpty(pushBeanTmp.date) ? P2PConstant.HOT_LIST_REQUEST_TIME : pushBeanTmp.date;

            P2PPushDao.savePushDataToDB(pushBean);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pushBean;
    }


    public void loadM3U8(HotVideoEntity hotVideoEntity) {
        mHotVideoEntity = hotVideoEntity;
        // The three flags are read once on entry and not re-read. The flows themselves check the
        // start-region and playing flags again as they run.
        boolean isNoStartRegion = P2PProxyCacheUtils.getIsNoStartRegion();
        boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
        boolean isRemoteCopy = P2PProxyCacheUtils.getP2PRemoteCopy();
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, "loadM3U8 enter noStartRegion : " + isNoStartRegion + " ,isPlaying : " + isPlaying + " ,remoteCopy : " + isRemoteCopy);
        try {
            // Remote copying runs only with the no-start-region flag set, remote copy enabled and
            // no playback. If the flag is set but either other condition fails, nothing is
            // downloaded and only hot-list polling is restarted. If the flag is clear, the HTTP
            // flow runs.
            if (isNoStartRegion) {
                if (isRemoteCopy && !isPlaying) {
                    loadM3U8FormHttpToCopy();// 尝试通过服务器拷贝的方式下载数据

                    // Using the same threshold as the copy loop means that a run which stopped
                    // because of failures asks for the hot list again.
                    if (mFailedCount.get() > P2PConstant.TS_DOWNLOAD_FAILED_COUNT) {//拉取失败，需要重新获取热榜
                        P2PFetchTimer.getInstance().reSetPollingTimer(); //请求热榜
                    }

                    // When more than 10 segments were copied, the cache row's isPublish is set to
                    // "2".
                    if (isFinishMore()) {//预下载更新本地数据库
                        P2PCacheBean pushBean = P2PCacheDao.getP2PCacheBean(mVid);
                        if (pushBean != null && !TextUtils.isEmpty(pushBean.videoId)) {
                            pushBean.isPublish = "2";//更新为拉取了，但是有不全的
                            P2PCacheDao.updateItemInfo(pushBean);
                        }
                    }
                } else {
                    P2PFetchTimer.getInstance().reSetPollingTimer(); //请求热榜
                }
            } else {//端上下载的情况
                // After an HTTP run, more than 10 finished segments set the cache row's isPrepush
                // to "1".
                loadM3U8FormHttp();
                if (isFinishMore()) {//预下载更新本地数据库
                    P2PCacheBean pushBean = P2PCacheDao.getP2PCacheBean(mVid);
                    if (pushBean != null && !TextUtils.isEmpty(pushBean.videoId)) {
                        pushBean.isPrepush = "1";
                        P2PCacheDao.updateItemInfo(pushBean);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFinishMore() {
        // Strictly more than 10: 10 finished segments give false, 11 give true. This is a
        // different rule from isDownFinish, which counts missing segments.
        return (mTsFinishList.size() > 10);
    }

    /**
     * 删除未下载完整的文件，清除垃圾数据
     */
    private void deleteNoFinishTsFile() {
        // Removes partial files that belong to this video in this quality's directory. If
        // listFiles returns null, for example because the directory has gone, the loop throws, and
        // the exception is caught and logged.
        try {
            if (mSubSaveDir != null) {
                File noFinishFiles[] = mSubSaveDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Any name that contains the vid and ends in ".d" matches, wherever the
                        // vid appears in the name.
                        return (!TextUtils.isEmpty(filename) && filename.contains(mVid) && filename.endsWith(".d"));
                    }
                });
                for (File file : noFinishFiles) {
                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "]deleteNoFinishTsFile: " + file.getAbsolutePath());
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "sequence[" + mSequence + "]deleteNoFinishTsFile Exception : " + e.getMessage());
        }
    }

    /**
     * 从本地检测m3u8文件是否存在
     *
     * @return
     */
    private boolean isM3U8Exist(File saveFile) {
        boolean isExist = false;
        if (saveFile != null) {
            try {
                // Looks in the parent directory of the given file for any marker starting with
                // vid_quality. Hot list time, popularity and segment count do not have to match.
                File m3u8Files[] = saveFile.getParentFile().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return (!TextUtils.isEmpty(filename) && filename.startsWith(mVid + "_" + mQuality) && filename.endsWith(".m3u8"));
                    }
                });
                if (m3u8Files != null && m3u8Files.length > 0) {
                    // Only the first match is checked, and it counts only if non-empty. listFiles
                    // gives no particular order.
                    isExist = (m3u8Files[0].length() > 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PLg.e(TAG, "isExist exception : " + e.getMessage());
            }
        }

        return isExist;
    }

    /**
     * 保存m3u8文件（内容为编码后的url），已存在则只更新修改时间。
     * 文件名：vid_清晰度_时间_热度_ts总个数.m3u8
     */
    private void saveM3U8ToLocal() {
        FileWriter m3u8Writer = null;
        try {
            // For example, vid "abc", quality "q1", request time T, hot 7 and 120 segments give
            // "abc_q1_T_7_120.m3u8".
            String fileName = mVid + "_" + mQuality + "_" + P2PConstant.HOT_LIST_REQUEST_TIME + "_" + mHot + "_" + mTsCount + ".m3u8";
            File m3u8File = new File(mSubSaveDir, fileName);
            // If any marker for this vid and quality exists, only its modification time is
            // refreshed. Its name keeps the old time, hot and count values.
            if (isM3U8Exist(m3u8File)) {//m3u8已经存在
                File existFiles[] = mSubSaveDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return (!TextUtils.isEmpty(filename) && filename.startsWith(mVid + "_" + mQuality) && filename.endsWith(".m3u8"));
                    }
                });
                if (existFiles != null && existFiles.length > 0) {
                    m3u8File = existFiles[0];
                }
                //更新文件最后修改日期
                m3u8File.setLastModified(System.currentTimeMillis());
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]saveM3U8ToLocal is Exist : " + fileName + " ,file length : " + m3u8File.length() + " modify : " + m3u8File.lastModified());
                return;
            }
            // The file holds the encoded playlist URL, not the playlist text. FileWriter uses the
            // platform default charset, and the writer is closed in finally.
            m3u8Writer = new FileWriter(m3u8File);
            // SubtitleUtils.encode turns the playlist URL into the text written to the marker
            // file.
            String saveUrl = SubtitleUtils.encode(mLoadUrl);
            m3u8Writer.write(saveUrl);
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]saveM3U8ToLocal oldUrl : " + mLoadUrl + "\n ,saveUrl : " + saveUrl);

            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]saveM3U8ToLocal write finish : " + fileName + ", totalCount : " + mTsCount);
        } catch (IOException e) {
            e.printStackTrace();
            if (PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]saveM3U8ToLocal exception : " + e.getMessage());
        } finally {
            ProxyUtils.safeClose(m3u8Writer);
        }
    }

    /**
     * 从服务器拷贝TS数据
     *
     * @param url      ts的真实路径
     * @param position ts的位置编号
     */
    private void loadTsToCopy(String url, int position) {
        // Each attempt ends in one of these ways: the region changes (stop), playback is active
        // (pause), the file already exists, no data is available (pause), the cache signals stop,
        // or the bytes are copied. Only an existing file or a fully copied and verified one ends
        // the loop as a success.
        boolean isDownloadFinish = false;
        boolean isWriteFinish = false;
        boolean isStopDownload = false;
        int retry = 0; //重试次数
        boolean isDeleteFile = true;
        //mStop ：最外层，只需要控制这个变量即可快速退出；
        long totalWriteSize = 0; //用于记录这次下载，硬盘已经存在了多少数据量

        // When the cache is full the method returns before any attempt, so no failure is counted.
        if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
            PLg.e(TAG, "sequence[" + mSequence + "]loadTsToCopy checkSaveCacheIsFull is true");
            return;
        }
        // A continue inside a do-while jumps to the condition, so pauses for playback or missing
        // data use up retries.
        do {
            // Leaving the no-start region sets mStop, which also ends the segment walk in the
            // calling loop.
            if (!P2PProxyCacheUtils.getIsNoStartRegion()) {
                PLg.e(TAG, "sequence[" + mSequence + "]loadTsToCopy stop(getIsNoStartRegion false)");
                mStop.set(true);
                break;
            }
            try {
                // Reset before anything else so the finally block only acts on a cache created in
                // this attempt.
                mTsCache = null;
                boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
                // stopRemoteCopy is called on each attempt that finds playback active, followed by
                // a TS_DOWNLOAD_INTERVAL_CP_PLAYING pause.
                if (isPlaying) {
                    P2pManager.getInstance().stopRemoteCopy();
                    if (PLg.isEnable()){
                        PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ")isPlaying, stopRemoteCopy");
                    }
                    waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP_PLAYING);
                    continue;
                }


                //文件命名规则：vid_qua_MD5.encode(fileId)_ts位置ID
                String fileName = mVid + "_" + mQuality + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(url)) + "_" + position;
                // The name matches the entries registered through startLoad, so P2pManager is
                // asked for data by a name it already knows.
                File saveFile = new File(mSubSaveDir.getAbsolutePath(), fileName);
                // A non-empty file counts as finished and nothing is copied. A zero-length file is
                // treated as missing and rewritten.
                if (saveFile != null && saveFile.length() > 0) {
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ")file exist");
                    isDeleteFile = false;
                    mTsFinishList.add(fileName);
                    break;
                } else {//不存在，则进行操作,可能存在有不完整的文件，所以需要-》 “*.d”
                    // P2PFileCache writes to the target path and reports usage to mDiskUsage,
                    // which may call back into notify.
                    mTsCache = new P2PFileCache(saveFile, mDiskUsage);
                }

                // Data is requested by both position and name, and 2000 is passed to getTsSize.
                // When there is no data or no positive size, the attempt pauses
                // TS_DOWNLOAD_INTERVAL_CP and retries.
                IP2p.ITsData privateP2pTsData = P2pManager.getInstance().getTsData(position, fileName, 2);
                long length = 0;
                if (privateP2pTsData != null) {
                    length = privateP2pTsData.getTsSize(2000);
                }

                if (privateP2pTsData == null || length <= 0) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") privateP2pTsData is null or length : " + length + " ,retry : " + retry);
                    waitForSourceData(P2PConstant.TS_DOWNLOAD_INTERVAL_CP);
                    continue;
                }

                // When the cache signals stop for this length, nothing is copied and the finally
                // block calls notify with the stop flag.
                isStopDownload = mTsCache.isStopDownload(length);

                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") privateP2pTsData : " + privateP2pTsData + " ,isStopDownload : " + isStopDownload + " ,length : " + length);
                if (isStopDownload) {//事件触发
                    mStop.set(true);
                } else if (privateP2pTsData != null && length > 0) {
                    // Any segment with available data clears the failure streak, even if the copy
                    // later fails.
                    mFailedCount.set(0);//有任何一个下载成功，都把失败次数重置
                    // The MD5 and ETag are requested from the server for this URL, while the HTTP
                    // flow reads them from its own response headers. Only a two-element result is
                    // applied.
                    String[] ts_server_md5 = HttpNetTool.getStaticsTsMD5ValueWithETag(url, HttpNetTool.SRC_TYPE.YOUKU, null);
                    if (ts_server_md5 != null && ts_server_md5.length == 2) {
                        mTsCache.setMD5Value(ts_server_md5[0], ts_server_md5[1], P2PProxyCacheUtils.isStaticTsDomain(url));
                    }

                    long offset = 0;
                    // 移动数据
                    InputStream is = new TsMemoryP2pStream(privateP2pTsData, 0);
                    int bufferSize = (P2PConstant.DEFAULT_BUFFER_SIZE * 10);

                    int num = 0;
                    byte[] data = new byte[bufferSize];

                    // Reading stops at end of stream, when playback starts, when the expected
                    // length is reached, on stop, or when the region changes.
                    while (num != -1) {
                        num = is.read(data, 0, data.length);

                        if (num == -1) {//正常
                            break;
                        }

                        if (privateP2pTsData != null) {
                            // Playback is checked before the block is appended, so a block read at
                            // the moment playback starts is dropped.
                            boolean isPlaying2 = P2PProxyCacheUtils.getIsPlaying();
                            if (isPlaying2) {
                                P2pManager.getInstance().stopRemoteCopy();
                                if (PLg.isEnable()){
                                    PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") stopRemoteCopy, because is playing");
                                }
                                break;
                            }
                        }

                        mTsCache.append(data, num);
                        offset += num;

                        // The comparison is exact, so the loop ends as soon as offset equals the
                        // size reported by getTsSize.
                        if (length == offset) {//完整下载完成
                            break;
                        }

                        /** 下载被暂停或者取消 **/
                        if (mStop.get()) {
                            PLg.e(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") stop(break) length : " + length + " ,offset : " + offset);
                            break;
                        } else if (!P2PProxyCacheUtils.getIsNoStartRegion()) {
                            PLg.e(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") getIsNoStartRegion(break) length : " + length + " ,offset : " + offset);
                            break;
                        }
                    }

                    // Partial bytes are counted too. totalWriteSize is kept across all attempts
                    // for this segment.
                    mDownloadTotal += offset;
                    totalWriteSize += offset;
                    // Both counts must match. With a length of 1000, reading 1000 bytes makes the
                    // download finished, and the cache must then hold 1000 bytes, or 1000 plus
                    // PROXY_P2P_MD5_LENGTH when MD5 encryption is used.
                    isDownloadFinish = (length == offset);
                    mTsCache.complete();
                    if (P2PProxyCacheUtils.isUsedMD5Encrypt()) {
                        isWriteFinish = ((mTsCache.available() == (length + P2PConstant.PROXY_P2P_MD5_LENGTH)));
                    } else {
                        isWriteFinish = (mTsCache.available() == length);
                    }
                    if (PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "] pp2plookup loadTsToCopy(" + position + ") length : " + length + " ,offset : " + offset +
                                " ,isDownloadFinish : " + isDownloadFinish + " ,isWriteFinish : " + isWriteFinish);
                    // 完整下载，跳出整个下载循环，不再继续下载
                    boolean b1 = mTsCache.isCompleted();
                    // If any of the three checks fails, the attempt ends without a break. finally
                    // deletes the file, and the next attempt starts again with a new cache.
                    if (b1) {
                        if (isDownloadFinish && isWriteFinish) {
                            isDeleteFile = false; //下载完整，则不需要删除。
                            mTsFinishList.add(fileName);//记录下载完整的ts
                            break;//整个TS拉取完成
                        }
                    }
                } else {//失败
                    if (PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ")failed.");
                    mFailedCount.getAndIncrement();
                }
            } catch (IOException e) {
                // An exception ends only this attempt. The do-while goes on with the next retry
                // unless mStop is set.
                e.printStackTrace();
                mExceptionCount.getAndIncrement();
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") exception.");
            } catch (ProxyCacheException pe) {
                pe.printStackTrace();
                mExceptionCount.getAndIncrement();
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "] loadTsToCopy(" + position + ")ProxyCacheException.");
            } finally {
                // finally runs for every attempt, including those left through continue or break.
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "] loadTsToCopy(" + position + ") writeDiskSize : " + totalWriteSize);
                if (totalWriteSize > 0) {
                    // The byte count goes to the shared cache-size accounting that
                    // checkSaveCacheIsFull consults.
                    P2PProxyCacheUtils.updateSaveCacheDataSize(totalWriteSize);
                }
                if (mTsCache != null) {
                    mTsCache.close();
                }
                // The file is kept only when it existed before or was copied completely.
                if (isDeleteFile && (mTsCache != null)) {
                    mTsCache.delete();
                }
                // notify with an empty list calls stop(), which schedules deletion of partial
                // files, and forwards the event to the listener.
                if (isStopDownload) {
                    if (PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ") isStopDownload  true >::< ");
                    notify(new ArrayList<String>(), mVid, isStopDownload);
                }
            }
        } while (!mStop.get() && ++retry < mTsRemoteCopyRetryCount);

        // With a retry count of 8, eight attempts raise retry to 8 and this adds one failure. A
        // break, or a stop that skips the increment, leaves retry below the count and adds no
        // failure.
        if (retry == mTsRemoteCopyRetryCount) {
            if (PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]loadTsToCopy(" + position + ")failed. ,retry : " + retry);
            mFailedCount.getAndIncrement();
        }
    }


    /**
     * 端上下载
     *
     * @param url
     * @param position
     */
    private void loadTs(String url, int position) {
        // One call handles one segment with one download attempt. Only the request itself is
        // repeated, and only when no length comes back.
        long writeDiskSize = 0; // 每次用于累计硬盘缓存文件长度
        HttpNetTool.HttpWrapper conn = null;
        boolean isDeleteFile = true;
        boolean isStopDownload = false;
        // A full cache returns at once, before the file-name check.
        if (P2PProxyCacheUtils.checkSaveCacheIsFull()) {
            if (ProxyInnerConfig.P2P_DEBUG)
                PLg.e(TAG, "sequence[" + mSequence + "]loadTs checkSaveCacheIsFull is true");
            return;
        }
        try {
            mTsCache = null;
            String fileName = mVid + "_" + mQuality + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(url)) + "_" + position;
            File file = new File(mSubSaveDir.getAbsolutePath(), fileName);
            // Already on disk: it is counted as finished and nothing is downloaded. mTsCache is
            // still null here, so finally neither closes nor deletes anything.
            if (file != null && file.length() > 0) {// 已缓存到硬盘，则不进行缓存
                if (ProxyInnerConfig.DEBUG && PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]" + "LoadTs(" + position + ")file exist");
                isDeleteFile = false;
                mTsFinishList.add(fileName);
                return;
            } else {//不存在，则进行操作,可能存在有不完整的文件，所以需要-》 “*.d”
                mTsCache = new P2PFileCache(file, mDiskUsage);
            }
            Map<String, String> reqHeads = getRequestHeader(null);
            // Passes false where the playlist request passes true for redirects.
            conn = HttpNetTool.sendHttpRequest(url, reqHeads, false, HttpNetTool.SRC_TYPE.YOUKU);
            int responseCode = HttpNetTool.getResponseCode(conn);
            long length = HttpNetTool.getLengthFromInputStream(conn);
            //没拉到时，先重试
            int reqcount = 0;
            // The old connection is cancelled before each new request. For example, with a retry
            // count of 2, lengths of 0, 0 and then 5000 mean three requests in all.
            while (length <= 0 && reqcount < mTsHttpReqRetryCount) {
                HttpNetTool.cancel(conn);
                conn = HttpNetTool.sendHttpRequest(url, reqHeads, false, HttpNetTool.SRC_TYPE.YOUKU);
                responseCode = HttpNetTool.getResponseCode(conn);
                length = HttpNetTool.getLengthFromInputStream(conn);
                reqcount++;
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "],retry count:" + reqcount + ", loadTs(" + position + ") responseCode : " + responseCode + " ,length : " + length);
            }
            // The stop check runs with whatever length the last request gave, even 0.
            boolean stop = mTsCache.isStopDownload(length);
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") responseCode : " + responseCode + " ,isStopDownload : " + stop + " ,length : " + length);
            if (stop) {//事件触发
                isStopDownload = true;
                mStop.set(true);
                return;
            }
            boolean isDownloadFinish = false;
            boolean isWriteFinish = false;
            // A usable response needs both a success status and a positive length. Otherwise the
            // failure count rises and finally deletes the empty file.
            if (HttpNetTool.connIsSuccessful(conn)
                    && (length > 0)) {// 连接成功
                HashMap<String, String> responseHeaderMap = new HashMap<>();
                ProxyUtils.convertHeaderInfo(responseHeaderMap, HttpNetTool.getConnHeadFields(conn), false);
                // The MD5 and ETag come from this response's headers, so no second request is
                // made.
                String[] ts_server_md5 = HttpNetTool.getStaticsTsMD5ValueWithETag(null, null, responseHeaderMap);
                if (ts_server_md5 != null && ts_server_md5.length == 2) {
                    mTsCache.setMD5Value(ts_server_md5[0], ts_server_md5[1], P2PProxyCacheUtils.isStaticTsDomain(url));
                }

                long offset = 0;
                // A good response clears the failure streak before any byte is read.
                mFailedCount.set(0);//有任何一个下载成功，都把失败次数重置
                // 移动数据
                InputStream is = HttpNetTool.getInputStream(conn);
                int bufferSize = P2PConstant.DEFAULT_BUFFER_SIZE;
                byte data[] = new byte[bufferSize];
                // Playback and stop are checked before every read. Playback with saving disabled
                // ends the segment partially written. While httpNetWait returns true, the loop
                // checks again without reading, so the transfer pauses.
                while (true) {
                    /** 下载被暂停或者取消 **/
                    if (mStop.get()) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") stop(break) length : " + length + " ,offset : " + offset);
                        break;
                    } else if (P2PProxyCacheUtils.getIsPlaying()) {
                        // mPlayingSaveEnable is the value captured by the last isInit call.
                        if (!mPlayingSaveEnable.get()) {
                            PLg.e(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") no save(break) length : " + length + " ,offset : " + offset);
                            break;
                        } else if (ProxyPreload.httpNetWait()) {
                            if (ProxyInnerConfig.DEBUG)
                                PLg.e(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") httpNetWait(continue) length : " + length + " ,offset : " + offset);
                            continue;
                        }
                    }

                    int num = is.read(data, 0, data.length);
                    // End of stream before the expected length leaves the segment incomplete, so
                    // it is deleted below.
                    if (num < 0) {
                        PLg.e(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") no data length : " + length + " ,offset : " + offset);
                        break;
                    }
                    mTsCache.append(data, num);
                    offset += num;

                    if (length == offset) {//完整下载完成
                        if (ProxyInnerConfig.P2P_DEBUG)
                            PLg.e(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") finish length : " + length + " ,offset : " + offset);
                        break;
                    }
                }

                // Bytes read are counted even when the segment turns out incomplete.
                writeDiskSize += offset;
                mDownloadTotal += offset;
                isDownloadFinish = (length == offset);
                mTsCache.complete();
                if (P2PProxyCacheUtils.isUsedMD5Encrypt()) {
                    isWriteFinish = ((mTsCache.available() == (length + P2PConstant.PROXY_P2P_MD5_LENGTH)));
                } else {
                    isWriteFinish = (mTsCache.available() == length);
                }

                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "] pp2plookup loadTs(" + position + ") length : " + length + " ,offset : " + offset +
                            " ,isDownloadFinish : " + isDownloadFinish + " ,isWriteFinish : " + isWriteFinish);
                // 完整下载，跳出整个下载循环，不再继续下载
                if (mTsCache.isCompleted() && isDownloadFinish && isWriteFinish) {
                    // Kept only when the cache reports completion, the whole length was read and
                    // the stored size matches. Every other outcome leaves isDeleteFile true.
                    isDeleteFile = false;
                    mTsFinishList.add(fileName);//记录下载完整的ts
                }
            } else {//失败
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "] loadTs(" + position + ")failed.");
                mFailedCount.getAndIncrement();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mExceptionCount.getAndIncrement();
            if (PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "] loadTs(" + position + ") exception.");
        } catch (ProxyCacheException pe) {
            pe.printStackTrace();
            mExceptionCount.getAndIncrement();
            if (PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "]  loadTs(" + position + ")ProxyCacheException.");
        } finally {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                PLg.d(TAG, "sequence[" + mSequence + "] loadTs(" + position + ")writeDiskSize : " + writeDiskSize);
            // Added to the shared cache-size total only when something was written.
            if (writeDiskSize > 0) {//写入硬盘的文件大小
                //更新P2P缓存的大小
                P2PProxyCacheUtils.updateSaveCacheDataSize(writeDiskSize);
            }

            // The connection is cancelled in finally on every path, including the early returns
            // for an existing file or a stop signal.
            HttpNetTool.cancel(conn);
            if (mTsCache != null) {
                mTsCache.close();
            }
            if (isDeleteFile && (mTsCache != null)) {
                mTsCache.delete();
            }
            // A stop signal from the cache calls notify with an empty list, which stops this
            // loader and informs the listener.
            if (isStopDownload) {
                if (PLg.isEnable())
                    PLg.d(TAG, "sequence[" + mSequence + "]loadTs(" + position + ") isStopDownload  true >::< ");
                notify(new ArrayList<String>(), mVid, isStopDownload);
            }
        }
    }

    /**
     * 等待服务器的来更多的数据
     *
     * @param timeout
     */
    private void waitForSourceData(long timeout) throws IOException {
        // Works as an interruptible sleep of timeout milliseconds on waitLock.
        synchronized (waitLock) {
            try {
                // When wait throws InterruptedException, the thread's interrupt status is cleared.
                // The exception is rethrown as an IOException so the callers' IOException handlers
                // deal with it.
                waitLock.wait(timeout);
            } catch (InterruptedException e) {
                throw new IOException("sequence[" + mSequence + "]Waiting source data is interrupted!", e);
            }
        }
    }

    public void stop() {
        if (PLg.isEnable())
            PLg.d(TAG, "stop");

        // The flag is seen by the loops at their next check. Reads and waits already in progress
        // are not interrupted.
        mStop.set(true);
        //异步清理未下载完整的ts文件
        P2PThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                // Deletes on a pool thread the ".d" files present when the task runs.
                deleteNoFinishTsFile();
            }
        });
    }

    /**
     * 回调给业务层
     */
    private void msgNotify() {
        // The listener is called on a pool thread, and a null listener means nothing happens.
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mP2PCacheListener != null) {
                    // True when the missing count is from zero up to, but not including,
                    // M3U8_TS_IS_ALL_DIFF. More finished names than mTsCount, for example 42
                    // against 40, gives a negative difference and false.
                    boolean isAllDownloadFinish = ((mTsCount - mTsFinishList.size()) < P2PConstant.M3U8_TS_IS_ALL_DIFF)
                            && ((mTsCount - mTsFinishList.size()) >= 0);

                    if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                        PLg.d(TAG, "sequence[" + mSequence + "]onCache  isAllDownloadFinish :  " + isAllDownloadFinish + " ,tsCount : " + mTsCount + " ,size : " + mTsFinishList.size());
                    // onCache receives the live mTsFinishList, not a copy.
                    mP2PCacheListener.onCache(mVid, mLoadUrl, mTsFinishList, isAllDownloadFinish, mTsCount);
                }
            }
        });
    }

    private void diskUsageNotify(final ArrayList<String> deleteList, final String vid, final boolean isStopDownload) {
        // Deletion from the push database and the listener call run in the same pool task,
        // database first.
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                deleteVIDInfoFromPushDB(deleteList);
                if (mP2PCacheListener != null)
                    mP2PCacheListener.onEvent(deleteList, vid, isStopDownload);
            }
        });
    }

    /**
     * DiskUsage回调：需要停止下载时结束所有预下载任务，并在线程池中处理删除列表
     */
    @Override
    public void notify(final ArrayList<String> deleteList, final String vid, final boolean isStopDownload) {
        // Called by the disk-usage tracker built in initCache, and by loadTs and loadTsToCopy with
        // an empty list when the cache signals stop.
        if (ProxyInnerConfig.DEBUG && PLg.isEnable())
            PLg.d(TAG, "sequence[" + mSequence + "]" + "DiskUsage notify " + " vid : " + vid + " ,isStopDownload : " + isStopDownload + " deleteList : " + (deleteList != null ? deleteList.size() : 0));
        // stop() comes first, so the download loops halt before the deletions are handed to the
        // pool.
        if (isStopDownload) {//事件触发，则结束所有已经预下载的任务
            stop();
        }

        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
            PLg.d(TAG, "notify : delete : " + P2PProxyCacheUtils.getArrayListContent(deleteList));

        // The list reaches the push database and the listener even when it is empty or null, and
        // deleteVIDInfoFromPushDB ignores such lists.
        diskUsageNotify(deleteList, vid, isStopDownload);
    }

    /**
     * 设置请求数据源的请求头
     *
     * @return
     */
    private static Map<String, String> getRequestHeader(Map<String, String> infoHeadFields) {
        // These request headers disable caching, close the connection after the response and set
        // the user agent from getRequestUA.
        Map<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("Cache-Control", "no-cache,no-store");
        requestProperties.put("Pragma", "no-cache");
        requestProperties.put("Connection", "close");
        requestProperties.put("User-Agent", ProxyUtils.getRequestUA(infoHeadFields));
        // Range is copied only when present in the given map. Every call in this class passes
        // null, so requests never carry a Range header.
        if (infoHeadFields != null && infoHeadFields.containsKey("Range")) {
            requestProperties.put("Range", infoHeadFields.get("Range"));
        }

        return requestProperties;
    }

    /**
     * 浏览智能预下载，数据库删除
     */
    private void deleteVIDInfoFromPushDB(final ArrayList<String> deleteList) {
        // Empty or null lists are skipped.
        if (deleteList != null && deleteList.size() > 0) {
            try {
                ArrayList<String> deleteVIDList = new ArrayList<String>();
                // Iteration uses this copy of the list, not the caller's list. An exception stops
                // the remaining deletions and is only printed.
                deleteVIDList.addAll(deleteList);
                if (deleteVIDList != null && deleteVIDList.size() > 0) {
                    for (int i = 0, len = deleteVIDList.size(); i < len; ++i) {
                        String key_vid_qua = deleteVIDList.get(i);
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable())
                            PLg.d(TAG, "deleteVIDInfoFromPushDB vid_qua : " + key_vid_qua);
                        if (!TextUtils.isEmpty(key_vid_qua)) {
                            // Each non-empty entry is used directly as the push row id passed to
                            // deleteById.
                            P2PPushDao.deleteById(key_vid_qua);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
