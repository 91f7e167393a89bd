/*
 * Robolectric tests that feed in-memory playlist text to HlsPlaylistParser and check the fields
 * the proxy reads afterwards. For a media playlist they check header values, segment count and
 * timing, byte ranges, verbatim key lines, and how segment URLs resolve against the redirect URL.
 * For a master playlist they check that variant and rendition URLs stay as written and that each
 * tag line is kept whole. They also check that input which is not a playlist and a playlist with a
 * malformed line raise different exceptions.
 */
package com.calbetra.m3u8Proxy.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.calbetra.m3u8Proxy.upstream.ParserException;
import com.calbetra.m3u8Proxy.upstream.UnrecognizedInputFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HlsPlaylistParserTest {
    /**
     * The requested URI is always given to the parser as its URI.
     */
    private static final String REQUESTED = "http://localhost:8000/vod/index.m3u8";
    /**
     * The redirect URL differs from the requested one in host, path and query, so each assert
     * shows which base a URL was resolved against.
     */
    private static final String REDIRECTED = "http://127.0.0.2:8000/cdn/hd/index.m3u8?auth=1";

    /**
     * Encodes the text as UTF-8 and passes the redirect as given, which may be null; the last
     * three arguments (3, -1, false) are the same in every test.
     */
    private static HlsPlaylist parse(String text, String redirect) throws IOException {
        return new HlsPlaylistParser().parse(Uri.parse(REQUESTED),
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), redirect, 3, -1, false);
    }

    @Test
    public void mediaPlaylistGivesWhatTheRewriteAndTheFetchersRead() throws IOException {
        String aesKey = "#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.test/k1\",IV=0x01";
        // The text opens with a byte-order mark and CRLF line endings and has a blank line after
        // METHOD=NONE; the header asserts below only hold if the parser gets past all three.
        HlsMediaPlaylist pl = (HlsMediaPlaylist) parse("\uFEFF#EXTM3U\r\n#EXT-X-VERSION:4\r\n"
                + "#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@16\"\n" + aesKey + "\n"
                + "#EXTINF:9.5,\nseg0.ts\n"
                + "#EXT-X-BYTERANGE:1000@200\n#EXTINF:10,\n../seg1.ts\n"
                + "#EXT-X-DISCONTINUITY\n#EXT-X-BYTERANGE:500\n#EXTINF:4.5,title\n/abs/seg2.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n\n#EXTINF:6.0,\nhttp://other.test/seg3.ts\n#EXT-X-ENDLIST\n", REDIRECTED);

        // The base URI stays the requested one even though a redirect was given; only getRealUrl
        // reports the redirect.
        assertEquals(REQUESTED, pl.baseUri);
        assertEquals(REDIRECTED, pl.getRealUrl());
        assertEquals(4, pl.version);
        // The field holds the tag's value, 10, as written, not scaled to microseconds.
        assertEquals(10L, pl.targetDurationUs);
        assertEquals(7, pl.mediaSequence);
        assertEquals(1, pl.playlistType);
        assertTrue(pl.hasEndTag);
        assertFalse(pl.isEmpty());
        assertEquals(4, pl.getPlayListTsCount());
        assertEquals(1, pl.getPlayListDiscontinueCount());
        // The four EXTINF values add up as 9.5 + 10 + 4.5 + 6.0 = 30 s, which is 30,000,000 µs.
        assertEquals(30000000L, pl.getDurationUs());
        // The playlist-level key is the first EXT-X-KEY line, kept whole with its IV.
        assertEquals(aesKey, pl.encryptionKeyAll);

        // relative urls resolve against the redirected url, whatever base a caller passes later
        HlsMediaPlaylist.Segment s0 = pl.getSegments().get(0);
        assertEquals("http://127.0.0.2:8000/cdn/hd/seg0.ts", s0.getUrl(pl.getRealUrl()));
        assertEquals("http://127.0.0.2:8000/cdn/hd/seg0.ts", s0.getUrl(REQUESTED));
        // "../seg1.ts" climbs from /cdn/hd/ to /cdn/, and the ?auth=1 query of the redirect is
        // dropped.
        assertEquals("http://127.0.0.2:8000/cdn/seg1.ts", pl.segments.get(1).getUrl(REQUESTED));
        // A root-relative path keeps only the scheme, host and port of the redirect URL.
        assertEquals("http://127.0.0.2:8000/abs/seg2.ts", pl.segments.get(2).getUrl(REQUESTED));
        assertEquals("http://other.test/seg3.ts", pl.segments.get(3).getUrl(REQUESTED));

        // Despite its name, the field holds seconds as written, 9.5, not microseconds.
        assertEquals(9.5f, s0.durationUs, 0f);
        // Segment 2 starts after segments 0 and 1: 9.5 + 10 = 19.5.
        assertEquals(19.5f, pl.segments.get(2).relativeStartTimeUs, 0f);
        // Media sequence 7 plus index 3 gives 10.
        assertEquals(10, pl.segments.get(3).segmentMediaSequence);
        assertFalse(pl.segments.get(1).hasRelativeDiscontinuitySequence);
        // The flag is set only on the segment that directly follows EXT-X-DISCONTINUITY; segment 3
        // does not inherit it.
        assertTrue(pl.segments.get(2).hasRelativeDiscontinuitySequence);
        assertFalse(pl.segments.get(3).hasRelativeDiscontinuitySequence);

        // A segment with no EXT-X-BYTERANGE gets a length of -1.
        assertEquals(-1L, s0.byterangeLength);
        assertEquals(200L, pl.segments.get(1).byterangeOffset);
        assertEquals(1000L, pl.segments.get(1).byterangeLength);
        // "500" has no offset, so segment 2 starts where segment 1 ended: 200 + 1000 = 1200.
        assertEquals(1200L, pl.segments.get(2).byterangeOffset);
        assertEquals(500L, pl.segments.get(2).byterangeLength);

        // key lines stay whole, so that the rewrite writes a change of key back out
        assertEquals(aesKey, pl.segments.get(2).encryptionKeyAll);
        assertEquals("#EXT-X-KEY:METHOD=NONE", pl.segments.get(3).encryptionKeyAll);

        HlsMediaPlaylist.Segment init = pl.initializationSegment;
        assertEquals("http://127.0.0.2:8000/cdn/hd/init.mp4", init.getUrl(pl.getRealUrl()));
        // EXT-X-MAP's BYTERANGE="720@16" splits into a length of 720 and an offset of 16.
        assertEquals(720L, init.byterangeLength);
        assertEquals(16L, init.byterangeOffset);

        // the fake first segment: a relative url set later resolves against the given base
        s0.setRelUrl("./first.ts");
        // Unlike the parsed URLs above, which ignore the base they are given, a relative URL set
        // afterwards resolves against the argument, here the requested /vod/ folder.
        assertEquals("http://localhost:8000/vod/first.ts", s0.getUrl(REQUESTED));
    }

    @Test
    public void masterPlaylistKeepsEachLineAndTheRawUrls() throws IOException {
        String audio = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",URI=\"audio/en.m3u8\"";
        String muxed = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"mux\",NAME=\"main\"";
        String subs = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"zh\",URI=\"subs/zh.m3u8\"";
        String cc = "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"c\",INSTREAM-ID=\"CC1\"";
        String low = "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"";
        String high = "#EXT-X-STREAM-INF:BANDWIDTH=2400000,AUDIO=\"aud\",SUBTITLES=\"sub\"";
        // No redirect is passed, so the parser has only the requested URI to work from.
        HlsMasterPlaylist pl = (HlsMasterPlaylist) parse("#EXTM3U\n" + audio + "\n" + muxed + "\n" + subs + "\n"
                + cc + "\n" + low + "\nlow/index.m3u8\n" + high + "\nhttp://cdn.test/high/index.m3u8\n", null);

        // With a null redirect, getRealUrl falls back to the requested URI.
        assertEquals(REQUESTED, pl.getRealUrl());
        assertEquals(2, pl.variants.size());
        // Variant URLs are stored exactly as written in the playlist, whether relative or
        // absolute, and are not resolved.
        assertEquals("low/index.m3u8", pl.variants.get(0).url);
        assertEquals(low, pl.variants.get(0).format.orginalContent);
        assertEquals("http://cdn.test/high/index.m3u8", pl.variants.get(1).url);
        assertEquals(high, pl.variants.get(1).format.orginalContent);
        // No local URL is assigned during parsing.
        assertNull(pl.variants.get(1).localUrl);

        // Only the AUDIO rendition with a URI goes into audios; the one without a URI becomes
        // muxedAudioFormat instead.
        assertEquals(1, pl.audios.size());
        assertEquals("audio/en.m3u8", pl.audios.get(0).url);
        assertEquals(audio, pl.audios.get(0).format.orginalContent);
        assertEquals(muxed, pl.muxedAudioFormat.orginalContent);
        assertEquals(1, pl.subtitles.size());
        assertEquals("subs/zh.m3u8", pl.subtitles.get(0).url);
        assertEquals(subs, pl.subtitles.get(0).format.orginalContent);
        // The CLOSED-CAPTIONS line has no URI and lands in muxedCaptionFormats.
        assertEquals(1, pl.muxedCaptionFormats.size());
        assertEquals(cc, pl.muxedCaptionFormats.get(0).orginalContent);

        // the fetcher keeps one variant in the same list
        HlsMasterPlaylist.HlsUrl kept = pl.variants.get(0);
        // The variants list can be changed in place, so narrowing it to one variant keeps the same
        // list object.
        pl.variants.clear();
        pl.variants.add(kept);
        assertEquals(1, pl.variants.size());
    }

    @Test
    public void inputThatIsNoPlaylistOrIsMalformedIsReported() throws IOException {
        // A page without #EXTM3U must raise UnrecognizedInputFormatException, and its message must
        // include the page text.
        try {
            parse("<html><body>yk_web_anti_flow_limit_captcha_20171111</body></html>", null);
            fail("an html page parsed");
        } catch (UnrecognizedInputFormatException e) {
            // the fetcher picks its report code from the page content in the message
            assertTrue(e.getMessage().contains("yk_web_anti_flow_limit_captcha_20171111"));
        }
        try {
            // This text does start as a playlist, but its EXTINF duration is not a number.
            parse("#EXTM3U\n#EXTINF:abc,\nseg.ts\n", null);
            fail("a malformed duration parsed");
        } catch (UnrecognizedInputFormatException e) {
            // A playlist with one bad line must not be reported as input that is no playlist at
            // all.
            fail("a playlist with a bad line reported as no playlist");
        } catch (ParserException e) {
            // The exception message names the offending line.
            assertTrue(e.getMessage().contains("#EXTINF:abc,"));
        }
    }
}
