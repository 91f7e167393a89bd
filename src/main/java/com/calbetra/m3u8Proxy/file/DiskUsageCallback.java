package com.calbetra.m3u8Proxy.file;

import java.util.ArrayList;

/**
 * P2P磁盘策略回调
 */
public interface DiskUsageCallback {

    /**
     * @param deleteList     names of the cache directories (vid_quality) the policy deleted
     * @param vid            vid of the file the policy was working on
     * @param isStopDownload true when the download must stop
     */
    void notify(ArrayList<String> deleteList, String vid, boolean isStopDownload);
}
