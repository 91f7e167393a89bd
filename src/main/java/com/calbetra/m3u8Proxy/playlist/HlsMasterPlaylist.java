package com.calbetra.m3u8Proxy.playlist;

import com.calbetra.m3u8Proxy.upstream.Format;

import java.util.List;

/**
 * A master playlist: the variant streams and the alternative renditions, each with its tag line.
 */
public class HlsMasterPlaylist extends HlsPlaylist {
    // #EXT-X-STREAM-INF, in playlist order; the fetcher keeps one and gives it a local url
    public final List<HlsUrl> variants;
    // #EXT-X-MEDIA TYPE=AUDIO with a URI
    public final List<HlsUrl> audios;
    // #EXT-X-MEDIA TYPE=SUBTITLES
    public final List<HlsUrl> subtitles;
    // #EXT-X-MEDIA TYPE=AUDIO without a URI: the audio is muxed into the variants
    public final Format muxedAudioFormat;
    // #EXT-X-MEDIA TYPE=CLOSED-CAPTIONS
    public final List<Format> muxedCaptionFormats;

    public HlsMasterPlaylist(String baseUri, String realUrl, List<HlsUrl> variants, List<HlsUrl> audios,
            List<HlsUrl> subtitles, Format muxedAudioFormat, List<Format> muxedCaptionFormats) {
        super(baseUri, realUrl);
        this.variants = variants;
        this.audios = audios;
        this.subtitles = subtitles;
        this.muxedAudioFormat = muxedAudioFormat;
        this.muxedCaptionFormats = muxedCaptionFormats;
    }

    public static class HlsUrl {
        // the url as written in the playlist (callers resolve it against the real url)
        public final String url;
        // the tag line that declared it
        public final Format format;
        // the proxy url that replaces it when the playlist is written back out
        public String localUrl;

        public HlsUrl(String url, Format format) {
            this.url = url;
            this.format = format;
        }
    }
}
