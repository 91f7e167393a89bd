/*
 * Turns an m3u8 stream into a playlist object. The input is first reduced to trimmed, non-blank
 * lines with byte-order marks removed. It is then checked for the #EXTM3U header and sent to the
 * master or the media parser, depending on whether any line is a #EXT-X-STREAM-INF or #EXT-X-MEDIA
 * tag. Both parsers walk the lines once, in order, and carry tag state forward until a url line
 * uses it. Attribute values come from value, and tag bodies from tagValue.
 */
package com.calbetra.m3u8Proxy.playlist;

import android.net.Uri;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.upstream.Format;
import com.calbetra.m3u8Proxy.upstream.ParserException;
import com.calbetra.m3u8Proxy.upstream.UnrecognizedInputFormatException;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an m3u8 stream into an {@link HlsMediaPlaylist} or an {@link HlsMasterPlaylist}.
 */
public class HlsPlaylistParser {
    private static final String TAG = "HlsPlaylistParser";

    private static final Pattern METHOD = attribute("METHOD");
    private static final Pattern URI = attribute("URI");
    private static final Pattern IV = attribute("IV");
    private static final Pattern TYPE = attribute("TYPE");
    private static final Pattern BYTERANGE = attribute("BYTERANGE");

    private static Pattern attribute(String name) {
        // The quoted alternative is tried first, so a quoted value keeps its commas. For example,
        // URI in `METHOD=AES-128,URI="k,1"` captures `"k,1"` whole, while an unquoted value stops
        // at the next comma. The leading [:,] makes the name match only at the start of an
        // attribute.
        return Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)");
    }

    public HlsPlaylist parse(Uri uri, InputStream inputStream, String redirectUrl, int key, int seekMs)
            throws IOException {
        return parse(uri, inputStream, redirectUrl, key, seekMs, false);
    }

    /**
     * @param uri the url the playlist was requested with
     * @param redirectUrl the url it was served from after redirects, null or empty if none
     * @param key the cache key of the playlist, -1 for none (logged only)
     * @param seekMs the playback start of the fetch, -1 for none (logged only)
     * @param isRealReplaceFake the playlist replaces a fake one (logged only)
     */
    public HlsPlaylist parse(Uri uri, InputStream inputStream, String redirectUrl, int key, int seekMs,
            boolean isRealReplaceFake) throws IOException {
        String baseUri = uri.toString();
        // A null or empty redirect makes realUrl the requested url, so relative urls then resolve
        // against the url that was asked for.
        String realUrl = redirectUrl == null || redirectUrl.length() == 0 ? baseUri : redirectUrl;

        List<String> lines = new ArrayList<String>();
        // Closing the reader in finally also closes inputStream, even when readLine throws part
        // way through.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // U+FEFF is removed anywhere in the line, not only at the start. Lines left empty
                // are dropped, so the header check looks at the first non-blank line.
                line = line.replace("\uFEFF", "").trim();
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        } finally {
            reader.close();
        }
        // the message carries the input: the caller looks in it for the markers of error pages
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            // The content is rebuilt from the cleaned lines, not the raw bytes. Empty input still
            // throws, with an empty content.
            StringBuilder content = new StringBuilder();
            for (String line : lines) {
                content.append(line).append('\n');
            }
            throw new UnrecognizedInputFormatException("Input does not start with the #EXTM3U header, url="
                    + realUrl + ", content=" + content);
        }

        // A single matching line anywhere in the input is enough to choose the master parser.
        boolean isMaster = false;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXT-X-MEDIA:")) {
                isMaster = true;
                break;
            }
        }
        HlsPlaylist playlist = isMaster ? parseMaster(lines, baseUri, realUrl) : parseMedia(lines, baseUri, realUrl);
        // The guard skips building the string when logging is off.
        if (PLg.isEnable()) {
            PLg.d(TAG, "parse key=" + key + "; seekMs=" + seekMs + "; replaceFake=" + isRealReplaceFake
                    + "; master=" + isMaster + "; lines=" + lines.size() + "; url=" + realUrl);
        }
        return playlist;
    }

    /**
     * streamInf holds the last STREAM-INF line until the next line not starting with #, which
     * becomes that variant's url as written, without resolution. A second STREAM-INF before any
     * url replaces the first. Url lines with nothing pending are ignored.
     */
    private static HlsMasterPlaylist parseMaster(List<String> lines, String baseUri, String realUrl) {
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<HlsMasterPlaylist.HlsUrl>();
        List<HlsMasterPlaylist.HlsUrl> audios = new ArrayList<HlsMasterPlaylist.HlsUrl>();
        List<HlsMasterPlaylist.HlsUrl> subtitles = new ArrayList<HlsMasterPlaylist.HlsUrl>();
        List<Format> captions = new ArrayList<Format>();
        Format muxedAudio = null;
        String streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = value(TYPE, line);
                String url = value(URI, line);
                // An AUDIO entry with a URI is a separate rendition. Only the first AUDIO entry
                // without a URI becomes muxedAudio, and later ones are dropped. SUBTITLES without
                // a URI are dropped, CLOSED-CAPTIONS are kept whether or not they have a URI, and
                // other types are ignored.
                if ("AUDIO".equals(type)) {
                    if (url != null) {
                        audios.add(new HlsMasterPlaylist.HlsUrl(url, new Format(line)));
                    } else if (muxedAudio == null) {
                        muxedAudio = new Format(line);
                    }
                } else if ("SUBTITLES".equals(type) && url != null) {
                    subtitles.add(new HlsMasterPlaylist.HlsUrl(url, new Format(line)));
                } else if ("CLOSED-CAPTIONS".equals(type)) {
                    captions.add(new Format(line));
                }
            } else if (streamInf != null && !line.startsWith("#")) {
                // the url line of the variant
                variants.add(new HlsMasterPlaylist.HlsUrl(line, new Format(streamInf)));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(baseUri, realUrl, variants, audios, subtitles, muxedAudio, captions);
    }

    private static HlsMediaPlaylist parseMedia(List<String> lines, String baseUri, String realUrl)
            throws ParserException {
        // When a tag is absent its value stays at these zeros. A NumberFormatException from any
        // tag is reported with the line that caused it.
        int mediaSequence = 0;
        long targetDuration = 0;
        int version = 0;
        int playlistType = 0;
        boolean hasEndTag = false;
        HlsMediaPlaylist.Segment initSegment = null;
        String playlistKey = null;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<HlsMediaPlaylist.Segment>();

        // state that applies to the following segments
        String keyLine = null;
        boolean encrypted = false;
        String keyUri = null;
        String iv = null;
        int discontinuities = 0;
        double startTime = 0;
        long nextOffset = 0;
        // state that applies to the next segment only
        float duration = 0f;
        boolean discontinuity = false;
        long rangeOffset = 0;
        long rangeLength = -1;

        // current tracks the line being read, so the catch below can name it.
        String current = null;
        try {
            for (String line : lines) {
                current = line;
                if (line.startsWith("#EXTINF:")) {
                    String value = tagValue(line);
                    int comma = value.indexOf(',');
                    // `#EXTINF:4.0,Intro` gives "4.0,Intro", which is cut at the comma to 4.0f.
                    // Without a comma the whole value is parsed.
                    duration = Float.parseFloat((comma >= 0 ? value.substring(0, comma) : value).trim());
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDuration = Long.parseLong(tagValue(line));
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Integer.parseInt(tagValue(line));
                } else if (line.startsWith("#EXT-X-VERSION:")) {
                    version = Integer.parseInt(tagValue(line));
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                    String type = tagValue(line);
                    // 1 is VOD, 2 is EVENT, and 0 is any other value.
                    playlistType = "VOD".equals(type) ? 1 : "EVENT".equals(type) ? 2 : 0;
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    hasEndTag = true;
                } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                    // The flag marks only the next segment, but the count is cumulative, so every
                    // later segment carries the total so far.
                    discontinuity = true;
                    discontinuities++;
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    keyLine = line;
                    // A KEY line with no METHOD gives null, which is not "NONE", so it counts as
                    // encrypted. keyLine is kept even for METHOD=NONE. playlistKey stays at the
                    // first encrypted KEY line.
                    encrypted = !"NONE".equals(value(METHOD, line));
                    keyUri = encrypted ? value(URI, line) : null;
                    iv = encrypted ? value(IV, line) : null;
                    if (encrypted && playlistKey == null) {
                        playlistKey = line;
                    }
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    long mapOffset = 0;
                    long mapLength = -1;
                    // BYTERANGE "720@100" gives length 720 and offset 100. "720" gives length 720
                    // and offset 0. With no BYTERANGE the length is -1. The init segment takes the
                    // current key state and discontinuity count, with sequence -1, and a later MAP
                    // replaces it.
                    String range = value(BYTERANGE, line);
                    if (range != null) {
                        int at = range.indexOf('@');
                        mapLength = Long.parseLong(at >= 0 ? range.substring(0, at) : range);
                        mapOffset = at >= 0 ? Long.parseLong(range.substring(at + 1)) : 0;
                    }
                    initSegment = new HlsMediaPlaylist.Segment(ProxyUtils.checkRelativeUrl(realUrl, value(URI, line)), 0f,
                            discontinuities, false, 0f, encrypted, keyUri, iv, keyLine, mapOffset, mapLength, -1);
                } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                    // "1000@500" sets length 1000 and offset 500. A following "800" then starts at
                    // 1500, which is nextOffset after the first segment.
                    String range = tagValue(line);
                    int at = range.indexOf('@');
                    rangeLength = Long.parseLong(at >= 0 ? range.substring(0, at) : range);
                    // without an offset the range follows the previous segment's range
                    rangeOffset = at >= 0 ? Long.parseLong(range.substring(at + 1)) : nextOffset;
                } else if (!line.startsWith("#")) {
                    // The sequence is mediaSequence plus the segment's index. With
                    // MEDIA-SEQUENCE:100, the third segment gets 102. startTime is the sum of the
                    // earlier durations, kept as a double and then cast to float.
                    segments.add(new HlsMediaPlaylist.Segment(ProxyUtils.checkRelativeUrl(realUrl, line), duration, discontinuities,
                            discontinuity, (float) startTime, encrypted, keyUri, iv, keyLine, rangeOffset,
                            rangeLength, mediaSequence + segments.size()));
                    // Only ranged segments move nextOffset, so an unranged segment leaves it where
                    // the last range ended.
                    if (rangeLength >= 0) {
                        nextOffset = rangeOffset + rangeLength;
                    }
                    startTime += duration;
                    // The per-segment state is reset, so a url with no EXTINF or BYTERANGE gets
                    // duration 0 and length -1.
                    duration = 0f;
                    discontinuity = false;
                    rangeOffset = 0;
                    rangeLength = -1;
                }
            }
        } catch (NumberFormatException e) {
            // ParserException is an IOException, so this fits the parse methods' throws clause.
            throw new ParserException("Malformed playlist line: " + current, e);
        }
        return new HlsMediaPlaylist(baseUri, realUrl, mediaSequence, targetDuration, version, playlistType,
                hasEndTag, initSegment, playlistKey, segments);
    }

    private static String tagValue(String line) {
        // "#EXT-X-TARGETDURATION: 10" gives "10". Every caller's tag contains a colon, so indexOf
        // does not return -1 here.
        return line.substring(line.indexOf(':') + 1).trim();
    }

    // an attribute of a tag line, unquoted; null if the line has none
    private static String value(Pattern attribute, String line) {
        Matcher m = attribute.matcher(line);
        if (!m.find()) {
            return null;
        }
        String v = m.group(1).trim();
        // One pair of surrounding quotes is stripped, so `"k.key"` becomes k.key. A lone `"` has
        // length 1 and is returned as it is.
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }
}
