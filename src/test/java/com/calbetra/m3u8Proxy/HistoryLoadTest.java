/*
 * Tests the history load. A key passed to getProxyValueFromKey makes the proxy download named
 * segments of the playing video into rootDir/history, and a later segment request is then served
 * from that file, not from the origin. The second test drives ProxyPreloadUtil's disk lookup
 * directly. It points the static preload and history directory fields at temporary folders, writes
 * files of 188 or 0 bytes, and restores both fields in finally.
 */
package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Job 4: a history key loads segments of the playing video to disk; play serves them from there. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLoadTest {
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected history file for segment i, named by ProxyUtils.getDownloadTsFileName from the
     * origin URL and the index. The second test shows the disk lookup finds files by this same
     * name.
     */
    private static File history(int i) {
        return new File(new File(LocalServerHelp.rootDir, "history"),
                ProxyUtils.getDownloadTsFileName(origin.url("/hist/seg" + i + ".ts"), i));
    }

    @Test
    public void historyKeyLoadsItsSegmentsAndPlayServesThem() throws Exception {
        PlayerProxyPlugin proxy = PreloadFastStartTest.startWithMemory(origin);
        String url = origin.addVod("/hist", 5);
        // playback starts in segment 3; the history key names segment 1
        String localUrl = proxy.getLocalURL(url, false, Collections.singletonMap("datasource_start_time_ms", "12000"), false);
        try {
            PreloadFastStartTest.segmentUrl(localUrl, 1); // the player has the playlist
            proxy.getProxyValueFromKey("ott_player_history:show_0_0_1");
            // Only segments 1 and 2 are loaded: 0 comes before the key's segment and 3 is where
            // playback starts.
            assertTrue(PreloadFastStartTest.waitFor(history(1), true));
            assertTrue(PreloadFastStartTest.waitFor(history(2), true));
            assertFalse(history(0).exists());
            assertFalse(history(3).exists());

            // the origin changes: a seek back to segment 1 plays the history copy
            origin.files.put("/hist/seg1.ts", OriginServer.segment(7));
            assertArrayEquals(OriginServer.segment(1), OriginServer.get(PreloadFastStartTest.segmentUrl(localUrl, 1)));
        } finally {
            // Stopping in finally releases the local URL even when an assertion fails.
            proxy.stopServer(localUrl);
        }
    }

    @Test
    public void diskLookupTakesPreloadThenHistoryAndSkipsEmptyFiles() throws Exception {
        String preloadDir = ProxyPreload.PRELOAD_FILE_DIR;
        String historyDir = ProxyHistoryLoad.HISTORY_FILE_DIR;
        try {
            String tsUrl = "http://localhost/v/seg4.ts";
            String name = ProxyUtils.getDownloadTsFileName(tsUrl, 4);
            // With no preload directory, the lookup still finds the history copy.
            ProxyPreload.PRELOAD_FILE_DIR = null;
            ProxyHistoryLoad.HISTORY_FILE_DIR = tmp.newFolder("history").getPath();
            File inHistory = write(new File(ProxyHistoryLoad.HISTORY_FILE_DIR, name), 188);
            assertEquals(inHistory, ProxyPreloadUtil.hasPreloadTs(tsUrl, 4));

            ProxyPreload.PRELOAD_FILE_DIR = tmp.newFolder("preload").getPath();
            // A zero-length preload file does not count, so the history copy is still returned.
            File inPreload = write(new File(ProxyPreload.PRELOAD_FILE_DIR, name), 0);
            assertEquals(inHistory, ProxyPreloadUtil.hasPreloadTs(tsUrl, 4));
            write(inPreload, 188);
            // Once the preload file has content, it is chosen over the history copy.
            assertEquals(inPreload, ProxyPreloadUtil.hasPreloadTs(tsUrl, 4));

            // Index 5 gives a different file name, and no such file exists.
            assertNull(ProxyPreloadUtil.hasPreloadTs(tsUrl, 5));
            write(inHistory, 0);
            // The history-only lookup also skips a zero-length file.
            assertNull(ProxyPreloadUtil.hasHistoryLoadTs(tsUrl, 4));
        } finally {
            ProxyPreload.PRELOAD_FILE_DIR = preloadDir;
            ProxyHistoryLoad.HISTORY_FILE_DIR = historyDir;
        }
    }

    /**
     * Overwrites the file with size zero bytes, so size 0 empties an existing file.
     */
    private static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
