/*
 * Preloads one media segment into an in-memory TsMemoryFile, with at most one preload alive at a
 * time through a class-level singleton guarded by the class lock. startDownload builds the
 * instance, and its constructor schedules downloadTs on FastPlayThreadPool at once. downloadTs
 * then runs asyncDownloadTs attempts on ThreadPool and watches each one, advancing the file's
 * mTimeoutIndex when an attempt runs too long or stalls. Each attempt keeps a snapshot of that
 * counter, and shouldContinue and the HTTP listener's isCancel compare against it, so advancing
 * the counter (here or in clear) cancels the attempt. An attempt reads from a local peer cache
 * entry or over HTTP with optional Range resume, checks the data, writes it into the file and
 * reports result maps through LocalServerHelp.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstTsDownloader {
    public static final String TAG = "FirstTsDownloader";
    
    /**
     * The active preload, or null when none; every read and write of it in this class happens
     * under the FirstTsDownloader.class lock.
     */
    private static FirstTsDownloader SINGLE = null;
    
    private final String mM3u8Url;
    private final int mM3u8Key;
    private final int mVideoIndex;
    /**
     * True when RuntimeConfig has a next static ts domain for the segment host; together with
     * RuntimeConfig.STATIC_TS_SUPPORT_RANGE it enables Range resume, and on its own it lets the
     * watcher in downloadTs end a wait once the expected time has passed.
     */
    private final boolean mHostSupportRange;
    private final HttpNetTool.SRC_TYPE mYkSource;
    private final boolean mIsDrmIrdetod;
    /**
     * Byte count the speed estimate in asyncDownloadTs falls back to when no content length is
     * known.
     */
    private int mAvgTsSize = 0;
    private final HlsMediaPlaylist.Segment mSeg;
    /**
     * The only file this instance fills; readers reach it through getTsFile, and clear recycles
     * it.
     */
    private TsMemoryFile mToDownload = null;
    /**
     * Set when downloading must stop for good: by clear, a chunked response, exhausted retries, an
     * invalid length or failed writes; both the downloadTs loop and shouldContinue check it.
     */
    private boolean mExitDownload = false;
    /**
     * Lets the slow-download notice in asyncDownloadTs go out at most once per instance.
     */
    private boolean mReportSlow = true;
    private boolean mFinished = false;
    /**
     * Filled from the playlist URL's vid= and type= parameters at the start of downloadTs and used
     * to build the local cache lookup key.
     */
    private String mVid = "";
    private String mQua = "";
    
    /**
     * Works out the host-based flags, prepares the target file and starts the download right away,
     * so the object is busy as soon as it exists; being private, it is called only from
     * startDownload under the class lock.
     */
    private FirstTsDownloader(final int m3u8Key, final String m3u8Url,
            final HlsMediaPlaylist.Segment seg, final String drmType, final int tsIndex,
            final int realTsIndex) {
        mM3u8Key = m3u8Key;
        // A fresh video index per instance, passed to every tsFile.write call made by this
        // downloader.
        mVideoIndex = TsMemoryThread.createVideoIndex();
        mM3u8Url = m3u8Url;
        mSeg = seg;
        mIsDrmIrdetod = DrmWrapper.DRM_IRDETOD.equals(drmType);
        
        String m3u8Host = null;
        String tsHost = null;
        // Parse failures are swallowed and leave the host null; the inner try keeps a bad segment
        // URL from also discarding the playlist host.
        try {
            m3u8Host = Uri.parse(mM3u8Url).getHost();
            try {
                tsHost = Uri.parse(seg.getUrl(mM3u8Url)).getHost();
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        mYkSource = !TextUtils.isEmpty(RuntimeConfig.getNextM3u8Domain(m3u8Host)) ? HttpNetTool.SRC_TYPE.YOUKU
                : HttpNetTool.SRC_TYPE.OTHER;
        mHostSupportRange = !TextUtils.isEmpty(RuntimeConfig.getNextStaticTsDomain(tsHost));

        // realTsIndex is stored apart from tsIndex because the local cache lookup keys on it and
        // is skipped when it is negative.
        mToDownload = new TsMemoryFile(null, tsIndex);
        mToDownload.mRealTsIndex = realTsIndex;
        // Scaled by 1000 into the millisecond field, the same scaling downloadTs uses for expectT;
        // a segment duration of 6.0 gives 6000.
        mToDownload.mDurationMS = (int) (seg.durationUs * 1000.0f);
        
        if (PLg.isEnable()) {
            PLg.d(TAG, "init: is youku source=" + mYkSource + " m3u8:" + mM3u8Url);
        }
        // The task takes no class lock, so it can start before startDownload has released that
        // lock.
        FastPlayThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                downloadTs(mToDownload);
            }
        });
    }
    
    /**
     * The first call wins: while SINGLE is set, any later call returns without effect, even for
     * another playlist or segment, until clear resets it.
     */
    public static void startDownload(final int m3u8Key, final String m3u8Url,
            final HlsMediaPlaylist.Segment seg, final String drmType, final int tsIndex,
            final int realTsIndex) {
        synchronized (FirstTsDownloader.class) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "fakeM3u8Debug startDownload SINGLE:" + (SINGLE == null) + " m3u8:"
                        + m3u8Url + " tsIndex:" + tsIndex);
            }
            if (SINGLE != null) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "somebody has started preload, ignore current command");
                }
                return;
            }
            SINGLE = new FirstTsDownloader(m3u8Key, m3u8Url, seg, drmType, tsIndex, realTsIndex);
        }
    }
    
    /**
     * Returns the running instance itself, or null, rather than a flag.
     */
    public static FirstTsDownloader hasPreload() {
        synchronized (FirstTsDownloader.class) {
            return SINGLE;
        }
    }
    
    public static TsMemoryFile getTsFile() {
        synchronized (FirstTsDownloader.class) {
            return SINGLE != null ? SINGLE.mToDownload : null;
        }
    }
    
    /**
     * Detaches the singleton only when m3u8Key is at least the active key, so a caller holding an
     * older key cannot drop a newer preload: with active key 5, clear(4, n) does nothing while
     * clear(5, n) or clear(6, n) detaches it. Detaching happens under the class lock and cleanup
     * under the instance lock, the same lock shouldContinue uses.
     */
    public static void clear(int m3u8Key, int readCount) {
        FirstTsDownloader downloader = null;
        synchronized (FirstTsDownloader.class) {
            if (SINGLE == null || m3u8Key >= SINGLE.mM3u8Key) {
                downloader = SINGLE;
                SINGLE = null;
            }
        }
        if (downloader == null) {
            return;
        }
        synchronized (downloader) {
            if (!downloader.mToDownload.isDownloaded()) {
                M3u8Data.timeLogAddSplit(downloader.mM3u8Key, "firstTsDownloadFail_" + downloader.mToDownload.mTsIndex);
            }
            // Advancing mTimeoutIndex invalidates the snapshot held by any running attempt, so its
            // shouldContinue and its listener's isCancel both turn to cancel.
            ++downloader.mToDownload.mTimeoutIndex;
            // Clears the first readCount entries of mSmall under the file's own lock before
            // recycling; the size check caps the loop, so a readCount larger than the list clears
            // just the whole list.
            synchronized (downloader.mToDownload) {
                for (int i = 0; i < readCount; ++i) {
                    if (i >= downloader.mToDownload.mSmall.size()) {
                        break;
                    }
                    downloader.mToDownload.mSmall.set(i, null);
                }
            }
            downloader.mToDownload.recycle();
            downloader.mExitDownload = true;
        }
    }
    
    public boolean isFinished() {
        return mFinished;
    }
    public int getM3u8Key() {
        return mM3u8Key;
    }
    public int getVideoIndex() {
        return mVideoIndex;
    }
    
    /**
     * Per-attempt handoff between the worker running asyncDownloadTs and the watcher in
     * downloadTs: mFinished is written under this object's monitor with notify to wake the
     * watcher, and mIsNotTs is raised when the first bytes are not TS data.
     */
    private static class AsyncDownloader {
        private boolean mIsNotTs = false;
        private boolean mFinished = false;
    }

    /**
     * Runs attempts one after another until the file is complete or mExitDownload is set, waiting
     * on each attempt's AsyncDownloader in 100 ms steps; when the loop ends it sets mFinished and
     * wakes any thread waiting on this instance's monitor.
     */
    private void downloadTs(final TsMemoryFile tsFile) {
        if (PLg.isEnable()) {
            PLg.i(TAG, "fakeM3u8Debug FirstTsDownloader downloadTs index:" + tsFile.mTsIndex + " url:" + tsFile.tsUrl);
        }
        mVid = ProxyUtils.findParam(mM3u8Url, "vid=", "&", true);
        mQua = ProxyUtils.findParam(mM3u8Url, "type=", "&", true);
        while (!mExitDownload && !tsFile.isDownloaded()) {
            long start = System.currentTimeMillis();
            final AsyncDownloader down = new AsyncDownloader();
            // The worker marks the attempt finished even when asyncDownloadTs throws, so the
            // watcher learns of the failure at once instead of only through its time checks.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        asyncDownloadTs(tsFile, down);
                    } catch (Throwable e) {
                    }
                    synchronized (down) {
                        down.mFinished = true;
                        down.notify();
                    }
                }
            });
            // The watcher holds this monitor except while inside wait, so the worker's finish
            // block can only run during a wait, and its notify cuts that wait short.
            synchronized (down) {
                long expectT = (long)(mSeg.durationUs * 1000.0f);
                // fall back to 10 seconds when the segment has no duration
                expectT = expectT > 0 ? expectT : 10000L;
                boolean beNoBytesDownload = false;
                // A multiple of the expected time with a floor: with expectT 6000 and a factor of
                // 0.5, the product 3000 is used unless LEAST_TIME_TO_SWITCH_IF_NO_BYTES is larger.
                long timeToSwitch = (long)(RuntimeConfig.TIME_TO_SWITCH_IF_NO_BYTES * expectT);
                if (timeToSwitch < RuntimeConfig.LEAST_TIME_TO_SWITCH_IF_NO_BYTES) {
                    timeToSwitch = RuntimeConfig.LEAST_TIME_TO_SWITCH_IF_NO_BYTES;
                }
                // Baseline taken once per attempt, so the stall check counts bytes stored since
                // this attempt began.
                int readSize = tsFile.mDownloadedSize;
                long current;
                do {
                    current = System.currentTimeMillis() - start;
                    // A finished worker always ends the wait; passing expectT ends it only when
                    // mHostSupportRange is set, otherwise the watcher keeps waiting until
                    // completion or the stall check fires.
                    if ((current >= expectT && mHostSupportRange) || down.mFinished) {
                        break;
                    }
                    try {
                        down.wait(100);
                    } catch (Throwable e) {
                    }
                    // The stall check starts only after timeToSwitch: from then on, on every pass,
                    // fewer than 10 KiB stored since the attempt began counts as a stall, so 8 KiB
                    // breaks out while 50 KiB keeps waiting.
                    if (current <= timeToSwitch) {
                        continue;
                    }
                    int newReadSize = tsFile.mDownloadedSize - readSize;
                    if (newReadSize < 10 * 1024) {
                        beNoBytesDownload = true;
                        break;
                    }
                } while (true);
                // A timeout or stall advances mTimeoutIndex, which cancels the running attempt,
                // and mSwitchCdn, which the next request passes as its request index and in the
                // proto-info header; the outer loop then starts a new attempt while the old worker
                // stops at its next check.
                if (current > expectT || beNoBytesDownload) {
                    ++tsFile.mTimeoutIndex;
                    ++tsFile.mSwitchCdn;
                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "downloadTs: async download index(" + tsFile.mTsIndex + ") status="
                            + down.mFinished + "; cost=" + current + "/" + expectT + "/" + beNoBytesDownload
                            + "; isExit=" + mExitDownload + "; wait for available memory="
                            + tsFile.mWaitTimeForWrite);
                }
                // Data that is not TS ends the loop with the file left incomplete; mExitDownload
                // is not set on this path.
                if (down.mIsNotTs) {
                    break;
                }
            }
        }
        mFinished = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Makes one attempt: it snapshots mTimeoutIndex, picks the local cache or HTTP, reads and
     * writes the data and reports the result. Every path through the outer do-while body ends in
     * break or an exception, so a call makes at most one request, and retries come from downloadTs
     * starting another attempt.
     */
    private void asyncDownloadTs(final TsMemoryFile tsFile, AsyncDownloader downloader) {
        if (PLg.isEnable()) {
            PLg.i(TAG, "MSG_FIRST_FRAME " + tsFile.mTsIndex + " startDownLoadFirstTs:" + System.currentTimeMillis());
        }
        tsFile.updateFirstCdnIp();
        tsFile.mWaitTimeForWrite = 0;
        final int timeoutIndex = tsFile.mTimeoutIndex;
        int contentLength = 0;
        int rc = HttpURLConnection.HTTP_OK;
        // The segment URL is resolved against the playlist URL and kept on the file for later
        // reports.
        final String tsUrl = mSeg.getUrl(mM3u8Url);
        tsFile.tsUrl = tsUrl;
        // Uses the same duration scaling as the constructor, times a million: 6.0 gives 6,000,000.
        final long durationUS = (long) (1000.0f * 1000.0f * mSeg.durationUs);
        if (PLg.isEnable()) {
            PLg.d(TAG, "downloadTs: enter tsIndex(" + tsFile.mTsIndex + "), tsUrl: " + tsUrl);
        }
        long begin = System.currentTimeMillis();
        // An attempt cancelled before it starts returns here, before the networking flag is
        // raised, so the finally block's matching reset is not owed.
        if (!shouldContinue(tsFile, timeoutIndex)) {
            if (PLg.isEnable()) {
                PLg.i(TAG, "fakeM3u8Debug startDownload shouldContinue return! timeoutIndex:"
                        + timeoutIndex);
            }
            return;
        }
        // Collects every report field for this attempt; the same map is stored on tsFile.info and
        // sent through LocalServerHelp.
        final Map<String, String> info = new HashMap<String, String>();
        info.put("psid", ProxyUtils.findParam(tsUrl, "psid=", "&", true));
        info.put("proxy_vod_from_p2p_cache", "false");
        info.put("bk_url", "false");
        boolean hostSupportAndOpenRange = mHostSupportRange && RuntimeConfig.STATIC_TS_SUPPORT_RANGE;
        String errorStr = "";
        BufferedInputStream readerStream = null;
        HttpNetTool.HttpWrapper httpWrapper = null;
        boolean p2pVodFromLocal = false;
        IP2p.ITsData p2pVodData = null;
        String tmpCipher = null;
        int offset = 0;
        // The local cache is tried only on an attempt whose snapshot is 0, when the file has not
        // turned the peer path off, when the URL lacks both marker substrings and when realTsIndex
        // is not negative; the key joins vid, quality, an MD5 of the file id and realTsIndex.
        if (timeoutIndex == 0
                && !tsFile.mP2pOff
                && tsUrl.indexOf("ccode=0902&") < 0
                && tsUrl.indexOf("/ad/") < 0
                && tsFile.mRealTsIndex >= 0) {
            tmpCipher = mVid + "_" + mQua + "_" + ProxyUtils.getMd5Value(P2PProxyCacheUtils.getFileId(tsUrl)) + "_" + tsFile.mRealTsIndex;
            p2pVodData = P2PCacheMgr.getInstance().getTsDataFromLocal(mVid, mQua,
                    tsFile.mRealTsIndex, tmpCipher);
            // The local entry is used only when it reports a positive size; otherwise the attempt
            // falls through to HTTP.
            if (p2pVodData != null) {
                contentLength = p2pVodData.getTsSize(0);
                if (contentLength > 0) {
                    p2pVodFromLocal = true;
                }
            }
        }
        try {
            // Raised here and lowered in the finally block, so every request that gets past the
            // early return is paired.
            ProxyPreload.httpNetworking(true);
            do {
                HashMap<String, String> headerProperties = new HashMap<String, String>();
                if (!shouldContinue(tsFile, timeoutIndex)) {
                    break;
                }
                // The local path sends no request and leaves httpWrapper null, which later code
                // uses to skip the HTTP-only steps.
                if (p2pVodFromLocal) {
                    info.put("bk_url", "pp2p");
                    tsFile.mDataFrom = 2;
                } else {
                    // Resumes after the bytes already stored: with 400000 bytes in the file the
                    // header is bytes=400000- and offset becomes 400000, so later size and speed
                    // math counts only the new bytes.
                    if (tsFile.mDownloadedSize > 0 && hostSupportAndOpenRange) {
                        offset = tsFile.mDownloadedSize;
                        headerProperties.put("Range", "bytes=" + offset + "-");
                    }
                    Map<String, String> extraHeaderProperties = getRequestHeader(headerProperties);
                    
                    // Built from the playlist key and mSwitchCdn, so each timeout bump in
                    // downloadTs changes the header sent on the next attempt.
                    if (TsMemoryManager.use302SchedulerIfNeed()) {
                        extraHeaderProperties.put("Fun-X-Proto-Info", TsMemoryManager.getFun_X_Proto_Info(mM3u8Key, tsFile.mSwitchCdn));
                    }
                    // The listener records the IPs it learns on the file and in info, reports a
                    // cancel once mTimeoutIndex moves past this attempt's snapshot, and exposes
                    // mSwitchCdn as the request index.
                    httpWrapper = HttpNetTool.sendHttpRequest(tsUrl, extraHeaderProperties,
                            new HttpNetTool.netToolListener() {
                        @Override
                        public void onIpObtain(String ip) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "downloadTs: index(" + tsFile.mTsIndex + ") onIpObtain="
                                        + ip);
                            }
                            tsFile.cdnIp = ip;
                        }
                        
                        @Override
                        public void on302IpObtain(String ip) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "downloadTs: index(" + tsFile.mTsIndex
                                        + ") on302IpObtain=" + ip);
                            }
                            tsFile.cdn302Ip = ip;
                            info.put("302ip", ip);
                        }

                        @Override
                        public boolean isCancel() {
                            return timeoutIndex != tsFile.mTimeoutIndex;
                        }

                        @Override
                        public int getRequestIndex() {
                            return tsFile.mSwitchCdn;
                        }

                        @Override
                        public String getValueByKey(String key) {
                            // Answers "false" for the local-DNS key and an empty string for any
                            // other key.
                            if ("force_used_local_dns".equals(key)) {
                                return "false";
                            }
                            return "";
                        }

                        @Override
                        public void onHttpDnsIp(String ip) {
                            tsFile.httpDnsIp = ip;
                            info.put("httpdnsip", ip);
                        }
                    }, mYkSource);
                }
                info.put("url", tsUrl);
                
                Log.i(TAG, "MSG_FIRST_FRAME " + tsFile.mTsIndex + " firstTsDownloadConnected:" + System.currentTimeMillis());
                M3u8Data.timeLogAddSplit(mM3u8Key, "firstTsDownloadConnected_" + tsFile.mTsIndex);
                
                String extraResponseInfo = "";
                Map<String, List<String>> responseHeaders = null;
                Map<String, String> headerInfo = null;
                // Only the HTTP path has a status and headers; errorStr gets the extended code
                // built from the status and the Via header, and the failure branch below reuses
                // it.
                if (!p2pVodFromLocal) {
                    rc = HttpNetTool.getResponseCode(httpWrapper);
                    responseHeaders = HttpNetTool.getConnHeadFields(httpWrapper);
                    extraResponseInfo = ProxyUtils.convertHeaderInfoToStr(responseHeaders);
                    headerInfo = new HashMap<String, String>();
                    ProxyUtils.convertHeaderInfo(headerInfo, responseHeaders, false);
                    int extraResponseCode = ProxyConst.convertCode(2,
                            ProxyConst.convertCodeByVia(rc, headerInfo.get("Via")));
                    errorStr = String.valueOf(extraResponseCode);

                    tsFile.headerFields = responseHeaders;

                    // Sources of type OTHER get -2; for other sources the node is parsed once,
                    // while the stored value is still negative, from the digits between ".cn" and
                    // the next "[" in a Via entry, so "edge.cn42[hit]" gives 42. Parse errors,
                    // including a missing "[", are swallowed and the next entry is tried until a
                    // positive value appears.
                    if (mYkSource == HttpNetTool.SRC_TYPE.OTHER) {
                        tsFile.firstCdnNode = -2;
                    } else if (responseHeaders != null && tsFile.firstCdnNode < 0) {
                        List<String> via = responseHeaders.get("Via");
                        if (via == null) {
                            // Looked up under both spellings because the header map's keys may
                            // keep the server's case.
                            via = responseHeaders.get("via");
                        }
                        if (via != null) {
                            for (String item : via) {
                                if (TextUtils.isEmpty(item)) {
                                    continue;
                                }
                                int index = item.indexOf(".cn");
                                if (index > 0) {
                                    int end = item.indexOf("[", index + ".cn".length());
                                    try {
                                        tsFile.firstCdnNode = Integer.parseInt(item.substring(index
                                                + ".cn".length(), end));
                                        if (tsFile.firstCdnNode > 0) {
                                            break;
                                        }
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                        }
                    }
                    info.put("pk_first_node", String.valueOf(tsFile.firstCdnNode));
                    // Both hash values are stored only when exactly two are returned.
                    String[] md5ValueAndETagMD5Value = HttpNetTool.getStaticsTsMD5ValueWithETag(null, null,headerInfo);
                    if (md5ValueAndETagMD5Value != null
                            && md5ValueAndETagMD5Value.length == 2) {
                        tsFile.tsContentMD5Value = md5ValueAndETagMD5Value[0];
                        tsFile.tsETagMD5Value = md5ValueAndETagMD5Value[1];
                    }
                    if (httpWrapper != null && !TextUtils.isEmpty(httpWrapper.getRedirectUrl())) {
                        tsFile.tsUrl302 = httpWrapper.getRedirectUrl();
                        info.put("302url", tsFile.tsUrl302);
                    }
                    if (!TextUtils.isEmpty(tsFile.httpDnsIp)) {
                        info.put("httpdnsip", tsFile.httpDnsIp);
                    }
                }

                // When the response headers arrived; it is reported as req_end_time on success.
                long responseT = System.currentTimeMillis();
                if (PLg.isEnable()) {
                    PLg.d(TAG, "downloadTs: responseCode: " + rc + " extra : "
                            + errorStr);
                }

                info.put("pk_stat_type", "pk_ts_cache");
                info.put("seg_no", String.valueOf(tsFile.mTsIndex));
                info.put("res_code", String.valueOf(rc));
                info.put("header_str", extraResponseInfo);
                // The local path reports a fixed address in place of a CDN IP.
                if (p2pVodFromLocal) {
                    info.put("res_info", "from_pp2p_device=local");
                    info.put("ip", "255.255.255.255");
                } else {
                    info.put("res_info", HttpNetTool.getResponseInfo(httpWrapper));
                    // The IP from the listener callback is preferred; the wrapper is asked only
                    // when none was recorded.
                    if (TextUtils.isEmpty(tsFile.cdnIp)) {
                        tsFile.cdnIp = HttpNetTool.getIP(httpWrapper);
                        info.put("ip", tsFile.cdnIp);
                    } else {
                        info.put("ip", tsFile.cdnIp);
                    }
                    if (!TextUtils.isEmpty(tsFile.cdn302Ip)) {
                        info.put("302ip", tsFile.cdn302Ip);
                    }
                }
                if (null != tsFile)
                    tsFile.info = info;
                // A chunked response is reported and ends downloading for good instead of being
                // read.
                if (responseHeaders != null) {
                    List<String> tmpList = responseHeaders.get("Transfer-Encoding");
                    if (tmpList != null && tmpList.contains("chunked")) {
                        info.put("succ", "0");
                        info.put("pk_extra", "100003");
                        LocalServerHelp.sendOnTsInfo(0,
                                ErrorCode.PROXY_TS_REQ_RES_NO_OK,
                                "100003",
                                info);
                        mExitDownload = true;
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "exit downloadTs for data chunked");
                        }
                        break;
                    }
                }
                // A failed HTTP response uses the retry budget: below RETRY_COUNT_WHEN_ERROR it
                // bumps mRetryCount, sends a notice and lets downloadTs try again; at the limit it
                // sends the final report and exits. With a limit of 2, the first two failures
                // raise the count to 1 and 2, and the third stops.
                if (!p2pVodFromLocal
                        && !HttpNetTool.connIsSuccessful(httpWrapper)) {
                    if (null != tsFile) {
                        tsFile.mErrorCode = errorStr;
                        tsFile.info = info;
                    }
                    info.put("succ", "0");
                    info.put("pk_extra", errorStr);
                    info.put("99768", String.valueOf(TsMemoryUtil.isNetworkAvailable()));
                    info.put("99770", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_NOT_CONNECT");
                    if (tsFile.mRetryCount >= RuntimeConfig.RETRY_COUNT_WHEN_ERROR) {
                        info.put("pk_extra", "99770");
                        LocalServerHelp.sendOnTsInfo(0,
                                ErrorCode.PROXY_TS_REQ_RES_NO_OK,
                                "99770",
                                info);
                        mExitDownload = true;
                    } else {
                        ++tsFile.mRetryCount;
                        try {
                            LocalServerHelp.sendOnNotifyInfo(0, ErrorCode.PROXY_NOTIFY_INFO,
                                    "99770", info);
                        } catch (Throwable e) {
                        }
                    }
                    break;
                }
                if (!p2pVodFromLocal) {
                    contentLength = HttpNetTool.getLengthFromInputStream(httpWrapper);
                }
                // mFileSize is set only while negative, so a later Range response, whose length
                // covers just the rest of the file, does not replace the full size recorded first.
                if (contentLength > 0 && tsFile.mFileSize < 0) {
                    tsFile.mFileSize = contentLength;
                }

                if (!shouldContinue(tsFile, timeoutIndex)) {
                    break;
                }
                // Checks mFileSize rather than this response's length, so a resumed attempt is
                // judged by the full file size.
                if (!checkContentLengthValid(tsFile.mFileSize, info, tsFile)) {
                    mExitDownload = true;
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "exit downloadTs for invalid content length");
                    }
                    break;
                }
                if (PLg.isEnable()) {
                    PLg.v(TAG, "downloadTs: tsIndex(" + tsFile.mTsIndex + "), content length="
                            + contentLength + ", file size=" + tsFile.mFileSize);
                }
                byte[] readStream = new byte[ProxyConfig.IO_BUFFER_SIZE];
                int readCount = 0;
                int readSize = 0;
                // Starting readSize at the resume offset keeps it an absolute position, so it can
                // be compared with mFileSize directly.
                if (hostSupportAndOpenRange && offset > 0) {
                    readSize = offset;
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "downloadTs: support header range, range start=" + offset);
                    }
                }

                long readBeginT = System.nanoTime();
                // Grows as reading passes each further tenth of contentLength, so the speed log
                // below prints about once per tenth.
                int speedFactor = 1;
                boolean needCheckSize = true;
                if (p2pVodFromLocal) {
                    readerStream = new BufferedInputStream(new TsMemoryP2pStream(p2pVodData, offset));
                } else {
                    readerStream = new BufferedInputStream(HttpNetTool.getInputStream(httpWrapper),
                            ProxyConfig.IO_BUFFER_SIZE);
                }
                long waitT = 0;
                int timeoutErrorT = 0;
                // position in the ts file where the next chunk is written
                int writeOffset = offset;
                // Reads are gathered in the buffer until at least 20 KiB or the end of the stream
                // before a chunk is processed: reads of 8, 8 and 8 KiB become one 24 KiB chunk,
                // and an end of stream with 5 KiB pending flushes those 5 KiB, after which the
                // next read of -1 breaks out.
                do {
                    if (!shouldContinue(tsFile, timeoutIndex)) {
                        break;
                    }
                    try {
                        int ret = readerStream.read(readStream, readCount,
                                ProxyConfig.IO_BUFFER_SIZE - readCount);
                        if (ret >= 0) {
                            readCount += ret;
                            if (ret > 0 && readCount < 20 * 1024) {
                                if(ProxyInnerConfig.DEBUGDLOAD && PLg.isEnable()) {
                                    PLg.d(TAG, "buffer offset=" + readCount);
                                }
                                continue;
                            }
                            ret = readCount;
                        } else if (readCount > 0) {
                            ret = readCount;
                        }
                        if(ProxyInnerConfig.DEBUGDLOAD && PLg.isEnable()) {
                            PLg.d(TAG, "read count=" + ret + "; total read=" + readSize);
                        }
                        // Only the first chunk of a response that starts at byte 0 is checked, and
                        // never when mIsDrmIrdetod is set. Bad local data turns the peer path off
                        // for this file so the next attempt uses HTTP, while bad HTTP data sets
                        // mIsNotTs, which ends the downloadTs loop.
                        if (ret > 0 && needCheckSize
                                && (!hostSupportAndOpenRange || offset == 0)) {
                            // a ts stream starts with the sync byte 0x47
                            if (readStream[0] != 0x47 && !mIsDrmIrdetod) {
                                PLg.e(TAG, "downloadTs readStream[tsIndex:" + tsFile.mTsIndex
                                        + "] download file no no no ts file, local=" + p2pVodFromLocal);
                                if (p2pVodFromLocal) {
                                    tsFile.mP2pOff = true;
                                    break;
                                }
                                downloader.mIsNotTs = true;
                                break;
                            }
                            needCheckSize = false;
                        }

                        if (ret > 0) {
                            // copyLen counts the leading bytes of the chunk that lie below
                            // writeOffset and is always 0 with Range: with readSize 0, writeOffset
                            // 16 KiB and a 24 KiB chunk, the first 16 KiB are skipped and 8 KiB
                            // are written at 16 KiB.
                            if (hostSupportAndOpenRange || readSize + ret > writeOffset) {
                                int copyLen = hostSupportAndOpenRange ? 0 : Math.max(0,
                                        writeOffset - readSize);
                                // The return values -1, -2 and -3 each set their own bit in
                                // mHasTsError; any short write ends reading, and a set bit later
                                // makes the attempt final.
                                int writeRetLen = tsFile.write(mVideoIndex, readStream,
                                        copyLen, ret - copyLen, timeoutIndex, writeOffset);
                                waitT = tsFile.mWaitTimeForWrite;
                                if (writeRetLen == -1) {
                                    tsFile.mHasTsError |= 0x20;
                                } else if(writeRetLen == -2) {
                                    tsFile.mHasTsError |= 0x40;
                                } else if(writeRetLen == -3) {
                                    tsFile.mHasTsError |= 0x80;
                                }
                                if (writeRetLen != ret - copyLen) {
                                    if (PLg.isEnable()) {
                                        PLg.d(TAG, "NO MEMORY222");
                                    }
                                    break;
                                }
                                writeOffset += writeRetLen;
                            }
                            readSize += ret;
                            // Stops exactly at the recorded file size; with Range, readSize is
                            // absolute, so the match still works after a resume.
                            if (readSize == tsFile.mFileSize) {
                                break;
                            }
                        } else if (ret < 0) {
                            break;
                        }
                        // Elapsed nanoseconds minus the time spent waiting for memory (waitT ms
                        // times a million), turned into bits per second: 500,000 new bytes over
                        // 5e8 ns give 8,000,000. It is updated after 100 ms, after 200 KiB or at
                        // the full length.
                        long curT = System.nanoTime() - readBeginT - waitT * 1000000;
                        if (curT > 100 * 1000000 || readSize - offset > 200 * 1024
                                || readSize == contentLength) {
                            TsMemoryThread.REAL_TIME_SPEED = (readSize - offset) * 1000L * 1000
                                    * 1000 * 8 / curT;
                        }
                        // With contentLength 1,000,000, reaching 150,000 new bytes gives 1,500,000
                        // > 1,000,000, so the factor becomes 2 and the next log needs more than
                        // 200,000 bytes.
                        if ((readSize - offset) * 10 > speedFactor * contentLength) {
                            speedFactor = (readSize - offset) * 10 / contentLength + 1;
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "real time speed2="
                                        + TsMemoryThread.REAL_TIME_SPEED);
                            }
                        }

                        readCount = 0;
                    } catch (SocketTimeoutException e) {
                        timeoutErrorT++;
                        if (PLg.isEnable()) {
                            PLg.v(TAG, "downloadTs: tsIndex(" + tsFile.mTsIndex
                                    + "); read count=" + readSize + "; timeout count="
                                    + timeoutErrorT);
                        }
                        if (timeoutErrorT < RuntimeConfig.RETRY_COUNT_WHEN_TIMEOUT) {
                            continue;
                        } else {
                            throw e;
                        }
                    }
                } while (true);

                if (PLg.isEnable()) {
                    PLg.v(TAG, "downloadTs: tsIndex(" + tsFile.mTsIndex + ") readCount="
                            + readSize + "; contentLength=" + contentLength + "; from local="
                            + p2pVodFromLocal);
                }
                // Memory wait time is taken off the end time so it does not count as download
                // time.
                long end = System.currentTimeMillis() - waitT;
                ProxyUtils.safeClose(readerStream);
                readerStream = null;
                if (p2pVodFromLocal) {
                    info.put("pk_ts_from", "pp2p");
                    info.put("PROXY_KEY_P2P_VOD_UPLOAD_REMOTE_LOCAL", String.valueOf(p2pVodFromLocal));
                } else {
                    info.put("pk_ts_from", "cdn");
                }
                // Success needs a positive content length and a complete file; mDownloadTime is
                // written under the instance lock, which shouldContinue also uses.
                if (contentLength > 0 && tsFile.isDownloaded()) {
                    synchronized (this) {
                        tsFile.mDownloadTime = (int) (end - begin);
                    }
                    Log.i(TAG, "MSG_FIRST_FRAME " + tsFile.mTsIndex
                            + " firstTsDownloadFinished:" + System.currentTimeMillis());
                    M3u8Data.timeLogAddSplit(mM3u8Key, "firstTsDownloadFinished_" + tsFile.mTsIndex);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "0x" + Integer.toHexString(hashCode())
                                + ": downloadTs: index=" + tsFile.mTsIndex + "; time="
                                + (end - begin) + "; duration=" + durationUS);
                    }
                    
                    info.put("req_start_time", String.valueOf(begin));
                    info.put("req_end_time", String.valueOf(responseT));
                    info.put("downloaded_time", String.valueOf(end));
                    info.put("req_time", String.valueOf(end - begin));
                    info.put("duration", String.valueOf(durationUS));
                    info.put("retry_count", String.valueOf(tsFile.mRetryCount));
                    info.put("content_length", String.valueOf(tsFile.mFileSize));
                    info.put("99760", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SUCCESS");
                    info.put("succ", "1");
                    info.put("pk_extra", "99760");
                    LocalServerHelp.sendOnTsInfo(0, ErrorCode.PROXY_TS_REQ_OK,
                            "99760",
                            info);
                    // 统计优酷返回的节点是否有效
                    if (mYkSource == HttpNetTool.SRC_TYPE.YOUKU && !p2pVodFromLocal
                            && httpWrapper != null && offset * 3 < contentLength) {
                        // A speed sample is kept only when less than a third of the file came from
                        // a resume. Speed is bits per second over the request: 3,000,000 bytes in
                        // 2000 ms give 12,000,000; the yardstick is the segment's bits per second
                        // of playback, 3,000,000 bytes over 6 s giving 4,000,000, and a ratio of
                        // 3, above 2, takes the IP off the slow list.
                        String ip = TextUtils.isEmpty(httpWrapper.redirectUrl) ? tsFile.cdnIp
                                : tsFile.cdn302Ip;
                        try {
                            String host = Uri.parse(httpWrapper.getRequestUrl()).getHost();
                            float speed = 1.0f * 1000.0f * 8  * (contentLength - offset) / (end - begin);
                            HttpNetTool.putHttpSpeedIP(host, ip, speed);
                            float standrad = 1.0f * 1000.0f * 1000.0f * 8 * contentLength / durationUS;
                            if (speed / standrad > 2) {
                                HttpNetTool.removeSlowIp(ip);
                            }
                        } catch (Throwable e) {
                        }
                    }
                    break;
                } else if ((tsFile.mHasTsError & (0x20 | 0x40 | 0x80)) != 0) {
                    tsFile.updateFirstCdnIp();
                    if (!TextUtils.isEmpty(tsFile.firstCdnIp)) {
                        info.put("pk_first_cdnip", tsFile.firstCdnIp);
                    } else {
                        info.put("pk_first_cdnip", "empty");
                    }
                    tsFile.info = info;
                    info.put("succ", "0");
                    info.put("pk_extra", "100011");
                    LocalServerHelp.sendOnTsInfo(mM3u8Key,
                            ErrorCode.PROXY_TS_REQ_RES_NO_OK,
                            "100011",
                            info);
                    mExitDownload = true;
                    if (PLg.isEnable()) {
                        PLg.w(TAG, "exit downloadTs for invalid TS data");
                    }
                    break;
                }
                // Any other outcome, such as a cancel, a short write or a stream that ended early,
                // just ends this attempt and leaves the choice to retry to downloadTs.
                break;
            } while (!tsFile.isDownloaded());
        } catch (Throwable e) {
            info.put("retry_count", String.valueOf(tsFile.mRetryCount));
            String errorCode;
            String errorName;
            // The timeout test comes first because SocketTimeoutException, like SocketException,
            // is an IOException and would otherwise be reported under the IO code.
            if (e instanceof SocketTimeoutException) {
                errorCode = "99762";
                errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_TIMEOUT";
            } else if (e instanceof SocketException) {
                errorCode = "99763";
                errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_SOCKET_ERROR";
            } else if (e instanceof IOException) {
                errorCode = "99764";
                errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_IO_ERROR";
            } else {
                errorCode = "99761";
                errorName = "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY_ERROR";
            }
            errorStr = errorName + " exception: "
                    + Log.getStackTraceString(e);
            try {
                errorStr += "; line=" + TsMemoryUtil.findLineNumber(e, FirstTsDownloader.class.getName());
                errorStr += "; class=" + e.getClass().getSimpleName();
            } catch (Throwable e1) {
            }
            info.put(errorCode, errorName);
            info.put("err_msg", "ProxyConst.PROXY_EXTRA_TS_MEMORY_EXCEPTION(" + errorCode + ")downloadTs_exception " + errorStr);
            info.put("pk_extra", errorCode);
            info.put("succ", "0");
            // Uses the same retry budget as a failed HTTP response: a final report and exit at the
            // limit, otherwise a bumped count and a notice.
            if (tsFile.mRetryCount >= RuntimeConfig.RETRY_COUNT_WHEN_ERROR) {
                LocalServerHelp.sendOnTsInfo(0,
                        ErrorCode.PROXY_TS_REQ_RES_NO_OK,
                        errorCode,
                        info);
                mExitDownload = true;
            } else {
                ++tsFile.mRetryCount;
                try {
                    LocalServerHelp.sendOnNotifyInfo(0,
                            ErrorCode.PROXY_NOTIFY_INFO,
                            errorCode,
                            info);
                } catch (Throwable e1) {
                }
            }
            tsFile.mErrorCode = errorCode;
            tsFile.info = info;
            PLg.e(TAG, "downloadTs exception, tsIndex=" + tsFile.mTsIndex, e);
        } finally {
            long curTime = System.currentTimeMillis();
            long totalBytes = contentLength;
            if (totalBytes <= 0) {
                totalBytes = mAvgTsSize;
            }
            float speed;
            // A ratio of elapsed time to segment duration (milliseconds times 1000 over
            // microseconds) times SPEED_MULTIPLIER, so larger means slower: 3000 ms for 6,000,000
            // µs gives 0.5 times the multiplier.
            if (durationUS > 0) {
                speed = ((float) (curTime - begin)) * 1000 / durationUS //原数据是毫秒
                        * RuntimeConfig.SPEED_MULTIPLIER;
            } else {
                speed = 1.0f;
            }
            // Falls back to mFileSize minus offset when the stored size is below the offset, and
            // is floored at 1 so the ratio below stays finite.
            int received = tsFile.mDownloadedSize - offset; // 如果使用这方式就会获取已经保存
            // 在TsMemory中的长度
            if (received < 0) {
                received = tsFile.mFileSize - offset;
            }
            received = received < 1 ? 1 : received;
            int time = 0;
            // Scales the time ratio to the whole file: with half the bytes received, the value is
            // doubled.
            float relateSpeed = 1.0f * (totalBytes * speed) / received;
            // Slow IPs are reported only for HTTP attempts, since the local path leaves
            // httpWrapper null.
            if (httpWrapper != null && (speed > RuntimeConfig.SLOW_DOWNLOAD_SPEED || relateSpeed > RuntimeConfig.SLOW_DOWNLOAD_SPEED)) {
                String ip = TextUtils.isEmpty(httpWrapper.redirectUrl) ? tsFile.cdnIp : tsFile.cdn302Ip;
                HttpNetTool.notifySlowIp(ip, 1);
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "downloadTs: index=" + tsFile.mTsIndex + ": speed=" + speed + "; relate=" + relateSpeed + "; duration=" + durationUS + "; cost=" + (curTime - begin) + "; wait=" + time + "; slowIp=" + HttpNetTool.SLOW_IP);
            }
            // An incomplete file also counts as slow; files marked mBackup are never reported. The
            // notice copies info without its success keys so it cannot be read as a success
            // report.
            if (mReportSlow && (speed > RuntimeConfig.SLOW_DOWNLOAD_SPEED || relateSpeed > RuntimeConfig.SLOW_DOWNLOAD_SPEED || !tsFile.isDownloaded()) && !tsFile.mBackup) {
                mReportSlow = false;
                if (PLg.isEnable()) {
                    PLg.w(TAG, "downloadTs: download slowly. index=" + tsFile.mTsIndex
                            + "; duration=" + durationUS + "; speed=" + speed);
                }
                Map<String,String> slowInfo = new HashMap<String, String>();
                slowInfo.putAll(info);
                slowInfo.remove("succ");
                slowInfo.remove("99760");
                slowInfo.put("99785", "ProxyConst.PROXY_EXTRA_TS_CACHE_SLOW_SPEED");
                slowInfo.put("pk_extra", "99785");
                try {
                    LocalServerHelp.sendOnNotifyInfo(0,
                            ErrorCode.PROXY_NOTIFY_INFO,
                            "99785",
                            slowInfo);
                } catch (Throwable e) {
                }
            }
            // Runs on every path past the early return, so the stream, the request and the
            // networking flag are released even after a break or an exception.
            ProxyUtils.safeClose(readerStream);
            HttpNetTool.cancel(httpWrapper);
            ProxyPreload.httpNetworking(false);
        }
    }

    /**
     * Rejects a length when, for plain unencrypted data without mIsDrmIrdetod, it is not a whole
     * number of packets (1,880,000 passes, 1,880,100 leaves 100 over and sets bit 4 with a
     * notice), or when one and a half times the length exceeds the pool capacity, so 2,000,000
     * bytes need 3,000,000; on false the caller stops downloading.
     */
    private boolean checkContentLengthValid(int contentLength,
            Map<String, String> info, TsMemoryFile tsFile) {
        boolean needDecrypt = M3u8Data.isNeedDecrypt(mM3u8Key);
        // plain ts data is made of 188-byte packets
        if (!mIsDrmIrdetod && !needDecrypt && contentLength % 188 != 0) {
            if (PLg.isEnable()) {
                PLg.w(TAG, "invalid content length=" + contentLength);
            }
            Map<String, String> myInfo = new HashMap<String, String>(info);
            myInfo.put("99786", "ProxyConst.PROXY_EXTRA_TS_CACHE_INVALID_SIZE");
            myInfo.put("pk_extra", "99786");
            try {
                LocalServerHelp.sendOnNotifyInfo(0,
                        ErrorCode.PROXY_NOTIFY_INFO,
                        "99786",
                        myInfo);
            } catch (Throwable e) {
            }
            tsFile.mHasTsError |= 4;
            return false;
        }

        if (contentLength * 3 / 2 > TsMemoryPool.finalCapability()) {
            PLg.e(TAG, "available memory size should be " + (contentLength * 3 / 2)
                    + " at least.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Uses the instance lock that clear also holds while it sets mExitDownload and advances
     * mTimeoutIndex, so an attempt sees both changes together.
     */
    private boolean shouldContinue(TsMemoryFile file, int timeoutIndex) {
        synchronized (this) {
            return !mExitDownload && timeoutIndex == file.mTimeoutIndex;
        }
    }
    
    /**
     * Adds the no-cache and close headers to the caller's map and returns that same map, so a
     * Range entry already put there is kept.
     */
    private Map<String, String> getRequestHeader(Map<String, String> headerProperties) {
        headerProperties.put("Cache-Control", "no-cache,no-store");
        headerProperties.put("Pragma", "no-cache");
        headerProperties.put("Connection", "close");
        return headerProperties;
    }
}
