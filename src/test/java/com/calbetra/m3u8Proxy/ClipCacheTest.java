/*
 * Tests that a stream opened with clip extras, where card_video_type is "clip", leaves a file in
 * rootDir/clip. That file's bytes must equal its segments joined in playlist order. A plain
 * stream, or a clip whose first segment only ever came as a partial range, must leave none. Both
 * tests start the proxy, fetch a playlist from the shared OriginServer and pull each segment
 * through the proxy's local URLs. Because the merge finishes after the last request returns, they
 * then poll getLocalVideoClip or the directory listing.
 */
package com.calbetra.m3u8Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbetra.m3u8Proxy.videoclip.ProxyClipManager;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 5: a clip stream played through the proxy leaves its merged clip file. */
@RunWith(RobolectricTestRunner.class)
public class ClipCacheTest {
    /**
     * Cloud config key that the first test sets to 50 and then clears with a null value, so later
     * tests do not inherit the size.
     */
    private static final String CLIP_CACHE_SIZE = "video_clip_cache_size";
    @ClassRule
    public static final OriginServer origin = new OriginServer();

    @Test
    public void playedClipIsMergedAndAPlainStreamHasNone() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        // a cloud cache size of 50 (MB) keeps an older 30 MB clip beside the new one
        CloudConfigWrapper.updatePropertys(Collections.singletonMap(CLIP_CACHE_SIZE, "50"));
        // Clears the manager singleton, so the instance used from here on is built after the 50 MB
        // size is set and is not carried over from an earlier test in the same run.
        ReflectionHelpers.setStaticField(ProxyClipManager.class, "ourInstance", null);
        File older = new File(LocalServerHelp.rootDir, "clip/older");
        older.getParentFile().mkdirs();
        // Makes a 30 MB file (30 << 20 = 31,457,280 bytes). A last-modified time of 0 makes it the
        // oldest entry in the clip directory.
        try (RandomAccessFile f = new RandomAccessFile(older, "rw")) {
            f.setLength(30 << 20);
        }
        older.setLastModified(0);
        String url = origin.addVod("/clip", 3);
        // The proxy rewrites the playlist so that every segment line points back at the proxy;
        // segments() keeps only those lines.
        List<String> segments = OriginServer.segments(proxy.getLocalURL(url, false, clip("c1", "clip"), false));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        // Each segment served by the proxy must equal the origin bytes, and whole gathers them in
        // playlist order as the expected clip.
        for (int i = 0; i < segments.size(); i++) {
            assertArrayEquals(OriginServer.segment(i), OriginServer.get(segments.get(i)));
            whole.write(OriginServer.segment(i));
        }
        String path = "";
        // Polls for up to 5 s in 20 ms steps, since getLocalVideoClip returns an empty string
        // until the merged file exists.
        for (long end = System.currentTimeMillis() + 5000; path.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            path = proxy.getLocalVideoClip(clip("c1", "clip"));
        }
        assertArrayEquals(path, whole.toByteArray(), Files.readAllBytes(new File(path).toPath()));
        // Once the clip is merged, getLocalURL with the same clip extras returns the file path
        // instead of a proxied playlist.
        assertEquals(path, proxy.getLocalURL(url, false, clip("c1", "clip"), false));
        // A successful delete shows the older 30 MB file survived beside the new clip under the 50
        // MB size.
        assertTrue(older.delete());
        CloudConfigWrapper.updatePropertys(Collections.<String, String>singletonMap(CLIP_CACHE_SIZE, null));

        List<String> before = clipFiles();
        // An empty extras map marks the stream as plain, and every one of its segments is fetched.
        for (String seg : OriginServer.segments(proxy.getLocalURL(origin.addVod("/plain", 2), false, new HashMap<String, String>(), false))) {
            OriginServer.get(seg);
        }
        assertEquals(before, clipFiles());
        // The same clip id with type "normal" has no clip file.
        assertEquals("", proxy.getLocalVideoClip(clip("c1", "normal")));
    }

    @Test
    public void onlyWholeSegmentsInPlaylistOrderGoIntoTheClip() throws Exception {
        PlayerProxyPlugin proxy = PlayerProxyServiceTest.startService();
        List<String> segments = OriginServer.segments(proxy.getLocalURL(origin.addVod("/seek", 2), false, clip("c2", "clip"), false));
        List<String> before = clipFiles();
        // Segment 1 is requested before any of segment 0.
        OriginServer.get(segments.get(1));
        HttpURLConnection conn = (HttpURLConnection) new URL(segments.get(0)).openConnection();
        // Asks for the first 100 bytes only, so the proxy answers 206 and segment 0 is never
        // fetched whole.
        conn.setRequestProperty("Range", "bytes=0-99");
        try (InputStream in = conn.getInputStream()) {
            assertEquals(206, conn.getResponseCode());
            while (in.read() >= 0) ;
        }
        OriginServer.get(segments.get(1));
        // a part that waits in vain for the one before is dropped
        for (long end = System.currentTimeMillis() + 3000; !before.equals(clipFiles()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The listing is back to its starting state, and no clip is reported for c2.
        assertEquals(before, clipFiles());
        assertEquals("", proxy.getLocalVideoClip(clip("c2", "clip")));
    }

    /**
     * Builds the extras map: card_video_type picks clip handling and clip_id keys the result,
     * while the other three values are fixed test data.
     */
    private static Map<String, String> clip(String id, String type) {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("card_video_type", type);
        extras.put("clip_id", id);
        extras.put("clip_from", "v1");
        extras.put("clip_duration", "12");
        extras.put("clip_definition", "hd");
        return extras;
    }

    /**
     * Sorted so that two listings compare equal whatever order File.list gives. Arrays.asList
     * throws if the clip directory does not exist.
     */
    private static List<String> clipFiles() {
        List<String> names = Arrays.asList(new File(LocalServerHelp.rootDir, "clip").list());
        Collections.sort(names);
        return names;
    }
}
