package com.calbetra.m3u8Proxy.playlist;

/**
 * A parsed HLS playlist: a media playlist or a master playlist.
 */
public abstract class HlsPlaylist {
    // the url the playlist was requested with; a live playlist is fetched again from it
    public final String baseUri;
    // the url the playlist was served from after redirects; relative urls resolve against it
    private final String realUrl;

    protected HlsPlaylist(String baseUri, String realUrl) {
        this.baseUri = baseUri;
        this.realUrl = realUrl;
    }

    public String getRealUrl() {
        return realUrl;
    }
}
