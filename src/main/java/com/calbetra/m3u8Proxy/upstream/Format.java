package com.calbetra.m3u8Proxy.upstream;

/**
 * A variant or rendition of a master playlist, kept as the tag line that declared it, so that
 * the proxy can write the line back out.
 */
public class Format {
    // the whole tag line, as read from the playlist
    public final String orginalContent;

    public Format(String orginalContent) {
        this.orginalContent = orginalContent;
    }
}
