/*
 * Holds one video's cache record with every field as a String. The counters vvCount, cdnSize and
 * p2pSize default to "0" and the other fields default to empty, while checkValid and toString
 * provide the only behavior.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;

/**
 * 视频的缓存情况
 */
public class P2PCacheBean {

    /**
     * 视频ID
     */
    public String videoId = "";

    /**
     * 视频的播放次数
     */
    public String vvCount = "0";

    /**
     * CDN下载的文件大小
     */
    public String cdnSize = "0";

    /**
     * 使用P2P下载的文件大小
     */
    public String p2pSize = "0";

    /**
     * ts个数
     */
    public String tsCount = "";

    /**
     * 当前缓存的清晰度
     */
    public String quality = "";

    /**
     * 本视频的默认url
     */
    public String m3u8Url = "";

    /**
     * 判断本视频是否为另一个集群发布的
     */
    public String isPublish = "";

    /**
     * 本地ts为当前影片的完整数据
     */
    public String isDownFinish = "";

    /**
     * 判断本地ts是否就是当前影片的数据
     */
    public String isExist = "";

    /**
     * 在1分钟内的预推操作次数
     */
    public String isPrepush = "";

    /**
     * 其他信息
     */
    public String dataInfo = "";

    /**
     * 场景化缓存需要使用的数据
     * 为视频时长:视频起始位置:视频结束位置
     */
    public String sceneInfo = "";

    /**
     * h265 标识，作用是给服务端框架设置是否本地有h265 ts文件
     */
    public String h265 = "";

    /**
     * 预留字段1，做互操作，标记是否是添加播放
     */
    public String reserve1 = "";

    /**
     * 预留字段2
     */
    public String reserve2 = "";

    /**
     * 预留字段3，本次影片写入数据的时间戳，便于定期检查监控文件是否丢失
     */
    public String date = "";

    /**
     * @return 检查结果
     */
    public static boolean checkValid(P2PCacheBean cacheBean) {
        // A record is valid only when it is non-null and has a non-empty videoId; no other field
        // is checked. A bean with videoId "abc" and every other field at its default passes,
        // whereas a freshly built bean fails because videoId starts empty.
        if (cacheBean != null && !TextUtils.isEmpty(cacheBean.videoId)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Builds one log line of all seventeen fields in declaration order as label:value pairs
        // joined by " ,". Some labels differ from the field names (cdnSize prints as cndSize,
        // quality as qua), so search logs by the printed label.
        return "videoId:" + videoId +
                " ,vvCount:" + vvCount +
                " ,cndSize:" + cdnSize +
                " ,p2pSize:" + p2pSize +
                " ,tsCount:" + tsCount +
                " ,qua:" + quality +
                " ,m3u8Url:" + m3u8Url +
                " ,isPublish:" + isPublish +
                " ,isDownFinish:" + isDownFinish +
                " ,isExist:" + isExist +
                " ,isPrepush:" + isPrepush +
                " ,dataInfo:" + dataInfo +
                " ,sceneInfo:" + sceneInfo +
                " ,h265:" + h265 +
                " ,reserve1:" + reserve1 +
                " ,reserve2" + reserve2 +
                " ,date:" + date;
    }
}
