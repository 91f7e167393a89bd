/*
 * Tests trimming of LRU disk caches and the P2P segment cache, all inside a JUnit temporary folder
 * under Robolectric. Each test builds files of fixed sizes with `write` or `videoDir` and sets
 * their modification times as offsets from T0, so their age order is fixed. It then touches a file
 * or completes a cache and asserts which files remain. After each test, `md5Off` clears the md5
 * cloud switch and resets the P2P config, so the switch set by the md5 test does not carry into
 * later tests.
 */
package com.calbetra.m3u8Proxy.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PConstant;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiskUsageTest {
    /**
     * The segment index is appended to this URL, so each file gets its own name from
     * `getDownloadTsFileName`.
     */
    private static final String TS = "http://localhost:8000/vod/seg.ts?vid=XMz&type=hd2&ts_seg_no=";
    /**
     * Base time in ms for `setLastModified`; adding 1000 ms per file gives a known
     * oldest-to-newest order.
     */
    private static final long T0 = 1600000000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void md5Off() {
        // A null value removes the property, and `resetConfig` makes the P2P utils read the switch
        // again.
        CloudConfigWrapper.updatePropertys(Collections.<String, String>singletonMap("proxy.pp2p.cache.md5", null));
        P2PProxyCacheUtils.resetConfig();
    }

    @Test
    public void preloadCacheDropsTheOldestFilesUntilTheRestFits() throws IOException {
        File dir = tmp.newFolder("preload");
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < 4; i++) {
            // Four 100-byte files, each 1 s newer than the one before: 400 bytes against the limit
            // of 250.
            files.add(write(new File(dir, ProxyUtils.getDownloadTsFileName(TS + i, i)), 100, T0 + i * 1000));
        }
        // The oldest files go first: 400 becomes 300 without file 0 and 200 without file 1, which
        // fits within 250, so files 2 and 3 stay.
        new PreloadTotalSizeLruDiskUsage(250).touch(files.get(3));
        assertFalse(files.get(0).exists());
        assertFalse(files.get(1).exists());
        assertTrue(files.get(2).exists());
        assertTrue(files.get(3).exists());
    }

    @Test
    public void countLimitKeepsTheNewestFiles() throws IOException {
        File dir = tmp.newFolder("count");
        File a = write(new File(dir, "a"), 10, T0);
        File b = write(new File(dir, "b"), 10, T0 + 2000);
        File c = write(new File(dir, "c"), 10, T0 + 1000);
        // `accept` allows at most two files, so only the oldest of the three is dropped: a at T0,
        // not c at T0+1000 or b at T0+2000.
        new LruDiskUsage() {
            @Override
            protected boolean accept(File file, long totalSize, int totalCount) {
                return totalCount <= 2;
            }
        }.touch(c);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertTrue(c.exists());
    }

    @Test
    public void p2pCacheWritesUnderATempNameAndTrimsTheOldestVideoDirectories() throws Exception {
        File root = tmp.newFolder("pche");
        File oldest = videoDir(root, "A_mp4", T0);
        File older = videoDir(root, "B_mp4", T0 + 1000);
        final List<String> events = new ArrayList<String>();
        // Each delete report is recorded as "list vid flag", so the test can assert exactly one
        // trim.
        P2PLruDiskUsage usage = new P2PPlayDestroyLruDiskUsage(new DiskUsageCallback() {
            @Override
            public void notify(ArrayList<String> deleteList, String vid, boolean isStopDownload) {
                events.add(deleteList + " " + vid + " " + isStopDownload);
            }
        }, 250);

        File ts = new File(root, "C_mp4/C_mp4_0a1b_0");
        P2PFileCache cache = new P2PFileCache(ts, usage);
        // A_mp4 and B_mp4 already hold 200 bytes against the limit of 250; a 50-byte request
        // reaches the limit and reports stop, while 40 bytes does not.
        assertTrue(cache.isStopDownload(50));
        assertFalse(cache.isStopDownload(40));
        // Data is written to a ".d" temp file, and the final name appears only after `complete`.
        cache.append(new byte[100], 100);
        assertTrue(new File(ts.getPath() + ".d").exists());
        assertFalse(ts.exists());
        assertFalse(cache.isCompleted());

        // With C's 100 bytes the total is 300, over 250. The oldest directory, A_mp4, is dropped,
        // leaving 200 bytes, and the callback reports [A_mp4] for vid C with stop false.
        cache.complete();
        cache.close();
        assertTrue(cache.isCompleted());
        assertEquals(100, ts.length());
        assertFalse(new File(ts.getPath() + ".d").exists());
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        assertEquals(Collections.singletonList("[A_mp4] C false"), events);
        assertEquals(200, P2PLruDiskUsage.TOTAL_SIZE);
    }

    @Test
    public void md5TaggedSegmentPassesTheUploadCheckAndAWrongServerMd5DropsIt() throws Exception {
        // The switch is set and the config reset before the cache is built, so the cache sees md5
        // on.
        CloudConfigWrapper.updatePropertys(Collections.singletonMap("proxy.pp2p.cache.md5", "true"));
        P2PProxyCacheUtils.resetConfig();
        File dir = tmp.newFolder("pche", "V_mp4");
        P2PLruDiskUsage usage = new P2PPlayDestroyLruDiskUsage(null, 1 << 20);
        byte[] data = new byte[500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);

        File ts = new File(dir, "V_mp4_0a1b_0");
        P2PFileCache cache = new P2PFileCache(ts, usage);
        // The Base64 of the data's real MD5, so this segment passes the upload check.
        cache.setMD5Value(Base64.encodeToString(md5, Base64.NO_WRAP), "", false);
        cache.append(data, data.length);
        cache.complete();
        cache.close();
        assertTrue(cache.isCompleted());
        // The count covers the data plus the MD5 tag of `PROXY_P2P_MD5_LENGTH` bytes stored with
        // it.
        assertEquals(data.length + P2PConstant.PROXY_P2P_MD5_LENGTH, cache.available());
        assertTrue(FileUtils.checkTsFileIsMD5File(ts));
        assertEquals(FileUtils.getMD5FromMD5File(ts), FileUtils.getMD5ValueFromMD5File4Check(ts));

        File bad = new File(dir, "V_mp4_0a1b_1");
        cache = new P2PFileCache(bad, usage);
        // This server MD5 does not match the data.
        cache.setMD5Value("", "00000000000000000000000000000000", true);
        cache.append(data, data.length);
        cache.complete();
        // On a mismatch, `complete` leaves the cache incomplete and removes the segment file.
        assertFalse(cache.isCompleted());
        assertFalse(bad.exists());
    }

    /**
     * The directory time is set after the file is written, because adding a file changes the
     * directory's modification time.
     */
    private static File videoDir(File root, String name, long time) throws IOException {
        File dir = new File(root, name);
        dir.mkdirs();
        write(new File(dir, name + "_0a1b_0"), 100, time);
        dir.setLastModified(time);
        return dir;
    }

    /**
     * The time is set after `close`, so the write does not overwrite it.
     */
    private static File write(File file, int size, long time) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(time);
        return file;
    }
}
