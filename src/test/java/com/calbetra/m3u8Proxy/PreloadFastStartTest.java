package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Job 3: preload to disk, play from disk, cancel; first-TS fast start of a fake playlist. */
@RunWith(RobolectricTestRunner.class)
public class PreloadFastStartTest {
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    static boolean waitFor(File file, boolean exists) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (file.exists() != exists && System.currentTimeMillis() < end) Thread.sleep(50);
        return file.exists() == exists;
    }

    /** The segment line of psn in the playlist the proxy serves for localUrl. */
    static String segmentUrl(String localUrl, int psn) throws Exception {
        for (String line : new String(OriginServer.get(localUrl)).split("\r?\n")) {
            if (line.contains("&psn=" + psn + "&")) return line;
        }
        throw new AssertionError("no psn " + psn + " in " + localUrl);
    }

    /**
     * Starts the service on a device that reports free memory, so the proxy keeps segments in
     * memory; a first play sets the memory pool up.
     */
    static PlayerProxyPlugin startWithMemory(OriginServer origin) throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        memory.totalMem = 2048L << 20;
        Shadows.shadowOf((ActivityManager) ProxyConfig.sContext.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String first = proxy.getLocalURL(origin.addVod("/before", 1), false, new HashMap<String, String>(), false);
        long end = System.currentTimeMillis() + 20000;
        while (TsMemoryManager.capability() <= 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        proxy.stopServer(first);
        return proxy;
    }

    private static File preloaded(String dir, int i) {
        return new File(ProxyPreload.PRELOAD_FILE_DIR, ProxyUtils.getDownloadTsFileName(origin.url(dir + "/seg" + i + ".ts"), i));
    }

    @Test
    public void preloadedSegmentsAreServedFromDiskUntilCancelled() throws Exception {
        PlayerProxyPlugin proxy = startWithMemory(origin);
        String url = origin.addVod("/pre", 3);
        proxy.startPreload(url, Collections.singletonMap("datasource_start_time_ms", "5000"), false);
        // segment 0 and the one holding the start time (ms): 5000 ms lies in the second 4 s segment
        assertTrue(waitFor(preloaded("/pre", 0), true));
        assertTrue(waitFor(preloaded("/pre", 1), true));
        assertFalse(preloaded("/pre", 2).exists());

        // the origin changes: what plays is the copy on disk
        origin.files.put("/pre/seg0.ts", OriginServer.segment(7));
        origin.files.put("/pre/seg1.ts", OriginServer.segment(8));
        String localUrl = proxy.getLocalURL(url, false, new HashMap<String, String>(), false);
        assertArrayEquals(OriginServer.segment(0), OriginServer.get(segmentUrl(localUrl, 0)));
        assertArrayEquals(OriginServer.segment(1), OriginServer.get(segmentUrl(localUrl, 1)));
        proxy.stopServer(localUrl);

        proxy.cancelPreload(null);
        assertTrue(waitFor(preloaded("/pre", 0), false));
        assertTrue(waitFor(preloaded("/pre", 1), false));
    }

    @Test
    public void cancelByTypeRemovesOnlyThatType() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        String url = origin.addVod("/type", 1);
        proxy.startPreload(url, Collections.singletonMap("datasource_start_time_ms", "0"), false);
        File playlist = new File(ProxyPreload.PRELOAD_FILE_DIR, ProxyUtils.getDownloadM3U8FileName(url));
        assertTrue(waitFor(preloaded("/type", 0), true));
        assertTrue(waitFor(playlist, true));

        proxy.cancelPreload(Collections.singletonList("clear=ts"));
        assertTrue(waitFor(preloaded("/type", 0), false));
        assertTrue(playlist.exists());
        proxy.cancelPreload(Collections.singletonList("clear=m3u8"));
        assertTrue(waitFor(playlist, false));
    }

    @Test
    public void fastStartServesItsFirstTs() throws Exception {
        PlayerProxyPlugin proxy = startWithMemory(origin);
        // the fast-start ts differs from the playlist's segment, so only the fast start can serve it
        String url = origin.addVod("/fast", 3);
        origin.files.put("/fast/first.ts", OriginServer.segment(9));
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("fake_data", "true");
        extra.put("fake_play_ts", origin.url("/fast/first.ts"));
        extra.put("fake_position", "5000");
        extra.put("datasource_start_time_ms", "5000");
        String localUrl = proxy.getLocalURL(url, false, extra, false);
        try {
            assertArrayEquals(OriginServer.segment(9), OriginServer.get(segmentUrl(localUrl, 1)));
        } finally {
            proxy.stopServer(localUrl);
        }

        // a fast-start ts the origin refuses is asked for a few times, not until the stop
        extra.put("fake_play_ts", origin.url("/gone/first.ts"));
        localUrl = proxy.getLocalURL(origin.addVod("/gone", 3), false, extra, false);
        try {
            long end = System.currentTimeMillis() + 20000;
            while (!origin.asked.containsKey("/gone/first.ts") && System.currentTimeMillis() < end) Thread.sleep(50);
            Thread.sleep(2000);
            // each try asks twice: once, then once more through the fallback client
            int asked = origin.asked.getOrDefault("/gone/first.ts", 0);
            assertTrue("asked " + asked, asked > 0 && asked <= 2 * (RuntimeConfig.RETRY_COUNT_WHEN_ERROR + 1));
        } finally {
            proxy.stopServer(localUrl);
        }
    }
}
