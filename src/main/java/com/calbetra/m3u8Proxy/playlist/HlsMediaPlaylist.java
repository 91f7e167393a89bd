package com.calbetra.m3u8Proxy.playlist;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;

import java.util.List;

/**
 * A media playlist. Durations are in seconds as the playlist writes them, whatever the field
 * names say: the proxy writes them back out as they are.
 */
public class HlsMediaPlaylist extends HlsPlaylist {
    public final int mediaSequence;
    // #EXT-X-TARGETDURATION, in seconds
    public final long targetDurationUs;
    public final int version;
    // #EXT-X-PLAYLIST-TYPE: 0 none, 1 VOD, 2 EVENT
    public final int playlistType;
    // #EXT-X-ENDLIST: an on-demand playlist, or a live one that has ended
    public final boolean hasEndTag;
    // #EXT-X-MAP, or null
    public final Segment initializationSegment;
    // the first #EXT-X-KEY line that encrypts, whole: the ECM of a DRM stream
    public final String encryptionKeyAll;
    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, String realUrl, int mediaSequence, long targetDurationUs, int version,
            int playlistType, boolean hasEndTag, Segment initializationSegment, String encryptionKeyAll,
            List<Segment> segments) {
        super(baseUri, realUrl);
        this.mediaSequence = mediaSequence;
        this.targetDurationUs = targetDurationUs;
        this.version = version;
        this.playlistType = playlistType;
        this.hasEndTag = hasEndTag;
        this.initializationSegment = initializationSegment;
        this.encryptionKeyAll = encryptionKeyAll;
        this.segments = segments;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }

    public int getPlayListTsCount() {
        return segments.size();
    }

    // the #EXT-X-DISCONTINUITY tags in front of segments
    public int getPlayListDiscontinueCount() {
        return segments.isEmpty() ? 0 : segments.get(segments.size() - 1).relativeDiscontinuitySequence;
    }

    // the length of all segments, in microseconds
    public long getDurationUs() {
        double seconds = 0;
        for (Segment s : segments) {
            seconds += s.durationUs;
        }
        return (long) (seconds * 1000000L);
    }

    public static class Segment {
        // resolved against the playlist's real url when parsed; setRelUrl may put a relative one
        private String url;
        // #EXTINF, in seconds
        public final float durationUs;
        // the #EXT-X-DISCONTINUITY tags up to this segment
        public final int relativeDiscontinuitySequence;
        // a #EXT-X-DISCONTINUITY tag stands right before this segment
        public final boolean hasRelativeDiscontinuitySequence;
        // the sum of the durations before this segment, in seconds
        public final float relativeStartTimeUs;
        public final boolean isEncrypted;
        public final String encryptionKeyUri;
        public final String encryptionIV;
        // the #EXT-X-KEY line in force for this segment, whole; null before the first one
        public final String encryptionKeyAll;
        public final long byterangeOffset;
        // -1 without #EXT-X-BYTERANGE
        public final long byterangeLength;
        public final int segmentMediaSequence;

        public Segment(String url, float durationUs, int relativeDiscontinuitySequence,
                boolean hasRelativeDiscontinuitySequence, float relativeStartTimeUs, boolean isEncrypted,
                String encryptionKeyUri, String encryptionIV, String encryptionKeyAll, long byterangeOffset,
                long byterangeLength, int segmentMediaSequence) {
            this.url = url;
            this.durationUs = durationUs;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
            this.hasRelativeDiscontinuitySequence = hasRelativeDiscontinuitySequence;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.isEncrypted = isEncrypted;
            this.encryptionKeyUri = encryptionKeyUri;
            this.encryptionIV = encryptionIV;
            this.encryptionKeyAll = encryptionKeyAll;
            this.byterangeOffset = byterangeOffset;
            this.byterangeLength = byterangeLength;
            this.segmentMediaSequence = segmentMediaSequence;
        }

        /**
         * The segment's url; a relative one is resolved against baseUrl.
         */
        public String getUrl(String baseUrl) {
            return ProxyUtils.checkRelativeUrl(baseUrl, url);
        }

        public void setRelUrl(String url) {
            this.url = url;
        }
    }
}
