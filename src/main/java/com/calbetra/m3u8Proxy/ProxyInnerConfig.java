/*
 * Constants shared inside the proxy: string codes for error and event reports, URL fragments used
 * in request handling, and debug switches read from system properties. Each boolean flag is
 * evaluated once, when the class is initialized, through SysProp.get with a default. Changing a
 * property afterwards has no effect until the process restarts. Only the exact lowercase string
 * "true" turns a flag on. DRM_ENABLED defaults to on, and every other flag defaults to off.
 */
package com.calbetra.m3u8Proxy;

public class ProxyInnerConfig {
	public static final String INNER_EXTRA_PP2P_EVENT = "100000";  //p2p事件id
	public static final String PROXY_EXTRA_TS_DRM_ECMDATA_ERROR = "100001"; ///< DRM ECM数据错误
	public static final String PROXY_EXTRA_TS_DRM_DECRYPT_ERROR = "100002"; ///< DRM解密错误

	public static final String PROXY_EXTRA_TS_CHUNKED = "100003"; ///< 代理返回chunked不适用
	public static final String PROXY_EXTRA_TS_TIMEOUT = "100004";  ///< 代理返回读取TS超时
	public static final String PROXY_EXTRA_TS_SWITCH_SOURCE = "100005";  ///< 代理返回读取TS失败后切换源
	public static final String PROXY_EXTRA_TS_NODRM_NOTS = "100006";  ///< 代理返回drm无可用ts
	public static final String PROXY_EXTRA_TS_DATA_ERROR = "100010";  ///< 代理返回ts下载片段大小错误
	public static final String PROXY_EXTRA_TS_WRITE_ERROR = "100011";  ///< 代理返回ts写文件失败

	public static final String PROXY_EXTRA_FILE_TS_REQ_OK = "100101";  ///<离线ts文件播放

	/**
	 * Calling equals on the literal means a null property value yields false instead of throwing.
	 */
	public static final boolean DRM_ENABLED = "true".equals(SysProp.get("debug.proxy.drm", "true"));

	public static final boolean DEBUG = "true".equals(SysProp.get("debug.proxy.debug", "false"));

	public static final boolean DEBUGTS = "true".equals(SysProp.get("debug.proxy.ts.debug", "false"));

	public static final boolean DEBUGSEND = "true".equals(SysProp.get("debug.proxy.send.debug", "false"));

	/**
	 * The "&" prefix means this marker is matched or appended after an existing query parameter,
	 * not as the first one.
	 */
	public static final String  PROXY_ACTION_TS_SEG_NO   = "&psn="; ///< 解析segno
	public static final String  HTTPS_MATCH  = "https://"; ///< https匹配
	public static final String  PROXY_FILE_PROTOCOL  = "file://"; ///< 用于判定本地file读取协议

	public static final boolean DEBUG_CDN_IP_CATON = "true".equals(SysProp.get("debug.proxy.caton.ip", "false")); //ip定向开关

	public static final boolean LOCAL_FILE = "true".equals(SysProp.get("debug.proxy.p2pcache.local.file","false"));
	public static final boolean P2P_DEBUG = "true".equals(SysProp.get("debug.proxy.pp2p.debug","false"));

	public static final boolean P2P_DEBUG_HOT = "true".equals(SysProp.get("debug.proxy.pp2p.hot.test","false"));

	public static final boolean P2P_DEBUG_EVN = "true".equals(SysProp.get("debug.proxy.pp2p.set.evn","false"));
	/**
	 * P2P ut log switch
	 */
	public static final boolean P2P_DEBUG_UT_LOG = "true".equals(SysProp.get("debug.proxy.pp2p.ut.log","false"));
	/**
	 * Unlike the other markers, this fragment includes its value, so only the exact "&tpl=1" form
	 * matches.
	 */
	public static final String PROXY_ACTION_TS_IS_LIVE = "&tpl=1" ;
	public static final String PROXY_ACTION_TS_MATCH = "&tpk=" ;
	public static final boolean DEBUGDLOAD = "true".equals(SysProp.get("debug.proxy.dload.debug", "false"));

	/**
	 * Together with 100101 above, these codes form the group for reading m3u8 and segment data
	 * from local files.
	 */
	public static final String PROXY_EXTRA_FILE_M3U8_REQ_ERROR = "100100";  ///< 从文件获取m3u8接口失败
	public static final String PROXY_EXTRA_FILE_TS_REQ_ERROR = "100102";  ///< 从文件读取ts失败


}
