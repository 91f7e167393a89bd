/*
 * Drives a running proxy through its plugin api and inspects per-stream state: control and query
 * calls on a playing stream, the only-see range, stopping a stream, and listener events. Streams
 * come either from the shared OriginServer rule or from a local HttpServer started once per class.
 * Under /held/ that server stalls segments from the third on until HOLD is counted down, and under
 * /cut/ it breaks every segment after 188 bytes. Each test starts the service with free memory so
 * downloads use the memory pool, plays a stream through its local url, and reads the stream's
 * thread and segment info by the key found in that url.
 */
package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 6, 7 and 8: the host controls and queries a playing stream, stops it, and hears its events. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlTest {
    @ClassRule
    public static final OriginServer origin = new OriginServer();
    /** Holds back the segments of "/held/" from the third on until it is counted down. */
    private static final CountDownLatch HOLD = new CountDownLatch(1);
    /**
     * A local server for the held and cut cases, started before and stopped after all tests of the
     * class.
     */
    private static HttpServer odd;

    @BeforeClass
    public static void startOdd() throws Exception {
        // Port 0 lets the system choose a free port, which oddUrl reads back.
        odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The digit just before ".ts" is the segment index, so seg3.ts gives 3. Any other path
            // counts as the playlist and is answered with an eight-segment vod, whose single-digit
            // indices this parse covers.
            int i = path.endsWith(".ts") ? path.charAt(path.length() - 4) - '0' : -1;
            byte[] body = i < 0 ? vod(8) : OriginServer.segment(i);
            try {
                // The wait is capped at 20 s, so a test that never counts down only delays the
                // response. On interrupt the handler returns without sending anything.
                if (path.startsWith("/held/") && i >= 2) HOLD.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The full length is declared but only 188 bytes are written, so the client sees the
            // body end early.
            if (path.startsWith("/cut/") && i >= 0) {
                out.write(body, 0, 188);
                out.flush();
                throw new IOException("cut"); // the connection closes before the body ends
            }
            out.write(body);
            exchange.close();
        });
        odd.start();
    }

    @AfterClass
    public static void stopOdd() {
        // Counting down first releases any handler still blocked on the latch before the server
        // stops.
        HOLD.countDown();
        odd.stop(0);
    }

    private static byte[] vod(int count) {
        // Every segment lasts 4 s and ENDLIST closes the list, so count segments make a vod of 4 ×
        // count seconds.
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        for (int i = 0; i < count; i++) m3u8.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
        return m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes();
    }

    /** Starts the service on a device with free memory, so segments go through the memory cache. */
    static PlayerProxyPlugin startService() throws Exception {
        // Memory is set after the service starts, and the cache config is read again so its memory
        // check sees 1 GiB free.
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        Shadows.shadowOf((ActivityManager) ProxyConfig.sContext.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        RuntimeConfig.initCacheConfig();
        // Polls until the new memory logic is on and the pool reports a capacity.
        waitFor("memory pool", () -> RuntimeConfig.USING_NEW_CACHE_MEMORY_LOGIC && TsMemoryManager.capability() > 0);
        return proxy;
    }

    private static String oddUrl(String dir) {
        return "http://localhost:" + odd.getAddress().getPort() + dir + "/index.m3u8";
    }

    /**
     * Polls every 20 ms for up to 20 s and fails with the given description on timeout. An
     * exception thrown by the condition propagates to the test.
     */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void hostControlsAndQueriesAPlayingStream() throws Exception {
        PlayerProxyPlugin proxy = startService();
        String url = origin.addVod("/ctl", 4);
        String local = proxy.getLocalURL(url, false, new HashMap<String, String>(), false);
        // The key is the per-stream number carried in local urls as tpk, as the replacement below
        // shows. The memory manager looks up the stream's thread and segment info by it.
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(local, true);
        List<String> segs = OriginServer.segments(local);
        for (String seg : segs) OriginServer.get(seg);
        TsMemoryThread thread = TsMemoryManager.findTsThread(key);
        assertNotNull(thread);

        // 12-16 s sent: enough for a small window (5 s), not for full screen (20 s)
        assertFalse(thread.willDelaySending(3, 0));
        // In a small window, whether sending is delayed follows the vod speed-limit setting, and
        // full screen is restored afterwards for the rest of the test.
        proxy.setFullScreenStatus(false);
        assertEquals(RuntimeConfig.isLimitSpeedOnVodEnable(), thread.willDelaySending(3, 0));
        proxy.setFullScreenStatus(true);


        // real urls: playlist, first segment, a segment of an unknown key
        assertEquals(url, proxy.getRealUrl(local));
        // A local segment url maps back to its origin url, while one whose tpk matches no stream
        // comes back unchanged.
        assertEquals(url.replace("index.m3u8", "seg0.ts"), proxy.getRealUrl(segs.get(0)));
        String unknown = segs.get(1).replace("tpk=" + key, "tpk=99999");
        assertEquals(unknown, proxy.getRealUrl(unknown));

        // the segment at an offset (ms) of the original url
        JSONObject at = proxy.getTsInfoImmed(url, 5000);
        // 5000 ms falls in the second 4 s segment (4000–8000 ms), giving index 1 and start 4.0.
        // Null comes back for a negative offset, for 16000 (the vod ends there, the last segment
        // covering 12000–16000) and for an unknown playlist.
        assertEquals(1, at.getInt("index"));
        assertEquals(url.replace("index.m3u8", "seg1.ts"), at.getString("url"));
        assertEquals(4.0, at.getDouble("startTime"), 0.001);
        assertNull(proxy.getTsInfoImmed(url, -1));
        assertNull(proxy.getTsInfoImmed(url, 16000));
        assertNull(proxy.getTsInfoImmed(origin.url("/none/index.m3u8"), 0));

        // properties: segment at a time (us), segment of an index, dns counters
        JSONObject prop = new JSONObject().put("m3u8", local).put("curDownTsInfo", 9000000L);
        // curDownTsInfo is in microseconds. 9000000 us is 9 s, inside the third segment (8–12 s),
        // so the answer is index 2, already fully downloaded.
        JSONObject cur = (JSONObject) proxy.getProxyProperty(prop);
        assertEquals(2, cur.getInt("index"));
        assertEquals(OriginServer.segment(2).length, cur.getInt("downloaded"));
        JSONObject third = (JSONObject) proxy.getProxyProperty(new JSONObject().put("m3u8", local).put("tsInfoOfIndex", 3));
        assertEquals(3, third.getInt("index"));
        // No cdn failure has happened on this stream, so lastFailCdnIp gives null. A local url
        // that belongs to no stream gives null too.
        assertNull(proxy.getProxyProperty(new JSONObject().put("m3u8", local).put("lastFailCdnIp", 1000)));
        assertNull(proxy.getProxyProperty(new JSONObject().put("m3u8", "http://127.0.0.1:1/x").put("tsInfoOfIndex", 3)));
        // getDnsSucCount is answered with a map of counters instead of a JSONObject.
        assertTrue(((Map<?, ?>) proxy.getProxyProperty(new JSONObject().put("getDnsSucCount", "1"))).containsKey("play_changeCount"));

        // values by key
        assertEquals("2.0.4.6", proxy.getProxyValueFromKey("ts_proxy_ver_value"));
        assertEquals(String.valueOf(TsMemoryThread.REAL_TIME_SPEED), proxy.getProxyValueFromKey("ts_real_time_speed"));
        assertEquals(String.valueOf(RuntimeConfig.isLimitSpeedOnVodEnable()), proxy.getProxyValueFromKey("shuttle_limit_speed"));
        // An unknown key yields the empty string, not null.
        assertEquals("", proxy.getProxyValueFromKey("no_such_key"));
        assertEquals(proxy.getHistorySpeed() >= RuntimeConfig.NET_SPEED_FOR_4K, proxy.netSpeedSupport4K());

        // player state: playing, loading, playing again
        assertEquals(1, TsMemoryManager.getPlayerStage(key));
        proxy.notifyLoadingStarted(local, false);
        assertEquals(2, TsMemoryManager.getPlayerStage(key));
        proxy.notifyLoadingFinished(local, false);
        assertEquals(1, TsMemoryManager.getPlayerStage(key));

        // A factor of 0.1 is read back as 0.2, and a call with false leaves 1.0 although 3 is
        // passed.
        proxy.speedMultiplier(true, 0.1f);
        assertEquals(0.2f, RuntimeConfig.SPEED_MULTIPLIER, 0.001f);
        proxy.speedMultiplier(false, 3f);
        assertEquals(1.0f, RuntimeConfig.SPEED_MULTIPLIER, 0.001f);

        // a seek past the end changes nothing; a seek inside starts over from its segment
        proxy.seekTo(local, 60000);
        // 60000 ms lies beyond the 16 s vod, so the stage stays 1. 9000 ms falls in the third
        // segment, and the stage becomes 0 as playback restarts there.
        assertEquals(1, TsMemoryManager.getPlayerStage(key));
        proxy.seekTo(local, 9000);
        assertEquals(0, TsMemoryManager.getPlayerStage(key));

        // An anonymous class with no methods compiles only because the callback interface has no
        // abstract methods.
        proxy.setInfoCallback(local, new PlayerProxyPlugin.PlayerInfoCallback() { });
        int pool = TsMemoryManager.capability();
        proxy.releaseMemory(); // a running download keeps its memory
        assertEquals(pool, TsMemoryManager.capability());
        proxy.stopServer(local);
    }

    @Test
    public void onlySeeDownloadsTheChosenPartOnly() throws Exception {
        PlayerProxyPlugin proxy = startService();
        // The /held/ playlist has eight 4 s segments, and the server stalls every request from
        // segment 2 on.
        String local = proxy.getLocalURL(oddUrl("/held"), false, new HashMap<String, String>(), false);
        final int key = LocalServerHelp.findM3u8KeyFromLocalUri(local, true);
        OriginServer.segments(local);
        // Waits until segment 2's info carries a size while its response is still held back by the
        // latch.
        waitFor("two segments done, the third held", () -> info(key, 2) != null && info(key, 2).has("size"));
        // A start of 20000 ms and a length of 4000 ms cover 20–24 s, which with 4 s segments is
        // exactly segment 5.
        proxy.onlySee(new int[]{20000}, new int[]{4000}); // segment 5 only
        // mOnlySee is private, so reflection shows when the thread has taken the range, which must
        // happen before the hold is lifted.
        final Field onlySee = TsMemoryThread.class.getDeclaredField("mOnlySee");
        onlySee.setAccessible(true);
        waitFor("only-see applied", () -> onlySee.get(TsMemoryManager.findTsThread(key)) != null);
        // Releases every held request at once. A CountDownLatch cannot be reset, so the hold stays
        // lifted for the rest of the class.
        HOLD.countDown();
        waitFor("segment 5", () -> info(key, 5).optInt("downloaded") == OriginServer.segment(5).length);
        // Segments 3 and 7 fall outside the chosen range and never get a size.
        assertFalse(info(key, 3).has("size"));
        assertFalse(info(key, 7).has("size"));
        proxy.stopServer(local);
    }

    @Test
    public void stopServerStopsTheStream() throws Exception {
        PlayerProxyPlugin proxy = startService();
        String local = proxy.getLocalURL(origin.addVod("/stop", 3), false, new HashMap<String, String>(), false);
        int key = LocalServerHelp.findM3u8KeyFromLocalUri(local, true);
        for (String seg : OriginServer.segments(local)) OriginServer.get(seg);
        TsMemoryThread thread = TsMemoryManager.findTsThread(key);
        // A non-default multiplier is set here so the test can check below that stopping the
        // stream resets it.
        proxy.speedMultiplier(true, 2f);

        proxy.stopServer("http://127.0.0.1:" + ProxyConfig.PROXY_LOCAL_PORT + "/nothing.m3u8"); // unknown: nothing stops
        assertFalse(thread.isExit());
        proxy.stopServer(local);
        assertTrue(thread.isExit());
        // Stopping removes the thread from the manager and marks the stream not running, while
        // M3u8Data for the key remains until the next stream starts.
        assertNull(TsMemoryManager.findTsThread(key));
        assertFalse(M3u8Data.isRunning(key));
        assertEquals(1.0f, RuntimeConfig.SPEED_MULTIPLIER, 0.001f); // the playing stream's settings are reset
        proxy.releaseMemory(); // no download left: the memory pool is freed
        assertEquals(0, TsMemoryManager.capability());

        // its data is cleared once a newer stream starts
        assertTrue(M3u8Data.exist(key));
        String next = proxy.getLocalURL(origin.addVod("/next", 3), false, new HashMap<String, String>(), false);
        assertFalse(M3u8Data.exist(key));
        proxy.stopServer(next);
    }

    /** Records the events by name. */
    private static class Events implements NetWorkListener {
        /**
         * A concurrent map and copy-on-write lists are used because the test thread reads them
         * while events are still being added.
         */
        final Map<String, List<Object>> got = new java.util.concurrent.ConcurrentHashMap<String, List<Object>>();

        private void add(String name, Object value) {
            List<Object> list = got.get(name);
            if (list == null) got.put(name, list = new java.util.concurrent.CopyOnWriteArrayList<Object>());
            list.add(value);
        }

        int count(String name) {
            List<Object> list = got.get(name);
            return list == null ? 0 : list.size();
        }

        public void onNetSpeedStatus(int netSpeed, int netSpeedStable, int bufferTime, int bufferLength, int in_180s_rebuffer_time, int in_180s_rebuffer_times) {
            add("speed", bufferLength); // the segment count
        }

        public void onDuration(double duration) {
            add("duration", duration);
        }

        public void onNetException(ErrorCode code, String errorInfo, Exception e, int playerCurPos, String curPlayingName, int curWatchTime, int seekTimes, int sourceM3U8Error, int sourceTsError, int dnsFailedCount, int connTotalTime, int readTotalTime, String m3u8url, Map<String, String> userInfo) {
            // curPlayingName is kept under "exception" and m3u8url under "url". The cut case
            // compares the first with the failed cdn ip and the second with the origin segment
            // url.
            add("exception", curPlayingName);
            add("url", m3u8url);
        }

        public void onM3u8Info(ErrorCode code, String errorInfo, boolean cdnChanged, String m3u8IP, int willPlayIndex, Map<String, String> userInfo) {
            add("m3u8", code);
        }

        public void onTsInfo(ErrorCode code, String url, Map<String, String> userInfo) {
            add("ts", code);
        }

        public void onRunningStatus(ErrorCode code, String runningUrl, Map<String, String> userInfo) {
            add("running", runningUrl);
        }

        public void onBackupInfo(ErrorCode code, String url, Map<String, String> userInfo) {
            add("backup", url);
        }
    }

    @Test
    public void registeredListenersHearEveryEvent() throws Exception {
        PlayerProxyPlugin proxy = startService();
        final Events events = new Events();
        final Events other = new Events();
        // Two listeners are registered, so the end of the test can show that removing one stops
        // only its callbacks.
        proxy.registerCallback(events);
        proxy.registerCallback(other);
        String local = proxy.getLocalURL(origin.addVod("/ev", 3), false, new HashMap<String, String>(), false);
        for (String seg : OriginServer.segments(local)) OriginServer.get(seg);
        waitFor("speed of each segment", () -> events.count("speed") >= 3);
        // The first speed event reports 3, the segment count of the /ev vod, and the duration is 3
        // × 4 s = 12.0.
        assertEquals(3, events.got.get("speed").get(0));
        assertEquals(12.0, events.got.get("duration").get(0));
        assertTrue(events.got.get("m3u8").contains(ErrorCode.PROXY_M3U8_OK));
        assertTrue(events.got.get("ts").contains(ErrorCode.PROXY_TS_REQ_OK));
        proxy.stopServer(local);

        // segments that end early: a network exception, a notice, then the failed ip
        String cut = proxy.getLocalURL(oddUrl("/cut"), false, new HashMap<String, String>(), false);
        OriginServer.segments(cut);
        // Every /cut/ segment stops after 188 bytes, so the wait ends once a segment response is
        // reported as not ok.
        waitFor("a segment given up", () -> events.got.get("ts").contains(ErrorCode.PROXY_TS_REQ_RES_NO_OK));
        // The first exception names the first origin segment url, not the playlist url.
        assertEquals(oddUrl("/cut").replace("index.m3u8", "seg0.ts"), events.got.get("url").get(0));
        assertTrue(events.got.get("backup").contains("99764"));
        JSONObject ask = new JSONObject().put("m3u8", cut).put("lastFailCdnIp", 1000);
        // lastFailCdnIp answers with the same value the first exception passed as curPlayingName.
        assertEquals(events.got.get("exception").get(0), proxy.getProxyProperty(ask)); // the ip of the exception
        proxy.stopServer(cut);

        // an unknown address: a running status to the listeners still registered
        proxy.unregisterCallback(events);
        // Counts are taken before the request, so only events that arrive afterwards are compared.
        int before = events.count("running");
        final int seen = other.count("running");
        // A local path that belongs to no stream still produces a running status. Only the
        // listener still registered must see a new one, while the removed listener's count stays
        // put.
        OriginServer.status("http://127.0.0.1:" + ProxyConfig.PROXY_LOCAL_PORT + "/foo");
        waitFor("running status", () -> other.count("running") > seen);
        assertEquals(before, events.count("running"));
        proxy.unregisterCallback(other);
    }

    /**
     * Segment info by stream key and index, as the memory manager reports it; the wait conditions
     * call this repeatedly.
     */
    private static JSONObject info(int key, int index) {
        return TsMemoryManager.getTsInfoWithIndex(key, index);
    }
}
