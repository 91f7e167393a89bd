/*
 * Serializable value holding a video id, definition and quality. The constructor sets them, but
 * the fields stay public and mutable.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import java.io.Serializable;

public class TsRegionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String videoId;
    public String definition;
    public String quality;

    public TsRegionBean(String videoId, String definition, String quality) {
        this.videoId = videoId;
        this.definition = definition;
        this.quality = quality;
    }

}
