/*
 * Base for sources read from a URL, holding the url, content length and MIME type that subclasses
 * fill in; the copy constructor carries all three over.
 */
package com.calbetra.m3u8Proxy.videocache;

public abstract class UrlSource implements Source {

    protected String url;
    /**
     * Starts at Integer.MIN_VALUE until set; volatile so other threads see updates.
     */
    protected volatile int length = Integer.MIN_VALUE;
    protected volatile String mime;
    public UrlSource(String url) {
        this.url = url;
    }

    public UrlSource(UrlSource source) {
        this.url = source.url;
        this.length = source.length;
        this.mime = source.mime;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UrlSource{");
        sb.append("url='").append(url).append('\'');
        sb.append(", length=").append(length);
        sb.append(", mime='").append(mime).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public abstract String getMime() throws ProxyCacheException;
}
