package com.calbetra.m3u8Proxy.p2pvideocache;

/**
 * One video of the hot list: the hot-video response fills it, P2PCacheMgr adds the m3u8 URL that
 * the play-info lookup found and hands it to P2PLoadTsData.
 */
public class HotVideoEntity {
    public String videoId;
    /** weight of the video; push entries get a descending rank above every hot weight */
    public long vvCount;
    public String dataInfo;
    public String sceneInfo;
    public String definition;
    public String h265;
    /** P2PConstant.VIDEO_FROM_HOT or VIDEO_FROM_PUSH */
    public String isPrepush;
    /** "start,end" range of the segments to fetch, in percent of the playlist */
    public String tsRegin;
    public String url;
}
