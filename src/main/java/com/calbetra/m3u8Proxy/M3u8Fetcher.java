/*
 * Fetches an HLS playlist for one key held in M3u8Data, parses it, stores the result back into
 * M3u8Data and reports the outcome through LocalServerHelp. The playlist can come from a local
 * file, from a preloaded cache file, or over HTTP, directly or through a pcdn address. run() picks
 * the source and skips work that is already complete or in progress. httpM3U8Action2 does the
 * network request, the buffering and the parsing, then wakes threads waiting on the fetcher's
 * monitor. When a fetch ends, run() can start loading the first segment that is not yet preloaded,
 * and it reschedules itself while pcdn retries remain. The static parseM3U8Stream narrows a master
 * playlist to one variant with local proxy URLs, and opens DRM sessions for media playlists.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMasterPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.m3u8Proxy.upstream.ParserException;
import com.calbetra.m3u8Proxy.upstream.UnrecognizedInputFormatException;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance handles one fetch and is configured by one of the factory methods. Its mutable
 * fields are written by the thread that runs it and read by other code through the getters, so one
 * instance should not be run by two threads at once.
 */
public final class M3u8Fetcher implements Runnable {
    private static final String TAG = "M3u8Fetcher";

    /**
     * Set through shouldDrop(), and by httpM3U8Action2 itself for an unusable preload. Once it is
     * true after a successful connect, the body is not stored and no success report is sent.
     */
    private boolean mShouldDrop = false;
    /**
     * Set only in the finally block of httpM3U8Action2, just before notifyAll. The local-file,
     * preload-cache and skip paths in run() return without setting it.
     */
    private boolean mFinished = false;
    /**
     * Code 1 is also set when a local file yields no media playlist. Code 2 is also set when a
     * successful response parses to null. The field is never reset, so it keeps its value across
     * re-runs of the same instance.
     */
    private int mFailOrException = 0; //0:not err, 1: resp is not ok, 2: exception
    /**
     * Holds the HTTP status only when the server answered with a non-success code. It stays 0
     * after successes and exceptions.
     */
    private int mFailCode = 0;
    private HttpNetTool.HttpWrapper mWrapper = null;
    /**
     * Each scheduled re-run decrements this count before it is queued, and a re-run is queued only
     * while the count is above zero. An initial value of 2 therefore allows at most two retries in
     * total, whichever of the two retry paths schedules them.
     */
    private int mPcdnConnectRetryCount = 0;
    /**
     * The key used for every M3u8Data lookup. For backup fetchers it is the key that getBackupKey
     * derives from the one passed in.
     */
    private final int mM3u8Key;
    /**
     * Seek position in milliseconds, used to choose the start segment. Only create() passes a
     * caller value; the other factories pass 0.
     */
    private final int mSeekMiliSecond;
    /**
     * Read from cloud config in run() just before the download-status checks. The local-file and
     * preload-cache paths return before that read, so they leave it false. It gates both the
     * first-segment start and passing the seek to the parser.
     */
    private boolean mImmeStartTs = false;
    /**
     * True when this fetch delivers the real playlist that replaces a fake one. It is passed to
     * the parser and to updatePlaylist, and it lets a forced fetch still start the first segment.
     */
    private boolean mIsRealReplaceFake = false;
    /**
     * Read at construction. A fake fetch whose result arrives after M3u8Data already holds the
     * real replacement is discarded instead of stored.
     */
    private boolean mIsFake = false;

    private final boolean mUsePcdn;
    private final boolean mIsBackup;
    private final boolean mIsPreload;
    private final boolean mForceDownload;
    /**
     * Taken from M3u8Data for the resolved key. For local files it begins with the file scheme,
     * which run() strips.
     */
    private String mM3u8RequestUrl;
    private final boolean mIsFileUrl;

    /**
     * The backup key is resolved first because the URL, the file flag and the fake flag below are
     * all read for mM3u8Key. They must be read for the key that is actually fetched.
     */
    private M3u8Fetcher(int m3u8Key, int seekMs, boolean usePcdn, boolean isBackup, boolean isProload, boolean forceDownload) {
        if (isBackup) {
            mM3u8Key = M3u8Data.getBackupKey(m3u8Key);
        } else {
            mM3u8Key = m3u8Key;
        }

        mSeekMiliSecond = seekMs;
        mUsePcdn = usePcdn;
        mIsBackup = isBackup;
        mIsPreload = isProload;
        mForceDownload = forceDownload;
        mM3u8RequestUrl = M3u8Data.getOriginalUri(mM3u8Key);
        mIsFileUrl = M3u8Data.isFile(mM3u8Key);
        mIsFake = M3u8Data.getIsFake(mM3u8Key);
    }

    /**
     * This is the only factory that passes a seek position and the force flag. It builds a normal
     * playback fetch.
     */
    public static M3u8Fetcher create(int m3u8Key, int seekMs, boolean forceDownload) {
        return new M3u8Fetcher(m3u8Key, seekMs, false, false, false, forceDownload);
    }

    /**
     * The retry budget is set after construction because the constructor has no parameter for it.
     * It is used only by pcdn fetches.
     */
    public static M3u8Fetcher createPcdn(int m3u8Key, int pcdnConnectRetryCount) {
        M3u8Fetcher ret = new M3u8Fetcher(m3u8Key, 0, true, false, false, false);
        ret.mPcdnConnectRetryCount = pcdnConnectRetryCount;
        return ret;
    }

    /**
     * A preload fetch does not toggle ProxyPreload networking. httpM3U8Action2 drops its result
     * unless the result is a non-empty media list with an end tag.
     */
    public static M3u8Fetcher createPreload(int m3u8Key) {
        return new M3u8Fetcher(m3u8Key, 0, false, false, true, false);
    }

    /**
     * The key is mapped through M3u8Data.getBackupKey, and both success and failure are reported
     * through the backup codes.
     */
    public static M3u8Fetcher createBackup(int m3u8Key) {
        return new M3u8Fetcher(m3u8Key, 0, false, true, false, false);
    }

    /**
     * This must be called before the fetcher runs to affect parsing, storing and the first-segment
     * start.
     */
    public void setIsRealReplaceFake(boolean mIsRealReplaceFake) {
        this.mIsRealReplaceFake = mIsRealReplaceFake;
    }

    /**
     * This takes effect only if it happens before httpM3U8Action2 checks the flag after a
     * successful connect. A body that has already been parsed is still stored.
     */
    public void shouldDrop() {
        mShouldDrop = true;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public int getFailOrException() {
        return mFailOrException;
    }

    public int getFailCode() {
        return mFailCode;
    }

    public HttpNetTool.HttpWrapper getHistoryRequest() {
        return mWrapper;
    }

    /**
     * Sources are tried in this order: a local file, which always returns; a preload cache for
     * non-forced, non-pcdn, non-backup fetches; then HTTP. A non-forced fetch skips HTTP if
     * another fetch is in progress or a complete list is already stored. The finally block runs on
     * every path, early returns included.
     */
    @Override
    public void run() {
        M3u8Data.timeLogAddSplit(mM3u8Key, "startM3u8Download_" + mForceDownload);
        Log.i("M3u8Fetcher","MSG_FIRST_FRAME " + mM3u8Key + " startM3u8Download:" + System.currentTimeMillis());
        try {
            if (PLg.isEnable()) {
                PLg.d(TAG, "M3u8Fetcher force=" + mForceDownload + "; pcdn=" + mUsePcdn +
                        "; preload=" + mIsPreload + "; isfile=" + mIsFileUrl);
            }

            //local file
            if (mIsFileUrl) {
                try {
                    String path = mM3u8RequestUrl.substring(("file://".length()));
                    if (path.length() > 0 && path.charAt(0) != '/') {
                        path = '/' + path;
                    }
                    FileInputStream in = new FileInputStream(new File(path));
                    // parseM3U8Stream reports its own errors and returns null instead of throwing.
                    // A master playlist is not a media list either, so both cases end as code 1
                    // below.
                    HlsPlaylist playlist = parseM3U8Stream(mM3u8Key, in, mM3u8RequestUrl, mIsRealReplaceFake);
                    HlsMediaPlaylist hlsMediaPlaylist = null;
                    if (playlist instanceof HlsMediaPlaylist) {
                        hlsMediaPlaylist = (HlsMediaPlaylist) playlist;
                    }
                    // A null is stored as well when the file held no media playlist.
                    M3u8Data.updatePlaylist(mM3u8Key, hlsMediaPlaylist, null);
                    if (hlsMediaPlaylist == null) {
                        mFailOrException = 1;
                    }
                } catch (Throwable throwable) {
                    mFailOrException = 2;
                    PLg.e(TAG, "M3u8Fetcher error parse local m3u8 file: " + mM3u8RequestUrl, throwable);
                    M3u8Data.updatePlaylist(mM3u8Key, null, null);
                }
                // The local-file outcome is reported with the URL. On failure, mFailOrException is
                // sent as exp_code.
                Map<String, String> headMap = new HashMap<String, String>();
                headMap.put("url", mM3u8RequestUrl);
                if (mFailOrException != 0) {
                    headMap.put("pk_extra", "100100");
                    headMap.put("succ", "0");
                    headMap.put("exp_code", String.valueOf(mFailOrException));
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_REQ_RES_NO_OK, "100100", headMap);
                } else {
                    headMap.put("pk_extra", "99300");
                    headMap.put("succ", "1");
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_OK, "99300", headMap);
                }
                // Local files never reach the download-status checks or HTTP. The finally block
                // still runs, but mIsFileUrl excludes its first-segment start.
                return;
            } else if (!mForceDownload && !mUsePcdn && !mIsBackup) {
                File preloadM3U8 = ProxyPreloadUtil.hasPreloadM3U8(mM3u8RequestUrl);
                if (PLg.isEnable()) {
                    PLg.d(TAG, "fakeM3u8Debug M3u8Fetcher run, hasPreloadM3U8:" + preloadM3U8);
                }
                //本地格式转换有问题 不能使用预缓存
                if (preloadM3U8 != null) {
                    try {
                        FileInputStream in = new FileInputStream(preloadM3U8);
                        HlsPlaylist playlist = parseM3U8Stream(mM3u8Key, in, mM3u8RequestUrl, mIsRealReplaceFake);
                        HlsMediaPlaylist hlsMediaPlaylist = null;
                        if (playlist instanceof HlsMediaPlaylist) {
                            hlsMediaPlaylist = (HlsMediaPlaylist) playlist;
                        }
                        if (hlsMediaPlaylist != null && hlsMediaPlaylist.getPlayListTsCount() > 0
                                && hlsMediaPlaylist.segments.get(0).getUrl(mM3u8RequestUrl).startsWith("http://127.0.0.1:")) {
                            preloadM3U8.delete();
                            hlsMediaPlaylist = null;
                        }
                        if (hlsMediaPlaylist != null) {
                            M3u8Data.updatePlaylist(mM3u8Key, hlsMediaPlaylist, null);
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "M3u8Fetcher use preload " + M3u8Data.logString(mM3u8Key));
                            }
                            // The cached list replaces the network fetch. mImmeStartTs is still
                            // false here, so the finally block starts no segment.
                            return;
                        }
                    } catch (Throwable throwable) {
                        PLg.e(TAG, "M3u8Fetcher error parse preload", throwable);
                    }
                }
            }

            mImmeStartTs = CloudConfigWrapper.isEnableValue("sysplayer.proxy.start.tscache.changeurl", true);

            if (!mForceDownload) {
                // Status is tracked separately for the main list and the pcdn list. DOWNLOADING
                // means another fetcher already set it for this key, so this one returns without a
                // second request.
                M3u8Data.M3U8STATUS globalM3U8Status = M3u8Data.getM3u8Status(mM3u8Key, mUsePcdn);
                if (PLg.isEnable()) {
                    PLg.d(TAG, "download status for key=" + mM3u8Key + ": " + globalM3U8Status);
                }
                if (globalM3U8Status == M3u8Data.M3U8STATUS.DOWNLOADING) {
                    return;
                }

                HlsMediaPlaylist hlsMediaPlaylist = mUsePcdn ? M3u8Data.getPcdnMediaPlaylist(mM3u8Key)
                        : M3u8Data.getHlsMediaPlaylist(mM3u8Key);
                // A list with an end tag is complete and is not fetched again. Lists without an
                // end tag are live and are fetched again.
                if (hlsMediaPlaylist != null && hlsMediaPlaylist.hasEndTag) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "skip duplicated download m3u8 for key=" + mM3u8Key);
                    }
                    return;
                }
            }

            // Forced fetches skip both checks above and always reach the request.
            httpM3U8Action();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This block runs after every path above, including early returns and caught
            // exceptions.
            boolean isVideo = M3u8Data.isVideo(mM3u8Key);
            if (PLg.isEnable()) {
                PLg.d(TAG, "M3u8Fetcher immeStartTsCache mIsFileUrl:" + mIsFileUrl + " mUsePcdn:" + mUsePcdn + " mIsBackup:" + mIsBackup + " mIsPreload:" + mIsPreload + " mForceDownload:" + mForceDownload + " mImmeStartTs:" + mImmeStartTs + " mIsRealReplaceFake:" + mIsRealReplaceFake + " isVideo=" + isVideo);
            }
            // The first segment is started only for a normal video fetch that is not from a file,
            // pcdn, backup or preload, and only with the cloud switch on. A forced fetch qualifies
            // only when it replaces a fake list.
            if (!mIsFileUrl && !mUsePcdn && !mIsBackup && !mIsPreload && (!mForceDownload || mIsRealReplaceFake) && mImmeStartTs && isVideo) {
                try{
                    HlsMediaPlaylist hlsMediaPlaylist = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
                    // Live lists are excluded. Returning inside finally ends run() here, so the
                    // time log at the end is not written.
                    if (hlsMediaPlaylist == null || !hlsMediaPlaylist.hasEndTag) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "live stream doesn't support download first TS immediately");
                        }
                        return;
                    }

                    // A negative result means no segment matched the seek position, so the start
                    // falls back to segment 0.
                    int segNo = M3u8Data.getStartSegNo(mSeekMiliSecond, hlsMediaPlaylist);
                    if (segNo < 0) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "M3u8Fetcher cannot find start segment=" + segNo + "; seek ms=" + mSeekMiliSecond);
                        }
                        segNo = 0;
                    }
                    // first segment after segNo that is not preloaded yet
                    int findIndex = segNo;
                    // Scans up to PRELOAD_CONTINUE_TS_COUNT segments from segNo and keeps the
                    // first one that has no preloaded file. For example, with segNo 3 and segments
                    // 3 and 4 preloaded, findIndex becomes 5. If every scanned segment is
                    // preloaded, findIndex stays at segNo.
                    for (int i = segNo; i < segNo + ProxyPreload.PRELOAD_CONTINUE_TS_COUNT; i++) {
                        String tsUrl = hlsMediaPlaylist.segments.get(i).getUrl(hlsMediaPlaylist.getRealUrl());
                        if (ProxyPreloadUtil.hasPreloadTs(tsUrl, i) == null) {
                            findIndex = i;
                            break;
                        }
                    }
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "M3u8Fetcher findIndex=" + findIndex + "; segNo=" + segNo);
                    }

                    if (RuntimeConfig.USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The call is made for its effect on TsMemoryManager for segment
                        // findIndex. The returned stream is not used here.
                        TsMemoryManager.getMemoryStream(mM3u8Key, findIndex, false, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //retry pcdn
            if (mFailOrException != 0 && mPcdnConnectRetryCount > 0
                    && mM3u8Key == M3u8Data.getPlayingKey() && M3u8Data.getPcdnMediaPlaylist(mM3u8Key) == null) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "Error download pcdn m3u8, retry");
                }
                mPcdnConnectRetryCount--;
                // Re-runs this same instance after 15 seconds, so it keeps its flags, its failure
                // code and the reduced retry count.
                ThreadPool.schedule(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "try connect pcdn again2, left retry count=" + mPcdnConnectRetryCount);
                        }
                        run();
                        return null;
                    }
                }, 15L, TimeUnit.SECONDS);
            }
        }

        // Reached only when the finally block did not return. It records whether a main list now
        // exists for the key.
        M3u8Data.timeLogAddSplit(mM3u8Key, "fetchM3u8Result_" + (M3u8Data.getHlsMediaPlaylist(mM3u8Key) != null));
    }

    /**
     * markFinished runs on every exit from httpM3U8Action2, including the early pcdn returns that
     * happen before setDownloading and any thrown exception.
     */
    private void httpM3U8Action() {
        try {
            httpM3U8Action2();
        } finally {
            M3u8Data.markFinished(mM3u8Key, mUsePcdn);
        }
    }

    /**
     * pcdn fetches first choose their URL and may return without a request. After that the key is
     * marked DOWNLOADING, the playlist is requested, buffered, parsed, stored by kind and
     * reported. The finally block then releases the connection and notifies any waiters.
     */
    private void httpM3U8Action2() {
        if (PLg.isEnable()) {
            PLg.d(TAG, "httpM3U8Action enter. usePcdn=" + mUsePcdn + "; preload=" + mIsPreload);
        }
        String requestUrl = mM3u8RequestUrl;

        if (mUsePcdn) {
            // A fetcher that is both pcdn and preload does nothing.
            if (mIsPreload) {
                return;
            }

            HlsMediaPlaylist pcdnMediaPlaylist = M3u8Data.getPcdnMediaPlaylist(mM3u8Key);
            // A live pcdn list is fetched again from its baseUri only when its last update is more
            // than 4000 ms old. For example, one updated 2500 ms ago is kept and the method
            // returns.
            if (pcdnMediaPlaylist != null && !pcdnMediaPlaylist.hasEndTag) {
                requestUrl = pcdnMediaPlaylist.baseUri;
                long lastUpdate = M3u8Data.getPcdnLastUpdate(mM3u8Key);
                long now = System.currentTimeMillis();
                if (now - lastUpdate > 4000L) {
                    if (PLg.isEnable()) {
                        PLg.w(TAG, "httpM3U8Action use live stream");
                    }
                } else {
                    if (PLg.isEnable()) {
                        PLg.w(TAG, "httpM3U8Action use cached live stream");
                    }
                    return;
                }
            } else if (pcdnMediaPlaylist != null) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "httpM3U8Action already has pcdn, return");
                }
                return;
            } else {
                // The pcdn address is derived only once a main list exists. Without one the method
                // returns.
                HlsMediaPlaylist hlsMediaPlaylist = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
                if (hlsMediaPlaylist == null) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "httpM3U8Action no main play list, return");
                    }
                    return;
                }
                boolean bliveStream = hlsMediaPlaylist != null && !hlsMediaPlaylist.hasEndTag;
                // A null address, or one equal to the original URL, counts as failure. The pcdn
                // list is cleared, and a re-run is scheduled after 5 seconds while retries remain.
                requestUrl = ProxyP2pUtil.getPCDNAddr(mM3u8RequestUrl, bliveStream);
                if (requestUrl == null || requestUrl.equals(mM3u8RequestUrl)) {
                    M3u8Data.updatePcdnPlaylist(mM3u8Key, null);

                    if (PLg.isEnable()) {
                        PLg.w(TAG, "error start p2p");
                    }
					if (mPcdnConnectRetryCount > 0) {
                        mPcdnConnectRetryCount--;
                        ThreadPool.schedule(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "try connect pcdn again, left retry count=" + mPcdnConnectRetryCount);
                                }
                                // The re-run goes through run() again, including the
                                // download-status and complete-list checks.
                                run();
                                return null;
                            }
                        }, 5L, TimeUnit.SECONDS);
                    }
                    return;
                }
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "httpM3U8Action use p2p url: " + requestUrl);
            }
        }

        // Marked before the request, so other non-forced fetchers for the same key and channel
        // return early in run().
        M3u8Data.setDownloading(mM3u8Key, mUsePcdn);

        HttpNetTool.HttpWrapper httpWrapper = null;
        mWrapper = null;

        Map<String, String> headMap = new HashMap<String, String>();
        // Holds the response code converted by ProxyConst.convertCode. It stays empty if the
        // request throws before a code is read, and the error reports then send an empty exp_code.
        String extraCode = "";

        try {
            // Only non-preload fetches toggle the networking flag. They set it here and clear it
            // in the finally block.
            if (!mIsPreload) {
                ProxyPreload.httpNetworking(true);
            }
            long t1 = System.currentTimeMillis();

            // The source type stays OTHER unless RuntimeConfig has a next m3u8 domain for the
            // URL's host. Any failure while parsing the URL also keeps OTHER.
            HttpNetTool.SRC_TYPE srcType = HttpNetTool.SRC_TYPE.OTHER;
            try {
                Uri uri = Uri.parse(requestUrl);
                String host = uri.getHost();
                String nextDomain = RuntimeConfig.getNextM3u8Domain(host);
                if (!TextUtils.isEmpty(nextDomain)) {
                    srcType = HttpNetTool.SRC_TYPE.YOUKU;
                }
            } catch (Throwable e) {

            }
            // getRequestHeader(null) sends the no-cache headers and the default user agent,
            // without a Range.
            httpWrapper = HttpNetTool.sendHttpRequest(requestUrl, getRequestHeader(null), true, srcType);
            int responseCode = HttpNetTool.getResponseCode(httpWrapper);
            long t2 = System.currentTimeMillis();
            extraCode = String.valueOf(ProxyConst.convertCode(1, responseCode));

            M3u8Data.timeLogAddSplit(mM3u8Key, "m3u8DownloadConnected");
            Log.i("M3u8Fetcher","MSG_FIRST_FRAME " + mM3u8Key + " m3u8DownloadConnected:" + System.currentTimeMillis());
            Map<String, List<String>> respHeader = HttpNetTool.getConnHeadFields(httpWrapper);
            if (PLg.isEnable()) {
                PLg.d(TAG, "httpM3U8Action responseCode : " + responseCode);
            }

            headMap.put("pk_stat_type", "pk_m3m8");
            headMap.put("url", requestUrl);
            headMap.put("bk_url", String.valueOf(false));
            headMap.put("res_code", String.valueOf(responseCode));
            headMap.put("ip", HttpNetTool.getIP(httpWrapper));
            // req_time is the time from just before the request to just after the response code,
            // in milliseconds.
            headMap.put("req_time", String.valueOf(t2 - t1));
            headMap.put("header_str", ProxyUtils.convertHeaderInfoToStr(respHeader));
            headMap.put("res_info", HttpNetTool.getResponseInfo(httpWrapper));
            // psid is the text between "psid=" and the next "&" in the request URL, as found by
            // ProxyUtils.findParam.
            String psidFromUrl = ProxyUtils.findParam(requestUrl, "psid=", "&", true);
            headMap.put("psid", psidFromUrl);
            if (HttpNetTool.connIsSuccessful(httpWrapper)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "httpM3U8Action connIsSuccessful RequestDataDrop : " + mShouldDrop);
                }
                String redirectUrl;
                InputStream is;
                HlsPlaylist hlsPlaylist = null;
                HlsMediaPlaylist hlsMediaPlaylist = null;
                long t3;
                // The drop flag is checked after the connection is made. A dropped fetch never
                // reads the body.
                if (!mShouldDrop) {
                    redirectUrl = httpWrapper.getRedirectUrl();
                    is = HttpNetTool.getInputStream(httpWrapper);
                    // When this switch is on, the whole body is read into memory first, so
                    // download time and speed are measured apart from parsing. The parser then
                    // reads the bytes from memory.
                    if (RuntimeConfig.DOWNLOAD_M3U8_BEFORE_PARSE) {
                        long start = System.nanoTime();
                        int totalLen = HttpNetTool.getLengthFromInputStream(httpWrapper);
                        byte[] bytes = null;
                        if (totalLen >= 0) {
                            // The first buffer is min(length, 50 KiB) and doubles up to the total
                            // length. For totalLen 120000 the sizes are 51200, 102400 and then
                            // 120000.
                            bytes = new byte[Math.min(totalLen, 50 * 1024)];
                            int readLen = 0;
                            int nowLen = 0;
                            // The loop stops at the declared length or on a read of zero or less.
                            // totalLen is then reset to the bytes actually read, so a short body
                            // is parsed as received.
                            while (nowLen < totalLen) {
                                if (nowLen >= bytes.length) {
                                    int newSize = (int) Math.min((long) totalLen, (long) bytes.length * 2);
                                    byte[] newBytes = new byte[newSize];
                                    System.arraycopy(bytes, 0, newBytes, 0, nowLen);
                                    bytes = newBytes;
                                }
                                readLen = is.read(bytes, nowLen, bytes.length - nowLen);
                                if (readLen <= 0) {
                                    break;
                                }
                                nowLen += readLen;
                                long now = System.nanoTime();
                                long cost = now - start;
                                // The speed is updated once 100 ms have passed, more than 200 KiB
                                // have been read, or the body is complete. It is in bits per
                                // second: bytes times 8e9 divided by elapsed nanoseconds. For
                                // example, 102400 bytes in 200000000 ns gives 4096000.
                                if (cost > 100000000 || nowLen > 200 * 1024
                                        || nowLen == totalLen) {
                                    TsMemoryThread.REAL_TIME_SPEED = (nowLen * 8000000000L) / cost;
                                }
                            }
                            totalLen = nowLen;
                        } else {
                            // With no known length, the buffer grows by 50 KiB each time it fills.
                            // For example, 120000 bytes pass through sizes 51200, 102400 and
                            // 153600.
                            int defaultSize = 50 * 1024;
                            bytes = new byte[defaultSize];
                            int readLen = 0;
                            int nowLen = 0;
                            // Each read asks for the space left in the buffer. The buffer grows as
                            // soon as it is full, so the requested length is never zero.
                            while ((readLen = is.read(bytes, nowLen, defaultSize - nowLen)) > 0) {
                                nowLen += readLen;
                                if (nowLen >= defaultSize) {
                                    defaultSize += 50 * 1024;
                                    byte[] newBytes = new byte[defaultSize];
                                    System.arraycopy(bytes, 0, newBytes, 0, nowLen);
                                    bytes = newBytes;
                                }
                                long now = System.nanoTime();
                                long cost = now - start;
                                if (cost > 100000000 || nowLen > 200 * 1024) {
                                    TsMemoryThread.REAL_TIME_SPEED = (nowLen * 8000000000L) / cost;
                                }
                            }
                            totalLen = nowLen;
                        }
                        long now = System.nanoTime();
                        long cost = now - start;
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "download m3u8 cost=" + cost + "ns");
                        }
                        M3u8Data.timeLogAddSplit(mM3u8Key, "finishDownloadM3u8");
                        Log.i("M3u8Fetcher","MSG_FIRST_FRAME " + mM3u8Key + " finishDownloadM3u8:" + System.currentTimeMillis());
                        is = new ByteArrayInputStream(bytes, 0, totalLen);
                    }
                    // -1 means no seek is handed to the parser.
                    int seekMiliSecond = -1;
                    HlsMediaPlaylist playlist = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
                    // Liveness comes from the list already stored for the key, not from the one
                    // being fetched. A first fetch with nothing stored counts as not live.
                    boolean isLive = (playlist != null && !playlist.hasEndTag);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "M3u8Fetcher: file=" + mIsFileUrl + "; pcdn=" + mUsePcdn +
                                "; back=" + mIsBackup + "; preload=" + mIsPreload +
                                "; force=" + mForceDownload + "; live=" + isLive +
                                "; url=" + requestUrl);
                    }
                    // The seek goes to the parser only for a normal, non-forced, non-live fetch
                    // with both switches on.
                    if (!mIsFileUrl && !mUsePcdn && !mIsBackup && !mIsPreload
                            && !mForceDownload && mImmeStartTs
                            && RuntimeConfig.DOWNLOAD_TS_BEFORE_M3U8_READY
                            && !isLive) {
                        seekMiliSecond = mSeekMiliSecond;
                    }
                    hlsPlaylist = parseM3U8Stream(mM3u8Key, is, requestUrl, redirectUrl, seekMiliSecond, mIsRealReplaceFake);
                    if (hlsPlaylist instanceof HlsMediaPlaylist) {
                        hlsMediaPlaylist = (HlsMediaPlaylist) hlsPlaylist;
                    }

                    t3 = System.currentTimeMillis();

                    //计算预加载的时长与是否是live url
                    boolean isValidPlayList = (hlsMediaPlaylist != null && !hlsMediaPlaylist.isEmpty() && hlsMediaPlaylist.hasEndTag);
                    // A preload keeps only a non-empty media list with an end tag. Anything else
                    // sets mShouldDrop, so nothing is stored or reported as a success below, and
                    // this notify report is sent instead.
                    if (!isValidPlayList && mIsPreload) {
                        mShouldDrop = true;
                        if (hlsMediaPlaylist != null && !hlsMediaPlaylist.isEmpty()) {
                            if (PLg.isEnable()) {
                                PLg.w(TAG, "httpM3U8Action live media should not use preload");
                            }
                        } else {
                            if (PLg.isEnable()) {
                                PLg.w(TAG, "httpM3U8Action no media play list for preload");
                            }
                        }
                        headMap.put("ts_count", String.valueOf(0));
                        headMap.put("ts_dis_count", String.valueOf(0));
                        headMap.put("parse_time", String.valueOf(t3 - t2));
                        headMap.put("succ", String.valueOf(0));
                        headMap.put("pk_extra_sub", "34902");
                        if (hlsMediaPlaylist != null && hlsMediaPlaylist.isEmpty()) {
                            headMap.put("pk_extra", ProxyUtils.getM3U8DurationUSFormatStr(hlsMediaPlaylist.getDurationUs()));
                        }
                        LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "34902", headMap);
                    }

                } else {
                    hlsPlaylist = null;
                    t3 = 0L;
                }

                // Storage depends on the kind of result. pcdn results go to the pcdn slot even
                // when null. A master playlist goes to updateMasterPlaylist. Anything else,
                // including null, goes to the media slot.
                if (!mShouldDrop) {
                    if (mUsePcdn) {
                        M3u8Data.updatePcdnPlaylist(mM3u8Key, hlsMediaPlaylist);
                    } else {
                        if (hlsPlaylist instanceof HlsMasterPlaylist) {
                            M3u8Data.updateMasterPlaylist(mM3u8Key, (HlsMasterPlaylist) hlsPlaylist, respHeader);
                        } else {
                            // 如果这个请求是fakeM3u8, 请求之前有了真的m3u8,直接丢掉
                            if (!mIsRealReplaceFake && mIsFake && M3u8Data.isRealReplaceFake(mM3u8Key)) {
                                if (PLg.isEnable()) {
                                    PLg.w(TAG, "httpM3U8Action fake M3u8 come after real M3u8, drop! mM3u8Key:" + mM3u8Key);
                                }
                            } else {
                                M3u8Data.updatePlaylist(mM3u8Key, hlsMediaPlaylist, respHeader, mIsRealReplaceFake);
                            }
                        }
                    }
                    // A live list has its sequence start and count logged, and in debug builds
                    // each segment URL as well.
                    if (hlsMediaPlaylist != null && !hlsMediaPlaylist.hasEndTag) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "httpM3U8Action: live stream start=" + hlsMediaPlaylist.mediaSequence + ", count=" + hlsMediaPlaylist.getPlayListTsCount());
                        }
                        if (ProxyInnerConfig.DEBUG) {
                            for (HlsMediaPlaylist.Segment segment : hlsMediaPlaylist.getSegments()) {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "httpM3U8Action: live stream segment[" + segment.segmentMediaSequence + "]=" + segment.getUrl(hlsMediaPlaylist.getRealUrl()));
                                }
                            }
                        }
                    }

                    if (PLg.isEnable()) {
                        PLg.d(TAG, "httpM3U8Action hlsMediaPlaylist parse finished.");
                    }

                    long t4 = System.currentTimeMillis();
                    // Counts are 0 when the result is a master playlist or null.
                    int tsCount = hlsMediaPlaylist != null ? hlsMediaPlaylist.getPlayListTsCount() : 0;
                    int discontinuityCount = hlsMediaPlaylist != null ? hlsMediaPlaylist.getPlayListDiscontinueCount() : 0;
                    // play_preload_time is measured from the start time M3u8Data recorded for this
                    // key.
                    headMap.put("play_preload_time", String.valueOf(t4 - M3u8Data.getStartTime(mM3u8Key)));
                    headMap.put("ts_count", String.valueOf(tsCount));
                    headMap.put("ts_dis_count", String.valueOf(discontinuityCount));
                    headMap.put("parse_time", String.valueOf(t3 - t2));
                    headMap.put("save_time", String.valueOf(t4 - t3));
                    headMap.put("succ", String.valueOf(1));
                    // A null parse result sends nothing from here, because parseM3U8Stream has
                    // already sent its own error report. Only the code 2 is recorded.
                    if (hlsPlaylist == null) {
                        mFailOrException = 2;
                    } else if (mIsBackup) {
                        headMap.put("pk_extra", "99300");
                        LocalServerHelp.sendOnBackupInfo(mM3u8Key, ErrorCode.PROXY_M3U8_BACKUP_OK, "99300", headMap);
                    } else if (mIsPreload) {
                        headMap.put("pk_extra", "99601");
                        LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99601", headMap);
                    } else {
                        headMap.put("pk_extra", "99300");
                        LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_OK, "99300", headMap);
                    }
                }
            } else {
                // For a non-success status, the code is recorded as failure 1 with the status,
                // reported through the channel for this kind of fetcher, and the connection is
                // cancelled.
                mFailOrException = 1;
                mFailCode = responseCode;
                PLg.e(TAG, "httpM3U8Action responseCode : " + responseCode + " ,extra : " + extraCode);
                headMap.put("succ", String.valueOf(0));
                headMap.put("exp_code", (!TextUtils.isEmpty(extraCode) ? extraCode : ""));
                headMap.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_M3U8_FAILED " + responseCode);

                if(mIsBackup) {
                    headMap.put("pk_extra", (!TextUtils.isEmpty(extraCode) ? extraCode : ""));
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_BACKUP_EXCEPTION, extraCode, headMap);
                } else if (mIsPreload) {
                    headMap.put("pk_extra", "99602");
                    LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99602", headMap);
                } else {
                    headMap.put("pk_extra", (!TextUtils.isEmpty(extraCode) ? extraCode : ""));
                    LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_REQ_RES_NO_OK, extraCode, headMap);
                }
                HttpNetTool.cancel(httpWrapper);
            }
        } catch (Throwable throwable) {
            // Any throwable from the request or from reading the body lands here. It is recorded
            // as code 2 and reported with the throwable's message through the channel for this
            // kind of fetcher.
            mFailOrException = 2;
            PLg.e(TAG, "httpM3U8Action exception:" + M3u8Data.logString(mM3u8Key), throwable);
            headMap.put("succ", String.valueOf(0));
            headMap.put("exp_code", (TextUtils.isEmpty(extraCode) ? "" : extraCode));

            if(mIsBackup) {
                headMap.put("err_msg", "M3U8_EXP_CODE 99110 ,m3u8_serve_exception " + throwable.getMessage());
                headMap.put("pk_extra", "99110");
                LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_BACKUP_EXCEPTION, "99110", headMap);
            } else if (mIsPreload) {
                headMap.put("err_msg", "ProxyConst.PROXY_EXTRA_PRELOAD_M3U8_EXCEPTION exception : " + throwable.getMessage());
                headMap.put("pk_extra", "99610");
                LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, "99610", headMap);
            } else {
                headMap.put("err_msg", "M3U8_EXP_CODE 34906 ,m3u8_serve_exception " + throwable.getMessage());
                headMap.put("pk_extra", "34906");
                LocalServerHelp.sendOnM3u8Info(mM3u8Key, ErrorCode.PROXY_M3U8_REQUEST_EXCEPTION, "34906", headMap);
            }
            HttpNetTool.cancel(httpWrapper);
        } finally {
            // The finally block runs on every exit. mFinished is set before notifyAll, so a thread
            // woken on this monitor sees the flag.
            HttpNetTool.cancel(httpWrapper);
            if (!mIsPreload) {
                ProxyPreload.httpNetworking(false);
            }
            mFinished = true;
            // notifyAll needs this object's monitor, which is why the call is wrapped in a
            // synchronized block on the fetcher.
            synchronized (M3u8Fetcher.this) {
                try {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "serveM3u8 m3u8ImmediateRequest notifyAll");
                    }
                    M3u8Fetcher.this.notifyAll();
                } catch (Throwable e2) {
                }
            }
        }
    }

    /**
     * Convenience form with no redirect URL and a seek of -1.
     */
    public static HlsPlaylist parseM3U8Stream(int key, InputStream is, String downloadUrl, boolean isRealReplaceFake) {
        return parseM3U8Stream(key, is, downloadUrl, null, -1, isRealReplaceFake);
    }

    /**
     * Returns the parsed playlist, or null after reporting the failure. Media lists get a DRM
     * session. Master lists are cut down to one variant with a local URL.
     */
    public static HlsPlaylist parseM3U8Stream(int key, InputStream is, String downloadUrl, String redirectUrl, int seekMs, boolean isRealReplaceFake) {
        if (PLg.isEnable()) {
            PLg.d(TAG, "parseM3U8Stream enter");
        }
        try {
            HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
            HlsPlaylist hlsPlaylist = hlsPlaylistParser.parse(Uri.parse(downloadUrl), is, redirectUrl, key, seekMs, isRealReplaceFake);
            if( hlsPlaylist instanceof HlsMediaPlaylist){
                HlsMediaPlaylist tmpPlay = (HlsMediaPlaylist)hlsPlaylist ;
                // An empty media list is reported as a parse problem but is still returned to the
                // caller.
                if(tmpPlay.isEmpty()){
                    PLg.e(TAG, "parseM3U8Stream list is empty 34902");
                    Map<String,String> head = new HashMap<String,String>();
                    head.put("34902", "34902");
                    head.put("pk_extra_sub", "34902");
                    head.put("pk_extra", ProxyUtils.getM3U8DurationUSFormatStr(tmpPlay.getDurationUs()));
                    LocalServerHelp.sendOnM3u8Info(key,ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, "34902", head);
                }
            }
            if (hlsPlaylist instanceof HlsMediaPlaylist) {
                // The DRM session is set up before the media list is returned.
                setDrmSession(downloadUrl, (HlsMediaPlaylist) hlsPlaylist, key);
                return hlsPlaylist;
            }
            if (hlsPlaylist instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist hls = (HlsMasterPlaylist) hlsPlaylist;
                // The chosen variant is count - 1 - SELECTED_INDEX_FOR_MASTER, clamped at 0. With
                // 4 variants and a setting of 1 the index is 2; with a setting of 10 it is 0. The
                // variants list is then replaced by that single entry.
                if (hls.variants != null) {
                    int index = 0;
                    int count = hls.variants.size();
                    if (count > 0) {
                        index = count - 1;
                        index = index - RuntimeConfig.SELECTED_INDEX_FOR_MASTER;
                        if (index < 0) {
                            index = 0;
                        }

                        HlsMasterPlaylist.HlsUrl hlsUrl = hls.variants.get(index);
                        // The variant URL is resolved against the master's real URL when it is
                        // relative.
                        String url = ProxyUtils.checkRelativeUrl(hls.getRealUrl(), hlsUrl.url);
                        // Per-key options travel to the local URL in this map. Most entries are
                        // added only when set, but the start time is always added, as -1 when
                        // there is no seek.
                        Map<String, String> headMap = new HashMap<String, String>();
                        if (M3u8Data.getDisableDrmDecrypt(key)) {
                            headMap.put("shuttle_disable_drm_decrypt", "true");
                        }
                        int tailMs = M3u8Data.getTailMiliSecond(key);
                        if (tailMs > 0) {
                            headMap.put("video_tail_time", String.valueOf(tailMs));
                        }
                        headMap.put("datasource_start_time_ms", String.valueOf(seekMs));
                        if (M3u8Data.getDisableSlowSend(key)) {
                            headMap.put("shuttle_disable_loading_cache", "true");
                        }
                        String drmType = M3u8Data.getDrmType(key);
                        if (!TextUtils.isEmpty(drmType)) {
                            headMap.put("source drm Type", drmType);
                        }
                        int definition = M3u8Data.getDefinition(key);
                        if (definition >= 0) {
                            headMap.put("video_definition", String.valueOf(definition));
                        }
                        hlsUrl.localUrl = LocalServerHelp.getLocalURL(url, headMap);
                        hls.variants.clear();
                        hls.variants.add(hlsUrl);
                        if (PLg.isEnable()) {
                            PLg.w(TAG, "selected index=" + index + " for master playlist");
                        }

                        // For DRM types accepted by this DrmWrapper check, the audio renditions
                        // get local URLs too. The group id comes from the lazy AUDIO="..." match
                        // in the selected variant's original line, so AUDIO="a1" gives a1.
                        if (DrmWrapper.isDrmWideVine(drmType)) {
                            String groupId = "";
                            try {
                                Pattern pattern = Pattern.compile("AUDIO=\"(.+?)\"");
                                Matcher matcher = pattern.matcher(hlsUrl.format.orginalContent);
                                if (matcher.find() && matcher.groupCount() == 1) {
                                    groupId = matcher.group(1);
                                }
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "find audio group id=" + groupId);
                                }
                            } catch (Throwable t) {

                            }
                            int len = hls.audios.size();
                            // The audio map is a copy of the video options plus the stream type
                            // marker, so audio entries leave headMap unchanged.
                            Map<String, String> audioHeadMap = new HashMap<>(headMap);
                            audioHeadMap.put("internal_stream_type", "audio");
                            for (int i = 0; i < len; i++) {
                                HlsMasterPlaylist.HlsUrl audio = hls.audios.get(i);
                                if (audio == null || audio.url == null) {
                                    continue;
                                }
                                String audioUrl = ProxyUtils.checkRelativeUrl(hls.getRealUrl(), audio.url);
                                // When no group id was found, groupId is "" and contains("") is
                                // true, so every audio takes this branch. Audio outside the group
                                // uses the overload with an explicit local host and port.
                                if (audio.format.orginalContent.contains(groupId)) {
                                    audio.localUrl = LocalServerHelp.getLocalURL(audioUrl, audioHeadMap);
                                } else {
                                    audio.localUrl = LocalServerHelp.getLocalURL(audioUrl, "127.0.0.1",
                                            ProxyConfig.PROXY_LOCAL_PORT, true, audioHeadMap, false, true);
                                }
                            }
                        }

                    }
                    return hlsPlaylist;
                }
            }
            return hlsPlaylist;
        } catch (UnrecognizedInputFormatException ex) {
            String msg = ex != null ? ex.getMessage() : "";
            PLg.e(TAG, "parseM3U8Stream UnrecognizedInputFormatException : " + msg);

            String errorCode = "34907";
            // The report code is chosen by matching substrings in the message and defaults to
            // 34907.
            if (msg.contains("yk_web_anti_flow_limit_captcha_20171111")) {
                errorCode = "34908";
            } else if (msg.contains("yk_web_anti_flow_limit_wait_20171111")) {
                errorCode = "34909";
            }
            ex.printStackTrace();
            // msg is rebuilt from the stack trace and the failing parser line and class, for the
            // report below.
            msg = PLg.getStackTraceString(ex) + "line : " + ProxyUtils.getExceptionLine(ex, HlsPlaylistParser.class.getName()) + ",class:" + ProxyUtils.getExceptionClz(ex);
            PLg.e(TAG, "parseM3U8Stream UnrecognizedInputFormatException : " + msg);

            Map<String, String> headMap = new HashMap<String, String>();
            headMap.put("34907", "parseM3U8Stream UnrecognizedInputFormatException " + msg);
            headMap.put("pk_extra", errorCode);
            LocalServerHelp.sendOnM3u8Info(key, ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, errorCode, headMap);
        } catch (ParserException ex) {
            ex.printStackTrace();
            String msg = PLg.getStackTraceString(ex) + "line : " + ProxyUtils.getExceptionLine(ex, HlsPlaylistParser.class.getName()) + ",class:" + ProxyUtils.getExceptionClz(ex);
            PLg.e(TAG, "parseM3U8Stream ParserException : " + msg);

            Map<String, String> headMap = new HashMap<String, String>();
            headMap.put("34903", "parseM3U8Stream ParserException " + msg);
            headMap.put("pk_extra", "34903");
            LocalServerHelp.sendOnM3u8Info(key, ErrorCode.PROXY_M3U8_PARSE_EXCEPTION, "34903", headMap);
        } catch (Throwable e) {
            e.printStackTrace();
            String msg = PLg.getStackTraceString(e) + "line : " + ProxyUtils.getExceptionLine(e, HlsPlaylistParser.class.getName()) + ",class:" + ProxyUtils.getExceptionClz(e);
            PLg.e(TAG, "parseM3U8Stream IOException : " + msg);

            Map<String, String> headMap = new HashMap<String, String>();
            headMap.put("99105", "parseM3U8Stream IOException " + msg);
            headMap.put("pk_extra", "99105");
            LocalServerHelp.sendOnRunningStatus(key, ErrorCode.PROXY_RUNNING_M3U8_ERROR, "99105", headMap);
        }

        // Every catch above falls through to this null return.
        return null;
    }

    /**
     * The headers disable caching and keep-alive and set the user agent from the caller's headers.
     * Range is copied only when the caller supplies one, and this class always passes null.
     */
    private static Map<String,String> getRequestHeader(final Map<String,String> requestHeads) {
        Map<String,String> heads = new HashMap<>();

        heads.put("Cache-Control", "no-cache,no-store");
        heads.put("Pragma","no-cache");
        heads.put("Connection","close");

        heads.put("User-Agent", ProxyUtils.getRequestUA(requestHeads));

        if (requestHeads != null && requestHeads.containsKey("Range")) {
            heads.put("Range", requestHeads.get("Range"));
        }
        return heads;
    }

    /**
     * 获取并设置密钥,DRM相关信息
     */
    private static void setDrmSession(String downloadUrl, HlsMediaPlaylist tmpPlay, int id) {
        // DRM parameters are found by the MD5 of the playlist URL. Nothing happens when DrmWrapper
        // holds no entry for it.
        String md5 = ProxyUtils.getMd5ValueFromM3U8Url(downloadUrl);
        // 设置密钥
        if (DrmWrapper.getInstance().isContains(md5)) {
            DrmWrapper.DrmParams typeKey = DrmWrapper.getInstance().getTypeKey(md5);
            String drmType = typeKey != null ? typeKey.drmType : "";
            if( ProxyInnerConfig.DEBUG && PLg.isEnable()){
                PLg.d(TAG, "setDrmSession drmType : " + drmType);
            }

            // For this first DRM type, the session key is the playlist's encryptionKeyAll. Both
            // branches are skipped when decryption is disabled for the key.
            if (DrmWrapper.DRM_IRDETOD.equals(drmType) && !M3u8Data.getDisableDrmDecrypt(id)) {
                if(tmpPlay != null && !TextUtils.isEmpty(tmpPlay.encryptionKeyAll)) {
                    DrmBase drm = DrmWrapper.getInstance().getCurrDrm(drmType);
                    if( drm != null ){
                        if( ProxyInnerConfig.DEBUG && PLg.isEnable()){
                            PLg.d(TAG, "setDrmSession drmValue set");
                        }
                        drm.createSession(tmpPlay.encryptionKeyAll, null);
                    }
                }
            } else if (DrmWrapper.DRM_ALI.equals(drmType) && !M3u8Data.getDisableDrmDecrypt(id)) {
                // For the second type, the session key is the drmValue stored in DrmWrapper rather
                // than anything read from the playlist.
                DrmBase drm = DrmWrapper.getInstance().getCurrDrm(drmType);
                String drmValue = typeKey != null ? typeKey.drmValue : "";
                if (drm != null && !TextUtils.isEmpty(drmValue)) {
                    if( ProxyInnerConfig.DEBUG && PLg.isEnable()){
                        PLg.d(TAG, "setDrmSession drmValue set");
                    }
                    drm.createSession(drmValue, null);
                }
            }
        }
    }
}
