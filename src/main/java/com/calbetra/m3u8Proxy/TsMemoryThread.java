/*
 * Downloads the TS segments of one playlist into pooled memory on its own daemon thread, in order,
 * starting from the segment the player last asked for, and hands them to the player through
 * TsMemoryStream objects. Each loop pass refreshes the playlist and p2p/pcdn state, releases
 * played segments, picks the next segment not yet downloaded, and runs attempts until that segment
 * is done, abandoned or given up. Player calls change mNextIndex, mDownloading and the stream list
 * under the object's lock and wake the loop with notifyAll. A request is abandoned by incrementing
 * the file's mTimeoutIndex, which in-flight reads compare with the value they captured.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.PLg;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一个M3U8的TS下载线程: 从播放器请求的位置起按顺序把后面的TS下载到内存(TsMemoryFile),
 * 数据来自CDN/PCDN(HttpNetTool)或私有P2P, 由TsMemoryManager交出的TsMemoryStream读取。
 * 内存池满时优先回收已播放的TS, 播放器跟不上时下载就停在内存上。
 */
public class TsMemoryThread {
    public static final String TAG = "TsMemoryThread";
    /** 作为超级节点且自己不请求CDN的M3U8, 只从P2P取数据 */
    public static int M3U8KEY_AS_SUPER_PEER = -1;
    /** 实时下载速度, bit/s */
    public static long REAL_TIME_SPEED = 0;
    /**
     * Each finished non-p2p download folds in as (3 × old + new) / 4. It is static, so every
     * playlist's thread shares and updates the same value.
     */
    private static long HISTORY_SPEED = 0; // bit/s, averaged over the finished TS
    /**
     * Selects the threshold in willDelaySending: the VOD-enough buffer when true, the smaller
     * live-enough buffer when false.
     */
    private static boolean FULL_SCREEN = true;
    /**
     * Gives each thread its own owner id for the memory pool and extended buffer, starting at 1.
     */
    private static final AtomicInteger VIDEO_INDEX = new AtomicInteger();
    /**
     * Filled by giveUp, so that a later thread for another quality of the same vid can look up the
     * ip through checkPreviousFailCdnIpWithSameVid. It is guarded by its own monitor.
     */
    private static final HashMap<String, String> FAIL_CDN_IP = new HashMap<String, String>(); // vid -> ip

    /**
     * Values returned by getState.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_EXIT = 3;
    /**
     * Reported as the ip when data came from p2p (mDataFrom 2). giveUp never stores it in
     * FAIL_CDN_IP.
     */
    private static final String IP_P2P = "255.255.255.253";
    /**
     * Used when no cdn ip is known. It is also kept out of FAIL_CDN_IP.
     */
    private static final String IP_UNKNOWN = "255.255.255.254";

    final int mM3u8Key;
    /**
     * Starts as the original uri and is replaced by the playlist's real url once one is known.
     * Segment urls are resolved against it, and srcType uses its host.
     */
    volatile String mRedirectM3u8;
    private final int mVideoIndex;
    private final String mVid;
    private final String mQua;

    // all guarded by this
    private final SparseArray<TsMemoryFile> mFiles = new SparseArray<TsMemoryFile>();
    /**
     * Streams the player has open. releasePlayed removes the ended ones, and a file counts as
     * being read while any unended stream refers to it.
     */
    private final ArrayList<TsMemoryStream> mStreams = new ArrayList<TsMemoryStream>();
    /**
     * Segments whose data failed a check. attempt never uses p2p for them again on this thread.
     */
    private final HashSet<Integer> mForceCdn = new HashSet<Integer>();
    /**
     * Segments given up. nextFile skips them until the player asks for that index again or a seek
     * clears the set.
     */
    private final HashSet<Integer> mFailed = new HashSet<Integer>();
    /**
     * null means no restriction. Otherwise it holds the segment numbers that onlySee kept.
     */
    private HashSet<Integer> mOnlySee = null;
    private volatile boolean mExit = false;
    /**
     * The file the loop is working on. Clearing it, or setting it to another file, ends the retry
     * loop in downloadTs.
     */
    private volatile TsMemoryFile mDownloading = null;
    private volatile int mNextIndex; // 播放器当前要的ts, 下载从这里往后找
    /**
     * Set on give-up when the config asks for it. nextFile then returns nothing until
     * getMemoryStream or seekTo clears the flag.
     */
    private boolean mSuspended = false;
    private volatile boolean mLive = false;
    /**
     * True only for plain TS (no init segment, no decryption, no DRM). Only then are the first
     * byte and the 188-byte size checked.
     */
    private boolean mCheckSync = true;
    /**
     * Only-see filtering begins only after this reaches FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE.
     */
    private int mFinishedCount = 0;
    private boolean mDurationSent = false;
    private TsMemoryStream mPreloadStream = null;
    private volatile boolean mP2p = false;
    private volatile boolean mPcdn = false;
    private volatile int mP2pLastIndex = -1; // last ts index handed to the p2p engine, -1: not loaded
    private boolean mUsedExb = false;
    private volatile boolean mSaving = false; // vod ts are kept in the p2p cache (P2PCacheMgr.playing*)
    /**
     * Counts stalls after the first request. Once it reaches CARTON_COUNT_TO_STOP_PP2P, and the
     * stop switch is set, updatePlaylist turns p2p off.
     */
    private int mCartonCount = 0;
    private String mLastFailCdnIp = null;

    // player buffer = media time sent to the player - media time played since the last start/seek
    private boolean mRequested = false;
    /**
     * Last segment the player requested. markRequested compares against it to tell sequential
     * requests from jumps.
     */
    private int mLastRequest = -1;
    /**
     * Highest segment whose duration is already in mSentMs, so no segment is counted twice.
     */
    private int mCounted = -1;
    /**
     * Media time in ms handed to the player since the last start, jump or speed change.
     */
    private long mSentMs = 0;
    /**
     * Wall-clock start of the current accounting period. playedMs subtracts mLoadingMs and any
     * running loading time from the time since then.
     */
    private long mPlayStart = 0;
    private long mLoadingMs = 0;
    private long mLoadingSince = 0;
    private volatile boolean mLoading = false;
    /**
     * Number of sequential requests after a seek during which willDelaySending never throttles.
     */
    private int mDontDelay = 0;

    /**
     * Completion flag shared by an async attempt and watch. Both also use it as their monitor.
     */
    private static class Attempt {
        boolean done = false;
    }

    /**
     * Starts downloading at once from segment index. The thread ends only when stopCache sets
     * mExit.
     */
    public TsMemoryThread(int key, int index) {
        mM3u8Key = key;
        mNextIndex = index;
        mVideoIndex = createVideoIndex();
        mRedirectM3u8 = M3u8Data.getOriginalUri(key);
        // mVid and mQua come from the vid and type parameters of the original uri. An empty vid
        // turns off p2p-cache saving and fail-ip recording.
        mVid = ProxyUtils.findParam(mRedirectM3u8, "vid=", "&", true);
        mQua = ProxyUtils.findParam(mRedirectM3u8, "type=", "&", true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, TAG + "-" + key);
        // A daemon thread, so a download never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static int createVideoIndex() {
        return VIDEO_INDEX.incrementAndGet();
    }

    public static int getHistorySpeed() {
        // Clamped so that a bit rate above Integer.MAX_VALUE cannot wrap to a negative number.
        return (int) Math.min(HISTORY_SPEED, Integer.MAX_VALUE);
    }

    public static void setFullScreenStatus(boolean isFull) {
        FULL_SCREEN = isFull;
    }

    /**
     * 同一个vid之前的版本(清晰度)下载出错的cdn ip
     */
    public static String checkPreviousFailCdnIpWithSameVid(int key) {
        String vid = ProxyUtils.findParam(M3u8Data.getOriginalUri(key), "vid=", "&", true);
        synchronized (FAIL_CDN_IP) {
            // Returns null when the key's uri has no vid or no failure has been recorded for that
            // vid.
            return TextUtils.isEmpty(vid) ? null : FAIL_CDN_IP.get(vid);
        }
    }

    // ---------------------------------------------------------------- download loop

    private void runLoop() {
        if (PLg.isEnable()) PLg.d(TAG, "start download thread, key=" + mM3u8Key + "; start=" + mNextIndex + "; video=" + mVideoIndex);
        // Each pause goes through waitFor. Any notifyAll from a player call, status change or
        // recycle ends that pause early, so the loop reacts at once.
        while (!mExit) {
            try {
                HlsMediaPlaylist pl = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
                // No playlist yet: poll every 500 ms.
                if (pl == null || pl.segments == null) {
                    waitFor(500);
                    continue;
                }
                // The order matters. updatePlaylist refreshes mLive, mP2p and mRedirectM3u8 before
                // releasePlayed and nextFile use them.
                updatePlaylist(pl);
                releasePlayed();
                TsMemoryFile file = nextFile(pl);
                if (file == null) {
                    // Nothing to fetch (all done, suspended, failed or exited). Live lists grow,
                    // so they are polled twice as often as VOD.
                    waitFor(mLive ? 500 : 1000);
                    continue;
                }
                // 播放器没在等的ts, 没有可用内存时先不下载
                if (file.mTsIndex != mNextIndex && !TsMemoryPool.available() && !findMoreAvailableMemory()) {
                    synchronized (this) {
                        // nextFile had marked this file as in progress. Clearing it lets
                        // releasePlayed and findMoreAvailableMemory treat the file like any other
                        // while the loop waits.
                        if (mDownloading == file) mDownloading = null;
                    }
                    waitFor(1000);
                    continue;
                }
                downloadTs(file);
            } catch (Throwable e) {
                PLg.e(TAG, "download loop error, key=" + mM3u8Key, e);
                waitFor(1000);
            }
        }
        // Returns the pool blocks charged to this thread's video index once the loop has ended.
        TsMemoryPool.resetUsed(mVideoIndex);
        if (PLg.isEnable()) PLg.d(TAG, "exit download thread, key=" + mM3u8Key);
    }

    private void updatePlaylist(HlsMediaPlaylist pl) {
        if (!TextUtils.isEmpty(pl.getRealUrl())) {
            mRedirectM3u8 = pl.getRealUrl();
        }
        mLive = !pl.hasEndTag;
        // Saving into the p2p cache starts once: for VOD, with a vid, and not as super peer.
        // stopCache clears it again.
        if (!mSaving && !mLive && !TextUtils.isEmpty(mVid) && !isSuperPeer()) {
            mSaving = true;
            P2PCacheMgr.getInstance().playingStart(mVid, mQua, M3u8Data.getOriginalUri(mM3u8Key), pl.segments.size());
        }
        if (!mLive && !mDurationSent) { // 点播总时长(秒), 报一次
            mDurationSent = true;
            // The value is in seconds, e.g. 600000000 from getDurationUs gives 600.0.
            // mDurationSent makes sure it is sent once.
            LocalServerHelp.sendOnDuration(mM3u8Key, pl.getDurationUs() / 1000000.0);
        }
        mCheckSync = pl.initializationSegment == null && !M3u8Data.isNeedDecrypt(mM3u8Key)
                && TextUtils.isEmpty(M3u8Data.getDrmType(mM3u8Key));
        // As super peer p2p is always on. Otherwise the engine must be available and started, the
        // live or VOD switches for p2p and p2p data must be on, and p2p is dropped after too many
        // stalls while STOP_FETCH_PP2P_IF_CARTON is set.
        boolean p2p = isSuperPeer() || (P2pManager.getInstance().available() && ProxyP2pUtil.isPp2pStarted()
                && (mLive ? ProxyP2pUtil.isPp2pEnable() && ProxyP2pUtil.isPp2pDataEnable()
                        : ProxyP2pUtil.isVodPp2pEnable() && ProxyP2pUtil.isVodPp2pDataEnable() && ProxyP2pUtil.isStartLoadPP2PVod())
                && !(RuntimeConfig.STOP_FETCH_PP2P_IF_CARTON && mCartonCount >= RuntimeConfig.CARTON_COUNT_TO_STOP_PP2P));
        if (!p2p) {
            // Stopping resets mP2pLastIndex to -1, so when p2p returns the whole list is loaded
            // again through startLoad.
            stopP2pLoad();
        }
        mP2p = p2p;
        ProxyP2pUtil.startPcdn(mLive);
        // PCDN is used when it is enabled and started. For live it also needs PCDN_LIVE_SWITCH.
        mPcdn = ProxyP2pUtil.isPcdnEnable() && ProxyP2pUtil.isPcdnStarted(mLive) && (!mLive || RuntimeConfig.PCDN_LIVE_SWITCH);
        // 把ts列表交给p2p引擎, 直播时随列表更新
        int last = baseIndex(pl) + pl.segments.size() - 1;
        // The list goes to the engine on the first load. For live it goes again whenever the last
        // number changes. VOD is loaded only once.
        if (p2p && pl.segments.size() > 0 && last != mP2pLastIndex && (mP2pLastIndex < 0 || mLive)) {
            ArrayList<String> urls = new ArrayList<String>();
            for (HlsMediaPlaylist.Segment s : pl.segments) {
                urls.add(s.getUrl(mRedirectM3u8));
            }
            if (mP2pLastIndex < 0) {
                // The first load starts the engine at the segment the player wants.
                P2pManager.getInstance().startLoad(mRedirectM3u8, urls, mNextIndex, 0, false, false);
            } else {
                P2pManager.getInstance().updateLiveTsList(urls, last);
            }
            mP2pLastIndex = last;
        }
    }

    /**
     * 从播放器的位置往后找第一个没有下载完的ts
     */
    private TsMemoryFile nextFile(HlsMediaPlaylist pl) {
        int base = baseIndex(pl);
        int end = base + pl.segments.size();
        TsMemoryFile preload = preloadFile();
        FirstTsDownloader fd = FirstTsDownloader.hasPreload();
        // The preload file covers its index when it is finished or its downloader is still
        // running, so the loop does not fetch it a second time.
        boolean preloadCovers = preload != null && (preload.isDownloaded() || (fd != null && !fd.isFinished()));
        synchronized (this) {
            if (mSuspended || mExit) {
                return null;
            }
            if (mNextIndex < base) { // live: the player fell out of the window
                mNextIndex = base;
            }
            for (int idx = mNextIndex; idx < end; idx++) {
                TsMemoryFile file = mFiles.get(idx);
                // Downloaded, failed and preload-covered segments are skipped. Only-see never
                // skips mNextIndex, so the segment the player waits for is always fetched.
                if ((preloadCovers && preload.mTsIndex == idx) || (file != null && file.isDownloaded())
                        || mFailed.contains(idx) || (idx != mNextIndex && skipByOnlySee(idx))) {
                    continue;
                }
                // Files are created lazily, with the playlist-relative position in mRealTsIndex
                // and the absolute number as the map key.
                if (file == null) {
                    HlsMediaPlaylist.Segment seg = pl.segments.get(idx - base);
                    file = new TsMemoryFile(this, idx);
                    file.mRealTsIndex = idx - base;
                    file.mDurationMS = (int) (seg.durationUs * 1000);
                    file.tsUrl = seg.getUrl(mRedirectM3u8);
                    mFiles.put(idx, file);
                    // A stream the player opened before its file existed gets the file now, so it
                    // can read as data arrives.
                    for (TsMemoryStream s : mStreams) {
                        if (s.getFile() == null && s.getTsIndex() == idx) {
                            s.initFile(file);
                        }
                    }
                }
                // Set inside the lock, so getMemoryStream and abortUnless see the new target at
                // once.
                mDownloading = file;
                return file;
            }
        }
        return null;
    }

    private boolean skipByOnlySee(int idx) {
        // Applies only to VOD and only after enough segments have finished. Segments outside the
        // kept set are then skipped.
        return mOnlySee != null && !mLive && mFinishedCount >= RuntimeConfig.FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE
                && !mOnlySee.contains(idx);
    }

    /**
     * 下载一个ts直到完成, 放弃, 或者播放器不再需要它
     */
    private void downloadTs(final TsMemoryFile file) {
        boolean async = mLive ? RuntimeConfig.LIVE_USE_ASYNC_DOWNLOAD_TS : RuntimeConfig.USE_ASYNC_DOWNLOAD_TS;
        // Attempts repeat while the file is still the loop's target. A jump or forced-CDN drop
        // clears mDownloading and ends the loop.
        while (!mExit && mDownloading == file && !file.isDownloaded()) {
            // Captured before each attempt. A bump during the attempt makes its reads stop through
            // shouldContinue.
            final int timeoutIndex = file.mTimeoutIndex;
            if (async) {
                final Attempt attempt = new Attempt();
                // The attempt runs on a pool thread while this thread watches it. The finally
                // block wakes watch even when attempt throws.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            attempt(file, timeoutIndex);
                        } finally {
                            synchronized (attempt) {
                                attempt.done = true;
                                attempt.notifyAll();
                            }
                        }
                    }
                });
                watch(file, attempt);
            } else {
                attempt(file, timeoutIndex);
            }
            if (file.isDownloaded()) {
                int finished;
                synchronized (this) {
                    finished = ++mFinishedCount;
                    if (isSuperPeer() && mNextIndex <= file.mTsIndex) { // nobody plays it, count it as consumed
                        mNextIndex = file.mTsIndex + 1;
                    }
                }
                // 速度单位kb/s
                LocalServerHelp.sendOnNetSpeedStatus(mM3u8Key, (int) (HISTORY_SPEED / 1000), (int) (REAL_TIME_SPEED / 1000),
                        file.mTsIndex, segmentCount(), finished, file.mDownloadTime);
                break;
            }
            // A jump or exit leaves without counting a retry against the file.
            if (mExit || mDownloading != file) {
                break;
            }
            // p2p/pcdn tries have their own limits, only cdn failures use up the retry count
            if (file.mDataFrom == 0 || isSuperPeer()) {
                file.mRetryCount++;
            }
            // Any error flag (bad size, bad sync byte, write failure, chunked reply) gives up at
            // once. Otherwise the file is given up after more than RETRY_COUNT_WHEN_ERROR counted
            // failures: with a value of 3, the fourth one.
            if (file.mHasTsError != 0 || file.mRetryCount > RuntimeConfig.RETRY_COUNT_WHEN_ERROR) {
                giveUp(file);
                break;
            }
        }
        synchronized (this) {
            // Cleared only if no player call has already moved the target elsewhere.
            if (mDownloading == file) mDownloading = null;
        }
    }

    /**
     * 异步下载时监视进度: 长时间没有数据, 或播放器卡住等它时下载太慢, 就换CDN重试
     */
    private void watch(TsMemoryFile file, Attempt attempt) {
        long start = System.currentTimeMillis();
        int startSize = file.mDownloadedSize;
        long expect = file.mDurationMS > 0 ? file.mDurationMS : 10000L;
        // Segments of unknown length count as 10 s. For example, a 4000 ms segment with factor 2
        // and a 5000 ms floor gives max(8000, 5000) = 8000 ms without progress before switching.
        long toSwitch = Math.max((long) (RuntimeConfig.TIME_TO_SWITCH_IF_NO_BYTES * expect),
                RuntimeConfig.LEAST_TIME_TO_SWITCH_IF_NO_BYTES);
        synchronized (attempt) {
            while (!attempt.done) {
                try {
                    // Wakes every 100 ms to check again, or earlier when the attempt finishes.
                    attempt.wait(100);
                } catch (InterruptedException e) {
                }
                if (attempt.done) {
                    break;
                }
                // time spent waiting for memory is not the network's fault
                long cost = System.currentTimeMillis() - start - file.mWaitTimeForWrite;
                // Stalled means more than toSwitch ms have passed with less than 10 KiB of new
                // data since watch began.
                boolean stalled = cost > toSwitch && file.mDownloadedSize - startSize < 10 * 1024;
                // Slow applies only while the player is stalled waiting for exactly this segment
                // and the attempt has taken longer than DOWNLOAD_TS_COUNT_WHEN_LOADING segment
                // durations.
                boolean slow = mLoading && file.mTsIndex == mNextIndex
                        && cost > RuntimeConfig.DOWNLOAD_TS_COUNT_WHEN_LOADING * expect;
                if (mExit || mDownloading != file || stalled || slow) {
                    // The bump makes the attempt's reads stop and its listener report cancel. The
                    // switch counter rises only for a stall or slowness, not for an exit or jump.
                    ++file.mTimeoutIndex;
                    if (stalled || slow) {
                        ++file.mSwitchCdn;
                        if (PLg.isEnable()) PLg.d(TAG, "downloadTs: switch cdn, index=" + file.mTsIndex + "; cost=" + cost
                                + "; down=" + (file.mDownloadedSize - startSize) + "; slow=" + slow);
                    }
                    // watch returns without waiting for the abandoned attempt to end. That attempt
                    // notices the change through shouldContinue and closes its own stream.
                    break;
                }
            }
        }
    }

    /**
     * 一次下载尝试: 私有P2P有数据时从P2P读, 否则走PCDN/CDN(出错多次后用备用地址);
     * 已下载的部分保留, 下一次从mDownloadedSize续传
     */
    private void attempt(final TsMemoryFile file, final int timeoutIndex) {
        // A fresh info map for each attempt carries the report fields. It is stored on the file as
        // file.info once the source is settled.
        final Map<String, String> info = new HashMap<String, String>();
        HlsMediaPlaylist.Segment seg = M3u8Data.getTsInfo(mM3u8Key, file.mTsIndex);
        // The segment is read again from M3u8Data, so a changed playlist url is picked up. The
        // stored url is the fallback.
        String url = seg != null ? seg.getUrl(mRedirectM3u8) : file.tsUrl;
        // The main url is kept for the p2p lookup and CDN supply, even when a backup or PCDN url
        // replaces url.
        String cdnUrl = url;
        // After RETRY_COUNT_OF_MAIN_URL counted retries, the backup playlist's url is used if
        // there is one, and the listener asks for local DNS.
        boolean forceLocalDns = file.mRetryCount >= RuntimeConfig.RETRY_COUNT_OF_MAIN_URL;
        file.mBackup = false;
        if (forceLocalDns) {
            String backupUrl = ClientSocketHttpResponse.getTsRequestUrlFormBackupM3U8(mM3u8Key, file.mTsIndex);
            if (!TextUtils.isEmpty(backupUrl)) {
                url = backupUrl;
                file.mBackup = true;
            }
        }
        file.tsUrl = url;
        // Per-attempt state is reset. The source defaults to CDN (0) until p2p (2) or PCDN (3) is
        // chosen.
        file.mDataFrom = 0;
        file.mWaitTimeForWrite = 0;
        file.updateFirstCdnIp();
        info.put("pk_stat_type", "pk_ts_cache");
        info.put("seg_no", String.valueOf(file.mTsIndex));
        info.put("url", url);
        info.put("bk_url", String.valueOf(file.mBackup));
        info.put("retry_count", String.valueOf(file.mRetryCount));
        // Bytes already saved stay in memory. The attempt resumes from here.
        int offset = file.mDownloadedSize;
        // Encrypted segments skip the sync check, since their first byte is not plain TS.
        boolean checkSync = mCheckSync && (seg == null || seg.encryptionKeyAll == null);
        boolean forceCdn;
        synchronized (this) {
            forceCdn = mForceCdn.contains(file.mTsIndex);
        }
        InputStream in = null;
        TsMemoryHighStream high = null;
        HttpNetTool.HttpWrapper wrapper = null;
        boolean networking = false;
        long begin = System.currentTimeMillis();
        int readSize = 0;
        int start = 0;
        try {
            IP2p.ITsData p2pData = null;
            int p2pSize = 0;
            // p2p is tried when the file is not forced to CDN and either p2p is on for it within
            // its own try limit, or this is the super peer. Because of short-circuiting,
            // mTryPp2pCount rises only when mP2p is set and the file's p2p is not off.
            if (!forceCdn && ((mP2p && !file.mP2pOff && file.mTryPp2pCount++ <= RuntimeConfig.RETRY_COUNT_OF_PP2P) || isSuperPeer())) {
                p2pData = P2pManager.getInstance().getTsData(file.mTsIndex, cdnUrl);
                // A size of 0 means p2p has no data for this segment, and the attempt falls
                // through to PCDN or CDN.
                p2pSize = p2pData != null ? p2pData.getTsSize(RuntimeConfig.LONG_TIMEOUT_OF_PRIVATE_P2P) : 0;
            }
            if (p2pSize > 0) {
                file.mDataFrom = 2;
                info.put("pk_ts_from", "pp2p");
                info.put("ip", IP_P2P);
                // A rejected size sets E_DOWN_LENGTH, so downloadTs gives up after this return.
                if (!setFileSize(file, p2pSize, false)) {
                    return;
                }
                if (RuntimeConfig.CDN_P2P_SUPPLY_FLOW_SWITCH || RuntimeConfig.CDN_P2P_SUPPLY_LOW_MEMORY) {
                    // p2p主流, 跟不上时由CDN补充下载(TsCacheBufferMgr)
                    TsCacheBufferMgr.getInstance().resetTsCache(file);
                    in = high = new TsMemoryHighStream(this, null, p2pData, offset, file, true, true,
                            srcType() == HttpNetTool.SRC_TYPE.YOUKU);
                } else {
                    in = new TsMemoryP2pStream(p2pData, offset);
                }
                // The p2p stream is opened at the resume offset, so counting starts there.
                readSize = offset;
            } else if (isSuperPeer()) {
                if (PLg.isEnable()) PLg.d(TAG, "downloadTs: no p2p data for super peer, index=" + file.mTsIndex);
                // As super peer there is no CDN fallback. downloadTs counts this as a retry.
                return;
            } else {
                // PCDN has its own try limit and is used only when it returns a url different from
                // the CDN one. The counter rises only when PCDN is on for this file.
                if (mPcdn && !file.mPcdnOff && file.mTryPcdnCount++ <= RuntimeConfig.RETRY_COUNT_OF_PCDN) {
                    String pcdn = ProxyP2pUtil.getPCDNAddr(url, mLive);
                    if (!TextUtils.isEmpty(pcdn) && !pcdn.equals(url)) {
                        url = pcdn;
                        file.mDataFrom = 3;
                        info.put("pcdn_url", pcdn);
                    }
                }
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cache-Control", "no-cache,no-store");
                headers.put("Pragma", "no-cache");
                headers.put("Connection", "close");
                // Range is sent only when resuming and the host supports it. Otherwise the whole
                // body comes again and the write step skips the saved part.
                if (offset > 0 && supportRange(url)) {
                    headers.put("Range", "bytes=" + offset + "-");
                }
                if (TsMemoryManager.use302SchedulerIfNeed()) {
                    headers.put("Fun-X-Proto-Info", TsMemoryManager.getFun_X_Proto_Info(mM3u8Key, file.mSwitchCdn));
                }
                ProxyPreload.httpNetworking(true);
                // Recorded so that the finally block pairs httpNetworking(false) with this call.
                networking = true;
                if (RuntimeConfig.CDN_SNIFF_SWITCH) {
                    wrapper = HttpNetTool.sendMultiHttpRequest(url, headers,
                            new TsSniffDownloadListener(this, file, info, timeoutIndex, forceLocalDns), srcType());
                } else {
                    wrapper = HttpNetTool.sendHttpRequest(url, headers,
                            new TsDownloadListener(this, file, info, timeoutIndex, forceLocalDns), srcType());
                }
                // A cancel while connecting ends the attempt quietly, without a failure report.
                if (!shouldContinue(file, timeoutIndex)) {
                    return;
                }
                int rc = HttpNetTool.getResponseCode(wrapper);
                file.headerFields = HttpNetTool.getConnHeadFields(wrapper);
                info.put("res_code", String.valueOf(rc));
                info.put("pk_ts_from", file.mDataFrom == 3 ? "pcdn" : "cdn");
                if (TextUtils.isEmpty(file.cdnIp)) {
                    file.cdnIp = HttpNetTool.getIP(wrapper);
                }
                info.put("ip", String.valueOf(file.cdnIp));
                if (wrapper != null && !TextUtils.isEmpty(wrapper.getRedirectUrl())) {
                    file.tsUrl302 = wrapper.getRedirectUrl();
                    info.put("302url", file.tsUrl302);
                }
                if (!HttpNetTool.connIsSuccessful(wrapper)) {
                    if (file.mDataFrom == 3) {
                        // A failed PCDN reply turns PCDN off for this file, so the next attempt
                        // goes straight to CDN.
                        file.mPcdnOff = true;
                    }
                    // The segment kind 2 goes in the ten-thousands, so a 404 is reported as 20404.
                    fail(file, String.valueOf(ProxyConst.convertCode(2, rc)), info);
                    return;
                }
                int length = HttpNetTool.getLengthFromInputStream(wrapper);
                boolean ranged = rc == 206;
                // Error flag set here, so downloadTs gives up instead of retrying.
                if (length <= 0) { // chunked or unknown size cannot be served from memory
                    file.mHasTsError |= TsMemoryFile.E_DOWN_CHUNK;
                    fail(file, "100003", info);
                    return;
                }
                // A 206 body holds the rest of the segment: offset 100000 with length 50000 gives
                // 150000. Any other success carries the whole segment, and reading restarts at 0.
                if (!setFileSize(file, ranged ? offset + length : length, checkSync)) {
                    fail(file, "99786", info);
                    return;
                }
                readSize = ranged ? offset : 0;
                in = new BufferedInputStream(HttpNetTool.getInputStream(wrapper), ProxyConfig.IO_BUFFER_SIZE);
            }
            file.info = info;

            byte[] buf = new byte[ProxyConfig.IO_BUFFER_SIZE];
            start = readSize;
            int timeouts = 0;
            long readBegin = System.nanoTime();
            long lastData = System.currentTimeMillis();
            // Reading stops at the full size or as soon as the attempt is cancelled, the file is
            // recycled or the thread exits.
            while (readSize < file.mFileSize && shouldContinue(file, timeoutIndex)) {
                int ret;
                try {
                    ret = in.read(buf, 0, buf.length);
                } catch (SocketTimeoutException e) {
                    // Up to RETRY_COUNT_WHEN_TIMEOUT read timeouts are retried in place. The
                    // counter is never reset by later data, so the limit covers the whole attempt.
                    if (++timeouts <= RuntimeConfig.RETRY_COUNT_WHEN_TIMEOUT) {
                        continue;
                    }
                    throw e;
                }
                if (ret < 0) {
                    // End of stream before the full size leaves the file incomplete, and
                    // downloadTs tries again.
                    break;
                }
                long now = System.currentTimeMillis();
                if (ret == 0) { // p2p has no data yet
                    // When p2p stays empty longer than CDN_SUPPLY_FLOW_TIMEOUT, p2p is turned off
                    // for this file and the next attempt goes to PCDN or CDN.
                    if (now - lastData > RuntimeConfig.CDN_SUPPLY_FLOW_TIMEOUT) {
                        file.mP2pOff = true;
                        break;
                    }
                    if (high != null && RuntimeConfig.CDN_SUPPLY_FLOW_TRIGGER) {
                        high.readContentToStreamSupply(cdnUrl, mLive, mVid, mQua, false);
                    }
                    continue;
                }
                lastData = now;
                // MPEG-TS data starts with the sync byte 0x47. Bad p2p data only turns p2p off
                // when FORCE_CDN_IF_INVALID_FIRST_BYTE is set; in every other case the error flag
                // makes downloadTs give up.
                if (readSize == 0 && checkSync && buf[0] != 0x47) {
                    PLg.e(TAG, "downloadTs: not ts data, index=" + file.mTsIndex + "; from=" + file.mDataFrom);
                    if (file.mDataFrom == 2 && RuntimeConfig.FORCE_CDN_IF_INVALID_FIRST_BYTE) {
                        file.mP2pOff = true;
                    } else {
                        file.mHasTsError |= TsMemoryFile.E_DOWN_N_47;
                    }
                    break;
                }
                // a stream that restarted from 0 skips what is already saved
                if (readSize + ret > file.mDownloadedSize) {
                    // For example, with readSize 0, mDownloadedSize 3000 and ret 4096, skip is
                    // 3000, and 1096 bytes are written at position 3000.
                    int skip = Math.max(0, file.mDownloadedSize - readSize);
                    int written = file.write(mVideoIndex, buf, skip, ret - skip, timeoutIndex, readSize + skip);
                    if (written < 0) {
                        // -1 and -2 map to their own flags, and any other negative value maps to
                        // E_WRITE_3. Each of them makes downloadTs give up.
                        file.mHasTsError |= written == -1 ? TsMemoryFile.E_WRITE_1
                                : (written == -2 ? TsMemoryFile.E_WRITE_2 : TsMemoryFile.E_WRITE_3);
                        break;
                    }
                    if (written != ret - skip) {
                        // A short write ends the read loop without an error flag.
                        break;
                    }
                }
                readSize += ret;
                if (file.mDataFrom == 2) {
                    file.mSizeFromPp2p += ret;
                } else if (file.mDataFrom == 3) {
                    file.mSizeFromPcdn += ret;
                }
                // Time spent waiting for memory is in ms, so it is scaled to ns before being taken
                // out of the elapsed time.
                long cost = System.nanoTime() - readBegin - file.mWaitTimeForWrite * 1000000L;
                if (cost > 0 && (cost > 100 * 1000000L || readSize - start > 200 * 1024 || readSize == file.mFileSize)) {
                    // Updated after 100 ms, after 200 KiB, or at the end. For example, 204800
                    // bytes in 500 ms gives 204800 × 8 × 10^9 / 5×10^8 = 3276800 bit/s.
                    REAL_TIME_SPEED = (readSize - start) * 8L * 1000000000L / cost;
                }
            }
            if (file.isDownloaded()) {
                // Waiting for memory is not counted in the download time.
                long end = System.currentTimeMillis() - file.mWaitTimeForWrite;
                file.mDownloadTime = (int) (end - begin);
                info.put("req_time", String.valueOf(end - begin));
                info.put("duration", String.valueOf(file.mDurationMS));
                info.put("content_length", String.valueOf(file.mFileSize));
                info.put("succ", "1");
                info.put("pk_extra", "99760");
                LocalServerHelp.sendOnTsInfo(mM3u8Key, ErrorCode.PROXY_TS_REQ_OK, "99760", info);
                if (file.mDataFrom != 2 && end > begin && readSize > start) {
                    // For example, 500000 bytes in 1000 ms gives 4000000 bit/s. With an old mean
                    // of 2000000 the new mean is (6000000 + 4000000) / 4 = 2500000.
                    long bits = (readSize - start) * 8000L / (end - begin);
                    HISTORY_SPEED = HISTORY_SPEED > 0 ? (HISTORY_SPEED * 3 + bits) / 4 : bits;
                    // Download time over segment duration, scaled by the playback speed. For
                    // example, 3000 ms for a 6000 ms segment at 1× is 0.5. Above
                    // SLOW_DOWNLOAD_SPEED the ip is reported as slow, with the redirect ip
                    // preferred.
                    float ratio = (end - begin) * RuntimeConfig.SPEED_MULTIPLIER / Math.max(1, file.mDurationMS);
                    if (ratio > RuntimeConfig.SLOW_DOWNLOAD_SPEED) {
                        HttpNetTool.notifySlowIp(TextUtils.isEmpty(file.cdn302Ip) ? file.cdnIp : file.cdn302Ip, 1);
                    }
                }
                if (PLg.isEnable()) PLg.d(TAG, "downloadTs: finished " + file + "; from=" + file.mDataFrom + "; cost=" + (end - begin));
            }
        } catch (Throwable e) {
            // SocketException is checked before IOException because it is a subclass. Each code is
            // numeric, so parseInt below always succeeds.
            String code = e instanceof SocketTimeoutException ? "99762"
                    : (e instanceof SocketException ? "99763" : (e instanceof IOException ? "99764" : "99761"));
            info.put("err_msg", "downloadTs_exception " + e);
            fail(file, code, info);
            LocalServerHelp.sendOnNetException(mM3u8Key, ErrorCode.PROXY_TS_REQ_ERROR, code, e instanceof Exception ? (Exception) e : null,
                    Integer.parseInt(code), file.cdnIp, file.mTsIndex, segmentCount(), mFinishedCount, (int) (HISTORY_SPEED / 1000),
                    (int) (REAL_TIME_SPEED / 1000), file.mFileSize, file.mDownloadedSize, url, info);
            PLg.e(TAG, "downloadTs exception, index=" + file.mTsIndex, e);
        } finally {
            // Runs on every path, including the early returns: the stream is closed, the request
            // is cancelled and the networking mark is undone.
            ProxyUtils.safeClose(in);
            HttpNetTool.cancel(wrapper);
            if (networking) {
                ProxyPreload.httpNetworking(false);
            }
        }
    }

    /**
     * 第一次拿到文件大小时检查: ts要是188字节的整数倍, 内存池至少要能放下1.5个
     */
    private boolean setFileSize(TsMemoryFile file, int size, boolean checkPacket) {
        if (file.mFileSize < 0) {
            // The size is taken only once. Later attempts and resumes keep the first size, even if
            // a server reports another.
            file.mFileSize = size;
        }
        if (checkPacket && file.mFileSize % 188 != 0) {
            file.mHasTsError |= TsMemoryFile.E_DOWN_LENGTH;
            PLg.e(TAG, "invalid ts size=" + file.mFileSize + ", index=" + file.mTsIndex);
            return false;
        }
        // The pool must be able to hold 1.5 segments. For example, a 2000000-byte segment needs a
        // capacity of at least 3000000.
        if ((long) file.mFileSize * 3 / 2 > TsMemoryPool.finalCapability()) {
            file.mHasTsError |= TsMemoryFile.E_DOWN_LENGTH;
            PLg.e(TAG, "available memory size should be " + ((long) file.mFileSize * 3 / 2) + " at least");
            return false;
        }
        return true;
    }

    private void fail(TsMemoryFile file, String code, Map<String, String> info) {
        // fail records the code and reports it but sets no error flag. Whether to retry or give up
        // is left to downloadTs.
        file.mErrorCode = code;
        info.put("succ", "0");
        info.put("pk_extra", code);
        file.info = info;
        LocalServerHelp.sendOnNotifyInfo(mM3u8Key, ErrorCode.PROXY_NOTIFY_INFO, code, info);
    }

    /**
     * 重试用完: 读这个ts的流报错, 记下出错的ip, 下载往后走(或按配置暂停到播放器再次请求)
     */
    private void giveUp(TsMemoryFile file) {
        // The ip blamed is the p2p marker for p2p data. Otherwise it is the redirect ip, falling
        // back to the first cdn ip, and then to IP_UNKNOWN.
        String ip = file.mDataFrom == 2 ? IP_P2P : (TextUtils.isEmpty(file.cdn302Ip) ? file.cdnIp : file.cdn302Ip);
        if (TextUtils.isEmpty(ip)) {
            ip = IP_UNKNOWN;
        }
        String code = file.mErrorCode != null ? file.mErrorCode : "99761";
        ArrayList<TsMemoryStream> readers = new ArrayList<TsMemoryStream>();
        synchronized (this) {
            mLastFailCdnIp = ip;
            // The file is removed only if the map still holds this same object, because a
            // re-request may already have put a new one there.
            if (mFiles.get(file.mTsIndex) == file) {
                mFiles.remove(file.mTsIndex);
            }
            mFailed.add(file.mTsIndex);
            mSuspended = RuntimeConfig.SUSPEND_DOWNLOAD_WHEN_REQUEST_ERROR_TS;
            // Readers are collected under the lock and marked after it is released.
            for (TsMemoryStream s : mStreams) {
                if (s.getTsIndex() == file.mTsIndex) readers.add(s);
            }
        }
        if (!TextUtils.isEmpty(mVid) && !IP_P2P.equals(ip) && !IP_UNKNOWN.equals(ip)) {
            synchronized (FAIL_CDN_IP) {
                FAIL_CDN_IP.put(mVid, ip);
            }
        }
        Map<String, String> info = file.info;
        info.put("succ", "0");
        info.put("pk_extra", code);
        for (TsMemoryStream s : readers) {
            s.markError(code, info);
        }
        LocalServerHelp.sendOnTsInfo(mM3u8Key, ErrorCode.PROXY_TS_REQ_RES_NO_OK, code, info);
        PLg.e(TAG, "downloadTs: give up " + file + "; code=" + code + "; ip=" + ip);
        // The memory is freed after the readers have been told of the error.
        file.recycle();
    }

    // ---------------------------------------------------------------- memory

    /**
     * 按播放位置回收已经播放过的ts, 保留最近的几个
     */
    private void releasePlayed() {
        ArrayList<TsMemoryFile> drop = new ArrayList<TsMemoryFile>();
        int limit;
        synchronized (this) {
            for (int i = mStreams.size() - 1; i >= 0; i--) {
                // Ended streams are pruned first, so isReading below sees only active readers.
                if (mStreams.get(i).isEnd()) mStreams.remove(i);
            }
            // For example, with the player at 20 and a keep count of 3, segments below 17 are
            // released unless one is being downloaded or read.
            limit = mNextIndex - (mP2p ? RuntimeConfig.KEEP_TS_COUNT_IF_PRIVATE_P2P : RuntimeConfig.KEEP_TS_COUNT_BEFORE_RELEASE);
            for (int i = 0; i < mFiles.size(); i++) {
                TsMemoryFile f = mFiles.valueAt(i);
                if (f.mTsIndex < limit && f != mDownloading && !isReading(f)) drop.add(f);
            }
            for (TsMemoryFile f : drop) {
                mFiles.remove(f.mTsIndex);
            }
        }
        for (TsMemoryFile f : drop) {
            f.recycle();
        }
        TsMemoryFile preload = preloadFile();
        if (preload != null && preload.mTsIndex < limit) {
            // A preload file that has fallen behind the limit is cleared the same way.
            FirstTsDownloader.clear(mM3u8Key, 0);
        }
    }

    /**
     * 内存池没有空闲块时由TsMemoryFile.write调用: 先回收已播放的ts, 再回收正在下载的ts之后的
     * (跳转留下的), 私有P2P贪婪模式下把已下载的后续ts移到磁盘(ExtendedBuffer)
     */
    public boolean findMoreAvailableMemory() {
        TsMemoryFile victim;
        TsMemoryFile played = null; // oldest before the player
        TsMemoryFile beyond = null; // farthest after the ts being downloaded
        TsMemoryFile spill = null;  // farthest downloaded one in between
        synchronized (this) {
            TsMemoryFile d = mDownloading;
            int after = d != null ? d.mTsIndex : Integer.MAX_VALUE;
            for (int i = 0; i < mFiles.size(); i++) {
                TsMemoryFile f = mFiles.valueAt(i);
                // The file in progress, files with an empty mSmall, and files being read are never
                // chosen.
                if (f == d || f.mSmall.isEmpty() || isReading(f)) {
                    continue;
                }
                if (f.mTsIndex < mNextIndex) {
                    if (played == null || f.mTsIndex < played.mTsIndex) played = f;
                } else if (f.mTsIndex > after) {
                    if (beyond == null || f.mTsIndex > beyond.mTsIndex) beyond = f;
                } else if (f.isDownloaded() && f.tsFilePath == null && (spill == null || f.mTsIndex > spill.mTsIndex)) {
                    spill = f;
                }
            }
            // Played segments go first, the oldest one, then the farthest segment past the
            // download. For example, with the player at 10 and 12 downloading, files 5, 8, 11, 15
            // and 18 give 5; without 5 and 8 the choice is 18.
            victim = played != null ? played : beyond;
            if (victim != null) {
                mFiles.remove(victim.mTsIndex);
            }
        }
        if (victim != null) {
            if (PLg.isEnable()) PLg.d(TAG, "release memory of " + victim + " for downloading");
            victim.recycle();
            return true;
        }
        // The fallback is to move a downloaded segment between the player and the download to the
        // extended buffer, only with p2p and greedy mode. mUsedExb makes stopCache release that
        // buffer.
        if (spill != null && mP2p && RuntimeConfig.canGreedier() && spill.saveToExtend(mVideoIndex, true)) {
            mUsedExb = true;
            return true;
        }
        return false;
    }

    public void onBeforeTsFileRecycled(TsMemoryFile file) {
        boolean reading;
        synchronized (this) {
            // The file leaves the map before its memory goes, so no new stream can pick it up.
            if (mFiles.get(file.mTsIndex) == file) {
                mFiles.remove(file.mTsIndex);
            }
            // After exit no stream counts as reading, so nothing is delayed.
            reading = !mExit && isReading(file);
        }
        if (reading) { // 还在发送, 10秒后再释放内存
            file.delayRecycle(true);
        }
        if (mSaving && file.isDownloaded()) { // 释放前存入p2p缓存
            P2PCacheMgr.getInstance().playingSave(mVid, mQua, file);
        }
        // A non-null tsFilePath means the data was moved to the extended buffer. That space is
        // returned along with the file.
        if (file.tsFilePath != null) {
            ExtendedBuffer.release(mVideoIndex, file, file.mFileSize);
        }
    }

    public void onAfterTsFileRecycled(TsMemoryFile file) {
        synchronized (this) { // wakes writers waiting for memory
            notifyAll();
        }
    }

    /**
     * Callers hold the lock, since it walks mStreams.
     */
    private boolean isReading(TsMemoryFile file) {
        for (TsMemoryStream s : mStreams) {
            if (s.getFile() == file && !s.isEnd()) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- streams and player

    /**
     * 播放器请求第tsIndex个ts: 已在内存的直接封装, 否则下载跳到这里, 流等到数据到来。
     * justStartDownload只在播放器还没请求过时设定下载起点
     */
    public TsMemoryStream getMemoryStream(int tsIndex, boolean playing, boolean justStartDownload) {
        TsMemoryFile preload = preloadFile();
        TsMemoryStream stream;
        synchronized (this) {
            TsMemoryFile file = mFiles.get(tsIndex);
            // A preload file for this index is served directly instead of downloading the segment
            // again.
            if (file == null && preload != null && preload.mTsIndex == tsIndex) {
                file = preload;
            }
            // The size is -1 while unknown. The stream waits for its file to be attached by
            // nextFile.
            stream = new TsMemoryStream(this, tsIndex, file != null ? file.mFileSize : -1, file);
            // justStartDownload only sets where downloading begins, and only before the first real
            // request. It registers no stream and touches no accounting.
            if (justStartDownload) {
                if (!mRequested) {
                    mNextIndex = tsIndex;
                }
            } else {
                // markRequested reads mLastRequest before it changes, so it must run before the
                // other updates.
                markRequested(tsIndex);
                mNextIndex = tsIndex;
                mSuspended = false;
                // Asking for a failed segment again lets it be retried.
                mFailed.remove(tsIndex);
                abortUnless(tsIndex, file);
                mStreams.add(stream);
            }
            // Wakes the loop so it moves to the new index without waiting out its pause.
            notifyAll();
        }
        if (PLg.isEnable()) PLg.d(TAG, "getMemoryStream: key=" + mM3u8Key + "; index=" + tsIndex + "; playing=" + playing
                + "; justStart=" + justStartDownload + "; stream=" + stream);
        return stream;
    }

    // the download of another ts stops when the wanted one is not in memory yet
    private void abortUnless(int tsIndex, TsMemoryFile wanted) {
        TsMemoryFile d = mDownloading;
        // The current download is dropped only when it is another segment and the wanted one is
        // not already complete in memory.
        if (d != null && d.mTsIndex != tsIndex && (wanted == null || !wanted.isDownloaded())) {
            ++d.mTimeoutIndex;
            mDownloading = null;
        }
    }

    private void markRequested(int index) {
        long now = System.currentTimeMillis();
        // For example, with a last request of 5, a request for 6 is sequential, while 5 again, 4
        // or 8 is a jump that restarts buffer accounting.
        if (!mRequested || index < mLastRequest || index > mLastRequest + 1) { // start or jump
            if (mRequested) mDontDelay = RuntimeConfig.DONT_DELAY_COUNT_AFTER_SEEK;
            mSentMs = 0;
            mPlayStart = now;
            mLoadingMs = 0;
            mLoadingSince = now;
            // Setting mCounted to index - 1 lets the requested segment be counted once it is sent.
            mCounted = index - 1;
        } else if (index == mLastRequest + 1) {
            // A sequential request proves the previous segment was consumed, so its duration is
            // added if it was not counted yet.
            addSent(mLastRequest);
            if (mDontDelay > 0) mDontDelay--;
        }
        mRequested = true;
        mLastRequest = index;
    }

    private void addSent(int index) {
        if (index > mCounted) {
            HlsMediaPlaylist.Segment seg = M3u8Data.getTsInfo(mM3u8Key, index);
            mSentMs += seg != null ? (long) (seg.durationUs * 1000) : 0;
            mCounted = index;
        }
    }

    public synchronized void sendStreamResult(int tsIndex, boolean succ) {
        // Only the latest request adds its duration. A result for an older segment just wakes the
        // loop.
        if (succ && tsIndex == mLastRequest) {
            addSent(tsIndex);
        }
        if (PLg.isEnable()) PLg.d(TAG, "sendStreamResult: index=" + tsIndex + "; succ=" + succ + "; buffer=" + bufferMs(false));
        notifyAll(); // the loop releases what was played
    }

    public void seekTo(int newPosition) {
        int index = indexAt(newPosition);
        // A position outside the playlist is ignored.
        if (index < 0) {
            return;
        }
        ArrayList<TsMemoryStream> close = new ArrayList<TsMemoryStream>();
        synchronized (this) {
            mNextIndex = index;
            // Buffer accounting restarts at the next request, and justStartDownload may set the
            // start again.
            mRequested = false;
            mSuspended = false;
            mFailed.clear();
            mDontDelay = RuntimeConfig.DONT_DELAY_COUNT_AFTER_SEEK;
            abortUnless(index, mFiles.get(index));
            if (RuntimeConfig.CLOSE_TS_WHEN_SEEK) {
                for (TsMemoryStream s : mStreams) {
                    // With the seek switch on, streams of other segments are closed. Streams that
                    // finished sending are spared unless CLOSE_FINISHED_TS_WHEN_SEEK is set.
                    if (s.getTsIndex() != index && (RuntimeConfig.CLOSE_FINISHED_TS_WHEN_SEEK || !s.isSent())) close.add(s);
                }
                mStreams.removeAll(close);
            }
            notifyAll();
        }
        for (TsMemoryStream s : close) {
            // Closing happens outside the lock, and close errors are ignored.
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        // The p2p engine follows only when a list was loaded.
        if (mP2pLastIndex >= 0) {
            P2pManager.getInstance().seekTo(index, 0);
        }
        if (PLg.isEnable()) PLg.d(TAG, "seekTo: ms=" + newPosition + "; index=" + index + "; closed=" + close.size());
    }

    /**
     * 只看片段: 只下载与[positions[i], positions[i]+durations[i])(毫秒)有交集的ts
     */
    public void onlySee(int[] positions, int[] durations) {
        HlsMediaPlaylist pl = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
        if (pl == null || pl.segments == null) {
            return;
        }
        HashSet<Integer> set = new HashSet<Integer>();
        int base = baseIndex(pl);
        for (int i = 0; positions != null && durations != null && i < pl.segments.size(); i++) {
            HlsMediaPlaylist.Segment s = pl.segments.get(i);
            long start = (long) (s.relativeStartTimeUs * 1000);
            long end = start + (long) (s.durationUs * 1000);
            for (int j = 0; j < positions.length && j < durations.length; j++) {
                // Overlap test on half-open ranges. For example, a segment spanning 6000–12000 ms
                // and a range starting at 10000 ms for 5000 ms overlap, so the segment is kept.
                if (start < (long) positions[j] + durations[j] && end > positions[j]) {
                    set.add(base + i);
                    break;
                }
            }
        }
        synchronized (this) {
            // An empty result clears the restriction instead of skipping everything.
            mOnlySee = set.isEmpty() ? null : set;
            notifyAll();
        }
        if (PLg.isEnable()) PLg.d(TAG, "onlySee: key=" + mM3u8Key + "; ts=" + set);
    }

    public void notifyLoadingStarted(boolean force) {
        synchronized (this) {
            if (!mLoading) {
                mLoading = true;
                mLoadingSince = System.currentTimeMillis();
                // Only the first notification of a stall counts, and only after the player has
                // requested data.
                if (mRequested) mCartonCount++;
            }
            notifyAll();
        }
        if (PLg.isEnable()) PLg.d(TAG, "notifyLoadingStarted: force=" + force + "; carton=" + mCartonCount);
    }

    public void notifyLoadingFinished(boolean force) {
        synchronized (this) {
            if (mLoading) {
                mLoading = false;
                // The stall time is banked so that playedMs leaves it out.
                mLoadingMs += System.currentTimeMillis() - mLoadingSince;
            }
        }
        if (PLg.isEnable()) PLg.d(TAG, "notifyLoadingFinished: force=" + force);
    }

    /**
     * 点播限速: 播放器不卡、不在刚跳转后, 且缓冲已够(小窗播放时按较小的缓冲)时, 放慢发送
     */
    public boolean willDelaySending(int tsIndex, int offset) {
        if (mExit || mLive || !RuntimeConfig.isLimitSpeedOnVodEnable()) {
            return false;
        }
        synchronized (this) {
            if (mLoading || mDontDelay > 0 || !mRequested) {
                return false;
            }
            // For example, with 40000 ms buffered and a threshold of 30000, sending is slowed.
            return bufferMs(false) >= (FULL_SCREEN ? RuntimeConfig.PLAYER_BUFFER_VOD_AS_ENOUGH : RuntimeConfig.PLAYER_BUFFER_LIVE_AS_ENOUGH);
        }
    }

    public boolean isFastDownloaded() {
        // HISTORY_SPEED is in bit/s, so this compares kbit/s.
        return HISTORY_SPEED / 1000 >= RuntimeConfig.FAST_DOWNLOAD_SPEED;
    }

    public synchronized long caculatePlayerBufferLocked() {
        return bufferMs(false);
    }

    /**
     * 加上正在发送的ts已发出的部分
     */
    public synchronized long caculateRealPlayerBuffer() {
        return bufferMs(true);
    }

    private long bufferMs(boolean withSending) {
        if (!mRequested) {
            return 0;
        }
        // For example, with 30000 ms sent and 12000 ms played at 1×, the buffer is 18000 ms.
        long buffer = mSentMs - (long) (playedMs(System.currentTimeMillis()) * RuntimeConfig.SPEED_MULTIPLIER);
        // For example, if 500000 of 1000000 bytes of a 6000 ms segment have been sent, 3000 ms is
        // added.
        if (withSending && mLastRequest > mCounted) {
            for (TsMemoryStream s : mStreams) {
                TsMemoryFile f = s.getFile();
                if (s.getTsIndex() == mLastRequest && f != null && f.mFileSize > 0) {
                    buffer += (long) f.mDurationMS * s.getSentCount() / f.mFileSize;
                    break;
                }
            }
        }
        return buffer > 0 ? buffer : 0;
    }

    // media time played since the last start/seek, loading excluded
    private long playedMs(long now) {
        // For example, 20000 ms since the start with 3000 ms of past loading and 1000 ms of
        // current loading gives 16000 ms.
        return now - mPlayStart - mLoadingMs - (mLoading ? now - mLoadingSince : 0);
    }

    /**
     * 倍速改变前调用(参数是原来的倍速): 按原倍速结算已播放的时间
     */
    public synchronized void speedMultiplierChanged(float speed) {
        if (mRequested) {
            long now = System.currentTimeMillis();
            // Time played so far is charged at the old speed before the clock restarts. For
            // example, 10000 ms at 2× takes 20000 ms off mSentMs.
            mSentMs -= (long) (playedMs(now) * speed);
            mPlayStart = now;
            mLoadingMs = 0;
            mLoadingSince = now;
        }
    }

    public void setInfoCallback(PlayerProxyPlugin.PlayerInfoCallback cb) {
        // PlayerInfoCallback has no members: there is nothing to keep or call
    }

    public synchronized void setPreloadStream(TsMemoryStream stream) {
        mPreloadStream = stream;
    }

    /**
     * 数据校验出错: 丢掉这个ts, 以后只从CDN下载它
     */
    public void forceCDNForErrorByte(int tsIndex, boolean fromPlayer) {
        TsMemoryFile file;
        synchronized (this) {
            // Recorded before the file is dropped, so the next attempt for this index skips p2p.
            mForceCdn.add(tsIndex);
            file = mFiles.get(tsIndex);
            if (file != null) {
                mFiles.remove(tsIndex);
                // The bump stops any read still writing into this file.
                ++file.mTimeoutIndex;
                if (mDownloading == file) mDownloading = null;
            }
            notifyAll();
        }
        PLg.e(TAG, "force cdn for error data, index=" + tsIndex + "; player=" + fromPlayer + "; file=" + file);
        if (file != null) {
            file.recycle();
        }
    }

    public synchronized TsMemoryFile findErrorTsForTest(int index) {
        return mFiles.get(index);
    }

    // ---------------------------------------------------------------- p2p / pcdn changes (applied by the loop)

    public void p2pStatusChanged(boolean started) {
        changed("p2p", started);
    }

    public void vodP2pStatusChanged(boolean started) {
        changed("vod p2p", started);
    }

    public void fetchP2pDataChanged(boolean started) {
        changed("p2p data", started);
    }

    public void fetchVodP2pDataChanged(boolean started) {
        changed("vod p2p data", started);
    }

    public void pcdnStatusChanged(boolean started) {
        changed("pcdn", started);
    }

    public void p2pCartonInfoChanged() {
        changed("p2p carton", RuntimeConfig.STOP_FETCH_PP2P_IF_CARTON);
    }

    public void restartPp2pByAccs() {
        // The engine's list is dropped, so the next pass loads it again from the player's
        // position.
        stopP2pLoad();
        changed("restart p2p", true);
    }

    private synchronized void changed(String what, boolean on) {
        if (PLg.isEnable()) PLg.d(TAG, what + " changed=" + on + "; key=" + mM3u8Key);
        // Each notification only logs and wakes the loop. updatePlaylist picks up the new p2p and
        // pcdn state on the next pass.
        notifyAll();
    }

    // ---------------------------------------------------------------- state and queries

    public void stopCache() {
        ArrayList<TsMemoryFile> files = new ArrayList<TsMemoryFile>();
        TsMemoryStream preload;
        synchronized (this) {
            // Only the first call does the work. Later calls return at once.
            if (mExit) {
                return;
            }
            mExit = true;
            for (int i = 0; i < mFiles.size(); i++) {
                files.add(mFiles.valueAt(i));
            }
            mFiles.clear();
            mStreams.clear();
            mDownloading = null;
            preload = mPreloadStream;
            mPreloadStream = null;
            notifyAll();
        }
        for (TsMemoryFile f : files) {
            // Each bump stops in-flight reads before the memory is recycled.
            ++f.mTimeoutIndex;
            f.recycle();
        }
        stopP2pLoad();
        if (preload != null) {
            // The preload stream is closed with clear-on-close set, and FirstTsDownloader is
            // cleared just after.
            preload.markClearOnClose();
            try {
                preload.close();
            } catch (IOException e) {
            }
        }
        FirstTsDownloader.clear(mM3u8Key, 0);
        if (mSaving) {
            P2PCacheMgr.getInstance().playingClear(mVid, mQua);
        }
        if (mUsedExb) {
            ExtendedBuffer.release(mVideoIndex);
        }
        if (PLg.isEnable()) PLg.d(TAG, "stopCache: key=" + mM3u8Key + "; released=" + files.size());
    }

    public boolean isExit() {
        return mExit;
    }

    /**
     * 0 未开始播放, 1 播放, 2 卡顿加载, 3 已停止
     */
    public synchronized int getState() {
        // Exit wins over loading, and loading wins over playing.
        return mExit ? STATE_EXIT : (mLoading ? STATE_LOADING : (mRequested ? STATE_PLAYING : STATE_INIT));
    }

    public boolean shouldContinue(int tsIndex) {
        // True while the loop still targets this segment and the thread has not exited.
        TsMemoryFile d = mDownloading;
        return !mExit && d != null && d.mTsIndex == tsIndex;
    }

    public boolean shouldContinue(TsMemoryFile file, int timeoutIndex) {
        // An attempt continues only while the thread runs, the file is not recycled, and no one
        // has bumped its timeout index.
        return !mExit && !file.mRecycled && file.mTimeoutIndex == timeoutIndex;
    }

    /**
     * @param pos 播放位置, 微秒
     */
    public JSONObject getTsInfo(long pos) {
        // The position is converted from microseconds to the milliseconds that indexAt takes.
        int index = indexAt((int) (pos / 1000));
        return index < 0 ? null : getTsInfoWithIndex(index);
    }

    public JSONObject getTsInfoWithIndex(int tsIndex) {
        HlsMediaPlaylist.Segment seg = M3u8Data.getTsInfo(mM3u8Key, tsIndex);
        if (seg == null) {
            return null;
        }
        TsMemoryFile file;
        synchronized (this) {
            file = mFiles.get(tsIndex);
        }
        // The download fields are added only when the segment has a file in memory. A JSON failure
        // gives null.
        try {
            JSONObject json = new JSONObject();
            json.put("index", tsIndex);
            json.put("url", seg.getUrl(mRedirectM3u8));
            json.put("duration", seg.durationUs);
            json.put("startTime", seg.relativeStartTimeUs);
            if (file != null) {
                json.put("size", file.mFileSize);
                json.put("downloaded", file.mDownloadedSize);
                json.put("cdnIp", file.cdnIp);
                json.put("from", file.mDataFrom);
                json.put("retry", file.mRetryCount);
                json.put("downloadTime", file.mDownloadTime);
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param position 播放位置, 毫秒; 该位置的ts出过错时给它的ip, 否则给最近一次出错的ip
     */
    public String getLastFailCdnIp(long position) {
        int index = indexAt((int) position);
        synchronized (this) {
            TsMemoryFile file = index >= 0 ? mFiles.get(index) : null;
            if (file != null && file.mErrorCode != null) {
                // The same ip choice as giveUp, except that the redirect ip is not used here.
                return file.mDataFrom == 2 ? IP_P2P : (TextUtils.isEmpty(file.cdnIp) ? IP_UNKNOWN : file.cdnIp);
            }
            return mLastFailCdnIp;
        }
    }

    // ---------------------------------------------------------------- helpers

    private int segmentCount() {
        HlsMediaPlaylist pl = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
        return pl != null && pl.segments != null ? pl.segments.size() : 0;
    }

    private void stopP2pLoad() {
        // Only stops the engine when a list was loaded, and marks it as unloaded.
        if (mP2pLastIndex >= 0) {
            P2pManager.getInstance().stopLoad();
            mP2pLastIndex = -1;
        }
    }

    private boolean isSuperPeer() {
        return mM3u8Key == M3U8KEY_AS_SUPER_PEER;
    }

    // live ts numbers start at the media sequence, vod ones at 0 (as the local m3u8 numbers them)
    private static int baseIndex(HlsMediaPlaylist pl) {
        return pl != null && pl.mediaSequence > 0 && !pl.hasEndTag ? pl.mediaSequence : 0;
    }

    // the ts number that holds the position (ms), -1 if none
    private int indexAt(int ms) {
        HlsMediaPlaylist pl = M3u8Data.getHlsMediaPlaylist(mM3u8Key);
        // M3u8Data gives the playlist-relative position. Adding the base turns it into the
        // absolute number used as the map key.
        int seg = M3u8Data.getStartSegNo(ms, pl);
        return seg < 0 ? -1 : seg + baseIndex(pl);
    }

    private TsMemoryFile preloadFile() {
        FirstTsDownloader fd = FirstTsDownloader.hasPreload();
        // The preload file counts only when it belongs to this playlist and has not been recycled.
        TsMemoryFile file = fd != null && fd.getM3u8Key() == mM3u8Key ? FirstTsDownloader.getTsFile() : null;
        return file != null && !file.mRecycled ? file : null;
    }

    private HttpNetTool.SRC_TYPE srcType() {
        String host = null;
        try {
            host = Uri.parse(mRedirectM3u8).getHost();
        } catch (Throwable e) {
        }
        // The source type is YOUKU when RuntimeConfig knows a next domain for the playlist's host,
        // and OTHER when the host cannot be parsed or is unknown.
        return TextUtils.isEmpty(RuntimeConfig.getNextM3u8Domain(host)) ? HttpNetTool.SRC_TYPE.OTHER : HttpNetTool.SRC_TYPE.YOUKU;
    }

    private boolean supportRange(String url) {
        // Live uses its own switch. VOD allows Range globally, or for hosts listed as static TS
        // domains.
        if (mLive) {
            return RuntimeConfig.LIVE_SUPPORT_HEADER_RANGE;
        }
        String host = null;
        try {
            host = Uri.parse(url).getHost();
        } catch (Throwable e) {
        }
        return RuntimeConfig.SUPPORT_HEADER_RANGE
                || (RuntimeConfig.STATIC_TS_SUPPORT_RANGE && !TextUtils.isEmpty(RuntimeConfig.getNextStaticTsDomain(host)));
    }

    private void waitFor(long ms) {
        synchronized (this) {
            // Skips the wait after exit, so the loop ends without delay.
            if (!mExit) {
                try {
                    wait(ms);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
