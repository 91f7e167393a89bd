/*
 * Checks the string helpers that the proxy uses on urls and cache file names. The helpers covered
 * are pulling a parameter value out of a url or name, resolving a relative playlist url, and
 * parsing numbers with a fallback. They also include building md5-based cache file names whose
 * embedded vid, quality, ups_ts and segment index can be read back with the same parameter lookup,
 * using "|" as the end mark. The last test writes three playlist files into a temporary folder,
 * touches the newest through the preload disk policy and checks which files survive.
 */
package com.calbetra.m3u8Proxy.PUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbetra.m3u8Proxy.file.PreloadTotalSizeLruDiskUsage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {
    /**
     * The url ends in an empty ups_ts parameter so tests can append a timestamp, and it carries
     * both stream_type and type, so a plain search for "type=" can land inside stream_type.
     */
    private static final String M3U8 = "http://localhost:8000/vod/index.m3u8?ccode=01&stream_type=flv&vid=XMz%3D%3D&type=hd2&ups_ts=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findParamTakesTheValueOfTheNamedParameter() {
        // a bare name only matches where a parameter starts
        assertEquals("hd2", ProxyUtils.findParam(M3U8 + "1700000000", "type=", "&", true));
        // Without the fourth argument the first occurrence of "type=" is taken, which sits inside
        // stream_type=flv, so flv comes back instead of hd2.
        assertEquals("flv", ProxyUtils.findParam(M3U8 + "1700000000", "type=", "&"));
        // ups_ts is the last parameter and has no trailing "&", so its value runs to the end of
        // the string.
        assertEquals("1700000000", ProxyUtils.findParam(M3U8 + "1700000000", "ups_ts=", "&", true));
        // A missing parameter gives the empty string rather than null, and so does a null url.
        assertEquals("", ProxyUtils.findParam(M3U8, "psid=", "&", true));
        assertEquals("", ProxyUtils.findParam(null, "vid=", "&", true));
        // the segment number and key of a local segment url, the key last
        String local = "http://127.0.0.1:8191/seg0.ts?a=b&psn=12&tpk=5";
        // Here the searched name carries its own leading "&", so the three-argument form cannot
        // match inside a longer parameter name.
        assertEquals("12", ProxyUtils.findParam(local, "&psn=", "&"));
        assertEquals("5", ProxyUtils.findParam(local, "&tpk=", "&"));
    }

    @Test
    public void checkRelativeUrlResolvesAgainstThePlaylistUrl() {
        String base = "http://cdn.test:8000/a/b/master.m3u8?auth=1";
        // The base's query string is dropped and relative paths resolve against its directory,
        // /a/b/.
        assertEquals("http://cdn.test:8000/a/b/hd/index.m3u8", ProxyUtils.checkRelativeUrl(base, "hd/index.m3u8"));
        // ".." climbs one level, from /a/b/ to /a/.
        assertEquals("http://cdn.test:8000/a/audio.m3u8", ProxyUtils.checkRelativeUrl(base, "../audio.m3u8"));
        // A leading slash keeps only the scheme, host and port of the base.
        assertEquals("http://cdn.test:8000/sub.m3u8", ProxyUtils.checkRelativeUrl(base, "/sub.m3u8"));
        // an absolute url, or one without a base, stays as written
        assertEquals("https://other.test/x.m3u8", ProxyUtils.checkRelativeUrl(base, "https://other.test/x.m3u8"));
        // With no base the relative url comes back unchanged, while a null relative url gives
        // null.
        assertEquals("x.m3u8", ProxyUtils.checkRelativeUrl(null, "x.m3u8"));
        assertNull(ProxyUtils.checkRelativeUrl(base, null));
    }

    @Test
    public void numbersFallBackToTheDefault() {
        // Surrounding spaces are accepted, but a decimal, an empty or null string, or a value
        // beyond int range gives the default.
        assertEquals(42, ProxyUtils.strToInt(" 42 ", -1));
        assertEquals(-1, ProxyUtils.strToInt("1.5", -1));
        assertEquals(-1, ProxyUtils.strToInt("", -1));
        assertEquals(-1, ProxyUtils.strToInt(null, -1));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the int parse falls back, while
        // strToLong accepts the same text.
        assertEquals(-1, ProxyUtils.strToInt("3000000000", -1));
        assertEquals(3000000000L, ProxyUtils.strToLong("3000000000", 0));
        assertEquals(7L, ProxyUtils.strToLong("abc", 7));
        assertEquals(7L, ProxyUtils.strToLong(null, 7));
    }

    @Test
    public void cacheFileNamesCarryTheMd5AndWhatTheLookupsReadBack() {
        // The md5 of "abc" is given as 32 lower-case hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ProxyUtils.getMd5Value("abc"));
        // For this url, whose ups_ts is empty, the playlist md5 equals the md5 of the whole url
        // string.
        assertEquals(ProxyUtils.getMd5Value(M3U8), ProxyUtils.getMd5ValueFromM3U8Url(M3U8));
        String path = "/cache/preload/" + ProxyUtils.getDownloadM3U8FileName(M3U8 + "1700000000");
        // The name ends with the md5 of the full url, timestamp included. It embeds the vid as
        // written, the quality and ups_ts, so each can be found again by searching up to "|".
        assertTrue(path.endsWith(ProxyUtils.getMd5Value(M3U8 + "1700000000") + ".m3u8"));
        assertEquals("XMz%3D%3D", ProxyUtils.findParam(path, "vid=", "|", true));
        // The stored type is whatever StreamTypeUtils.getQualityByUrl derives from the url, not
        // necessarily the raw type parameter.
        assertEquals(StreamTypeUtils.getQualityByUrl(M3U8), ProxyUtils.findParam(path, "type=", "|", true));
        assertEquals(1700000000L, ProxyUtils.strToLong(ProxyUtils.findParam(path, "ups_ts=", "|", true), 0));

        String ts = "http://cdn.test/x/seg.ts?vid=XMz&type=hd2&ts_seg_no=3";
        // The index passed in is stored under pk_ts_index, so the same url with index 4 yields a
        // different name, and an empty url yields an empty name.
        String tsName = ProxyUtils.getDownloadTsFileName(ts, 3);
        assertTrue(tsName.endsWith(".ts"));
        assertEquals(3, ProxyUtils.strToInt(ProxyUtils.findParam("/p/" + tsName, "pk_ts_index=", "|", true), -1));
        assertNotEquals(tsName, ProxyUtils.getDownloadTsFileName(ts, 4));
        assertEquals("", ProxyUtils.getDownloadTsFileName("", 0));

        // a playlist url kept in a P2P cache file is read back whole
        assertEquals(ts, SubtitleUtils.decode(SubtitleUtils.encode(ts)));
        // The encoded text does not begin with the url's scheme, yet decoding restores the url
        // exactly.
        assertFalse(SubtitleUtils.encode(ts).startsWith("http://"));
    }

    @Test
    public void preloadDiskPolicyDropsAnOlderPlaylistOfTheSameVideo() throws IOException {
        File dir = tmp.newFolder("preload");
        // Two playlists of the same video differ only in ups_ts, which is 600 apart, and a third
        // belongs to another video through a changed vid.
        File older = write(dir, ProxyUtils.getDownloadM3U8FileName(M3U8 + "1700000000"));
        File other = write(dir, ProxyUtils.getDownloadM3U8FileName(M3U8.replace("XMz", "XNa") + "1700000000"));
        File newer = write(dir, ProxyUtils.getDownloadM3U8FileName(M3U8 + "1700000600"));

        // The policy is built with 1 << 20 (1 MiB) and run by touching the newest file, while each
        // file holds only an 8-byte header.
        new PreloadTotalSizeLruDiskUsage(1 << 20).touch(newer);

        assertFalse(older.exists());
        assertTrue(newer.exists());
        // another video's playlist is kept only while its ups_ts is inside the valid time
        assertFalse(other.exists());
    }

    /**
     * Writes a minimal playlist header so each file exists with content, and closes the stream
     * before returning.
     */
    private static File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write("#EXTM3U\n".getBytes("UTF-8"));
        out.close();
        return file;
    }
}
