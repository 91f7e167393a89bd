/*
 * Runs a headless player for a live stream when the "is_super" flag is set in the "super_peer"
 * preferences, and reports its traffic as live-player events. simulateLive asks LiveVideoView for
 * the stream URL and a time window, stores them in static fields, and then starts FakePlayer's
 * single background thread. That thread waits for the window to open and pulls the playlist
 * through the local proxy URL. It downloads each new segment, or only counts it in super-peer mode
 * without CDN, and restarts after any real playback ends. updateBytesInfo feeds byte and time
 * counters that a self-rescheduling heartbeat task reads and resets. The class monitors guard
 * PLAYING and the heartbeat state.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import anet.channel.n.q;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.youku.ott.live.LiveVideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ProxyP2pSuperPeer {
    private static final String TAG = "SuperPeer";
    
    /**
     * Set while a URL request or a player thread is active, so only one simulation runs at a time;
     * it is cleared on failure, on an expired window and when the player thread ends.
     */
    private static boolean PLAYING = false;
    private static String LIVE_M3U8 = "";
    private static String LIVE_ID = "";
    private static HashMap<String, String> UT_INFO = null;
    /**
     * START and DURATION bound the playback window: loops run while START + DURATION is later than
     * the current time.
     */
    private static long START = 0L;
    private static long DURATION = 0L;
    /**
     * Super-peer mode without CDN (AS_SUPER_PEER true, SUPER_PEER_REQUEST_CDN false) counts
     * segments without fetching them, registers a memory stream and skips event and byte
     * reporting; every other combination downloads segments and reports.
     */
    private static boolean AS_SUPER_PEER = false;
    private static boolean SUPER_PEER_REQUEST_CDN = false;
    
    /**
     * Moves the window end, because START + DURATION is re-read on every loop pass, so a running
     * player picks up the new value without restart.
     */
    public static void changeDuration(long newDuration) {
        DURATION = newDuration;
    }
    
    public static void simulateLive(final String liveId, final int preload, final boolean isSuperRequestCdn) {
        try {
            // Any exception while reading the preference is treated the same as the flag being
            // off.
            SharedPreferences sp = ProxyConfig.sContext.getSharedPreferences("super_peer", Context.MODE_PRIVATE);
            if (!sp.getBoolean("is_super", false)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "not a super peer");
                }
                return;
            }
        }
        catch (Throwable tr) {
            PLg.e(TAG, "not a super peer", tr);
            return;
        }
        // Check-and-set under the class lock lets only the first caller proceed until PLAYING is
        // cleared again.
        synchronized (ProxyP2pSuperPeer.class) {
            if (PLAYING) {
                return;
            }
            PLAYING = true;
        }
        LiveVideoView.getLiveUrl(liveId, null, preload, ProxyConfig.sContext, new LiveVideoView.LiveUrlResult() {
            @Override 
            public void onSuccess(String liveUrlM3u8, HashMap<String, String> utInfo, long start, long duration) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "liveId=" + liveId + "; url=" + liveUrlM3u8 + "; info=" + utInfo + "; start=" + start + "; end=" + duration);
                }
                LIVE_M3U8 = liveUrlM3u8;
                START = start;
                // In cloud test the window ends exactly at the given duration value, since START +
                // (duration - start) = duration. Otherwise it ends two hours after now: with start
                // 30 minutes ago, DURATION is 30 min + 2 h.
                if (ProxyP2pUtil.isCloudTest()) {
                    DURATION = duration - start;
                }
                else {
                    DURATION = (System.currentTimeMillis() - start) + 2 * 60 * 60 * 1000L;
                }
                AS_SUPER_PEER = true;
                SUPER_PEER_REQUEST_CDN = isSuperRequestCdn;
                LIVE_ID = liveId;
                // Copied so later event maps start from this snapshot of the info.
                UT_INFO = new HashMap<String, String>(utInfo);
                FakePlayer.startPlay();
            }
            
            @Override
            public void onFail(String errorMsg) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "fail to get live url for " + liveId + "; reason=" + errorMsg);
                }
                synchronized (ProxyP2pSuperPeer.class) {
                    PLAYING = false;
                }
            }
        });
    }
    
    /**
     * Accumulates downloaded bytes and times per source for the next heartbeat, and records which
     * source and source config to report; it does nothing in pure super-peer mode.
     */
    public static void updateBytesInfo(long downloadBytes, long downloadTime, int source, int sourceCfg, int bytesPp2p, int bytesPcdn) {
        if (!AS_SUPER_PEER || SUPER_PEER_REQUEST_CDN) {
            // A negative CDN counter means the heartbeat has just been (re)started, so all six
            // counters are zeroed before the first sample is added.
            if (FAKE_HEARTBEAT_CDN_BYTES < 0L) {
                FAKE_HEARTBEAT_CDN_BYTES = 0L;
                FAKE_HEARTBEAT_PCDN_BYTES = 0L;
                FAKE_HEARTBEAT_PP2P_BYTES = 0L;
                FAKE_HEARTBEAT_CDN_TIME = 0L;
                FAKE_HEARTBEAT_PCDN_TIME = 0L;
                FAKE_HEARTBEAT_PP2P_TIME = 0L;
            }
         
            // Config code 2 or 4 is reported unchanged, 1 is reported as 3, and anything else as
            // 1.
            if (sourceCfg == 2 || sourceCfg == 4) {
                FAKE_HEARTBEAT_DATA_SOURCE_CFG = sourceCfg;
            }
            else if (sourceCfg == 1) {
                FAKE_HEARTBEAT_DATA_SOURCE_CFG = 3;
            }
            else {
                FAKE_HEARTBEAT_DATA_SOURCE_CFG = 1;
            }
            // Source 2 is counted entirely as pp2p and source 1 as pcdn; any other source is CDN,
            // with the pp2p and pcdn parts split off first.
            if (source == 2) {
                FAKE_HEARTBEAT_DATA_SOURCE = 2; 
                FAKE_HEARTBEAT_PP2P_BYTES += downloadBytes;
                FAKE_HEARTBEAT_PP2P_TIME += downloadTime;
            }
            else if (source == 1) {
                FAKE_HEARTBEAT_DATA_SOURCE = 3; 
                FAKE_HEARTBEAT_PCDN_BYTES += downloadBytes;
                FAKE_HEARTBEAT_PCDN_TIME += downloadTime;
            }
            else {
                FAKE_HEARTBEAT_DATA_SOURCE = 1; 
                if (bytesPp2p > 0) {
                    FAKE_HEARTBEAT_PP2P_BYTES += bytesPp2p;
                    // Example: 1000 bytes with bytesPp2p 300 and bytesPcdn 200 leaves 500 for CDN;
                    // the whole downloadTime still goes to CDN.
                    downloadBytes -= bytesPp2p;
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "updateTsSpeedInfo: some data is from pp2p=" + bytesPp2p);
                    }
                }
                if (bytesPcdn > 0) {
                    FAKE_HEARTBEAT_PCDN_BYTES += bytesPcdn;
                    downloadBytes -= bytesPcdn;
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "updateTsSpeedInfo: some data is from pcdn=" + bytesPcdn);
                    }
                }
                // Keeps CDN bytes from going down when the reported parts exceed the total.
                if (downloadBytes < 0L) {
                    downloadBytes = 0L;
                }
                FAKE_HEARTBEAT_CDN_BYTES += downloadBytes;
                FAKE_HEARTBEAT_CDN_TIME += downloadTime;
            }
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "updateTsSpeedInfo: bytesPp2p=(" + FAKE_HEARTBEAT_PP2P_BYTES + "," + FAKE_HEARTBEAT_PP2P_TIME + "); bytesPcdn=(" + FAKE_HEARTBEAT_PCDN_BYTES + "," + FAKE_HEARTBEAT_PCDN_TIME + "); bytesCdn=(" + FAKE_HEARTBEAT_CDN_BYTES + "," + FAKE_HEARTBEAT_CDN_TIME + ")");
            }
        }
    }
    
    /**
     * Counters start at -1 so updateBytesInfo knows to zero them; startFakeLiveHeartBeat sets them
     * back to -1 on each start.
     */
    private static int FAKE_HEARTBEAT_DATA_SOURCE = 1;
    private static int FAKE_HEARTBEAT_DATA_SOURCE_CFG = 1;
    private static long FAKE_HEARTBEAT_CDN_BYTES = -1;
    private static long FAKE_HEARTBEAT_PCDN_BYTES = -1;
    private static long FAKE_HEARTBEAT_PP2P_BYTES = -1;
    private static long FAKE_HEARTBEAT_CDN_TIME = 0;
    private static long FAKE_HEARTBEAT_PCDN_TIME = 0;
    private static long FAKE_HEARTBEAT_PP2P_TIME = 0;

    /**
     * Owns the background player thread and the heartbeat chain, and uses FakePlayer.class as the
     * lock for both.
     */
    private static class FakePlayer {
        private static Thread PLAYERTHREAD = null;
        
        private static synchronized void startPlay() {
            long now = System.currentTimeMillis();
            // An already expired window just releases PLAYING; an existing thread is left alone,
            // so repeated starts don't create a second player.
            if (START + DURATION <= now) {
                PLAYING = false;
                if (PLg.isEnable()) {
                    PLg.d(TAG, "live stream is finished");
                } 
            }
            else if (PLAYERTHREAD == null) {
                PLAYERTHREAD = new Thread("sp.client") {
                    @Override 
                    public void run() {
                        // Polls every 10 seconds until the window has opened and the OTT player
                        // reports it is initialized.
                        while (START > System.currentTimeMillis() || !ConstantWrapper.OTTPlayer.isInit()) {
                            try {
                                Thread.sleep(10000L);
                            }
                            catch (Throwable tr) {}
                        }
                        if (ProxyP2pUtil.isCloudTest()) {
                            // spread the start of test devices over a bucket of 5 second steps
                            int second = CloudConfigWrapper.getConfigIntValue("proxy.pp2p.test.bucket", 60);
                            if (second < 10) {
                                second = 10;
                            }
                            else if (second > 200) {
                                second = 200;
                            }
                            String uuid = "";
                            try {
                                uuid = q.a(ProxyConfig.sContext);
                            }
                            catch (Throwable ex) {}
                            // Example: a hashCode % 60 of -17 becomes 17 steps, which is 85
                            // seconds. Without a uuid a random step in [0, second) is used
                            // instead.
                            int delayCount = 0;
                            if (!TextUtils.isEmpty(uuid)) {
                                // The same uuid gives the same delay on every run. String.hashCode
                                // can be negative, so the absolute value of the modulo is used.
                                delayCount = Math.abs(uuid.hashCode() % second);
                            }
                            else {
                                delayCount = (new Random()).nextInt(second);
                            }
                            while (--delayCount >= 0) {
                                try {
                                    Thread.sleep(5 * 1000L);
                                }
                                catch (Throwable tt) {}
                            }
                        }
                        // startDownload returns 0 when real playback took over; the thread then
                        // waits 10 seconds and tries again until the window ends.
                        while (START + DURATION > System.currentTimeMillis()) {
                            if (startDownload() == 1) {
                                break;
                            }
                            try {
                                Thread.sleep(10 * 1000L);
                            }
                            catch (Throwable t) {}
                        }
                        // Clearing PLAYERTHREAD and PLAYING here lets a later simulateLive start a
                        // fresh thread; the join runs on the pool with a 1 second cap.
                        final Thread waitFinish = PLAYERTHREAD;
                        PLAYERTHREAD = null;
                        PLAYING = false;
                        ThreadPool.execute(new Runnable() {
                            @Override 
                            public void run() {
                                try {
                                    waitFinish.join(1000L);
                                }
                                catch (Throwable t) {}
                            }
                        });
                    }
                };
                PLAYERTHREAD.start();
            }
        }
        
        /**
         * True when the player's current key belongs to another stream (or oKey is 0, meaning none
         * is known yet) and that stream is running. Passing this player's own key keeps its own
         * requests from counting as real playback.
         */
        private static boolean isRealPlaying(int oKey) {
            int key = M3u8Data.getPlayingKey();
            if (oKey == 0 || key != oKey) {
                if (M3u8Data.isRunning(key)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "current is playing, info=" + M3u8Data.logString(key) + "; try later");
                    }
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Zero means the heartbeat is stopped; positive values count heartbeats and choose the
         * next delay.
         */
        private static int FAKE_HEARTBEAT_SEQUENCE = 0;
        /**
         * Delay in seconds before the next heartbeat; it is also sent as the interval value.
         */
        private static int FAKE_HEARTBEAT_INTERVAL = 0;
        // true while a heartbeat task is scheduled and not yet finished its chain
        private static boolean FAKE_HEARTBEAT_PENDING = false;
        /**
         * Total media duration credited by successful segments since startDownload began, used
         * only for the logged buffer estimate.
         */
        private static long PLAYER_BUFFER_LENGTH_TIME = 0L;

        // returns 1 when the live stream has ended, 0 when a real playback interrupted it
        private static int startDownload() {
            if (isRealPlaying(0)) {
                return 0;
            }
            // The playlist goes through the local proxy, so the proxy's own caching and P2P paths
            // serve these requests.
            String localUri = LocalServerHelp.getLocalURL(LIVE_M3U8);
            int key = LocalServerHelp.findM3u8KeyFromLocalUri(localUri, true);
            int lastSeq = 0;
            if (AS_SUPER_PEER && !SUPER_PEER_REQUEST_CDN) {
                TsMemoryThread.M3U8KEY_AS_SUPER_PEER = key;
            }
            long lastStartTime = System.currentTimeMillis();
            long lastEndTime = 0L;
            PLAYER_BUFFER_LENGTH_TIME = 0L;
            while (START + DURATION > System.currentTimeMillis()) {
                long loopStartTime = System.currentTimeMillis();
                if (isRealPlaying(key)) {
                    stopFakeLiveHeartBeat();
                    return 0;
                }
                boolean needDelay = false;
                
                HlsMediaPlaylist m3u8Play = downloadM3u8(localUri);
                if (m3u8Play == null) {
                    needDelay = true;
                }
                else {
                    // lastSeq is 0 only before the first parsed playlist, so the start event, the
                    // heartbeat and the memory stream are set up once per call.
                    if (lastSeq == 0) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("liveId", LIVE_ID);
                        map.put("liveUrl", LIVE_M3U8);
                        map.put("requestCdn", String.valueOf(SUPER_PEER_REQUEST_CDN));
                        map.putAll(UT_INFO);
                        ProxyP2pUtil.commitPp2pEvent("startSuperPeer", map);
                        startFakeLiveHeartBeat();
                    }
                    if (lastSeq == 0 && AS_SUPER_PEER && !SUPER_PEER_REQUEST_CDN) {
                        TsMemoryManager.getMemoryStream(key, m3u8Play.mediaSequence, false);
                    }
                    long duration = 0L;
                    int firstSeq = m3u8Play.mediaSequence;
                    int arraySize = (m3u8Play.segments != null ? m3u8Play.segments.size() : 0);
                    for (int i=0; i<arraySize; i++) {
                        HlsMediaPlaylist.Segment segment = m3u8Play.segments.get(i);
                        // duration keeps the first non-null segment's durationUs scaled by 1000;
                        // it is the pacing target for this pass.
                        if (duration == 0L && segment != null) {
                            duration = (long) (segment.durationUs * 1000f);
                        }
                        // A segment is new when its sequence firstSeq + i is past lastSeq.
                        // Example: lastSeq 104 and a playlist starting at 102 with 5 segments
                        // leaves only 105 and 106 new.
                        if (lastSeq < firstSeq + i && segment != null) {
                            // Up to three attempts per segment; a segment that fails all three is
                            // skipped and not retried on later passes.
                            for (int j=0; j<3; j++) {
                                boolean succ = false;
                                // In pure super-peer mode the segment is counted as buffered
                                // without a request.
                                if (AS_SUPER_PEER && !SUPER_PEER_REQUEST_CDN) {
                                    succ = true;
                                }
                                else {
                                    String tsFile = segment.getUrl(m3u8Play.getRealUrl());
                                    succ = downloadTs(tsFile);
                                }
                                if (succ) {
                                    PLAYER_BUFFER_LENGTH_TIME += 1000f * segment.durationUs;
                                    break;
                                }
                            }
                        }
                    }
                    // Marks every listed segment as seen, whether or not its download succeeded;
                    // with an empty list this is firstSeq - 1.
                    lastSeq = firstSeq + arraySize - 1;
                    lastEndTime = System.currentTimeMillis();
                    // Buffered media time minus wall time since the start; it is only logged.
                    long delay = PLAYER_BUFFER_LENGTH_TIME + lastStartTime - lastEndTime;
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "fakeplayer.buffer=" + delay);
                    }
                    long spent = (lastEndTime - loopStartTime);
                    if (spent < duration) {
                        try {
                            Thread.sleep(duration - spent);
                        }
                        catch (Throwable tt) {}
                    }
                }
                if (needDelay) {
                    try {
                        Thread.sleep(10 * 1000L);
                    }
                    catch (Throwable tt) {}
                }
            }
            // Reached only when the window has ended; it releases the local proxy session and
            // sends the end event.
            LocalServerHelp.stop(localUri);
            stopFakeLiveHeartBeat();
            return 1;
        }
        
        /**
         * Returns null on any connection or parse failure, which makes the caller wait 10 seconds
         * before retrying.
         */
        private static HlsMediaPlaylist downloadM3u8(String localUri) {
            InputStream is = null;
            try {
                URL url = new URL(localUri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6 * 1000);
                is = conn.getInputStream();
                return (HlsMediaPlaylist) new HlsPlaylistParser().parse(Uri.parse(localUri), is, null, -1, -1);
            }
            catch (Throwable tr) {
                PLg.e(TAG, "error download m3u8=" + localUri, tr);
            }
            finally {
                ProxyUtils.safeClose(is);
            }
            return null;
        }
        
        /**
         * Reads and discards the body. It succeeds only when Content-Length is known and exactly
         * that many bytes were read, so a response without a length is a failure.
         */
        private static boolean downloadTs(String tsFile) {
            boolean succ = false;
            InputStream is = null;
            long startTime = System.currentTimeMillis();
            try {
                URL url = new URL(tsFile);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6 * 1000);
                conn.setReadTimeout(6 * 1000);
                is = conn.getInputStream();
                int count = conn.getContentLength();
                if (count >= 0) {
                    byte[] buffer = new byte[8 * 1024];
                    int readCount = 0;
                    int read;
                    while ( (read = is.read(buffer)) >= 0) {
                        readCount += read;
                    }
                    long cost = System.currentTimeMillis() - startTime;
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "tsurl=" + tsFile+ "; readCount=" + readCount + "/" + count + "; cost=" + cost + "ms");
                    }
                    succ = (readCount == count);
                }
            }
            catch (Throwable tr) {
                PLg.e(TAG, "error download ts=" + tsFile, tr);
            }
            finally {
                ProxyUtils.safeClose(is);
            }
            return succ;
        }
        
        /**
         * Starts only when no heartbeat is active: it resets the counters to the -1 start state
         * and sends the start event outside the lock.
         */
        private static void startFakeLiveHeartBeat() {
            if (PLg.isEnable()) {
                PLg.i(TAG, "startFakeLiveHeartBeat");
            }
            boolean fakeStart = false;
            synchronized (FakePlayer.class) {
                if (FAKE_HEARTBEAT_SEQUENCE <= 0) {
                    FAKE_HEARTBEAT_SEQUENCE = 1;
                    fakeStart = true;
                    FAKE_HEARTBEAT_INTERVAL = getNextHeartBeatDelay();
                    FAKE_HEARTBEAT_DATA_SOURCE = 1;
                    FAKE_HEARTBEAT_DATA_SOURCE_CFG = 1;
                    FAKE_HEARTBEAT_CDN_BYTES = -1;
                    FAKE_HEARTBEAT_PCDN_BYTES = -1;
                    FAKE_HEARTBEAT_PP2P_BYTES = -1;
                    FAKE_HEARTBEAT_CDN_TIME = 0;
                    FAKE_HEARTBEAT_PCDN_TIME = 0;
                    FAKE_HEARTBEAT_PP2P_TIME = 0;
                    // If an earlier chain is still scheduled, it sees the sequence positive again
                    // and keeps going, so no second chain is added.
                    if (!FAKE_HEARTBEAT_PENDING) {
                        FAKE_HEARTBEAT_PENDING = true;
                        ThreadPool.schedule(mCommitHeartBeatRunnable, FAKE_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
                    }
                }
            }
            if (fakeStart) {
                sendLivePlayerEvent(false);
            }
        }
        
        /**
         * Setting the sequence to 0 makes the scheduled task stop rescheduling; the end event is
         * sent only if a heartbeat was active.
         */
        private static void stopFakeLiveHeartBeat() {
            if (PLg.isEnable()) {
                PLg.i(TAG, "stopFakeLiveHeartBeat");
            }
            boolean fakeEnd = false;
            synchronized (FakePlayer.class) {
                if (FAKE_HEARTBEAT_SEQUENCE > 0) {
                    fakeEnd = true;
                }
                FAKE_HEARTBEAT_SEQUENCE = 0;
            }
            if (fakeEnd) {
                sendLivePlayerEvent(true);
            }
        }
        
        /**
         * Sequence 1 and 2 give 5 seconds, 3 gives 10, and later ones 20. Starting at sequence 1,
         * heartbeats therefore go out after 5, 5, 10, 20, 20 ... seconds.
         */
        private static int getNextHeartBeatDelay() {
            int delay = 0;
            if (FAKE_HEARTBEAT_SEQUENCE <= 2) {
                delay = 5;
            }
            else if (FAKE_HEARTBEAT_SEQUENCE == 3) {
                delay = 10;
            }
            else {
                delay = 20;
            }
            if (PLg.isEnable()) {
                PLg.i(TAG, "getNextHeartBeatDelay delay=" + delay);
            }
            return delay;
        }
        
        /**
         * Skipped in pure super-peer mode; failures from the event sender are ignored.
         */
        private static void sendLivePlayerEvent(boolean isEndEvent) {
            if (!AS_SUPER_PEER || SUPER_PEER_REQUEST_CDN) {
                if (PLg.isEnable()) {
                    PLg.i(TAG, "sendLivePlayerEvent, isEndEvent=" + isEndEvent);
                }
                HashMap<String, String> info = new HashMap<String, String>(UT_INFO);
                info.put("ut_send_time", String.valueOf(System.currentTimeMillis()));
                info.put("data_source", String.valueOf(FAKE_HEARTBEAT_DATA_SOURCE));
                info.put("data_source_cfg", String.valueOf(FAKE_HEARTBEAT_DATA_SOURCE_CFG));
                info.put("proxyver", "2.0.4.6");
                try {
                    UtWrapper.UtManager.sendFakeLiveEvent(isEndEvent, LIVE_ID, LIVE_ID, info);
                }
                catch (Throwable t) {}
            }
            
        }
        
        /**
         * Reading the speed info also resets the counters, so each heartbeat reports only traffic
         * since the previous one.
         */
        private static void sendHeartBeatEvent() {
            if (!AS_SUPER_PEER || SUPER_PEER_REQUEST_CDN) {
                if (PLg.isEnable()) {
                    PLg.i(TAG, "sendLiveHeartBeatEvent");
                }
                HashMap<String, String> info = new HashMap<String, String>(UT_INFO);
                updateSpeedInfo(info);
                info.put("lognum", String.valueOf(FAKE_HEARTBEAT_SEQUENCE));
                info.put("ut_send_time", String.valueOf(System.currentTimeMillis()));
                info.put("data_source", String.valueOf(FAKE_HEARTBEAT_DATA_SOURCE));
                info.put("data_source_cfg", String.valueOf(FAKE_HEARTBEAT_DATA_SOURCE_CFG));
                info.put("proxyver", "2.0.4.6");
                try {
                    UtWrapper.UtManager.sendFakeHeartbeat(LIVE_ID, LIVE_ID, String.valueOf(FAKE_HEARTBEAT_INTERVAL), info);
                }
                catch (Throwable t) {}
            }
        }
        
        /**
         * For each source it puts bytes, time and speed into data and then zeroes that source's
         * counters.
         */
        private static void updateSpeedInfo(HashMap<String, String> data) {
            if (data != null) {
                if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                    PLg.d(TAG, "updateSpeedInfo: bytesPp2p=(" + FAKE_HEARTBEAT_PP2P_BYTES + "," + FAKE_HEARTBEAT_PP2P_TIME + "); bytesPcdn=(" + FAKE_HEARTBEAT_PCDN_BYTES + "," + FAKE_HEARTBEAT_PCDN_TIME + "); bytesCdn=(" + FAKE_HEARTBEAT_CDN_BYTES + "," + FAKE_HEARTBEAT_CDN_TIME + ")");
                }
                long bytes = FAKE_HEARTBEAT_CDN_BYTES;
                long time = FAKE_HEARTBEAT_CDN_TIME;
                float speed = 0F;
                // Speed is bytes per second divided by 128, i.e. kilobits per second: 256000 bytes
                // in 2000 ms gives 128000 B/s and 1000. With no time the bytes are reported as 0,
                // which also hides the -1 start value.
                if (time > 0) {
                    speed = (1000f * bytes) / time / 128f;
                }
                else {
                    bytes = 0L;
                }
                FAKE_HEARTBEAT_CDN_BYTES = 0;
                FAKE_HEARTBEAT_CDN_TIME = 0;
                data.put("cdn_bytes", String.valueOf(bytes));
                data.put("cdn_time", String.valueOf(time));
                data.put("cdn_speed", String.valueOf(speed));
                
                bytes = FAKE_HEARTBEAT_PCDN_BYTES; 
                time = FAKE_HEARTBEAT_PCDN_TIME;
                speed = 0F;
                if (time > 0) {
                    speed = (1000f * bytes) / time / 128f;
                }
                else {
                    bytes = 0L;
                }
                FAKE_HEARTBEAT_PCDN_BYTES = 0;
                FAKE_HEARTBEAT_PCDN_TIME = 0;
                data.put("pcdn_bytes", String.valueOf(bytes));
                data.put("pcdn_time", String.valueOf(time));
                data.put("pcdn_speed", String.valueOf(speed));
                
                bytes = FAKE_HEARTBEAT_PP2P_BYTES; 
                time = FAKE_HEARTBEAT_PP2P_TIME;
                speed = 0F;
                if (time > 0) {
                    speed = 1000f * bytes / time / 128f;
                }
                else {
                    bytes = 0L;
                }
                FAKE_HEARTBEAT_PP2P_BYTES = 0;
                FAKE_HEARTBEAT_PP2P_TIME = 0;
                data.put("pp2p_bytes", String.valueOf(bytes));
                data.put("pp2p_time", String.valueOf(time));
                data.put("pp2p_speed", String.valueOf(speed));
            }
        }
        
        /**
         * Sends a heartbeat, then under the lock either advances the sequence and schedules itself
         * again with the new delay, or clears the pending flag once stopped.
         */
        private static Callable<Void> mCommitHeartBeatRunnable = new Callable<Void>() {
            @Override 
            public Void call() throws Exception {
                sendHeartBeatEvent();
                synchronized (FakePlayer.class) {
                    if (FAKE_HEARTBEAT_SEQUENCE > 0) {
                        FAKE_HEARTBEAT_SEQUENCE++;
                        FAKE_HEARTBEAT_INTERVAL = getNextHeartBeatDelay();
                        ThreadPool.schedule(mCommitHeartBeatRunnable, FAKE_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
                    }
                    else {
                        FAKE_HEARTBEAT_PENDING = false;
                    }
                }
                return null;
            }
        };
    }
}
