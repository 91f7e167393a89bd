package com.calbetra.m3u8Proxy.p2pvideocache;

/**
 * P2P缓存常量。Disk sizes in G are floats; byte sizes are G multiplied by P2P_DISK_BYTE. The
 * non-final fields are runtime state that P2PDiskUsage, P2PLoadTsData and makeTime update.
 */
public class P2PConstant {

    //1G的字节数
    public static final long P2P_DISK_BYTE = 1024L * 1024 * 1024;

    //磁盘总大小分档(G)
    public static final float DISK_SIZE_05G = 0.5f;
    public static final float DISK_SIZE_1G = 1f;
    public static final float DISK_SIZE_2G = 2f;
    public static final float DISK_SIZE_5G = 5f;
    public static final float DISK_SIZE_10G = 10f;
    public static final float DISK_SIZE_20G = 20f;

    // Percent of the disk total for each band: up to 1G, 2G, 5G, 10G, 20G, and above 20G.
    public static final String DISK_USAGE_BUCKET = "10,10,15,20,25,30";

    //P2P缓存可用大小(字节)，由P2PDiskUsage按磁盘状态更新
    public static long P2P_CACHE_SIZE = 2 * P2P_DISK_BYTE;
    //播放时保存(低磁盘)可用大小(字节)
    public static long P2P_PLAY_DESTROY_CACHE_SIZE = (long) (0.28f * P2P_DISK_BYTE);

    //热榜请求日期(yyyyMMdd)，由P2PProxyCacheUtils.makeTime()设置
    public static String HOT_LIST_REQUEST_TIME = "";

    //热榜缓存视频个数
    public static final int P2P_CACHE_VID_COUNT = 10;

    //视频来源(isPrepush)
    public static final String VIDEO_FROM_HOT = "0";
    public static final String VIDEO_FROM_PUSH = "1";
    public static final String VIDEO_FROM_SHOW = "2";

    //数据来源(isPublish)
    public static final String DOWN_FROM_CDN = "1";
    public static final String DOWN_FROM_PCOPY = "2";
    public static final String DOWN_FROM_PLAYING = "3";

    //剩余未下载ts少于该值即视为下载完成
    public static final int M3U8_TS_IS_ALL_DIFF = 10;

    //下载失败、异常次数上限
    public static final int TS_DOWNLOAD_FAILED_COUNT = 3;
    public static final int TS_DOWNLOAD_EXCEPTION_COUNT = 3;

    //ts下载间隔(ms)
    public static final long TS_DOWNLOAD_INTERVAL = 1000;
    public static final long TS_DOWNLOAD_INTERVAL_CP = 1000;
    public static int TS_DOWNLOAD_INTERVAL_CP_PLAYING = 60000;

    public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    // A tagged ts file starts with this key followed by the 32-character MD5 text; the original
    // first PROXY_P2P_MD5_LENGTH bytes are moved to the end of the file.
    public static final String PROXY_KEY_SHUTTLE_MD5_KEY = "shuttle_p2p_md5:";
    public static final int PROXY_P2P_MD5_LENGTH = PROXY_KEY_SHUTTLE_MD5_KEY.length() + 32;
}
