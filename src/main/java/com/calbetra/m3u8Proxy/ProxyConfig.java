/*
 * Process-wide settings for the local HLS proxy: buffer and segment sizes, loopback host and port,
 * timeouts, cache limits and feature switches. Most fields are mutable statics, so any code may
 * change them at runtime and every reader then sees the new value. sContext has to be set before
 * code that needs a Context reads it; ProxyHistoryLoad.init reads it when LocalServerHelp.rootDir
 * is empty.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;

public class ProxyConfig {

	public static final int TS_PACKAGE_SIZE = 40960; // 40K
	/**
	 * 282 * 1024 evaluates to 288768 bytes.
	 */
	public static final int TS_ALI_DRM_PACKAGE_SIZE = 282 * 1024; //282k

	/**
	 * ProxyHistoryLoad.loadTs uses this both as the BufferedInputStream buffer size and as its
	 * copy array length, so each download holds two buffers of this size (51200 bytes each by
	 * default).
	 */
	public static int IO_BUFFER_SIZE = 50 * 1024; //代理内部IO BUFFER_SIZE

	public static int PROXY_LOCAL_PORT = 8191; ///< 代理服务器默认端口
	public static final String PROXY_LOCAL_HOST = "127.0.0.1"; ///< 代理服务器默认HOST

	public static int PROXY_CONN_TIMEOUT = 6000; ///< 代理ts连接超时时间
	public static int PROXY_READ_TIMEOUT = 10000; ///< 代理ts读取超时时间
	public static final int PROXY_SOCKET_TIMEOUT = 50000;

	public static int PROXY_M3U8_CONN_TIMEOUT = 6000;///< 代理m3u8连接超时时间
	public static int PROXY_M3U8_READ_TIMEOUT = 10000; ///< 代理m3u8读取超时时间
	/**
	 * 6 * 60 * 60 evaluates to 21600.
	 */
	public static final long PROXY_M3U8_VALID_TIME_CHECK = 6 * 60 * 60;  ///< 策略检测，内部属性

	public static boolean PROXY_M3U8_TRANSFER_ENCODING_CHUNKED = false; ///< 是否使用chunked

	public static boolean PROXY_USED_PRELOAD = false; ///< 是否使用预加载

    public static boolean PROXY_IGNORE_DISCONTINUITY_TAG = false;

	public static boolean IS_DEBUG = true;

	public static boolean IS_TEST = false;

	public static String appKey = "YOUR_APP_KEY";

	public static String TTID = "";

	public static Context sContext;

	public static boolean PROXY_PRELOAD_FUNCTION_IS_VALID = false; //预加载功能开关

	public static int PROXY_TS_DOWNLOAD_AVERAGE_SPEED = 1000;//下载的ts文件平均速度

	public static int PROXY_TS_DOWNLOAD_TS_COUNT = 3;   //预下载Ts的数量

	public static int PROXY_TS_DOWNLOAD_TS_INTERVAL_COUNT = 10; //预下载的间隔数量

	/**
	 * 50 * 1024 * 1024 is 52428800 bytes, well inside int range.
	 */
	public static int PROXY_TS_CACHE_SIZE = 50 * 1024 * 1024; //最大缓存空间，目前是50M

	public static int PROXY_TS_CACHE_COUNT = 20; //最大缓存数量

	public static boolean PROXY_TS_CACHE_SWITCH_OPEN = false; //TS预加载、播放缓存的开关

	public static int PROXY_TS_PLAYER_DEFAULT_DEFINITION = 2; //播放器默认第一段ts格式

	public static boolean PROXY_IS_USED_BACKUP_URL = true;//是否使用备份域名

	/**
	 * 300 * 60 is 18000, which matches the 300-minute note only if the unit is seconds.
	 */
	public static long PROXY_M3U8_VALID_TIME = 300 * 60; //M3u8播放的有效期，默认300分钟

	public static int PROXY_KEY_PRELOAD_CACHE_SIZE = 20 * 1024 * 1024; //预下载的接口缓存大小，目前是20M

	public static int PROXY_KEY_CLIP_CACHE_SIZE = 20 * 1024 * 1024; //剪辑使用的接口缓存大小，目前是20M
}
