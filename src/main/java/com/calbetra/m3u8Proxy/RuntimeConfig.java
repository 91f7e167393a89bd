/*
 * Holds the proxy's process-wide tuning state as static fields and fills it from several sources.
 * initCacheConfig runs on the thread pool: it resets the P2P helper configs, then
 * asyncInitCacheConfig reads each setting from a non-empty system property first, otherwise from
 * the cloud config. Some keys can be overridden per device model or TTID through a matching
 * ".special" key. Each value is clamped into a range before it is stored, then the cache mode is
 * reported and persisted forced CDN IPs are restored. Two registered listeners later push live
 * changes into the same fields and save some of them to SharedPreferences, which a later load
 * reads back. Collections are guarded by locking the collection itself, while scalar fields are
 * plain statics written by loader and listener threads and read elsewhere.
 */
package com.calbetra.m3u8Proxy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PBackground;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PFetchTimer;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.yunos.tv.common.common.proxy.IGeneralCallbackListener;
import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Every member is static, so all settings are shared by the whole process. Readers see whatever
 * the last load or push message wrote, and nothing here snapshots or versions them.
 */
public class RuntimeConfig {

    /**
     * Declared but not used: every log call in this class passes the literal tag string.
     */
    private static final String TAG = "RuntimeConfig";

    //运行时的通用参数
    private static String DEV_MODEL = null;
    /**
     * DEV_MODEL and YK_TTID stay null until the first asyncInitCacheConfig run. Until then
     * findSpecialValue matches nothing, so every ".special" override is ignored and getConfigValue
     * returns the plain cloud value.
     */
    private static String YK_TTID = null;
    //协议特别化
    private static ArrayList<String> ALI_IP = new ArrayList<String>();
    /**
     * Maps a playlist host to the host to try next. Most pairs point both ways, so repeated
     * lookups alternate between two hosts. Some entries map a host to itself, so a lookup for
     * those returns the same host rather than null. Guarded by synchronizing on the map.
     */
    private static HashMap<String, String> M3U8_DOMAIN = new HashMap<String, String>();
    /**
     * Same host-to-next-host scheme as M3U8_DOMAIN, used for segment hosts through
     * getNextDynamicTsDomain. Cloud config can add or overwrite pairs but never removes one.
     */
    private static HashMap<String, String> DYNAMIC_TS_DOMAIN = new HashMap<String, String>();
    /**
     * Segment host alternates read through getNextStaticTsDomain. Like the playlist map, it mixes
     * two-way pairs with self-mapped hosts.
     */
    private static HashMap<String, String> STATIC_TS_DOMAIN = new HashMap<String, String>();
    /**
     * Suffixes tested with endsWith in isLiveYkDomain, so one entry covers every subdomain under
     * it.
     */
    private static HashSet<String> LIVE_YK_DOMAIN = new HashSet<String>();
    /**
     * Host to backup host for segments. Several primary hosts share one backup, so this map cannot
     * be inverted to find the primary.
     */
    private static HashMap<String, String> TS_BKUP_DOMAIN = new HashMap<String, String>();

    static {
        // Built-in defaults. asyncInitCacheConfig only adds or overwrites keys, so these entries
        // survive every reload unless the cloud list names the same key with a new value.
        M3U8_DOMAIN.put("pl.cp31.ott.cibntv.net", "pl.cp12.wasu.tv");
        M3U8_DOMAIN.put("pl.cp12.wasu.tv", "pl.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("pl.youku.com", "pl.cp12.wasu.tv");
        M3U8_DOMAIN.put("pl-ali.youku.com", "pl-ali.youku.com");
        M3U8_DOMAIN.put("valipl-dns.cp31.ott.cibntv.net", "valipl-dns.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("valipl-vip.cp12.wasu.tv", "valipl-vip.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("valipl-vip.cp31.ott.cibntv.net", "valipl-vip.cp12.wasu.tv");
        M3U8_DOMAIN.put("valipl-dns.cp31.ott.cibntv.net","valipl-dns.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("valipl-dns-vip.cp31.ott.cibntv.net","valipl-dns-vip.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("f-vali.cp31.ott.cibntv.net", "f-vali.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("f-vali-dns.cp31.ott.cibntv.net", "f-vali-dns.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("f-ntd.cp31.ott.cibntv.net", "f-ntd.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("lvo.cp31.ott.cibntv.net", "lvo.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("lvo.cp12.wasu.tv", "lvo.cp12.wasu.tv");

        // Two-way pair: each host's next host is the other one.
        DYNAMIC_TS_DOMAIN.put("vali.cp31.ott.cibntv.net", "vali.cp12.wasu.tv");
        DYNAMIC_TS_DOMAIN.put("vali.cp12.wasu.tv", "vali.cp31.ott.cibntv.net");

        // Two-way pairs followed by self-mapped hosts, the same layout as the playlist map.
        STATIC_TS_DOMAIN.put("valipl.cp31.ott.cibntv.net", "valipl.cp12.wasu.tv");
        STATIC_TS_DOMAIN.put("valipl.cp12.wasu.tv", "valipl.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("valipl-vip.cp12.wasu.tv", "valipl-vip.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("valipl-vip.cp31.ott.cibntv.net", "valipl-vip.cp12.wasu.tv");
        STATIC_TS_DOMAIN.put("ott-prepush-valipl.cp31.ott.cibntv.net", "ott-prepush-valipl.cp12.wasu.tv");
        STATIC_TS_DOMAIN.put("ott-prepush-valipl.cp12.wasu.tv", "ott-prepush-valipl.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("ott-prepush-valipl-vip.cp12.wasu.tv", "ott-prepush-valipl-vip.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("ott-prepush-valipl-vip.cp31.ott.cibntv.net", "ott-prepush-valipl-vip.cp12.wasu.tv");
        STATIC_TS_DOMAIN.put("valipl-dns.cp31.ott.cibntv.net","valipl-dns.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("valipl-dns-vip.cp31.ott.cibntv.net","valipl-dns-vip.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("f-vali.cp31.ott.cibntv.net", "f-vali.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("f-vali-dns.cp31.ott.cibntv.net", "f-vali-dns.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("f-ntd.cp31.ott.cibntv.net", "f-ntd.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("lvo.cp31.ott.cibntv.net", "lvo.cp31.ott.cibntv.net");
        STATIC_TS_DOMAIN.put("lvo.cp12.wasu.tv", "lvo.cp12.wasu.tv");

        // One default suffix; the cloud list under "sysplayer.proxy.domain.m3u8.live" can append
        // more.
        LIVE_YK_DOMAIN.add("youku.com");

        // Both the plain and the vip variant of a host fall back to the same backup host.
        TS_BKUP_DOMAIN.put("vali.cp12.wasu.tv", "vali-bk.cp12.wasu.tv");
        TS_BKUP_DOMAIN.put("valipl.cp12.wasu.tv", "valipl-bk.cp12.wasu.tv");
        TS_BKUP_DOMAIN.put("valipl-vip.cp12.wasu.tv", "valipl-bk.cp12.wasu.tv");
        TS_BKUP_DOMAIN.put("vali.cp31.ott.cibntv.net", "vali-bk.cp31.ott.cibntv.net");
        TS_BKUP_DOMAIN.put("valipl.cp31.ott.cibntv.net", "valipl-bk.cp31.ott.cibntv.net");
        TS_BKUP_DOMAIN.put("valipl-vip.cp31.ott.cibntv.net", "valipl-bk.cp31.ott.cibntv.net");
    }
    /**
     * Each configured string is stored as both key and value, so getUsedOriginUrl can test
     * membership by comparing the lookup result with the argument.
     */
    private static HashMap<String, String> USED_ORIGIN_URL = new HashMap<String, String>();

    /**
     * 记录localsocket exception
     */
    private static HashSet<String> LOCAL_SOCKET_EXCEPTION = new HashSet<String>();
    /**
     * Outer key is the host (or, from push messages, the name under which the IPs came). The inner
     * map goes from IPv4 string to an absolute expiry in epoch milliseconds, where a negative
     * expiry means the IP never expires. Every read and write synchronizes on this map.
     */
    private static HashMap<String, HashMap<String, Long>> FORCE_CDN_IP = new HashMap<String, HashMap<String, Long>>();
    /**
     * Gates nearly every block in asyncInitCacheConfig. When it is false, those settings keep
     * their previous values, and usingTsMemory returns false for every definition. The load can
     * also turn it off when available memory is very low.
     */
    public static boolean USING_NEW_CACHE_MEMORY_LOGIC = true;

    //TS goes to disk in spite of being set as memory
    private static int DISABLE_TS_MEMORY_BY_DEFINITION = 0;
    /**
     * Loaded from "sysplayer.proxy.send.force.cdn"; any value other than "false" leaves it on.
     */
    public static boolean FORCE_CDN_IF_INVALID_FIRST_BYTE = true;
    /**
     * Set only when the property or cloud value is exactly "true".
     */
    public static boolean PROXY_FUZZY_IS_OPEN = false;
    /**
     * Set only when the cloud value is exactly "true"; there is no system-property override for
     * it.
     */
    public static boolean PROXY_FORCE_CLEAR_IS_OPEN = false;
    /**
     * 当线程满了后，是否关闭socket
     */
    public static boolean CLOSE_SOCKET_IF_THREAD_FULL = false;
    /**
     * 直播直播速度等于时间*系数
     */
    public static boolean USE_SPEED_MULTIPLIER = false;
    /**
     * Changed only through speedMultiplier, which floors it at 0.2. resetConfig puts it back to
     * 1.0.
     */
    public static float SPEED_MULTIPLIER = 1.0f;
    /**
     * 开始下载时检查是否方错乱了
     */
    public static boolean CHECK_WRONG_HIJACK = true;

    /**
     * 内存缓存设置的上限值
     */
    public static int MEMORY_CACHE_SIZE = 262144; // 256kB
    /**
     * 发现速度小于DOWNLOAD_TS_COUNT_WHEN_LOADING个TS时间后更换CDN
     */
    public static int MAX_WAITING_TIME_WHEN_LOADING = 2000;
    /**
     * 当连续下载的ts平均速度大于FAST_DOWNLOAD_SPEED时，更换CDN的等待时间
     */
    public static int MAX_WAITING_TIME_WHEN_LOADING_IF_FAST_DOWNLOAD = 50;
    /**
     * When loaded it is clamped to 256..4096.
     */
    public static int SEND_BYTE_COUNT_WHEN_LOADING = 1024;
    /**
     * 下载TS时，若header在一定时间内还没到达则更换CDN
     */
    public static int HEADER_WAITING_TIMEOUT = 6000;
    /**
     * TS如果一段时间内下载受阻，判断为卡顿切换cdn
     */
    public static int MAX_TOTAL_BLOCK_TIME_WHEN_LOADING = 100000;
    /**
     * 连续多个TS下载平均速度超过该值时不会更换CDN
     */
    public static int FAST_DOWNLOAD_SPEED = 2000;
    /**
     * 当过去的TS有一个TS平均速度小于SLOW_DOWNLOAD_SPEED，直接更改CDN
     */
    public static float SLOW_DOWNLOAD_SPEED = 2.0f;
    /**
     * 当前有在下载的TS超过这个值就会开始计数，达到DOWNLOAD_TS_COUNT_WHEN_LOADING时更换CDN
     */
    public static float DOWNLOAD_TS_COUNT_WHEN_LOADING = 2.5f;
    /**
     * P2P下载模式保留的ts的数量
     */
    public static int KEEP_TS_COUNT_IF_PRIVATE_P2P = 3;
    /**
     * 除了正在下载和正在播放的TS过外，其他空闲的最多保留数量
     */
    public static int KEEP_TS_COUNT_BEFORE_RELEASE = 4;
    /**
     * u2p下载超时时间
     */
    public static int LONG_TIMEOUT_OF_PRIVATE_P2P = 3000;
    /**
     * private p2p 下载超时时间
     */
    public static int SHORT_TIMEOUT_OF_PRIVATE_P2P = 1000;
    /**
     * 当内存紧张，是否要禁止UPLOAD，优先下载自己的
     */
    public static boolean DISABLE_UPLOAD_IF_LOW_MEMORY = false;
    /**
     * 改标记标记是否支持RANGE
     */
    public static boolean SUPPORT_HEADER_RANGE = false;
    /**
     * 出错时尝试的次数
     */
    public static int RETRY_COUNT_WHEN_ERROR = 3;
    /**
     * 向主服务器请求
     */
    public static int RETRY_COUNT_OF_MAIN_URL = 2;
    /**
     * TIMEOUT时尝试的次数
     */
    public static int RETRY_COUNT_WHEN_TIMEOUT = 0;
    /**
     * 利用私有P2P共享相同资源时，重复尝试次数，小于0时表示不重复
     */
    public static int RETRY_COUNT_OF_PP2P = 3;
    /**
     * Clamped to 0..10 when loaded from the second element of
     * "sysplayer.proxy.cache.retrycount.p2p".
     */
    public static int RETRY_COUNT_OF_PCDN = 2;
    /**
     * Taken from the third element of that list, floored at 0 and capped at the loaded
     * RETRY_COUNT_OF_PP2P, so it can never exceed it.
     */
    public static int RETRY_COUNT_OF_PP2P_BUCKET = 0;
    /**
     * 在请求流ts时候是否使用多线程处理
     */
    public static boolean SYSPLAYER_TS_REQUEST_SUPPORT_MULTITHREAD = false;
    /**
     * Loaded as true only for the exact string "true", so a typo in the config turns clearing off.
     */
    public static boolean CLEAR_MEMORY_ON_STREAM_CLOSED = true;
    /**
     * Clamped to 1000..60000 both by the load and by the push message with the same key.
     */
    public static int PLAYER_BUFFER_LIVE_AS_ENOUGH = 5000;
    // 当用户观看点播时，下载的数据量不应该超过播放的量太多
    public static int PLAYER_BUFFER_VOD_AS_ENOUGH = 20000;
    /**
     * Clamped to 0..30000 by both the load and the push message.
     */
    public static int PLAYER_BUFFER_VOD_STEP = 0;

    //limit speed on vod
    /**
     * VOD是否启动速度上限控制
     */
    private static boolean LIMIT_SPEED_ON_VOD = true;
    /**
     * 速度上限控制名单所在的ACCS下发webid
     */
    private static String LIMIT_SPEED_ON_VOD_ACCS = null;
    /**
     * webid特殊处理 （^开头）有该字样才会使能上限控制
     */
    private static String LIMIT_SPEED_ON_VOD_ACCS_SPECIAL = null;
    /**
     * Raw time-window string last pushed by message. An empty push is stored as "disable", and it
     * is saved under "config.time" and read back on a later load.
     */
    private static String LIMIT_SPEED_ON_VOD_ACCS_TIME = null;
    /**
     * 此处用于记录上次ACCS更新白名单的时间
     */
    private static long LIMIT_SPEED_ON_VOD_ACCS_UPDATE = 0;
    /**
     * 此处用于记录上次orange更新白名单的时间
     */
    private static long LIMIT_SPEED_ON_VOD_ORANGE_UPDATE = 0;
    /**
     * 记录vod限速的起止时间，比如起始时间0，结束时间8，就是0-8时启用限速
     **/
    private static int LIMIT_ENABLE_START_TIME = 0;
    /**
     * Both bounds are stored in milliseconds: parseLimitTimeString multiplies its minute values by
     * 60000.
     */
    private static int LIMIT_ENABLE_END_TIME = 0;
    /**
     * -1 means no window, 0 hourly, 1 daily and 2 weekly. It selects the modulus used in
     * isLimitSpeedOnVodEnable.
     */
    private static int LIMIT_TIME_STATUS = -1;

    /**
     * Computed once at class load. Calendar.ZONE_OFFSET is the raw offset without daylight saving,
     * so the time windows below do not move when daylight saving starts or ends.
     */
    public static final int TIME_ZONE_OFFSET = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
    /**
     * true: 无视时间控制播放速率  false: 根据时间进行控制
     */
    public static boolean LIMIT_SPEED_NEW = true;
    /**
     * VOD限速的乘子
     */
    public static float LIMIT_SPEED_MULTIPLIER = 1.2f;

    //调试TS

    public static boolean DEBUGTS = false;

    /**
     * Set from the first element of "...pp2p.check.carton", only when that element is exactly
     * "true".
     */
    public static boolean STOP_FETCH_PP2P_IF_CARTON = false;
    /**
     * Clamped to 1..200 by both the load and the push message.
     */
    public static int CARTON_COUNT_TO_STOP_PP2P = 10;
    /**
     * 直播是否支持RANGE缓存
     */
    public static boolean LIVE_SUPPORT_HEADER_RANGE = false;

    /**
     * Clamped to 100..10000 when loaded.
     */
    public static int M3U8_SYNC_TIME = 1000;

    /**
     * Clamped to 100..10000 when loaded, like M3U8_SYNC_TIME, but read from its own keys.
     */
    public static int M3U8_PRELOAD_SYNC_TIME = 2000;
    /**
     * Any value other than "false" keeps it on.
     */
    public static boolean CLEAR_DATA_IF_FORGET_STOP = true;

    /**
     * Capped at 50 with no lower bound; an unparsable value becomes 0 through parseInt.
     */
    public static int ALI_DRM_DECODE_ERROR_RETRY = 10;

    /**
     * With no system property, it comes from an integer cloud flag that uses the current value as
     * its default.
     */
    public static boolean SHUTTLE_BUFFERLOW_302_SCHEDULER = false;
    /**
     * Floored at 100000 when loaded; there is no upper bound.
     */
    public static int NET_SPEED_FOR_4K = 10000000;

    /**
     * 作为超级节点的阈值倍数，正常情况下为正常节点的x倍（2-3倍）
     */
    public static float AS_SUPER_SHARED_PEER = 2.0f;

    /**
     * The 30 floor applies only to loaded values 0..29, so a negative value is stored as it is.
     */
    public static int TIME_TO_RESTART_PP2P_DATA = 3 * 60;
    /**
     * Any value other than "false" keeps the check on.
     */
    public static boolean CHECK_OKHTTP_HEADER_HOST = true;
    /**
     * Floored at 2 when loaded.
     */
    public static int FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE = 2;
    /**
     * 获取当前播放位置的时间间隔（20s）
     */
    public static int INTERVAL_OF_GET_POSITION = 20000;
    /**
     * Byte count. It starts at 5 MiB and is replaced by the per-memory-level entry of
     * "sysplayer.proxy.cache.memory.extrasize.live2", in MiB, capped at 100.
     */
    public static int EXTRA_MEM_SIZE_FOR_LIVE;
    public static boolean USE_ASYNC_DOWNLOAD_TS;
    public static boolean LIVE_USE_ASYNC_DOWNLOAD_TS;
    public static boolean NET_TOOL_SPEED_IP_FIRST;
    public static boolean NET_TOOL_REPLACE_HTTPDNS_ACCS;
    public static boolean NET_TOOL_REPLACE_HTTPDNS_SPEEDIP;
    public static boolean NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST;
    /**
     * Fourth element of "sysplayer.proxy.nettool.replace.httpdns". It is not clamped, so a bad
     * value becomes 0.
     */
    public static int NET_TOOL_HTTPDNS_RETRY_COUNT;
    public static boolean NET_TOOL_USE_HOST_IF_NO_IP;
    public static boolean NET_TOOL_USE_BKUP_TS_DOMAIN;

    public static int TIME_TO_PUBLISH_AFTER_LIVE_STARTED;
    public static int TIME_TO_UNPUBLISH_AFTER_NO_LIVE_TS_REQUEST;
    public static boolean DOWNLOAD_M3U8_BEFORE_PARSE;
    public static boolean DOWNLOAD_TS_BEFORE_M3U8_READY;
    public static int SKIP_COUNT_IF_NOT_INIT_TS;
    public static boolean STORE_SPEED_IP;
    /**
     * Second element of "sysplayer.speedip.store", floored at 30.
     */
    public static long STORE_SPEED_IP_INTERVAL;
    /**
     * Ratio clamped to 0.1..1.0; it pairs with the millisecond floor on the next field.
     */
    public static float TIME_TO_SWITCH_IF_NO_BYTES;
    /**
     * Clamped below at 1000 and above at ProxyConfig.PROXY_CONN_TIMEOUT, so it depends on the
     * connect timeout loaded earlier in the same run.
     */
    public static long LEAST_TIME_TO_SWITCH_IF_NO_BYTES;
    public static long TIME_TO_STARTLOAD_FOR_VOD;
    /**
     * Stored without validation; any integer, including one from an unparsable value (0), is
     * accepted.
     */
    public static int LIMIT_METHOD_WHEN_LOADING;
    public static boolean STATIC_TS_SUPPORT_RANGE;
    public static boolean LOCALHOST_SUPPORT_RANGE;
    public static boolean GREEDY_PP2P_WHEN_LIMIT_SPEED;
    /**
     * Parsed with parseFloat and not clamped; a bad value gives 0.
     */
    public static float PP2P_GREEDY_TIME_MAX;
    /**
     * Logged in hexadecimal when loaded and stored without validation.
     */
    public static int PP2P_RETRY_LEVEL;
    public static boolean GREEDIER_PP2P;
    public static int GREEDIER_PP2P_MAX_TS_COUNT;
    /**
     * Bytes. The config gives it in MiB and the load multiplies by 1024*1024.
     */
    public static long GREEDIER_PP2P_MAX_DISK;
    public static long GREEDIER_PP2P_MAX_DISK_DAILY;
    /**
     * Floored at 11000 when loaded from the fifth element of "sysplayer.proxy.pp2p.greedier".
     */
    public static long GREEDIER_PP2P_ALLOW_SLOW;
    public static int GREEDIER_PP2P_BY_LOADING_COUNT;
    /**
     * Milliseconds into the local day, converted from minutes on load; -1 disables the daily
     * window in canGreedier.
     */
    public static long GREEDIER_PP2P_TIME_DAY_BEGIN;
    public static long GREEDIER_PP2P_TIME_DAY_END;
    /**
     * Raw epoch milliseconds, compared in canGreedier against the current time with no zone
     * adjustment; -1 for both ends disables the range.
     */
    public static long GREEDIER_PP2P_OFF_DATE_BEGIN;
    public static long GREEDIER_PP2P_OFF_DATE_END;
    public static boolean GREEDIER_PP2P_USING_DATA_BLOCK_AS_BACKUP;
    public static boolean GREEDIER_PP2P_USING_DATA_SAVE_MD5_CHECK;
    public static boolean FORCE_SAVE_MIDPOINT;
    public static boolean PROXY_HTTP_CHANGE_IP_HDNS;
    public static boolean PROXY_HTTP_CHANGE_IP_HDNS_ASYNC;
    public static boolean PROXY_HTTP_CHANGE_IP_AMDC_ASYNC;
    public static boolean PROXY_HTTP_CHANGE_IP_LOCALDNS_ASYNC;
    public static boolean PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS;
    /**
     * These three TTIDs default to empty strings and are replaced by whatever the load finds,
     * which may also be empty.
     */
    public static String PROXY_NETLIB_ORIGIN_HTTPDNS_TTID;
    public static String PROXY_NETLIB_ORIGIN_NETWORK_TTID;
    public static String PROXY_NETLIB_ORIGIN_LOCAL_TTID;
    public static boolean SUSPEND_DOWNLOAD_WHEN_REQUEST_ERROR_TS;
    public static int DONT_DELAY_COUNT_AFTER_SEEK;
    public static int PP2P_IS_UPLOADING;
    /**
     * Floored at 0 when loaded; there is no upper bound here.
     */
    public static int SELECTED_INDEX_FOR_MASTER;
    public static boolean CLOSE_TS_WHEN_SEEK;
    public static boolean CLOSE_FINISHED_TS_WHEN_SEEK;
    public static boolean DISABLE_DNA_BACKUP_URL;
    public static boolean GREEDIER_USING_MEMORY_FIRST;
    /**
     * Both bounds are private and read only through canCdnGreedier, which needs low < speed <
     * high.
     */
    private static float CDN_GREEDIER_SPEED_LOW;
    private static float CDN_GREEDIER_SPEED_HIGH;
    /**
     * A fraction clamped to 0..1 when loaded. If the config gives fewer than three elements it
     * becomes 0, not the 0.3 set in the static block.
     */
    public static float CDN_GREEDIER_BUFFER;
    public static boolean FORCE_TO_EXB_FOR_MIDPOINT;
    public static boolean NEW_GET_UNCACHED_TS;
    public static boolean USE_ALIYUN_DNSSDK;

    //可用内存、存储大小
    private static long INITIAL_AVAILABLE_DISK_SIZE;
    /**
     * Both sizes stay 0 until asyncInitCacheConfig measures them, and initCacheConfig reports them
     * right after the load.
     */
    private static long INITIAL_AVAILABLE_MEMORY_SIZE;

    // ACCS回调监听
    private static IGeneralCallbackListener mAccsListener;
    /**
     * Null means not registered, either not yet attempted or failed, so the register methods may
     * try again.
     */
    private static IGeneralCallbackListener mOrangeListener;

    /**
     * The consult retry fields are filled from "sysplayer.proxy.consult.retrycount" in this order:
     * FROMCDN, FROMP2P, PRE_RETRY, CDNING, CDNLONG, which differs from the declaration order. Each
     * is limited to 0..7.
     */
    public static int PP2P_RETRY_FROMCDN;
    public static int PP2P_RETRY_CDNING;
    public static int PP2P_RETRY_CDNLONG;
    public static int PP2P_RETRY_FROMP2P;
    public static int PP2P_PRE_RETRY;
    /**
     * Loaded true only for the exact string "true"; a push message sets it with optBoolean.
     */
    public static boolean PP2P_CONSULT_OPEN;
    public static boolean PCDN_LIVE_SWITCH;
    public static boolean CDN_SNIFF_SWITCH;
    /**
     * The four sniff timeouts are replaced only when the configured value falls inside its own
     * range. An out-of-range value leaves the previous one untouched instead of being clamped.
     */
    public static int CDN_SNIFF_TIMEOUT_MAX;
    public static int CDN_SNIFF_TIMEOUT_FIRSTRING;
    public static int CDN_SNIFF_TIMEOUT_FIRSTREQ;
    public static int CDN_SNIFF_TIMEOUT_NEXTREQ;
    /**
     * The supply fields from here down to CACHE_KEEP_TS_COUNT are filled by position from the
     * nine-element list "sysplayer.cdn.supply.flow". Each is replaced only when its value lies in
     * range.
     */
    public static int CDN_SUPPLY_FLOW_TIMEOUT;
    public static int CDN_SUPPLY_FLOW_PP2P;
    public static int CDN_SUPPLY_FLOW_CHECKTIME;
    public static boolean CDN_P2P_SUPPLY_FLOW_SWITCH;
    public static boolean CDN_P2P_SUPPLY_LOW_MEMORY;
    /**
     * Set by useNativeMemory, which runs even when USING_NEW_CACHE_MEMORY_LOGIC is false.
     */
    public static boolean PROXY_USE_NATIVE_MEMORY;
    public static boolean CDN_SUPPLY_FLOW_TRIGGER;
    public static int CDN_SUPPLY_MAX_FLOW;
    public static int LAST_TRIGGER_DISTANCE;
    public static int CDN_SUPPLY_MODEL_BUFFER;
    public static int M3U8_SUPPLY_LEAD_TIME;
    public static int CDN_FORCE_LESS_BUFFER;
    public static int CACHE_KEEP_TS_COUNT;
    /**
     * Floored at 20; a value that fails to parse leaves the previous size.
     */
    public static int DEBUG_SAVE_FILE_SIZE;
    /**
     * One-shot flag for restoreForceCdnip, guarded by the class lock.
     */
    private static boolean CDNIP_RESTORED;

    /**
     * A single shared Runnable, submitted to the thread pool each time a push message asks to
     * start pp2p.
     */
    private static Runnable mStartPp2pByAccs;

    static {
        /**
         * 直播时额外分配的byte buffer
         */
        EXTRA_MEM_SIZE_FOR_LIVE = 5 * 1024 * 1024;
        // These assignments give the defaults that asyncInitCacheConfig overwrites once its gate
        // is on; until a load runs, other code sees these values.
        USE_ASYNC_DOWNLOAD_TS = true;
        LIVE_USE_ASYNC_DOWNLOAD_TS = false;
        NET_TOOL_SPEED_IP_FIRST = true;
        NET_TOOL_REPLACE_HTTPDNS_ACCS = true;
        NET_TOOL_REPLACE_HTTPDNS_SPEEDIP = false;
        NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST = true;
        NET_TOOL_HTTPDNS_RETRY_COUNT = 1;
        NET_TOOL_USE_HOST_IF_NO_IP = true;
        NET_TOOL_USE_BKUP_TS_DOMAIN = true;
        // Milliseconds; the load floors this at 20000.
        TIME_TO_PUBLISH_AFTER_LIVE_STARTED = 90000;
        // Milliseconds; the load floors this at 10000.
        TIME_TO_UNPUBLISH_AFTER_NO_LIVE_TS_REQUEST = 60000;
        DOWNLOAD_M3U8_BEFORE_PARSE = true;
        DOWNLOAD_TS_BEFORE_M3U8_READY = true;
        SKIP_COUNT_IF_NOT_INIT_TS = 3;
        STORE_SPEED_IP = true;
        // Units match the "600" default of "sysplayer.speedip.store"; the load floors the value at
        // 30.
        STORE_SPEED_IP_INTERVAL = 600;
        /**
         * 当一直没字节时切换cdn
         */
        TIME_TO_SWITCH_IF_NO_BYTES = 0.5f;
        // Milliseconds; clamped later to 1000..PROXY_CONN_TIMEOUT.
        LEAST_TIME_TO_SWITCH_IF_NO_BYTES = 2000;

        // Floored at 100 when loaded.
        TIME_TO_STARTLOAD_FOR_VOD = 90000;
        /**
         * 0：默认方法 1：用1024byte判断2s卡
         */
        LIMIT_METHOD_WHEN_LOADING = 0;

        STATIC_TS_SUPPORT_RANGE = true;
        LOCALHOST_SUPPORT_RANGE = true;

        GREEDY_PP2P_WHEN_LIMIT_SPEED = true;

        PP2P_GREEDY_TIME_MAX = 1.0f;
        PP2P_RETRY_LEVEL = 0;

        GREEDIER_PP2P = true;
        GREEDIER_PP2P_MAX_TS_COUNT = 30;
        // 60 MiB, that is 62,914,560 bytes.
        GREEDIER_PP2P_MAX_DISK = 60 * 1024 * 1024;
        // 1 GiB, that is 1,073,741,824 bytes, which still fits in an int before widening to long.
        GREEDIER_PP2P_MAX_DISK_DAILY = 1024 * 1024 * 1024;
        GREEDIER_PP2P_ALLOW_SLOW = 60 * 1000;
        GREEDIER_PP2P_BY_LOADING_COUNT = 0;
        // -1 for both day bounds fails the first test in canGreedier, so only the off-date range
        // can apply.
        GREEDIER_PP2P_TIME_DAY_BEGIN = -1;
        GREEDIER_PP2P_TIME_DAY_END = -1;
        // With both off-date bounds at -1, no current time satisfies curm >= -1 && curm <= -1, so
        // greedier stays at the GREEDIER_PP2P flag.
        GREEDIER_PP2P_OFF_DATE_BEGIN = -1;
        GREEDIER_PP2P_OFF_DATE_END = -1;
        GREEDIER_PP2P_USING_DATA_BLOCK_AS_BACKUP = true;
        GREEDIER_PP2P_USING_DATA_SAVE_MD5_CHECK = true;

        FORCE_SAVE_MIDPOINT = true;

        // Loaded as true only for exact "true", unlike the three async flags below, which accept
        // anything but "false".
        PROXY_HTTP_CHANGE_IP_HDNS = true;
        PROXY_HTTP_CHANGE_IP_HDNS_ASYNC = true;
        PROXY_HTTP_CHANGE_IP_AMDC_ASYNC = true;
        PROXY_HTTP_CHANGE_IP_LOCALDNS_ASYNC = true;
        PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS = true;

        // 对优酷视频使用netlib进行下载时采用的新的ttid
        PROXY_NETLIB_ORIGIN_HTTPDNS_TTID = "";
        PROXY_NETLIB_ORIGIN_NETWORK_TTID = "";
        PROXY_NETLIB_ORIGIN_LOCAL_TTID = "";

        SUSPEND_DOWNLOAD_WHEN_REQUEST_ERROR_TS = false;

        // 当拖动进度条时有若干个ts不需要更新cdn时间
        DONT_DELAY_COUNT_AFTER_SEEK = 2;
        // Floored at 100 when loaded.
        PP2P_IS_UPLOADING = 3000;

        // 当播放master播放列表时，选择的子播放列表index
        SELECTED_INDEX_FOR_MASTER = 1;

        CLOSE_TS_WHEN_SEEK = true;
        CLOSE_FINISHED_TS_WHEN_SEEK = true;

        // Any loaded value other than "false" keeps it on.
        DISABLE_DNA_BACKUP_URL = true;
        GREEDIER_USING_MEMORY_FIRST = true;

        // With both bounds at -1, no speed is both greater than -1 and less than -1, so
        // canCdnGreedier returns false until a load sets them.
        CDN_GREEDIER_SPEED_LOW = -1;
        CDN_GREEDIER_SPEED_HIGH = -1;
        // Only survives a load when the config string has no usable elements; otherwise the load
        // recomputes it.
        CDN_GREEDIER_BUFFER = 0.3f;
        FORCE_TO_EXB_FOR_MIDPOINT = true;
        NEW_GET_UNCACHED_TS = true;
        USE_ALIYUN_DNSSDK = true;

        // 初始磁盘和缓存大小
        INITIAL_AVAILABLE_DISK_SIZE = 0;
        INITIAL_AVAILABLE_MEMORY_SIZE = 0;

        mAccsListener = null;
        mOrangeListener = null;

        PP2P_RETRY_FROMCDN = 0;
        PP2P_RETRY_CDNING = 0;
        // Defaults differ from the load's fallbacks; once a consult list is loaded, each position
        // comes from that list.
        PP2P_RETRY_CDNLONG = 1;
        PP2P_RETRY_FROMP2P = 2;
        PP2P_PRE_RETRY = 2;
        PP2P_CONSULT_OPEN = true;

        PCDN_LIVE_SWITCH = false;

        CDN_SNIFF_SWITCH = false;
        // These defaults match the default string "3000,1500,384,200" of the sniff timeout key.
        CDN_SNIFF_TIMEOUT_MAX = 3000;
        CDN_SNIFF_TIMEOUT_FIRSTRING = 1500;
        CDN_SNIFF_TIMEOUT_FIRSTREQ = 384;
        CDN_SNIFF_TIMEOUT_NEXTREQ = 200;

        // These defaults match the default string of "sysplayer.cdn.supply.flow".
        CDN_SUPPLY_FLOW_TIMEOUT = 5000;
        CDN_SUPPLY_FLOW_PP2P = 16;
        CDN_SUPPLY_FLOW_CHECKTIME = 10 * 1024;
        CDN_P2P_SUPPLY_FLOW_SWITCH = false;
        CDN_P2P_SUPPLY_LOW_MEMORY = false;
        PROXY_USE_NATIVE_MEMORY = false;

        CDN_SUPPLY_FLOW_TRIGGER = true;
        CDN_SUPPLY_MAX_FLOW = 1;
        LAST_TRIGGER_DISTANCE = 2000;
        CDN_SUPPLY_MODEL_BUFFER = 5 * 1024;
        M3U8_SUPPLY_LEAD_TIME = 300;
        CDN_FORCE_LESS_BUFFER = 200;

        CACHE_KEEP_TS_COUNT = 5;

        DEBUG_SAVE_FILE_SIZE = 300;

        // Left false so the first initCacheConfig call restores the persisted forced IPs.
        CDNIP_RESTORED = false;

        // Runs on the thread pool when a push message carries "sysplayer.debug.proxy.pp2p.start"
        // as "true". Every failure is logged and swallowed, so one bad run does not stop later
        // messages from submitting it again.
        mStartPp2pByAccs = new Runnable() {
            @Override
            public void run() {
                try {
                    // pp2p is enabled through the same call a push switch uses before the playing
                    // stream is checked, so it stays enabled even when no stream is playing.
                    if (!ProxyP2pUtil.isPp2pEnable()) {
                        if (PLg.isEnable())
                            PLg.i("RuntimeConfig", "private p2p is not enabled, try to start pp2p");
                        ProxyP2pUtil.enablePp2pByAccs(true);
                    }

                    // Only the currently playing key is considered; other running streams are not
                    // restarted.
                    int playingKey = M3u8Data.getPlayingKey();
                    HlsMediaPlaylist hlsPlaylist = M3u8Data.getHlsMediaPlaylist(playingKey);
                    // Needs both a running stream and a parsed media playlist, otherwise only a
                    // log line is written.
                    if (M3u8Data.isRunning(playingKey) && hlsPlaylist != null) {
                        // A playlist with an end tag is on-demand content, and this runnable acts
                        // only on live streams.
                        if (hlsPlaylist.hasEndTag) {
                            if (PLg.isEnable())
                                PLg.i("RuntimeConfig", "not live stream");
                            return;
                        }

                        // TsMemoryManager is told to restart only if, after this start attempt,
                        // pp2p is both enabled and started.
                        ProxyP2pUtil.startPp2p(false);
                        if (ProxyP2pUtil.isPp2pEnable() && ProxyP2pUtil.isPp2pStarted()) {
                            TsMemoryManager.restartPp2pByAccs(playingKey);
                        } else {
                            if (PLg.isEnable())
                                PLg.i("RuntimeConfig", "private p2p is still not started");
                        }
                    } else {
                        if (PLg.isEnable())
                            PLg.i("RuntimeConfig", "no video is playing");
                    }
                } catch (Throwable t) {
                    PLg.e("RuntimeConfig", "error start pp2p by accs", t);
                }
            }
        };
    }

    /**
     * Returns 0 for null, empty or non-numeric input, because Integer.parseInt throws and the
     * catch keeps the initial 0. Callers that clamp afterwards turn bad input into their lower
     * bound: "abc" for the io buffer gives 0 and then 20480.
     */
    private static int parseInt(String value) {
        int ret = 0;
        try {
            ret = Integer.parseInt(value);
        } catch (Throwable ignore) {
        }
        return ret;
    }

    /**
     * Same rule as parseInt: any failure, including null input, gives 0.
     */
    private static long parseLong(String value) {
        long ret = 0;
        try {
            ret = Long.parseLong(value);
        } catch (Throwable ignore) {
        }
        return ret;
    }

    /**
     * Same rule: any failure gives 0.0f. Callers such as the limit multiplier then raise 0 to
     * their floor.
     */
    private static float parseFloat(String value) {
        float ret = 0;
        try {
            ret = Float.parseFloat(value);
        } catch (Throwable ignore) {
        }
        return ret;
    }

    /**
     * Reloads the forced CDN IPs saved by the push listener. The flag is tested and set under the
     * class lock, so concurrent callers submit at most one task. The flag is set before the task
     * runs, so a failed restore is not retried.
     */
    private static void restoreForceCdnip () {
        synchronized(RuntimeConfig.class) {
            if (CDNIP_RESTORED) {
                return;
            }
            CDNIP_RESTORED = true;
        }
        // Work runs on the pool because each IP is checked with a reachability test and
        // SharedPreferences is read from disk.
        ThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    // The "time" key holds when the message was saved, and each saved duration is
                    // added to it to rebuild an absolute expiry.
                    SharedPreferences sp = ProxyConfig.sContext.getSharedPreferences("force_cdnip", Context.MODE_PRIVATE);
                    long tm = sp.getLong("time", 0);
                    long curm = System.currentTimeMillis();
                    // The saved JSON keeps each name's value as the raw "ip;duration;ip;duration"
                    // string sent in the message.
                    String cdnip = sp.getString("cdnip", "");
                    if (!TextUtils.isEmpty(cdnip)) {
                        JSONObject json = new JSONObject(cdnip);
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String host = it.next();
                            String[] ips = json.optString(host).split(";");
                            HashMap<String, Long> map = new HashMap<String, Long>();
                            for (int index = 0; index < ips.length - 1; ) {
                                String ip = ips[index ++];
                                long tmp = parseLong(ips[index ++]);
                                // An IP is kept only if it is IPv4 and passes the reachability
                                // test, so unreachable saved IPs drop out during restore, unlike
                                // in the push handler.
                                if (HttpNetTool.isIPV4(ip) && HttpNetTool.testIpReachable(ip)) {
                                    // A non-negative duration becomes saved time plus duration.
                                    // Saved at 1000 with duration 500 gives an expiry of 1500,
                                    // kept only while now < 1500. Negative durations stay negative
                                    // and never expire.
                                    if (tmp >= 0) {
                                        tmp += tm;
                                    }
                                    if (tmp < 0 || tmp > curm) {
                                        map.put(ip, tmp);
                                    }
                                }
                            }
                            // A name whose IPs have all expired or failed is removed, not stored
                            // as an empty map, so hasForceCdnip returns null for it.
                            synchronized (FORCE_CDN_IP) {
                                if (map.size() == 0) {
                                    FORCE_CDN_IP.remove(host);
                                } else {
                                    FORCE_CDN_IP.put(host, map);
                                }
                            }
                        }
                    }
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "restore cdnip=" + FORCE_CDN_IP);
                    }
                } catch (Throwable e) {
                    PLg.e("RuntimeConfig", "error restore cdnip", e);
                }
            }
        });
    }

    /**
     * Returns the first IP mapped to host whose expiry is negative or still in the future,
     * skipping any IP listed in exceptDomains. HashMap order is unspecified, so with several valid
     * IPs which one is returned is not defined. Expired entries are skipped but not removed.
     */
    public static String hasForceCdnip(String host, Set<String> exceptDomains) {
        try {
            // The whole lookup holds the map's lock, so it cannot see a half-written map from the
            // push handler or the restore task.
            synchronized (FORCE_CDN_IP) {
            HashMap<String, Long> map = FORCE_CDN_IP.get(host);
            if (map == null) {
                return null;
            }
            long curm = System.currentTimeMillis();
            Set<Map.Entry<String, Long>> set = map.entrySet();
            for (Map.Entry<String, Long> entry : set) {
                if (exceptDomains != null) {
                    if (exceptDomains.contains(entry.getKey())) {
                        continue;
                    }
                }
                Long val = entry.getValue();
                // A null value is skipped. A negative value counts as permanent, and a positive
                // one counts only while it is later than now.
                if (val != null && (val > curm || val < 0)) {
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "find force cdnip=" + entry.getKey() + " for domain=" + host);
                    }
                    return entry.getKey();
                }
            }
            }
        } catch (Throwable ignore) {
        }
        // Also reached when any exception is thrown inside the lookup, since the catch swallows
        // it.
        return null;
    }

    /**
     * Resets and reloads the cache config on the thread pool, then reports the cache mode.
     */
    public static void initCacheConfig() {
        // Every step runs on a pool thread, so the caller returns before any setting is loaded.
        // Code that reads these fields soon after startup sees the static defaults.
        ThreadPool.execute(new Runnable() {
            public void run() {
                // The two helper configs are reset before this class loads its own values, so they
                // start fresh on every reload.
                ProxyP2pUtil.resetConfig();
                P2PProxyCacheUtils.resetConfig();
                // Must finish before the notify map is built: the memory and disk sizes it reports
                // are measured during this load and are still 0 before it.
                RuntimeConfig.asyncInitCacheConfig();
                // The notify map carries the measured sizes plus a code that says which memory
                // logic ended up active.
                Map<String, String> map = new ConcurrentHashMap<String, String>();
                map.put("pk_cache_memory_size", String.valueOf(INITIAL_AVAILABLE_MEMORY_SIZE));
                map.put("pk_cache_disk_size", String.valueOf(INITIAL_AVAILABLE_DISK_SIZE));
                // Reads the flag as the load left it, which may have been switched off for low
                // memory even if the config asked for it.
                if (USING_NEW_CACHE_MEMORY_LOGIC) {
                    map.put("99759", "ProxyConst.PROXY_EXTRA_TS_CACHE_MEMORY");
                    map.put("pk_extra", "99759");
                    LocalServerHelp.sendOnNotifyInfo(0, ErrorCode.PROXY_NOTIFY_INFO, "99759", map);
                } else {
                    map.put("99758", "ProxyConst.PROXY_EXTRA_TS_CACHE_OLD");
                    map.put("pk_extra", "99758");
                    LocalServerHelp.sendOnNotifyInfo(0, ErrorCode.PROXY_NOTIFY_INFO, "99758", map);
                }
                ProxyP2pUtil.startPp2pTest();
                HttpNetTool.readDebugCatonIPListFromFile();
                // Runs last and at most once per process, because of CDNIP_RESTORED.
                restoreForceCdnip();
            }
        });
    }

    /**
     * A non-empty ".special" override for this device wins over the plain cloud value. With
     * "x.special" = "40@ABC.*;60@XYZ" and a model "ABC123", getConfigValue("x", d) returns "40";
     * on other devices it returns the plain value or d.
     */
    public static String getConfigValue(String key, String def) {
        String value = CloudConfigWrapper.getConfigValue(key, def);
        // The plain value is read first and the override second; neither read depends on the
        // other.
        String special = findSpecialValue(key, CloudConfigWrapper.getConfigValue(key + ".special", null));
        return TextUtils.isEmpty(special) ? value : special;
    }

    /**
     * Parses value as ";"-separated items of the form "result@regex". For each item in order, the
     * regex is tried against DEV_MODEL and then YK_TTID with Pattern.matches, which must match the
     * whole string. The first match returns its result. Items without exactly one "@" or with an
     * empty regex are skipped.
     */
    public static String findSpecialValue(String key, String value) {
        try {
            if (value != null && value.length() > 0) {
                // An item such as "a@b@c" splits into three parts and is ignored, so neither a
                // result nor a regex may contain "@".
                String[] items = value.split(";");
                for (String item : items) {
                    String[] action = item.split("@");
                    if (action.length == 2 && action[1] != null && action[1].length() > 0) {
                        // Both device strings are tried for one item before the next item is
                        // looked at, so item order, not source, decides precedence.
                        if (DEV_MODEL != null && DEV_MODEL.length() > 0 && Pattern.matches(action[1], DEV_MODEL)) {
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "cache config: special config1 for " + key + "; value=" + action[0]);
                            }
                            return action[0];
                        }
                        if (YK_TTID != null && YK_TTID.length() > 0 && Pattern.matches(action[1], YK_TTID)) {
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "cache config: special config2 for " + key + "; value=" + action[0]);
                            }
                            return action[0];
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        // Also returned when a regex fails to compile, since the exception is swallowed; a bad
        // regex disables the whole override string, not just its item.
        return null;
    }

    /**
     * Returns null for a host with no entry; each lookup holds the map's lock so it never overlaps
     * a reload of the map.
     */
    public static String getNextM3u8Domain(String host) {
        synchronized (M3U8_DOMAIN) {
            return M3U8_DOMAIN.get(host);
        }
    }

    /**
     * Same lookup rule as getNextM3u8Domain, on the dynamic segment map.
     */
    public static String getNextDynamicTsDomain(String host) {
        synchronized (DYNAMIC_TS_DOMAIN) {
            return DYNAMIC_TS_DOMAIN.get(host);
        }
    }

    /**
     * Same lookup rule, on the static segment map.
     */
    public static String getNextStaticTsDomain(String host) {
        synchronized (STATIC_TS_DOMAIN) {
            return STATIC_TS_DOMAIN.get(host);
        }
    }

    /**
     * Plain suffix test without a dot boundary, so with suffix "b.org" both "x.b.org" and "xb.org"
     * match. Null or empty hosts return false.
     */
    public static boolean isLiveYkDomain(String host) {
        boolean ret = false;
        if (!TextUtils.isEmpty(host)) {
            synchronized (LIVE_YK_DOMAIN) {
                Iterator<String> iterator = LIVE_YK_DOMAIN.iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    if (host.endsWith(item)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when the host has no backup entry.
     */
    public static String getBackupTsDomain(String host) {
        synchronized (TS_BKUP_DOMAIN) {
            return TS_BKUP_DOMAIN.get(host);
        }
    }

    /**
     * True only when url is non-empty and was listed exactly, because the stored value equals its
     * key.
     */
    public static boolean getUsedOriginUrl(String url) {
        synchronized (USED_ORIGIN_URL) {
            String tmpurl = USED_ORIGIN_URL.get(url);
            return !TextUtils.isEmpty(url) && url.equals(tmpurl);
        }
    }

    /**
     * Substring match against the configured list, which defaults to "ECONNRESET,EPIPE"; an error
     * text such as "write failed: EPIPE" matches. Null or empty errors return false.
     */
    public static boolean isLocalSocketException(String error) {
        boolean ret = false;
        if (!TextUtils.isEmpty(error)) {
            synchronized (LOCAL_SOCKET_EXCEPTION) {
                Iterator<String> iterator = LOCAL_SOCKET_EXCEPTION.iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    if (error.contains(item)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * contains is linear on an ArrayList, so each call scans the whole list; duplicates are never
     * added.
     */
    public static void putAliIp(String host) {
        synchronized (ALI_IP) {
            if (!ALI_IP.contains(host)) {
                ALI_IP.add(host);
            }
        }
    }

    public static boolean isAliIp(String host) {
        synchronized (ALI_IP) {
            return ALI_IP.contains(host);
        }
    }

    /**
     * Returns whether on-demand speed limiting applies right now. When the flag is on and a time
     * window is set, the local time is reduced modulo the window's period and must fall inside the
     * stored bounds, inclusive. With no window the flag is returned as it is.
     */
    public static boolean isLimitSpeedOnVodEnable() {
        boolean ret = LIMIT_SPEED_ON_VOD;
        if (ret) {
            // Adding the raw zone offset turns epoch milliseconds into local milliseconds, so the
            // modulus below gives local clock positions.
            long tm = System.currentTimeMillis() + TIME_ZONE_OFFSET;
            // The offset is added to both sides, so this is a plain comparison of epoch
            // milliseconds against a fixed cutoff. Before it, the window is ignored and the flag
            // alone decides.
            if (tm < 1544192655000L + TIME_ZONE_OFFSET) {
                return ret;
            }

            // For the weekly case the modulus counts from the epoch's weekday, not from a Monday,
            // so week offsets in the config must use that origin.
            if (LIMIT_TIME_STATUS == 0) {
                // hour
                tm = tm % (3600 * 1000L);
            } else if (LIMIT_TIME_STATUS == 1) {
                // day
                tm = tm % (24 * 3600 * 1000L);
            } else if (LIMIT_TIME_STATUS == 2) {
                // week
                tm = tm % (7 * 24 * 3600 * 1000L);
            } else {
                // LIMIT_TIME_STATUS -1 (no window, "disable" or a malformed string) keeps limiting
                // on at all hours.
                return ret;
            }
            // Example with "D,540,1019": bounds 32,400,000..61,140,000 ms. At 10:00 local, tm is
            // 36,000,000, so the result is true; at 18:00 (64,800,000) it is false and limiting is
            // off.
            ret = (tm >= LIMIT_ENABLE_START_TIME && tm <= LIMIT_ENABLE_END_TIME);
            if (ProxyInnerConfig.DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d("RuntimeConfig", "cache config: isLimitSpeedOnVodEnable=" + ret);
                }
            }
        }
        return ret;
    }

    /**
     * Whether greedier P2P is allowed now, within the daily window or outside the off dates.
     */
    public static boolean canGreedier() {
        // Returns GREEDIER_PP2P unless a time rule applies. A valid daily window (0 <= begin < end
        // <= one day) takes precedence: only times inside it return true. Otherwise the off-date
        // range, in epoch milliseconds, returns false when the current time falls within it.
        if (GREEDIER_PP2P) {
            long curm = System.currentTimeMillis();
            if (GREEDIER_PP2P_TIME_DAY_BEGIN >= 0
                    && GREEDIER_PP2P_TIME_DAY_BEGIN < GREEDIER_PP2P_TIME_DAY_END
                    && GREEDIER_PP2P_TIME_DAY_END <= 86400000) {
                // Example with cond "0,60,480": begin 3,600,000 and end 28,800,000. At 05:00
                // local, curm is 18,000,000, so the result is true; at 12:00 it is false.
                curm = (curm + TIME_ZONE_OFFSET) % 86400000;
                return curm >= GREEDIER_PP2P_TIME_DAY_BEGIN && curm <= GREEDIER_PP2P_TIME_DAY_END;
            } else if (curm >= GREEDIER_PP2P_OFF_DATE_BEGIN && curm <= GREEDIER_PP2P_OFF_DATE_END) {
                return false;
            }
        }
        return GREEDIER_PP2P;
    }

    /**
     * Whether the given speed lies strictly between the low and high greedier limits.
     */
    public static boolean canCdnGreedier(float speed) {
        // Both bounds are strict. With config "100,500", a speed of 300 returns true, while 100
        // and 500 return false. With the -1 defaults the result is always false.
        return (speed > CDN_GREEDIER_SPEED_LOW && speed < CDN_GREEDIER_SPEED_HIGH);
    }

    /**
     * A set bit in DISABLE_TS_MEMORY_BY_DEFINITION turns off memory caching for that definition.
     */
    public static boolean usingTsMemory(int type) {
        // Once the new memory logic is off, no definition uses memory regardless of the bitmask.
        if (!USING_NEW_CACHE_MEMORY_LOGIC) {
            return false;
        }
        // A negative type bypasses the bitmask and always uses memory while the new logic is on.
        if (type < 0) {
            return true;
        }
        // Example with mask 5 (binary 101): types 0 and 2 are excluded from memory and type 1 uses
        // it. Java masks the shift count to 5 bits, so type 32 tests bit 0 again.
        return (DISABLE_TS_MEMORY_BY_DEFINITION & (1 << type)) == 0;
    }

    /**
     * Sets PROXY_USE_NATIVE_MEMORY from the system property, or from the cloud value (with
     * ".special") when the property is empty. Only the exact string "false" turns it off.
     * Exceptions are swallowed and the previous value stays.
     */
    public static void useNativeMemory(){
        try {
            String debugNativeMem = SysProp.get("debug.use.native.memory");
            if (debugNativeMem == null || debugNativeMem.length() == 0) {
                debugNativeMem = RuntimeConfig.getConfigValue("sysplayer.use.native.memory", "false");
            }
            RuntimeConfig.PROXY_USE_NATIVE_MEMORY = !"false".equals(debugNativeMem);
            if (PLg.isEnable()) {
                PLg.v("RuntimeConfig", "cache config: sysplayer.use.native.memory=" + debugNativeMem + "/"
                        + RuntimeConfig.PROXY_USE_NATIVE_MEMORY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * @function 初始化所有配置，并加载相关参数，用于控制行为
     */
    private static void asyncInitCacheConfig() {
        // Every step below runs in a fixed order inside one try. Several steps read values written
        // by earlier ones, such as USING_NEW_CACHE_MEMORY_LOGIC, finalTemp, PROXY_CONN_TIMEOUT and
        // MAX_WAITING_TIME_WHEN_LOADING. An exception outside the inner catches ends the run,
        // leaving earlier fields updated and later ones unchanged.
        try {
            // do { } while (false) only groups the steps; nothing breaks out of these blocks, so
            // every step runs in order unless an exception escapes.
            do {
                // >>> 先初始化全局静态参数
                // DEV_MODEL 部分
                if (DEV_MODEL == null) {
                    // DEV_MODEL is built once per process and then reused by every
                    // findSpecialValue call.
                    DEV_MODEL = Build.MODEL;
                    // For this one model string, DEV_MODEL becomes MODEL + "_prefix_" + DEVICE, so
                    // ".special" regexes for it must be written against that combined form.
                    if ("VIDAA_TV".equalsIgnoreCase(DEV_MODEL)) {
                        DEV_MODEL = DEV_MODEL + "_prefix_" + Build.DEVICE;
                    }
                }

                // YK_TTID 部分
                if (YK_TTID == null || YK_TTID.length() == 0) {
                    // The TTID is fetched again on every load until it is non-empty, and the saved
                    // speed settings below are read back only on those loads.
                    YK_TTID = ConstantWrapper.OTTPlayer.getYkTtid();

                    try {
                        // Restores the values the push listener saved to SharedPreferences, so
                        // pushed limit settings survive a restart.
                        SharedPreferences mPref = ProxyConfig.sContext.getSharedPreferences("shuttle_speed_config", Context.MODE_PRIVATE);
                        LIMIT_SPEED_ON_VOD_ACCS = mPref.getString("config.limit", LIMIT_SPEED_ON_VOD_ACCS);
                        LIMIT_SPEED_ON_VOD_ACCS_SPECIAL = mPref.getString("config.special", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                        LIMIT_SPEED_ON_VOD_ACCS_TIME = mPref.getString("config.time", LIMIT_SPEED_ON_VOD_ACCS_TIME);
                        // Update stamps only move forward here, so a newer stamp set in this
                        // process is never replaced by an older saved one.
                        long local_temp = mPref.getLong("config.accs.u", LIMIT_SPEED_ON_VOD_ACCS_UPDATE);
                        if (local_temp > LIMIT_SPEED_ON_VOD_ACCS_UPDATE) {
                            LIMIT_SPEED_ON_VOD_ACCS_UPDATE = local_temp;
                        }
                        local_temp = mPref.getLong("config.orange.u", LIMIT_SPEED_ON_VOD_ORANGE_UPDATE);
                        if (local_temp > LIMIT_SPEED_ON_VOD_ORANGE_UPDATE) {
                            LIMIT_SPEED_ON_VOD_ORANGE_UPDATE = local_temp;
                        }
                    } catch (Throwable t) {
                    }

                }

                // Called on every load and outside the USING_NEW_CACHE_MEMORY_LOGIC gate, so
                // native memory is chosen even when the new cache logic is off.
                useNativeMemory();

                String temp;

                // >>> 然后读取和初始化部分动态静态参数
                try {
                    // [START]M3U8_DOMAIN
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.domain.m3u8", "");
                    // The value is a flat "host,next,host,next" list read without the ".special"
                    // lookup. For "a,b,c,d" the map gains a->b and c->d; an odd trailing element
                    // is ignored, and an empty next host is stored as "".
                    if (!TextUtils.isEmpty(temp)) {
                        String[] strArr = temp.split(",");
                        if (strArr != null) {
                            final int len = strArr.length / 2;
                            synchronized (M3U8_DOMAIN) {
                                for (int i = 0; i < len; i++) {
                                    String key = strArr[i * 2];
                                    String val = strArr[i * 2 + 1];
                                    if (!TextUtils.isEmpty(key)) {
                                        M3U8_DOMAIN.put(key, val);
                                    }
                                }
                            }
                        }
                    }
                    // [END]M3U8_DOMAIN
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: m3u8 domain=" + M3U8_DOMAIN);
                    }

                    // [START]DYNAMIC_TS_DOMAIN
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.domain.ts.dynamic", "");
                    // Same flat pair format as the playlist list, applied to the dynamic segment
                    // map.
                    if (!TextUtils.isEmpty(temp)) {
                        String[] strArr = temp.split(",");
                        if (strArr != null) {
                            final int len = strArr.length / 2;
                            synchronized (DYNAMIC_TS_DOMAIN) {
                                for (int i = 0; i < len; i++) {
                                    String key = strArr[i * 2];
                                    String val = strArr[i * 2 + 1];
                                    if (!TextUtils.isEmpty(key)) {
                                        DYNAMIC_TS_DOMAIN.put(key, val);
                                    }
                                }
                            }
                        }
                    }
                    // [END]DYNAMIC_TS_DOMAIN
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: dynamic ts domain=" + DYNAMIC_TS_DOMAIN);
                    }

                    // [START]STATIC_TS_DOMAIN
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.domain.ts.static", "");
                    // Same flat pair format, applied to the static segment map.
                    if (!TextUtils.isEmpty(temp)) {
                        String[] strArr = temp.split(",");
                        if (strArr != null) {
                            final int len = strArr.length / 2;
                            synchronized (STATIC_TS_DOMAIN) {
                                for (int i = 0; i < len; i++) {
                                    String key = strArr[i * 2];
                                    String val = strArr[i * 2 + 1];
                                    if (!TextUtils.isEmpty(key)) {
                                        STATIC_TS_DOMAIN.put(key, val);
                                    }
                                }
                            }
                        }
                    }
                    // [END]STATIC_TS_DOMAIN
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: static ts domain=" + STATIC_TS_DOMAIN);
                    }

                    // [START]LIVE_YK_DOMAIN
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.domain.m3u8.live", "");
                    // A flat suffix list; every non-empty element is added to the set, and nothing
                    // is ever removed.
                    if (!TextUtils.isEmpty(temp)) {
                        String[] strArr = temp.split(",");
                        if (strArr != null) {
                            final int len = strArr.length;
                            synchronized (LIVE_YK_DOMAIN) {
                                for (int i = 0; i < len; i++) {
                                    if (!TextUtils.isEmpty(strArr[i])) {
                                        LIVE_YK_DOMAIN.add(strArr[i]);
                                    }
                                }
                            }
                        }
                    }
                    // [END]LIVE_YK_DOMAIN
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: live yk domain=" + LIVE_YK_DOMAIN);
                    }

                    // [START]TS_BKUP_DOMAIN
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.domain.ts.bkup", "");
                    // Same flat pair format, giving host and backup host.
                    if (!TextUtils.isEmpty(temp)) {
                        String[] strArr = temp.split(",");
                        if (strArr != null) {
                            final int len = strArr.length / 2;
                            synchronized (TS_BKUP_DOMAIN) {
                                for (int i = 0; i < len; i++) {
                                    String key = strArr[i * 2];
                                    String val = strArr[i * 2 + 1];
                                    if (!TextUtils.isEmpty(key)) {
                                        TS_BKUP_DOMAIN.put(key, val);
                                    }
                                }
                            }
                        }
                    }
                    // [END]TS_BKUP_DOMAIN
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: ts backup domain=" + TS_BKUP_DOMAIN);
                    }

                    // [START]LOCAL_SOCKET_EXCEPTION
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.local.exceptions", "ECONNRESET,EPIPE");
                    // Split before the empty check, unlike the blocks above; an empty value still
                    // splits to one empty element, which the per-item check skips.
                    String[] strArr = temp.split(",");
                    if (!TextUtils.isEmpty(temp) && strArr != null) {
                        final int len = strArr.length;
                        synchronized (LOCAL_SOCKET_EXCEPTION) {
                            for (int i = 0; i < len; i++) {
                                if (!TextUtils.isEmpty(strArr[i])) {
                                    LOCAL_SOCKET_EXCEPTION.add(strArr[i]);
                                }
                            }
                        }
                    }
                    // [END]LOCAL_SOCKET_EXCEPTION
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: local socket exceptions=" + LOCAL_SOCKET_EXCEPTION);
                    }

                    // [START]USED_ORIGIN_URL
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.domain.used.origin", "");
                    // Each non-empty element is stored for exact-match lookup by getUsedOriginUrl.
                    if (!TextUtils.isEmpty(temp)) {
                        String[] originArr = temp.split(",");
                        if (originArr != null) {
                            final int len = originArr.length;
                            synchronized (USED_ORIGIN_URL) {
                                for (int i = 0; i < len; i++) {
                                    if (!TextUtils.isEmpty(originArr[i])) {
                                        USED_ORIGIN_URL.put(originArr[i], originArr[i]);
                                    }
                                }
                            }
                        }
                    }
                    // [END]USED_ORIGIN_URL
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: domain.used.origin domain=" + USED_ORIGIN_URL);
                    }
                } catch (Throwable t) {
                }

                // >>> 再初始化 PROXY 其他参数
                do {
                    String proxyValue;

                    // [START]PROXY_FUZZY_IS_OPEN
                    proxyValue = SysProp.get("debug.proxy.fuzzy");
                    // Without a property, the cloud boolean is turned into "true" or "false" so
                    // the same exact-"true" test below applies to both sources.
                    proxyValue = TextUtils.isEmpty(proxyValue) ? String.valueOf(CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.fuzzy", false)) : proxyValue;
                    PROXY_FUZZY_IS_OPEN = "true".equals(proxyValue);
                    // [END]PROXY_FUZZY_IS_OPEN

                    // [START]PROXY_FORCE_CLEAR_IS_OPEN
                    temp = CloudConfigWrapper.getConfigValue("sysplayer.proxy.force.clear", "false");
                    // No system-property override exists for this key.
                    PROXY_FORCE_CLEAR_IS_OPEN = "true".equals(temp);
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: PROXY_FORCE_CLEAR_IS_OPEN=" + PROXY_FORCE_CLEAR_IS_OPEN);
                    }
                    // [END]PROXY_FORCE_CLEAR_IS_OPEN

                    // [START]PROXY_CONN_TIMEOUT / PROXY_M3U8_CONN_TIMEOUT
                    proxyValue = SysProp.get("debug.proxy.connect.timeout");
                    // The value is "ts,m3u8" in milliseconds. "3000" alone sets the segment
                    // timeout to 3000 and keeps the playlist default of 6000. Any part that fails
                    // to parse becomes 0 and is then raised to 100.
                    if (proxyValue == null || proxyValue.length() == 0) {
                        proxyValue = CloudConfigWrapper.getConfigValue("sysplayer.proxy.connect.timeout", "6000,6000");
                    }
                    String[] values = proxyValue.split(",");
                    int tmpTs = 6000;
                    int tmpM3u8 = 6000;
                    if (values.length > 0) {
                        tmpTs = parseInt(values[0]);
                    }
                    if (values.length > 1) {
                        tmpM3u8 = parseInt(values[1]);
                    }
                    // Both timeouts are clamped to 100..100000 ms before they are written to
                    // ProxyConfig.
                    if (tmpTs < 100) {
                        tmpTs = 100;
                    } else if (tmpTs > 100000) {
                        tmpTs = 100000;
                    }
                    if (tmpM3u8 < 100) {
                        tmpM3u8 = 100;
                    } else if (tmpM3u8 > 100000) {
                        tmpM3u8 = 100000;
                    }
                    if (PLg.isEnable()) {
                        PLg.i("RuntimeConfig", "proxy config: connection timeout=" + tmpTs + "/" + tmpM3u8 + "/" + proxyValue);
                    }
                    ProxyConfig.PROXY_CONN_TIMEOUT = tmpTs;
                    ProxyConfig.PROXY_M3U8_CONN_TIMEOUT = tmpM3u8;
                    // [END]PROXY_CONN_TIMEOUT / PROXY_M3U8_CONN_TIMEOUT

                    // [START]PROXY_READ_TIMEOUT / PROXY_M3U8_READ_TIMEOUT
                    proxyValue = SysProp.get("debug.proxy.read.timeout");
                    // Same "ts,m3u8" format and 100..100000 clamp as the connect timeouts, with
                    // defaults of 10000.
                    if (proxyValue == null || proxyValue.length() == 0) {
                        proxyValue = CloudConfigWrapper.getConfigValue("sysplayer.proxy.read.timeout", "10000,10000");
                    }
                    values = proxyValue.split(",");
                    tmpTs = 10000;
                    tmpM3u8 = 10000;
                    if (values.length > 0) {
                        tmpTs = parseInt(values[0]);
                    }
                    if (values.length > 1) {
                        tmpM3u8 = parseInt(values[1]);
                    }
                    if (tmpTs < 100) {
                        tmpTs = 100;
                    } else if (tmpTs > 100000) {
                        tmpTs = 100000;
                    }
                    if (tmpM3u8 < 100) {
                        tmpM3u8 = 100;
                    } else if (tmpM3u8 > 100000) {
                        tmpM3u8 = 100000;
                    }
                    if (PLg.isEnable()) {
                        PLg.i("RuntimeConfig", "proxy config: read timeout=" + tmpTs + "/" + tmpM3u8 + "/" + proxyValue);
                    }
                    ProxyConfig.PROXY_READ_TIMEOUT = tmpTs;
                    ProxyConfig.PROXY_M3U8_READ_TIMEOUT = tmpM3u8;
                    // [END]PROXY_READ_TIMEOUT / PROXY_M3U8_READ_TIMEOUT

                    // [START]PROXY_IS_USED_BACKUP_URL
                    proxyValue = SysProp.get("debug.proxy.backupurl");
                    // Only the exact string "false" disables backup URLs.
                    if (proxyValue == null || proxyValue.length() == 0) {
                        proxyValue = CloudConfigWrapper.getConfigValue("sysplayer.proxy.backupurl", "true");
                    }
                    ProxyConfig.PROXY_IS_USED_BACKUP_URL = !"false".equals(proxyValue);
                    if (PLg.isEnable()) {
                        PLg.i("RuntimeConfig", "proxy config: PROXY_IS_USED_BACKUP_URL=" + ProxyConfig.PROXY_IS_USED_BACKUP_URL + "/" + proxyValue);
                    }
                    // [END]PROXY_IS_USED_BACKUP_URL

                    // [START]IO_BUFFER_SIZE
                    proxyValue = SysProp.get("debug.proxy.io.buffer");
                    // Clamped to 20 KiB..200 KiB. "4096" becomes 20480, and anything at or above
                    // 204800 becomes exactly 204800.
                    if (proxyValue == null || proxyValue.length() == 0) {
                        proxyValue = CloudConfigWrapper.getConfigValue("sysplayer.proxy.io.buffer", "51200");
                    }
                    tmpTs = parseInt(proxyValue);
                    if (tmpTs < 20 * 1024) {
                        tmpTs = 20 * 1024;
                    } else if (tmpTs >= 200 * 1024) {
                        tmpTs = 200 * 1024;
                    }
                    ProxyConfig.IO_BUFFER_SIZE = tmpTs;
                    if (PLg.isEnable()) {
                        PLg.v("RuntimeConfig", "proxy config: io buffer size=" + proxyValue + "/" + tmpTs);
                    }
                    // [END]IO_BUFFER_SIZE

                    final File SDCARD = Environment.getDataDirectory();
                    // This is the internal data partition, not external storage. getBlockSize is
                    // widened to long before the multiply, so large partitions do not overflow
                    // int.
                    StatFs statFs = new StatFs(SDCARD.getAbsolutePath());
                    INITIAL_AVAILABLE_DISK_SIZE = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
                } while (false);

                // >>> 然后根据当前参数情况，修改优化一些参数
                do {
                    String cache;
                    int finalTemp;

                    // 注意部分配置项依赖前面已经初始化的值，顺序不可随意调整。

                    boolean isSysEnable = true;
                    // This key is read with getConfigValue, so a device-specific ".special" value
                    // can switch the memory cache off for some models.
                    cache = SysProp.get("debug.tscache.memory");
                    if (cache == null || cache.length() == 0) {
                        cache = getConfigValue("sysplayer.proxy.cache.memory", "true");
                    }
                    isSysEnable = !"false".equals(cache);
                    USING_NEW_CACHE_MEMORY_LOGIC = isSysEnable;
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "cache config: USING_NEW_CACHE_MEMORY_LOGIC=" + USING_NEW_CACHE_MEMORY_LOGIC + "/" + cache + "; " + YK_TTID);
                    }
                    // Clearing right away releases buffers already held if a reload turns the
                    // logic off while streams are cached.
                    if (!USING_NEW_CACHE_MEMORY_LOGIC) {
                        // 新的缓存机制关闭时，清理掉内存缓存。
                        TsMemoryManager.clearMemoryCache();
                    }

                    // The key name is spelled "defition" on the property side and "definition" on
                    // the cloud side; both must be used as written.
                    cache = SysProp.get("debug.tscache.memory.defition");
                    if (cache == null || cache.length() == 0) {
                        cache = getConfigValue("sysplayer.proxy.cache.memory.definition", "0");
                    }
                    // A bad value parses to 0, which leaves every definition using memory.
                    finalTemp = parseInt(cache);
                    DISABLE_TS_MEMORY_BY_DEFINITION = finalTemp;
                    if (PLg.isEnable()) {
                        PLg.v("RuntimeConfig", "cache config: disable using ts memory=" + cache + "/" + finalTemp);
                    }

                    // Read from cloud config without the ".special" lookup.
                    cache = SysProp.get("debug.send.force.cdn");
                    if (cache == null || cache.length() == 0) {
                        cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.send.force.cdn", "true");
                    }
                    isSysEnable = !"false".equals(cache);
                    FORCE_CDN_IF_INVALID_FIRST_BYTE = isSysEnable;
                    if (PLg.isEnable()) {
                        PLg.v("RuntimeConfig", "cache config: force using cdn=" + cache + "/" + isSysEnable);
                    }

                    // This finalTemp must still hold the clamped file size when initMemoryPool is
                    // called below; a new block between here and there that reuses finalTemp would
                    // change the pool's file size.
                    cache = SysProp.get("debug.tscache.memory.filesize");
                    if (cache == null || cache.length() == 0) {
                        cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.memory.filesize", "262144");
                    }
                    finalTemp = parseInt(cache);
                    // Clamped to 64 KiB..1 MiB.
                    if (finalTemp < 64 * 1024) {
                        finalTemp = 64 * 1024;
                    } else if (finalTemp > 1024 * 1024) {
                        finalTemp = 1024 * 1024;
                    }
                    if (PLg.isEnable()) {
                        PLg.v("RuntimeConfig", "cache config: memory file size=" + cache + "/" + finalTemp);
                    }

                    // The memory level is -1 (unknown) or 0..4, computed once from /proc/meminfo
                    // and cached.
                    int level = SystemMemory.getLevel();

                    // The value lists total pool sizes in MiB, indexed by memory level.
                    cache = SysProp.get("debug.tscache.memory.totalsize");
                    if (cache == null || cache.length() == 0) {
                        cache = getConfigValue("sysplayer.proxy.cache.memory.totalsize", "7,8,9,16,20");
                    }
                    String[] cloudArray = cache.split(",");
                    // Level -1 uses 20 MiB with no list lookup and no clamp. Otherwise the
                    // fallback is 10 + 5 * level, used when the list entry is missing or not
                    // positive.
                    long memSize = level >= 0 ? (10 + level * 5) : 20;
                    if (level >= 0) {
                        // Example with "7,8,9,16,20" at level 2: 9 MiB, inside the bounds 4..50
                        // (20 + 15 * 2). A list shorter than the level falls back to 20 MiB at
                        // level 2.
                        long tmpSize = level < cloudArray.length ? parseInt(cloudArray[level]) : 0;
                        memSize = tmpSize > 0 ? tmpSize : memSize;
                        if (memSize < 4) {
                            memSize = 4;
                        }
                        if (memSize > (20 + level * 15)) {
                            memSize = 20 + level * 15;
                        }
                    }
                    // From here on memSize is in bytes.
                    memSize = memSize * 1024 * 1024;
                    // Uses ProxyConfig.sContext, so the context must be set before any load runs.
                    ActivityManager am = (ActivityManager) (ProxyConfig.sContext.getSystemService(Context.ACTIVITY_SERVICE));
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(info);
                    // The reported figure is free system memory plus whatever
                    // TsMemoryManager.capability returns.
                    INITIAL_AVAILABLE_MEMORY_SIZE = info.availMem + TsMemoryManager.capability();

                    // With under 8 MiB free and a capability of 0, the memory logic is switched
                    // off for this run, which also skips every block below that depends on it.
                    if (info.availMem < 8 * 1024 * 1024 && USING_NEW_CACHE_MEMORY_LOGIC && TsMemoryManager.capability() == 0) {
                        USING_NEW_CACHE_MEMORY_LOGIC = false;
                        TsMemoryManager.clearMemoryCache();
                        PLg.e("RuntimeConfig", "cache config: no available memory!!! USING_NEW_CACHE_MEMORY_LOGIC=false 111");
                    } else {
                        // The pool may never take more than half of the currently free memory.
                        if (memSize > info.availMem / 2) {
                            memSize = (int) (info.availMem / 2);
                        }

                        // Tiered caps by free memory: under 90 MiB at most 10 MiB, under 120 MiB
                        // at most 12, under 160 MiB at most 16, and under 200 MiB at most 20.
                        // Example: level 3 asks 16 MiB; with 100 MiB free, half is 50, then the
                        // tier cap gives 12 MiB.
                        if (info.availMem < 90 * 1024 * 1024) {
                            if (memSize > 10 * 1024 * 1024) {
                                memSize = 10 * 1024 * 1024;
                            }
                        } else if (info.availMem < 120 * 1024 * 1024) {
                            if (memSize > 12 * 1024 * 1024) {
                                memSize = 12 * 1024 * 1024;
                            }
                        } else if (info.availMem < 160 * 1024 * 1024) {
                            if (memSize > 16 * 1024 * 1024) {
                                memSize = 16 * 1024 * 1024;
                            }
                        } else if (info.availMem < 200 * 1024 * 1024) {
                            if (memSize > 20 * 1024 * 1024) {
                                memSize = 20 * 1024 * 1024;
                            }
                        }

                        // The 4 MiB floor is applied last, so it can raise the pool above half of
                        // free memory when free memory is under 8 MiB but capability is non-zero.
                        if (memSize < 4 * 1024 * 1024) {
                            memSize = 4 * 1024 * 1024;
                        }
                    }
                    if (PLg.isEnable()) {
                        PLg.v("RuntimeConfig", "cache config: memory size=" + cache + "; level=" + level + "; available=" + info.availMem + "; final=" + memSize);
                    }
                    // The pool is built with the size from this run and the per-file size kept in
                    // finalTemp since the memory file size step.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        TsMemoryManager.initMemoryPool((int) memSize, finalTemp);
                    }

                    float finalFloatTemp;
                    // The value is "live,vod,step" in ms. For "8000" only the live value changes
                    // and vod falls back to 20000. Live is clamped to 1000..60000, vod to
                    // 1000..120000 and step to 0..30000.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.buffer.enough");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.memory.buffer.enough", "5000,20000");
                        }
                        String[] cacheArray = cache.split(",");

                        int weakBuffer = 5000;
                        if (cacheArray.length > 0) {
                            weakBuffer = parseInt(cacheArray[0]);
                        }
                        if (weakBuffer < 1000) {
                            weakBuffer = 1000;
                        }
                        if (weakBuffer > 60000) {
                            weakBuffer = 60000;
                        }
                        int strongBuffer = 20000;
                        if (cacheArray.length > 1) {
                            strongBuffer = parseInt(cacheArray[1]);
                        }
                        if (strongBuffer < 1000) {
                            strongBuffer = 1000;
                        }
                        if (strongBuffer > 120000) {
                            strongBuffer = 120000;
                        }
                        int strongStep = 0;
                        if (cacheArray.length > 2) {
                            strongStep = parseInt(cacheArray[2]);
                        }
                        if (strongStep < 0) {
                            strongStep = 0;
                        } else if (strongStep > 30000) {
                            strongStep = 30000;
                        }
                        PLAYER_BUFFER_LIVE_AS_ENOUGH = weakBuffer;
                        PLAYER_BUFFER_VOD_AS_ENOUGH = strongBuffer;
                        PLAYER_BUFFER_VOD_STEP = strongStep;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: player buffer size=" + cache + "/" + weakBuffer + "/" + strongBuffer + "/" + strongStep);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Any value other than "false" keeps the hijack check on.
                        cache = SysProp.get("debug.tscache.checkhijack");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.checkhijack", "true");
                        }
                        CHECK_WRONG_HIJACK = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: check is wrong hijacked=" + cache + "/" + CHECK_WRONG_HIJACK);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 128 KiB..2 MiB and stored in MEMORY_CACHE_SIZE.
                        cache = SysProp.get("debug.tscache.diskfilesize");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.diskfilesize", "262144");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 128 * 1024) {
                            finalTemp = 128 * 1024;
                        } else if (finalTemp > 2048 * 1024) {
                            finalTemp = 2048 * 1024;
                        }
                        MEMORY_CACHE_SIZE = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: disk file size=" + cache + "/" + finalTemp);
                        }
                    }

                    // Clamped to 500..5000 ms. It must be loaded before the fast-speed delay,
                    // which uses it as its ceiling.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.delaytime");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.loading.delaytime", "2000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 500) {
                            finalTemp = 500;
                        } else if (finalTemp > 5000) {
                            finalTemp = 5000;
                        }
                        MAX_WAITING_TIME_WHEN_LOADING = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: delay time=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Byte count clamped to 256..4096.
                        cache = SysProp.get("debug.tscache.bytecount");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.loading.bytecount", "1024");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 256) {
                            finalTemp = 256;
                        } else if (finalTemp > 4096) {
                            finalTemp = 4096;
                        }
                        SEND_BYTE_COUNT_WHEN_LOADING = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: byte count=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 100..100000 ms.
                        cache = SysProp.get("debug.tscache.timeout.header");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.timeout.header", "6000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 100) {
                            finalTemp = 100;
                        } else if (finalTemp > 100000) {
                            finalTemp = 100000;
                        }
                        HEADER_WAITING_TIMEOUT = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: timeout of waiting header available=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 1..MAX_WAITING_TIME_WHEN_LOADING: with a delay of 1000 and
                        // "3000" configured here, the stored value is 1000.
                        cache = SysProp.get("debug.tscache.delaytime.fast");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.loading.fastspeed.delaytime", "50");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 1) {
                            finalTemp = 1;
                        } else if (finalTemp > MAX_WAITING_TIME_WHEN_LOADING) {
                            finalTemp = MAX_WAITING_TIME_WHEN_LOADING;
                        }
                        MAX_WAITING_TIME_WHEN_LOADING_IF_FAST_DOWNLOAD = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: delay time if speed is fast=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 30000..180000 ms.
                        cache = SysProp.get("debug.tscache.totaltime");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.loading.totaltime", "100000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 30000) {
                            finalTemp = 30000;
                        } else if (finalTemp > 180000) {
                            finalTemp = 180000;
                        }
                        MAX_TOTAL_BLOCK_TIME_WHEN_LOADING = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: max block time=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 100..10000; the unit matches whatever the download code
                        // compares it against.
                        cache = SysProp.get("debug.tscache.fast");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.speed.fast", "2000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 100) {
                            finalTemp = 100;
                        } else if (finalTemp > 10000) {
                            finalTemp = 10000;
                        }
                        FAST_DOWNLOAD_SPEED = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: fast download speed=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 0.2..5.0; an unparsable value falls back to 2.0 before
                        // clamping.
                        cache = SysProp.get("debug.tscache.slow");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.speed.slow", "2.0");
                        }
                        finalFloatTemp = 2.0f;
                        try {
                            finalFloatTemp = Float.parseFloat(cache);
                        } catch (Throwable t) {
                            finalFloatTemp = 2.0f;
                        }
                        if (finalFloatTemp < 0.2f) {
                            finalFloatTemp = 0.2f;
                        } else if (finalFloatTemp > 5.0f) {
                            finalFloatTemp = 5.0f;
                        }
                        SLOW_DOWNLOAD_SPEED = finalFloatTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: slow download speed=" + cache + "/" + finalFloatTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The loaded default "0.3" differs from the field's initial 2.5, so after
                        // a load without this key the value drops to 0.3. It is clamped to
                        // 0.05..10.
                        cache = SysProp.get("debug.tscache.tscount");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.loading.tscount", "0.3");
                        }
                        finalFloatTemp = 0.3f;
                        try {
                            finalFloatTemp = Float.parseFloat(cache);
                        } catch (Throwable t) {
                            finalFloatTemp = 0.3f;
                        }
                        if (finalFloatTemp < 0.05f) {
                            finalFloatTemp = 0.05f;
                        }
                        if (finalFloatTemp > 10.0f) {
                            finalFloatTemp = 10.0f;
                        }
                        DOWNLOAD_TS_COUNT_WHEN_LOADING = finalFloatTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: download ts count=" + cache + "/" + finalFloatTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 1..20, with a loaded default of "2".
                        cache = SysProp.get("debug.tscache.keeptscount");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.p2p.keep.tscount", "2");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 1) {
                            finalTemp = 1;
                        } else if (finalTemp > 20) {
                            finalTemp = 20;
                        }
                        KEEP_TS_COUNT_IF_PRIVATE_P2P = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: ts count to be kept if using private p2p=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 0..20; 0 keeps no idle segments.
                        cache = SysProp.get("debug.keeptscount.release");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.keep.tscount.before.release", "4");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 0) {
                            finalTemp = 0;
                        } else if (finalTemp > 20) {
                            finalTemp = 20;
                        }
                        KEEP_TS_COUNT_BEFORE_RELEASE = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: keep ts count before release=" + cache + "/" + KEEP_TS_COUNT_BEFORE_RELEASE);
                        }
                    }

                    // The value is "long,short" in ms. Long is clamped to 50..10000 and short to
                    // 10..8000. A value of only "," splits to an empty array, leaving 3000 and
                    // 1000.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.pp2p.timeout");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.pp2p.timeout", "1000,500");
                        }
                        String[] cacheArray = cache.split(",");

                        int longTimeout = 3000;
                        if (cacheArray.length > 0) {
                            longTimeout = parseInt(cacheArray[0]);
                        }
                        if (longTimeout < 50) {
                            longTimeout = 50;
                        } else if (longTimeout > 10000) {
                            longTimeout = 10000;
                        }
                        int shortTimeout = 1000;
                        if (cacheArray.length > 1) {
                            shortTimeout = parseInt(cacheArray[1]);
                        }
                        if (shortTimeout < 10) {
                            shortTimeout = 10;
                        } else if (shortTimeout > 8000) {
                            shortTimeout = 8000;
                        }
                        LONG_TIMEOUT_OF_PRIVATE_P2P = longTimeout;
                        SHORT_TIMEOUT_OF_PRIVATE_P2P = shortTimeout;

                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: timeout of private p2p=" + cache + "/" + longTimeout + "/" + shortTimeout);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.disableupload");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.pp2p.upload.disable", "false");
                        }
                        DISABLE_UPLOAD_IF_LOW_MEMORY = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: disable upload if low memory=" + cache + "/" + DISABLE_UPLOAD_IF_LOW_MEMORY);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.headerrange");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.support.headerrange", "false");
                        }
                        SUPPORT_HEADER_RANGE = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: header range=" + cache + "/" + SUPPORT_HEADER_RANGE);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.headerrange.live");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.support.headerrange.live", "false");
                        }
                        LIVE_SUPPORT_HEADER_RANGE = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: header range for live=" + cache + "/" + LIVE_SUPPORT_HEADER_RANGE);
                        }
                    }

                    // Defaults come from the current fields, so a reload without this key keeps
                    // whatever an earlier load or message set.
                    int retryErrorCount = RETRY_COUNT_WHEN_ERROR;
                    int retryMainCount = RETRY_COUNT_OF_MAIN_URL;

                    // The value is "error,main". The error count is floored at 0 and the main-URL
                    // count at 1, and neither has an upper cap.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.error");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.retrycount.error", RETRY_COUNT_WHEN_ERROR + "," + RETRY_COUNT_OF_MAIN_URL);
                        }
                        String[] cacheArray = cache.split(",");
                        if (cacheArray.length > 0) {
                            retryErrorCount = parseInt(cacheArray[0]);
                        }
                        if (retryErrorCount < 0) {
                            retryErrorCount = 0;
                        }
                        if (cacheArray.length > 1) {
                            retryMainCount = parseInt(cacheArray[1]);
                        }
                        if (retryMainCount < 1) {
                            retryMainCount = 1;
                        }
                        RETRY_COUNT_WHEN_ERROR = retryErrorCount;
                        RETRY_COUNT_OF_MAIN_URL = retryMainCount;

                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: retry error count=" + cache + "/" + retryErrorCount + "/" + retryMainCount);
                        }
                    }

                    // The value is "pp2p,pcdn,bucket". pp2p and pcdn are clamped to 0..10, and
                    // bucket is floored at 0 and capped at pp2p, so "5,3,9" gives 5, 3 and 5.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.tscache.retry.p2p");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.retrycount.p2p", "8,2");
                        }
                        String[] cacheArray = cache.split(",");
                        int pp2pRetryCount = 3;
                        if (cacheArray.length > 0) {
                            pp2pRetryCount = parseInt(cacheArray[0]);
                        }
                        if (pp2pRetryCount < 0) {
                            pp2pRetryCount = 0;
                        } else if (pp2pRetryCount > 10) {
                            pp2pRetryCount = 10;
                        }
                        int pcdnRetryCount = 2;
                        if (cacheArray.length > 1) {
                            pcdnRetryCount = parseInt(cacheArray[1]);
                        }
                        if (pcdnRetryCount < 0) {
                            pcdnRetryCount = 0;
                        } else if (pcdnRetryCount > 10) {
                            pcdnRetryCount = 10;
                        }
                        int bucketRetryCount = 0;
                        if (cacheArray.length > 2) {
                            bucketRetryCount = parseInt(cacheArray[2]);
                        }
                        if (bucketRetryCount < 0) {
                            bucketRetryCount = 0;
                        } else if (bucketRetryCount > pp2pRetryCount) {
                            bucketRetryCount = pp2pRetryCount;
                        }
                        RETRY_COUNT_OF_PP2P = pp2pRetryCount;
                        RETRY_COUNT_OF_PCDN = pcdnRetryCount;
                        RETRY_COUNT_OF_PP2P_BUCKET = bucketRetryCount;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: retry p2p count=" + cache + "/" + pp2pRetryCount + "/" + pcdnRetryCount + "/" + bucketRetryCount);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 0, with no upper cap.
                        cache = SysProp.get("debug.tscache.timeout");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.cache.retrycount.timeout", "0");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 0) {
                            finalTemp = 0;
                        }
                        RETRY_COUNT_WHEN_TIMEOUT = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: retry timeout count=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Without a property, the cloud boolean becomes "true" or "false" and is
                        // then tested for exact "true".
                        cache = SysProp.get("debug.tscache.multitsrequest");
                        if (cache == null || cache.length() == 0) {
                            cache = String.valueOf(CloudConfigWrapper.isEnableValue("sysplayer.proxy.cache.tsrequest.multithread", false));
                        }
                        SYSPLAYER_TS_REQUEST_SUPPORT_MULTITHREAD = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: support multi ts request=" + cache + "/" + SYSPLAYER_TS_REQUEST_SUPPORT_MULTITHREAD);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Unlike most flags here, this needs the exact string "true", so an empty
                        // or misspelled value turns clearing off.
                        cache = SysProp.get("debug.tsmemory.clearonclose");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.memory.clearonclose", "true");
                        }
                        CLEAR_MEMORY_ON_STREAM_CLOSED = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: clear tsmemory on close=" + cache + "/" + CLEAR_MEMORY_ON_STREAM_CLOSED);
                        }
                    }

                    // This writes ProxyPreload.BUSY_WAIT_TIME, clamped to 200..100000 ms.
                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.proxy.preload.busytime");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.preload.busytime", "1000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 200) {
                            finalTemp = 200;
                        }
                        ProxyPreload.BUSY_WAIT_TIME = finalTemp > 100000 ? 100000 : finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: time to wait if network is busy=" + cache + "/" + ProxyPreload.BUSY_WAIT_TIME);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Needs the exact string "true" to close client sockets when the thread
                        // pool is full.
                        cache = SysProp.get("debug.proxy.closeclient");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.clientsocket.closeonfull", "false");
                        }
                        CLOSE_SOCKET_IF_THREAD_FULL = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: close client socket again=" + cache + "/" + CLOSE_SOCKET_IF_THREAD_FULL);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        {
                            // A non-empty system property beats every other source for the limit
                            // flag.
                            cache = SysProp.get("debug.proxy.vod.limitspeed");
                            if (cache == null || cache.length() == 0) {
                                // 先取云控的值，只有当云控没有配置的时候，才取 accs 的配置信息
                                String cloudValue = getConfigValue("sysplayer.proxy.vod.limitspeed", "");
                                // Cloud value first, with ".special" applied. The pushed values
                                // are used only when the cloud value is empty, or when their
                                // update stamp is newer than the last config-change stamp.
                                String tmp;
                                if (TextUtils.isEmpty(cloudValue)) {
                                    tmp = findSpecialValue("sysplayer.proxy.vod.limitspeed", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                                    tmp = TextUtils.isEmpty(tmp) ? LIMIT_SPEED_ON_VOD_ACCS : tmp;
                                    cache = tmp;
                                } else {
                                    // 如果 ACCS 和 ORANGE 同时有配置值，要比较更新时间，选择最新值使用
                                    if (LIMIT_SPEED_ON_VOD_ORANGE_UPDATE < LIMIT_SPEED_ON_VOD_ACCS_UPDATE) {
                                        // The pushed special string is tried for this device
                                        // before the plain pushed flag; if both are empty, the
                                        // cloud value is kept.
                                        tmp = findSpecialValue("sysplayer.proxy.vod.limitspeed", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                                        tmp = TextUtils.isEmpty(tmp) ? LIMIT_SPEED_ON_VOD_ACCS : tmp;
                                        if (!TextUtils.isEmpty(tmp)) {
                                            if (PLg.isEnable()) {
                                                PLg.v("RuntimeConfig", "cache config: use accs config of limit speed=" + tmp);
                                            }
                                        } else {
                                            tmp = cloudValue;
                                        }
                                        cache = tmp;
                                    } else {
                                        cache = cloudValue;
                                    }
                                }

                                // Reached only when every source above is empty; the cloud boolean
                                // then decides, and it defaults to on.
                                if (TextUtils.isEmpty(cache)) {
                                    // 上述取值都为空的时候，使用云控的开关值。
                                    cache = String.valueOf(CloudConfigWrapper.isEnableValue("sysplayer.proxy.vod.limitspeed", true));
                                }
                            }
                            // Example: cloud "false", a newer push stamp and a pushed "true" give
                            // cache "true", so limiting is on. Only the exact string "false" turns
                            // it off.
                            LIMIT_SPEED_ON_VOD = !"false".equals(cache);

                            // The time window is refreshed only while limiting is on. Otherwise
                            // the previous window state stays, but isLimitSpeedOnVodEnable returns
                            // false before reading it.
                            String vodCache = null;
                            if (LIMIT_SPEED_ON_VOD) {
                                vodCache = SysProp.get("debug.vod.limitspeed.time");
                                if (TextUtils.isEmpty(vodCache)) {
                                    vodCache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.vod.limitspeed.time", "");
                                    if (TextUtils.isEmpty(vodCache)) {
                                        vodCache = LIMIT_SPEED_ON_VOD_ACCS_TIME;
                                    }
                                }
                                // An empty window becomes "disable", which has one element, so
                                // parseLimitTimeString sets LIMIT_TIME_STATUS to -1 and limiting
                                // applies at all hours.
                                vodCache = TextUtils.isEmpty(vodCache) ? "disable" : vodCache;
                                // 限流时间段的整理
                                parseLimitTimeString(vodCache);
                            }

                            if (PLg.isEnable()) {
                                PLg.v("RuntimeConfig", "cache config: limit the download speed of vod=" + cache + "/" + vodCache + "/" + LIMIT_SPEED_ON_VOD);
                            }
                        }

                        {
                            // The value is "flag,multiplier". The flag is false only for the exact
                            // "false". The multiplier is floored at 1.0, and one that fails to
                            // parse becomes 0 and then 1.0.
                            cache = SysProp.get("debug.proxy.limit.new");
                            if (cache == null || cache.length() == 0) {
                                cache = getConfigValue("sysplayer.proxy.vod.limit.new", "true,1.2");
                            }
                            String[] cacheArray = cache.split(",");
                            if (cacheArray != null) {
                                LIMIT_SPEED_NEW = cacheArray.length > 0 ? ("false".equals(cacheArray[0]) ? false : true) : true;
                                float multiple = cacheArray.length > 1 ? parseFloat(cacheArray[1]) : 1.2f;
                                LIMIT_SPEED_MULTIPLIER = multiple < 1.0f ? 1.0f : multiple;
                            } else {
                                LIMIT_SPEED_NEW = true;
                                LIMIT_SPEED_MULTIPLIER = 1.2f;
                            }
                            if (PLg.isEnable()) {
                                PLg.v("RuntimeConfig", "cache config: new logic for limit speed=" + cache + "/" + LIMIT_SPEED_NEW + "/" + LIMIT_SPEED_MULTIPLIER);
                            }
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // For third-party players the placeholder string never equals "true", so
                        // DEBUGTS is forced off without reading the config.
                        String tmp = ConstantWrapper.OTTPlayer.isThirdParty() ? "false11" : getConfigValue("sysplayer.proxy.debugts", "false");
                        DEBUGTS = "true".equals(tmp);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: debug ts=" + tmp + "/" + DEBUGTS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "check,count". check needs the exact "true", and count is
                        // clamped to 1..200.
                        cache = SysProp.get("debug.tscache.pp2p.carton");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cache.pp2p.check.carton", "false,10");
                        }
                        String[] array = cache.split(",");
                        if (array.length > 0) {
                            STOP_FETCH_PP2P_IF_CARTON = "true".equals(array[0]);
                        }
                        int cartonCount = 10;
                        if (array.length > 1) {
                            cartonCount = parseInt(array[1]);
                        }
                        if (cartonCount < 1) {
                            cartonCount = 1;
                        } else if (cartonCount > 200) {
                            cartonCount = 200;
                        }
                        CARTON_COUNT_TO_STOP_PP2P = cartonCount;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: stop fetching data from pp2p if carton occurs=" + cache + "/" + STOP_FETCH_PP2P_IF_CARTON + "/" + CARTON_COUNT_TO_STOP_PP2P);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 100..10000 ms.
                        cache = SysProp.get("debug.m3u8.waittime");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.m3u8.waittime", "1000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 100) {
                            finalTemp = 100;
                        } else if (finalTemp > 10000) {
                            finalTemp = 10000;
                        }
                        M3U8_SYNC_TIME = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: waiting time for result of async downloading m3u8=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 100..10000 ms, with a loaded default of 2000.
                        cache = SysProp.get("debug.m3u8.waittime.preload");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.m3u8.waittime.preload", "2000");
                        }
                        finalTemp = parseInt(cache);
                        if (finalTemp < 100) {
                            finalTemp = 100;
                        } else if (finalTemp > 10000) {
                            finalTemp = 10000;
                        }
                        M3U8_PRELOAD_SYNC_TIME = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: waiting time for preload result of async downloading m3u8=" + cache + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off clearing of stale playlist data.
                        cache = SysProp.get("debug.proxy.clear.m3u8data");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.proxy.clear.m3u8data", "true");
                        }
                        CLEAR_DATA_IF_FORGET_STOP = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: clear m3u8 data if forget to call stop proxy=" + cache + "/" + CLEAR_DATA_IF_FORGET_STOP);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The default is the current value, so reloads without the key keep it. It
                        // is capped at 50 with no floor, and a bad value gives 0.
                        String data = SysProp.get("debug.proxy.alidrm.retry");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.alidrm.retry", String.valueOf(ALI_DRM_DECODE_ERROR_RETRY));
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp > 50) {
                            finalTemp = 50;
                        }
                        ALI_DRM_DECODE_ERROR_RETRY = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: retry count if ali drm decoding returns retry=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Without a property, the cloud integer flag decides, with the current
                        // value as its default; with a property, anything but "false" turns it on.
                        String data = SysProp.get("debug.proxy.bufferlow.scheduler");
                        if(data == null || data.length() == 0) {
                            SHUTTLE_BUFFERLOW_302_SCHEDULER = CloudConfigWrapper.isEnableIntValue("shuttle.bufferlow.302.scheduler",SHUTTLE_BUFFERLOW_302_SCHEDULER ? 1 : 0);
                        } else {
                            SHUTTLE_BUFFERLOW_302_SCHEDULER = !"false".equals(data);
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: 302 schedule if shuttle bufferlow returns val : " + data);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 100000, with the current value as the default.
                        String data = SysProp.get("debug.proxy.netspeed.4k");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.netspeed.4k", String.valueOf(NET_SPEED_FOR_4K));
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 100000) {
                            finalTemp = 100000;
                        }
                        NET_SPEED_FOR_4K = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: net speed to support 4k playing=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // A value that fails to parse keeps the current ratio, and there is no
                        // clamp in either direction.
                        String data = SysProp.get("debug.proxy.super.peer");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.super.peer", String.valueOf(AS_SUPER_SHARED_PEER));
                        }
                        finalFloatTemp = AS_SUPER_SHARED_PEER;
                        try {
                            finalFloatTemp = Float.parseFloat(data);
                        } catch (Throwable t) {
                        }
                        AS_SUPER_SHARED_PEER = finalFloatTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: super peer value=" + data + "/" + finalFloatTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // A negative value skips the 30 floor and is stored as it is.
                        String data = SysProp.get("debug.proxy.restart.pp2p");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.restart.pp2p", "180");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 30 && finalTemp >= 0) {
                            finalTemp = 30;
                        }
                        TIME_TO_RESTART_PP2P_DATA = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: time interval to restart fetching pp2p data=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Read from cloud config without the ".special" lookup.
                        String data = SysProp.get("debug.proxy.check.host");
                        if (data == null || data.length() == 0) {
                            String configName = "sysplayer.proxy.check.header.host";
                            data = CloudConfigWrapper.getConfigValue(configName, "true");
                        }

                        CHECK_OKHTTP_HEADER_HOST = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: check the host in header=" + data + "/" + CHECK_OKHTTP_HEADER_HOST);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 2.
                        String data = SysProp.get("debug.proxy.only.see.count");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.only.see.count", String.valueOf(FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE));
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 2) {
                            finalTemp = 2;
                        }
                        FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: required TS count to support only see XXXX=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 3000 ms, with no upper cap.
                        String data = SysProp.get("debug.proxy.pos.interval");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pos.interval", "20000");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 3000) {
                            finalTemp = 3000;
                        }
                        INTERVAL_OF_GET_POSITION = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: interval of calling get position=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value lists extra live memory in MiB, indexed by memory level.
                        String data = SysProp.get("debug.memory.extrasize.live");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.cache.memory.extrasize.live2", "6,6,9,12,15");
                        }
                        long tmpSize;
                        String[] liveArray = data.split(",");
                        if (level >= 0 && liveArray.length > 0) {
                            // A level past the list's end takes the last element. With
                            // "6,6,9,12,15" and level 4 the result is 15 MiB, that is 15,728,640
                            // bytes.
                            tmpSize = liveArray.length > level ? parseInt(liveArray[level]) : parseInt(liveArray[liveArray.length - 1]);
                        } else {
                            // Reached only for level -1. It parses the whole string, so a comma
                            // list such as the default fails and gives 0 extra bytes.
                            tmpSize = parseInt(data);
                        }
                        tmpSize = tmpSize < 0 ? 0 : tmpSize;
                        tmpSize = tmpSize > 100 ? 100 : tmpSize;
                        // Clamped to 0..100 MiB before converting to bytes; 100 MiB is 104,857,600
                        // and still fits in an int.
                        tmpSize = tmpSize * 1024 * 1024;
                        EXTRA_MEM_SIZE_FOR_LIVE = (int) tmpSize;
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: extra memory size for live m3u8=" + data + "/" + EXTRA_MEM_SIZE_FOR_LIVE);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns asynchronous segment download off.
                        String data = SysProp.get("debug.download.ts.async");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.download.ts.async", "true");
                        }
                        USE_ASYNC_DOWNLOAD_TS = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: asynchronous download TS=" + data + "/" + USE_ASYNC_DOWNLOAD_TS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Live streams need the exact "true", unlike the on-demand flag above.
                        String data = SysProp.get("debug.download.ts.live.async");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.download.ts.live.async", "false");
                        }
                        LIVE_USE_ASYNC_DOWNLOAD_TS = "true".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: asynchronous download TS for live stream=" + data + "/" + LIVE_USE_ASYNC_DOWNLOAD_TS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The cloud key carries a ".v2" suffix, so values under the older key name
                        // are not read.
                        String data = SysProp.get("debug.nettool.speedip.first");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.nettool.speedip.first.v2", "true");
                        }
                        NET_TOOL_SPEED_IP_FIRST = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: change ip first=" + data + "/" + NET_TOOL_SPEED_IP_FIRST);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Five positions: three flags, a retry count and a final flag. A missing
                        // flag position defaults to true, although the loaded default string sets
                        // the second one to false. The retry count is not clamped.
                        String data = SysProp.get("debug.nettool.replace.httpdns");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.nettool.replace.httpdns", "true,false,true,1,true");
                        }
                        String[] array = data.split(",");
                        NET_TOOL_REPLACE_HTTPDNS_ACCS = array.length > 0 ? ("false".equals(array[0]) ? false : true) : true;
                        NET_TOOL_REPLACE_HTTPDNS_SPEEDIP = array.length > 1 ? ("false".equals(array[1]) ? false : true) : true;
                        NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST = array.length > 2 ? ("false".equals(array[2]) ? false : true) : true;
                        NET_TOOL_HTTPDNS_RETRY_COUNT = array.length > 3 ? parseInt(array[3]) : 1;
                        NET_TOOL_USE_HOST_IF_NO_IP = array.length > 4 ? ("false".equals(array[4]) ? false : true) : true;
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: skip unavailable ip from httpdns="
                                    + data + "/"
                                    + NET_TOOL_REPLACE_HTTPDNS_ACCS + "/"
                                    + NET_TOOL_REPLACE_HTTPDNS_SPEEDIP + "/"
                                    + NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST + "/"
                                    + NET_TOOL_HTTPDNS_RETRY_COUNT + "/"
                                    + NET_TOOL_USE_HOST_IF_NO_IP
                            );
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" disables the backup segment domain.
                        String data = SysProp.get("debug.nettool.bkup.ts.domain");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.nettool.backup.ts.domain", "true");
                        }
                        NET_TOOL_USE_BKUP_TS_DOMAIN = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: use backup TS domain=" + data + "/" + NET_TOOL_USE_BKUP_TS_DOMAIN);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 20000 ms.
                        String data = SysProp.get("debug.pp2p.live.auto");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.live.auto.publish", "90000");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 20000) {
                            finalTemp = 20000;
                        }
                        TIME_TO_PUBLISH_AFTER_LIVE_STARTED = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: time to auto publish pp2p=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 10000 ms.
                        String data = SysProp.get("debug.pp2p.live.stop");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.live.unpublish", "60000");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 10000) {
                            finalTemp = 10000;
                        }
                        TIME_TO_UNPUBLISH_AFTER_NO_LIVE_TS_REQUEST = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: time to auto unpublish pp2p=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off downloading the whole playlist before parsing.
                        String data = SysProp.get("debug.m3u8.download.first");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.m3u8.download.before.parse", "true");
                        }
                        DOWNLOAD_M3U8_BEFORE_PARSE = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: download full content of m3u8 before parse=" + data + "/" + DOWNLOAD_M3U8_BEFORE_PARSE);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off fetching the first segment before the playlist is
                        // ready.
                        String data = SysProp.get("debug.ts.download.first");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.ts.download.before.parse.m3u8", "true");
                        }
                        DOWNLOAD_TS_BEFORE_M3U8_READY = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: download first TS before parse m3u8 finished=" + data + "/" + DOWNLOAD_TS_BEFORE_M3U8_READY);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Capped at 10, with no floor, so a negative value is stored as it is.
                        String data = SysProp.get("debug.tsmemory.skip.count");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.tsmemory.skip.garbage.count", "3");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp > 10) {
                            finalTemp = 10;
                        }
                        SKIP_COUNT_IF_NOT_INIT_TS = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: skip garbage request of tsmemory=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "flag,interval". Each part is applied only when present, so
                        // "false" alone leaves the interval unchanged. The interval is floored at
                        // 30.
                        String data = SysProp.get("debug.speedip.store");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.speedip.store", "true,600");
                        }
                        String[] array = data.split(",");
                        if (array != null) {
                            if (array.length > 0) {
                                STORE_SPEED_IP = !"false".equals(array[0]);
                            }
                            if (array.length > 1) {
                                finalTemp = parseInt(array[1]);
                                STORE_SPEED_IP_INTERVAL = finalTemp < 30 ? 30 : finalTemp;
                            }
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: store the speed ip=" + data + "/" + STORE_SPEED_IP + "/" + STORE_SPEED_IP_INTERVAL);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "ratio,ms". The ratio is clamped to 0.1..1.0. The ms part
                        // is raised to 1000 if below it, and otherwise capped at
                        // PROXY_CONN_TIMEOUT.
                        String data = SysProp.get("debug.ts.switch.time");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.ts.switch.time", "0.5,2000");
                        }
                        String[] array = data.split(",");
                        finalFloatTemp = 0.5f;
                        finalTemp = 2000;
                        if (array != null) {
                            if (array.length > 0) {
                                try {
                                    finalFloatTemp = Float.parseFloat(array[0]);
                                } catch (Throwable t) {
                                    finalFloatTemp = 0.5f;
                                }
                                if (finalFloatTemp < 0.1f) {
                                    finalFloatTemp = 0.1f;
                                } else if (finalFloatTemp > 1.0f) {
                                    finalFloatTemp = 1.0f;
                                }
                            }
                            if (array.length > 1) {
                                finalTemp = parseInt(array[1]);
                                // With a connect timeout of 500, "0.5,3000" stores 500, but
                                // "0.5,800" stores 1000, because the floor check runs first and
                                // skips the cap.
                                if (finalTemp < 1000) {
                                    finalTemp = 1000;
                                } else if (finalTemp > ProxyConfig.PROXY_CONN_TIMEOUT) {
                                    finalTemp = ProxyConfig.PROXY_CONN_TIMEOUT;
                                }
                            }
                        }
                        TIME_TO_SWITCH_IF_NO_BYTES = finalFloatTemp;
                        LEAST_TIME_TO_SWITCH_IF_NO_BYTES = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: time to stop asynchronous download TS=" + data + "/" + finalFloatTemp + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 100 ms.
                        String data = SysProp.get("debug.pp2p.vod.startload");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.pp2p.vod.startload", "90000");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 100) {
                            finalTemp = 100;
                        }
                        TIME_TO_STARTLOAD_FOR_VOD = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: time to start load for VOD=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Read with ".special" support and stored without a range check.
                        String data = SysProp.get("debug.proxy.limit.method");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.loading.limit.method", "0");
                        }
                        finalTemp = parseInt(data);
                        LIMIT_METHOD_WHEN_LOADING = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: method for limit speed when loading=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off range requests for static segments.
                        String data = SysProp.get("debug.proxy.ts.range");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.static.ts.range", "true");
                        }
                        STATIC_TS_SUPPORT_RANGE = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: static TS support range request=" + data + "/" + STATIC_TS_SUPPORT_RANGE);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off range support on the local side.
                        String data = SysProp.get("debug.proxy.player.range");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.player.range", "true");
                        }
                        LOCALHOST_SUPPORT_RANGE = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: local host support range argument=" + data + "/" + LOCALHOST_SUPPORT_RANGE);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off greedy pp2p while speed is limited.
                        String data = SysProp.get("debug.proxy.pp2p.greedy");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.pp2p.greedy", "true");
                        }
                        GREEDY_PP2P_WHEN_LIMIT_SPEED = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: greedy pp2p=" + data + "/" + GREEDY_PP2P_WHEN_LIMIT_SPEED);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Stored without a range check; a bad value gives 0.
                        String data = SysProp.get("debug.proxy.pp2p.greedy.time");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.pp2p.greedy.time", "1.0");
                        }
                        PP2P_GREEDY_TIME_MAX = parseFloat(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: max pp2p retry time=" + data + "/" + PP2P_GREEDY_TIME_MAX);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Stored without a range check and logged in hexadecimal.
                        String data = SysProp.get("debug.proxy.pp2p.level");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.pp2p.level", "0");
                        }
                        finalTemp = parseInt(data);
                        PP2P_RETRY_LEVEL = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: pp2p retry level=" + data + "/0x" + Integer.toHexString(finalTemp));
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "flag,count,diskMiB,dailyMiB,allowSlowMs". Example:
                        // "true,20,100,2048,5000" gives 20 segments, 104,857,600 bytes,
                        // 2,147,483,648 bytes and 11000 ms, since allow-slow is floored at 11000.
                        String data = SysProp.get("debug.proxy.pp2p.greedier");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.pp2p.greedier", "true");
                        }
                        String[] array = data.split(",");
                        if (array != null && array.length > 0) {
                            GREEDIER_PP2P = !"false".equals(array[0]);
                            GREEDIER_PP2P_MAX_TS_COUNT = array.length > 1 ? parseInt(array[1]) : 30;
                            // The parse is long, so the MiB-to-byte multiply is done in long and
                            // daily limits above 2 GiB do not overflow.
                            GREEDIER_PP2P_MAX_DISK = (array.length > 2 ? parseLong(array[2]) : 60) * 1024 * 1024;
                            GREEDIER_PP2P_MAX_DISK_DAILY = (array.length > 3 ? parseLong(array[3]) : 1024) * 1024 * 1024;
                            GREEDIER_PP2P_ALLOW_SLOW = array.length > 4 ? parseLong(array[4]) : 60000;
                            if (GREEDIER_PP2P_ALLOW_SLOW < 11000) {
                                GREEDIER_PP2P_ALLOW_SLOW = 11000;
                            }
                        } else {
                            // Reached only when the value consists solely of commas, which split
                            // to an empty array.
                            GREEDIER_PP2P = true;
                            GREEDIER_PP2P_MAX_TS_COUNT = 30;
                            GREEDIER_PP2P_MAX_DISK = 60 * 1024 * 1024;
                            GREEDIER_PP2P_MAX_DISK_DAILY = 1024 * 1024 * 1024;
                            GREEDIER_PP2P_ALLOW_SLOW = 60000;
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: greedier pp2p="
                                    + data + "/" + GREEDIER_PP2P + "/"
                                    + GREEDIER_PP2P_MAX_TS_COUNT + "/"
                                    + GREEDIER_PP2P_MAX_DISK + "/"
                                    + GREEDIER_PP2P_MAX_DISK_DAILY
                            );
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "loadingCount,dayBeginMin,dayEndMin,offBeginMs,offEndMs".
                        // "2,60,480" gives 2, 3,600,000, 28,800,000, -1 and -1. Off dates stay raw
                        // epoch milliseconds.
                        String data = SysProp.get("debug.proxy.pp2p.greedier.cond");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("sysplayer.proxy.pp2p.greedier.cond", "0");
                        }
                        String[] array = data.split(",");
                        if (array != null && array.length > 0) {
                            GREEDIER_PP2P_BY_LOADING_COUNT = parseInt(array[0]);
                            GREEDIER_PP2P_TIME_DAY_BEGIN = array.length > 1 ? parseLong(array[1]) * 60 * 1000 : -1;
                            GREEDIER_PP2P_TIME_DAY_END = array.length > 2 ? parseLong(array[2]) * 60 * 1000 : -1;
                            GREEDIER_PP2P_OFF_DATE_BEGIN = array.length > 3 ? parseLong(array[3]) : -1;
                            GREEDIER_PP2P_OFF_DATE_END = array.length > 4 ? parseLong(array[4]) : -1;
                        } else {
                            GREEDIER_PP2P_BY_LOADING_COUNT = 0;
                            GREEDIER_PP2P_TIME_DAY_BEGIN = -1;
                            GREEDIER_PP2P_TIME_DAY_END = -1;
                            GREEDIER_PP2P_OFF_DATE_BEGIN = -1;
                            GREEDIER_PP2P_OFF_DATE_END = -1;
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: greedier pp2p condition="
                                    + data + "/" + GREEDIER_PP2P_BY_LOADING_COUNT + "/"
                                    + GREEDIER_PP2P_TIME_DAY_BEGIN + "/"
                                    + GREEDIER_PP2P_TIME_DAY_END + "/"
                                    + GREEDIER_PP2P_OFF_DATE_BEGIN + "/"
                                    + GREEDIER_PP2P_OFF_DATE_END
                            );
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" disables using the data partition when external storage is
                        // not usable.
                        String data = SysProp.get("debug.pp2p.greedier.backup");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.pp2p.greedier.backup.dir", "true");
                        }
                        GREEDIER_PP2P_USING_DATA_BLOCK_AS_BACKUP = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: using backup if external storage is invalid=" + data + "/" + GREEDIER_PP2P_USING_DATA_BLOCK_AS_BACKUP);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off forced saving after the mid-point.
                        String data = SysProp.get("debug.proxy.save.mid");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.force.save.midpoint", "true");
                        }
                        FORCE_SAVE_MIDPOINT = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: force saving TS after mid-point ad=" + data + "/" + FORCE_SAVE_MIDPOINT);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Needs the exact "true", while the three async switches below accept
                        // anything but "false".
                        String data = SysProp.get("debug.proxy.change.ip.hdns");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.change.ip.hdns", "" + true);
                        }
                        PROXY_HTTP_CHANGE_IP_HDNS = "true".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: change.ip.hdns=" + data + "/" + PROXY_HTTP_CHANGE_IP_HDNS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        String data = SysProp.get("debug.proxy.ip.hdns.async");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.change.ip.hdns.async", "" + true);
                        }
                        PROXY_HTTP_CHANGE_IP_HDNS_ASYNC = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: change.ip.hdns.async=" + data + "/" + PROXY_HTTP_CHANGE_IP_HDNS_ASYNC);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        String data = SysProp.get("debug.proxy.ip.amdc_async");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.change.ip.amdc.async", "" + true);
                        }
                        PROXY_HTTP_CHANGE_IP_AMDC_ASYNC = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: change.ip.amdc.async=" + data + "/" + PROXY_HTTP_CHANGE_IP_AMDC_ASYNC);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        String data = SysProp.get("debug.proxy.ip.localdns_async");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.change.ip.localdns.async", "" + true);
                        }
                        PROXY_HTTP_CHANGE_IP_LOCALDNS_ASYNC = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: change.ip.localdns.async=" + data + "/" + PROXY_HTTP_CHANGE_IP_LOCALDNS_ASYNC);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Stored as given, which may be empty. There is no validation.
                        String data = SysProp.get("debug.proxy.net.hdns.ttid");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.net.hdns.ttid", "");
                        }
                        PROXY_NETLIB_ORIGIN_HTTPDNS_TTID = data;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: net.hdns.ttid=" + data + "/" + PROXY_NETLIB_ORIGIN_HTTPDNS_TTID);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Stored as given, possibly empty.
                        String data = SysProp.get("debug.proxy.net.work.ttid");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.net.network.ttid", "");
                        }
                        PROXY_NETLIB_ORIGIN_NETWORK_TTID = data;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: net.network.ttid=" + data + "/" + PROXY_NETLIB_ORIGIN_NETWORK_TTID);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Stored as given, possibly empty.
                        String data = SysProp.get("debug.proxy.net.local.ttid");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.net.local.ttid", "");
                        }
                        PROXY_NETLIB_ORIGIN_LOCAL_TTID = data;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: net.local.ttid=" + data + "/" + PROXY_NETLIB_ORIGIN_LOCAL_TTID);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Needs the exact "true".
                        String data = SysProp.get("debug.proxy.suspend.error");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.suspend.when.request.error", "false");
                        }
                        SUSPEND_DOWNLOAD_WHEN_REQUEST_ERROR_TS = "true".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: suspend download when error=" + data + "/" + SUSPEND_DOWNLOAD_WHEN_REQUEST_ERROR_TS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Clamped to 2..10 segments.
                        String data = SysProp.get("debug.proxy.unlimit.count");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.unlimit.count.after.seek", "2");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 2) {
                            finalTemp = 2;
                        } else if (finalTemp > 10) {
                            finalTemp = 10;
                        }
                        DONT_DELAY_COUNT_AFTER_SEEK = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: count of TS which is not blocked after seek=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 100 ms.
                        String data = SysProp.get("debug.proxy.pp2p.isuploading");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.pp2p.isuploading", "3000");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 100) {
                            finalTemp = 100;
                        }
                        PP2P_IS_UPLOADING = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: interval of current and last uploading=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Floored at 0, with no upper bound here; the playlist code must handle an
                        // index past the list's end.
                        String data = SysProp.get("debug.proxy.master.index");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.master.index", "1");
                        }
                        finalTemp = parseInt(data);
                        if (finalTemp < 0) {
                            finalTemp = 0;
                        }
                        SELECTED_INDEX_FOR_MASTER = finalTemp;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: default selected master index=" + data + "/" + finalTemp);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "closeTs,closeFinished". Each flag is false only for the
                        // exact "false", and a missing position is true.
                        String data = SysProp.get("debug.proxy.seek.close");
                        if (data == null || data.length() == 0) {
                            data = CloudConfigWrapper.getConfigValue("shuttle_close_seek_pre_ts", "true");
                        }
                        String[] array = data.split(",");
                        CLOSE_TS_WHEN_SEEK = array.length > 0 ? ("false".equals(array[0]) ? false : true) : true;
                        CLOSE_FINISHED_TS_WHEN_SEEK = array.length > 1 ? ("false".equals(array[1]) ? false : true) : true;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: close old ts sending stream=" + data + "/" + CLOSE_TS_WHEN_SEEK + "/" + CLOSE_FINISHED_TS_WHEN_SEEK);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" lets the backup URL be used.
                        String data = SysProp.get("debug.proxy.disable.dna.backup");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("shuttle_disable_dna_use_backup", "true");
                        }
                        DISABLE_DNA_BACKUP_URL = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: disable dna backup=" + data + "/" + DISABLE_DNA_BACKUP_URL);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off the memory-first choice.
                        String data = SysProp.get("debug.proxy.greedier.memory");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.greedier.memory", "true");
                        }
                        GREEDIER_USING_MEMORY_FIRST = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: greedier using memory first=" + data + "/" + GREEDIER_USING_MEMORY_FIRST);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The value is "low,high,buffer". "100,500" stores 100 and 500, and the
                        // missing buffer becomes -1 and then 0. "100,500,1.5" clamps the buffer to
                        // 1.0.
                        String data = SysProp.get("debug.proxy.cdn.greedier");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.cdn.greedier", "-1,-1");
                        }
                        String[] array = data.split(",");
                        if (array != null) {
                            CDN_GREEDIER_SPEED_LOW = array.length > 0 ? parseFloat(array[0]) : -1;
                            CDN_GREEDIER_SPEED_HIGH = array.length > 1 ? parseFloat(array[1]) : -1;
                            float greedierBuffer = array.length > 2 ? parseFloat(array[2]) : -1f;
                            greedierBuffer = greedierBuffer < 0 ? 0 : greedierBuffer;
                            greedierBuffer = greedierBuffer > 1 ? 1 : greedierBuffer;
                            CDN_GREEDIER_BUFFER = greedierBuffer;
                        } else {
                            CDN_GREEDIER_SPEED_LOW = -1;
                            CDN_GREEDIER_SPEED_HIGH = -1;
                            CDN_GREEDIER_BUFFER = 0.3f;
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: cdn greedier=" + data + "/" + CDN_GREEDIER_SPEED_LOW + "/" + CDN_GREEDIER_SPEED_HIGH + "/" + CDN_GREEDIER_BUFFER);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        String data = SysProp.get("debug.proxy.midpoint.exb");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.midpoint.force.exb", "true");
                        }
                        FORCE_TO_EXB_FOR_MIDPOINT = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "cache config: midpoint using exb=" + data + "/" + FORCE_TO_EXB_FOR_MIDPOINT);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" selects the older way of finding uncached segments.
                        String data = SysProp.get("debug.proxy.releasets.new");
                        if (data == null || data.length() == 0) {
                            data = getConfigValue("sysplayer.proxy.release.tsmemory.new", "true");
                        }
                        NEW_GET_UNCACHED_TS = !"false".equals(data);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: improvement method for release ts memory=" + data + "/" + NEW_GET_UNCACHED_TS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Read from cloud config without the ".special" lookup.
                        isSysEnable = true;
                        cache = SysProp.get("debug.httpdns.aliyun");
                        if (cache == null || cache.length() == 0) {
                            cache = CloudConfigWrapper.getConfigValue("sysplayer.httpdns.aliyun", "" + isSysEnable);
                        }
                        isSysEnable = !"false".equals(cache);
                        USE_ALIYUN_DNSSDK = isSysEnable;
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: using aliyun dnssdk=" + cache + "/" + isSysEnable);
                        }
                    }

                    if(USING_NEW_CACHE_MEMORY_LOGIC){
                        // Uses Integer.parseInt directly. A non-numeric element throws and is
                        // caught only by the outermost catch, which ends the whole load, so no
                        // later settings are read in that run.
                        String cloudConfig = SysProp.get("debug.proxy.consult.retrycount");
                        if(cloudConfig == null || cloudConfig.length() == 0){
                            cloudConfig = getConfigValue("sysplayer.proxy.consult.retrycount","0,2,2,0,1");
                        }
                        String retryArray[]     = cloudConfig.split(",");
                        int retrypp2p1          = 0;
                        int retryoss1           = 2;
                        int retrypp2p2          = 2;
                        int retryoss2           = 0;
                        int retryoss3           = 0;
                        if(retryArray.length > 0){
                            // Each position is limited to 0..7. An out-of-range value takes a
                            // fixed fallback: 0, 2, 2, 0 and 1 for positions 0 to 4.
                            retrypp2p1           = Integer.parseInt(retryArray[0]);
                            if (retrypp2p1 < 0 || retrypp2p1 > 7) {
                                retrypp2p1 = 0;
                            }
                        }
                        if(retryArray.length > 1){
                            retryoss1           = Integer.parseInt(retryArray[1]);
                            if (retryoss1 < 0 || retryoss1 > 7) {
                                retryoss1 = 2;
                            }
                        }
                        if(retryArray.length > 2){
                            retrypp2p2           = Integer.parseInt(retryArray[2]);
                            if (retrypp2p2 < 0 || retrypp2p2 > 7) {
                                retrypp2p2 = 2;
                            }
                        }
                        if(retryArray.length > 3){
                            retryoss2           = Integer.parseInt(retryArray[3]);
                            if (retryoss2 < 0 || retryoss2 > 7) {
                                retryoss2 = 0;
                            }
                        }
                        if(retryArray.length > 4){
                            retryoss3           = Integer.parseInt(retryArray[4]);
                            if (retryoss3 < 0 || retryoss3 > 7) {
                                retryoss3 = 1;
                            }
                        }
                        // Position 1 goes to FROMP2P and position 3 to CDNING, so the list order
                        // differs from the field declaration order.
                        PP2P_RETRY_FROMCDN      = retrypp2p1;
                        PP2P_RETRY_FROMP2P      = retryoss1;
                        PP2P_PRE_RETRY          = retrypp2p2;
                        PP2P_RETRY_CDNING       = retryoss2;
                        PP2P_RETRY_CDNLONG      = retryoss3;

                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: consult pp2p retrycount="+ cloudConfig + "/ " + PP2P_RETRY_FROMCDN+","+PP2P_RETRY_FROMP2P+","+PP2P_PRE_RETRY+","+PP2P_RETRY_CDNING+","+PP2P_RETRY_CDNLONG);
                        }
                    }

                    if(USING_NEW_CACHE_MEMORY_LOGIC){
                        // Needs the exact "true".
                        cache = SysProp.get("debug.proxy.consult.pp2p");
                        if(cache == null || cache.length() == 0){
                            cache = getConfigValue("sysplayer.proxy.consult.pp2p","true");
                        }
                        PP2P_CONSULT_OPEN = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: consult pp2p open="+ cache + "/" + PP2P_CONSULT_OPEN);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Needs the exact "true".
                        cache = SysProp.get("debug.proxy.pcdn.live");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.pcdn.live", "false");
                        }
                        PCDN_LIVE_SWITCH = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.proxy.pcdn.live=" + cache + "/" + PCDN_LIVE_SWITCH);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Needs the exact "true"; a push message can change it later.
                        cache = SysProp.get("debug.proxy.cdnsniff");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cdnsniff", "false");
                        }
                        CDN_SNIFF_SWITCH = "true".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.proxy.cdnsniff=" + cache + "/" + CDN_SNIFF_SWITCH);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        cache = SysProp.get("debug.proxy.multi.cdn");
                        if (cache == null || cache.length() == 0) {
                            getConfigValue("sysplayer.proxy.multi.cdn", "false");
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Each of the four values replaces its field only when it lies in range.
                        // "50,..." leaves CDN_SNIFF_TIMEOUT_MAX unchanged because 50 < 100. A
                        // non-numeric element throws and ends the load.
                        cache = SysProp.get("debug.proxy.cdnsniff.timeout");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.cdnsniff.timeout", "3000,1500,384,200");
                        }
                        String cacheArray[] = cache.split(",");
                        int tempInt;
                        if (cacheArray.length > 0) {
                            tempInt = Integer.parseInt(cacheArray[0]);
                            if (tempInt >= 100 && tempInt < 10000) {
                                CDN_SNIFF_TIMEOUT_MAX = tempInt;
                            }
                        }
                        if (cacheArray.length > 1) {
                            tempInt = Integer.parseInt(cacheArray[1]);
                            if (tempInt >= 50 && tempInt < 8000) {
                                CDN_SNIFF_TIMEOUT_FIRSTRING = tempInt;
                            }
                        }
                        if (cacheArray.length > 2) {
                            tempInt = Integer.parseInt(cacheArray[2]);
                            if (tempInt >= 0 && tempInt < 5000) {
                                CDN_SNIFF_TIMEOUT_FIRSTREQ = tempInt;
                            }
                        }
                        if (cacheArray.length > 3) {
                            tempInt = Integer.parseInt(cacheArray[3]);
                            if (tempInt >= 0 && tempInt < 5000) {
                                CDN_SNIFF_TIMEOUT_NEXTREQ = tempInt;
                            }
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.proxy.cdnsniff.timeout=" + cache + "/" + CDN_SNIFF_TIMEOUT_MAX + "," + CDN_SNIFF_TIMEOUT_FIRSTRING + "," + CDN_SNIFF_TIMEOUT_FIRSTREQ + "," + CDN_SNIFF_TIMEOUT_NEXTREQ);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // The default is "false", but any value other than exactly "false" enables
                        // the switch.
                        cache = SysProp.get("debug.cdn.supply.switch");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.cdn.supply.switch", "false");
                        }
                        CDN_P2P_SUPPLY_FLOW_SWITCH = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.cdn.supply.switch=" + cache + "/" + CDN_P2P_SUPPLY_FLOW_SWITCH);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Any value other than "false" keeps it on.
                        cache = SysProp.get("debug.cdn.low.memory");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.cdn.low.memory", "true");
                        }
                        CDN_P2P_SUPPLY_LOW_MEMORY = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.cdn.low.memory=" + cache + "/" + CDN_P2P_SUPPLY_LOW_MEMORY);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Any value other than "false" keeps it on.
                        cache = SysProp.get("debug.supply.flow.trigger");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.cdn.supply.trigger", "true");
                        }
                        CDN_SUPPLY_FLOW_TRIGGER = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.cdn.supply.trigger=" + cache + "/" + CDN_SUPPLY_FLOW_TRIGGER);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Has its own try, so a bad value here keeps the previous size without
                        // ending the load.
                        cache = SysProp.get("debug.save.file.size");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.save.file.size", "300");
                        }
                        if (cache != null && cache.length()>0) {
                            try {
                                int fileSize = Integer.parseInt(cache);
                                fileSize = fileSize<20?20:fileSize;
                                DEBUG_SAVE_FILE_SIZE = fileSize;
                            }catch (Exception e){}
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Nine positions, in order: timeout, pp2p, check time, model buffer, max
                        // flow, trigger distance, playlist lead time, force-less buffer and keep
                        // count. An out-of-range value leaves its field unchanged, and a
                        // non-numeric one throws and ends the load.
                        cache = SysProp.get("debug.cdn.supply.flow");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.cdn.supply.flow", "5000,16,10240,5120,1,2000,300,200,5");
                        }
                        String cacheArray[] = cache.split(",");
                        int tempInt;
                        if (cacheArray.length > 0) {
                            tempInt = Integer.parseInt(cacheArray[0]);
                            if (tempInt >= 500 && tempInt < 15000) {
                                CDN_SUPPLY_FLOW_TIMEOUT = tempInt;
                            }
                        }
                        if (cacheArray.length > 1) {
                            tempInt = Integer.parseInt(cacheArray[1]);
                            if (tempInt >= 8 && tempInt < 50) {
                                CDN_SUPPLY_FLOW_PP2P = tempInt;
                            }
                        }
                        if (cacheArray.length > 2) {
                            tempInt = Integer.parseInt(cacheArray[2]);
                            if (tempInt >= 0 && tempInt < 23*1024) {
                                CDN_SUPPLY_FLOW_CHECKTIME = tempInt;
                            }
                        }
                        if (cacheArray.length > 3) {
                            tempInt = Integer.parseInt(cacheArray[3]);
                            if (tempInt >= 0 && tempInt < 20*1024) {
                                CDN_SUPPLY_MODEL_BUFFER = tempInt;
                            }
                        }
                        if (cacheArray.length > 4) {
                            tempInt = Integer.parseInt(cacheArray[4]);
                            if (tempInt >= 1 && tempInt < 3) {
                                CDN_SUPPLY_MAX_FLOW = tempInt;
                            }
                        }
                        if (cacheArray.length > 5) {
                            tempInt = Integer.parseInt(cacheArray[5]);
                            if (tempInt >= 1000 && tempInt < 8000) {
                                LAST_TRIGGER_DISTANCE = tempInt;
                            }
                        }
                        if (cacheArray.length > 6) {
                            tempInt = Integer.parseInt(cacheArray[6]);
                            if (tempInt >= 0 && tempInt < 2000) {
                                M3U8_SUPPLY_LEAD_TIME = tempInt;
                            }
                        }
                        if (cacheArray.length > 7) {
                            tempInt = Integer.parseInt(cacheArray[7]);
                            // -1 is inside the accepted range for these last two positions, so it
                            // can be stored as a value.
                            if (tempInt >= -1 && tempInt < 6000) {
                                CDN_FORCE_LESS_BUFFER = tempInt;
                            }
                        }
                        if (cacheArray.length > 8) {
                            tempInt = Integer.parseInt(cacheArray[8]);
                            if (tempInt >= -1 && tempInt < 300) {
                                CACHE_KEEP_TS_COUNT = tempInt;
                            }
                        }
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.cdn.supply.flow=" + cache + " / " +
                                    CDN_SUPPLY_FLOW_TIMEOUT + "," +
                                    CDN_SUPPLY_FLOW_PP2P + "," +
                                    CDN_SUPPLY_FLOW_CHECKTIME + "," +
                                    CDN_SUPPLY_MODEL_BUFFER + "," +
                                    CDN_SUPPLY_MAX_FLOW + "," +
                                    LAST_TRIGGER_DISTANCE + "," +
                                    M3U8_SUPPLY_LEAD_TIME + "," +
                                    CDN_FORCE_LESS_BUFFER + "," +
                                    CACHE_KEEP_TS_COUNT
                            );
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off local DNS for backup URLs.
                        cache = SysProp.get("debug.proxy.ip.bk.ldns");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.change.ip.backup.url.local.dns", "true");
                        }
                        PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: change.ip.backup.url.local.dns=" + cache + "/" + PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS);
                        }
                    }

                    if (USING_NEW_CACHE_MEMORY_LOGIC) {
                        // Only "false" turns off the MD5 check on saved data.
                        cache = SysProp.get("debug.pp2p.greedier.savemd5");
                        if (cache == null || cache.length() == 0) {
                            cache = getConfigValue("sysplayer.proxy.pp2p.greedier.save.ts.md5", "true");
                        }
                        GREEDIER_PP2P_USING_DATA_SAVE_MD5_CHECK = !"false".equals(cache);
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "cache config: sysplayer.proxy.pp2p.greedier.save.ts.md5=" + cache + "/" + GREEDIER_PP2P_USING_DATA_SAVE_MD5_CHECK);
                        }
                    }
                } while (false);
            } while (false);
        } catch (Throwable t) {
            // Logged and swallowed, leaving fields set so far updated and later ones unchanged
            // until the next full load.
            PLg.e("RuntimeConfig", "error parsing config", t);
        }
    }

    /**
     * The format is "U,start,end" with U being H, D or W and the bounds in minutes. "H,10,40"
     * gives status 0 and a window of 600,000..2,400,000 ms into each hour. The limits are end <=
     * 59, 1439 or 10079 and 0 <= start < end.
     */
    private static void parseLimitTimeString(String limitTime) {
        //格式如下：D,540,1019  D|H|W Day;Hour;Week
        if (!TextUtils.isEmpty(limitTime)) {
            try {
                // An empty string leaves everything unchanged. "disable" or any list without
                // exactly three parts sets status -1.
                String[] args = limitTime.split(",");
                if (args.length == 3) {
                    int start = parseInt(args[1]);
                    int end = parseInt(args[2]);
                    // start < end is required, so a window that crosses midnight, such as
                    // "D,1380,60", is rejected and becomes status -1.
                    if ("H".equals(args[0]) && start >= 0 && start < end && end <= 59) {
                        LIMIT_TIME_STATUS = 0;
                    } else if ("D".equals(args[0]) && start >= 0 && start < end && end <= 1439) {
                        LIMIT_TIME_STATUS = 1;
                    } else if ("W".equals(args[0]) && start >= 0 && start < end && end <= 10079) {
                        LIMIT_TIME_STATUS = 2;
                    } else LIMIT_TIME_STATUS = -1;
                    // Bounds are stored even when the status is -1; isLimitSpeedOnVodEnable then
                    // ignores them.
                    LIMIT_ENABLE_START_TIME = start * 60 * 1000;
                    LIMIT_ENABLE_END_TIME = end * 60 * 1000;
                } else {
                    LIMIT_TIME_STATUS = -1;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Creates and registers the config-change listener only when none is held, so repeated calls
     * do nothing while one is registered.
     */
    public static void registerOrangeListener() {
        if (mOrangeListener == null) {
            mOrangeListener = new IGeneralCallbackListener() {
                @Override
                public void onReceive(Object data) {
                    try {
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "receive orange changed:" + data);
                        }
                        // Only a Map payload is handled; anything else is logged and ignored.
                        if (data instanceof Map) {
                            final Map<String, String> configMap = (Map<String, String>) data;
                            try {
                                CloudConfigWrapper.updatePropertys(configMap);
                                P2PBackground.nofityConfigUpdated();
                            } catch (Throwable e) {
                            }
                            // Both helper configs are reset on each change, even if updating the
                            // stored properties failed above.
                            ProxyP2pUtil.resetConfig();
                            P2PProxyCacheUtils.resetConfig();
                            // This stamp is what the limit-speed step of the next load compares
                            // against the push-message stamp. This handler itself does not re-run
                            // asyncInitCacheConfig.
                            RuntimeConfig.LIMIT_SPEED_ON_VOD_ORANGE_UPDATE = System.currentTimeMillis();
                            // The stamp is saved on a pool thread with commit, which blocks only
                            // that thread. A failure is swallowed, so the stamp is then lost on
                            // restart.
                            ThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SharedPreferences sp = ProxyConfig.sContext.getSharedPreferences("shuttle_speed_config", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putLong("config.orange.u", RuntimeConfig.LIMIT_SPEED_ON_VOD_ORANGE_UPDATE);
                                        editor.commit();
                                        if (PLg.isEnable()) {
                                            PLg.d("RuntimeConfig", "orange speed config saved");
                                        }
                                    } catch (Throwable e) {

                                    }
                                }
                            });
                            // Delayed by 10 seconds. The current cloud config is read first and
                            // the pushed map is laid over it with putAll, so pushed keys win.
                            ThreadPool.schedule(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    try {
                                        Map<String, String> tempConfig = new HashMap<String, String>();
                                        CloudConfigWrapper.getConfigValues(tempConfig);
                                        tempConfig.putAll(configMap);
                                        final String pp2pkey = tempConfig.get("proxy.pp2p.testkey");
                                        final String pp2ptime = tempConfig.get("proxy.pp2p.test.start");
                                        final String pp2pduration = tempConfig.get("proxy.pp2p.test.duration");
                                        if (PLg.isEnable()) {
                                            PLg.d("RuntimeConfig", "pp2p test=" + pp2pkey + "; " + pp2ptime + "; " + pp2pduration);
                                        }
                                        ProxyP2pUtil.startPp2pTest(tempConfig);
                                    } catch (Throwable e) {

                                    }
                                    return null;
                                }
                            }, 10, TimeUnit.SECONDS);
                        }
                    } catch (Throwable th) {
                        PLg.e("RuntimeConfig", "error parse orange changed msg", th);
                    }
                }
            };
            // Registered under its own channel name.
            try {
                NativeGeneralFuncsRegister.a().b("TordatiaOrange", mOrangeListener);
            } catch (Throwable err) {
                // If registration fails, mOrangeListener is cleared, so a later call can try
                // to register again.
                mOrangeListener = null;
                PLg.e("RuntimeConfig", "error register", err);
            }
        }
    }

    /**
     * Creates and registers the push-message listener once. Each message is a JSON object whose
     * keys switch features, adjust fields, set forced CDN IPs or start tests. Every key is finally
     * forwarded to P2pManager together with the cloud config.
     */
    public static void registerAccsListener() {
        if (mAccsListener == null) {
            mAccsListener = new IGeneralCallbackListener() {

                @Override
                public void onReceive(Object object) {
                    // These flags record which limit-speed values changed, so the save at the end
                    // writes only those keys, plus the stamp.
                    boolean save_needed = false;
                    boolean speed_config_changed = false;
                    boolean time_config_changed = false;
                    try {
                        if (PLg.isEnable()) {
                            PLg.v("RuntimeConfig", "receive accs msg:" + object);
                        }
                        // Every message is reported as a custom event before parsing, including
                        // ones that are later rejected.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("msg", null != object ? object.toString() : "null");
                        UtWrapper.UtManager.sendCustomerEvent("ott_player_ts_proxy_accs_msg", map);
                        JSONObject jsonObject;
                        // A JSONObject is used as it is and a String is parsed; anything else, or
                        // an unparsable string, stops the handler before any field changes.
                        if (object instanceof JSONObject) {
                            jsonObject = (JSONObject) object;
                        } else if (object instanceof String) {
                            jsonObject = new JSONObject((String) object);
                        } else {
                            PLg.e("RuntimeConfig", "invalid accs msg format");
                            return;
                        }

                        // optBoolean falls back to true when the value is not a boolean or
                        // boolean-like string, so a malformed switch value enables pp2p.
                        if (jsonObject.has("sysplayer.debug.proxy.pp2p")) {
                            boolean startPp2p = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p", true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to use pp2p:" + startPp2p);
                            }
                            ProxyP2pUtil.enablePp2pByAccs(startPp2p);
                            TsMemoryManager.p2pStatusChanged(startPp2p);
                        }

                        // Same rule as the general switch: malformed values count as true.
                        if (jsonObject.has("sysplayer.debug.proxy.pp2p.vod")) {
                            boolean startPp2p_vod = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p.vod", true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to use pp2p of vod:" + startPp2p_vod);
                            }
                            ProxyP2pUtil.enableVodPp2pByAccs(startPp2p_vod);
                            TsMemoryManager.vodP2pStatusChanged(startPp2p_vod);
                        }

                        // Each switch updates ProxyP2pUtil first and then notifies TsMemoryManager
                        // with the same value.
                        if (jsonObject.has("sysplayer.debug.proxy.pp2p.data")) {
                            boolean startPp2pData = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p.data", true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to fetch pp2p data:" + startPp2pData);
                            }
                            ProxyP2pUtil.enablePp2pDataByAccs(startPp2pData);
                            TsMemoryManager.fetchP2pDataChanged(startPp2pData);
                        }

                        if (jsonObject.has("sysplayer.debug.proxy.pp2p.data.vod")) {
                            boolean startPp2pData_vod = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p.data.vod",
                                    true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to fetch pp2p data of vod:" + startPp2pData_vod);
                            }
                            ProxyP2pUtil.enableVodPp2pDataByAccs(startPp2pData_vod);
                            TsMemoryManager.fetchVodP2pDataChanged(startPp2pData_vod);
                        }

                        // Malformed values count as true here as well.
                        if (jsonObject.has("sysplayer.debug.proxy.pcdn")) {
                            boolean enable_pcdn = jsonObject.optBoolean("sysplayer.debug.proxy.pcdn", true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to use pcdn:" + enable_pcdn);
                            }
                            ProxyP2pUtil.enablePcdnByAccs(enable_pcdn);
                            TsMemoryManager.pcdnStatusChanged(enable_pcdn);
                        }
                        // The special string is stored before the limit flag is handled below, so
                        // a message carrying both applies the new special string to its own flag.
                        if (jsonObject.has("sysplayer.proxy.vod.limitspeed.special")) {
                            LIMIT_SPEED_ON_VOD_ACCS_SPECIAL = jsonObject.optString("sysplayer.proxy.vod.limitspeed.special");
                            save_needed = true;
                        }
                        // The window applies immediately through parseLimitTimeString, and the raw
                        // string is saved for later loads.
                        if (jsonObject.has("sysplayer.proxy.vod.limitspeed.time")) {
                            String data = jsonObject.optString("sysplayer.proxy.vod.limitspeed.time");
                            LIMIT_SPEED_ON_VOD_ACCS_TIME = data;
                            if (TextUtils.isEmpty(data)) {
                                data = "disable";
                                LIMIT_SPEED_ON_VOD_ACCS_TIME=data;
                            }
                            time_config_changed = true;
                            parseLimitTimeString(data);
                        }
                        if (jsonObject.has("sysplayer.proxy.vod.limitspeed")) {
                            boolean limitSpeed = jsonObject.optBoolean("sysplayer.proxy.vod.limitspeed", true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to limit speed of vod:" + limitSpeed);
                            }
                            // Stored as the string "true" or "false", the form later loads read
                            // back from "config.limit".
                            LIMIT_SPEED_ON_VOD_ACCS = String.valueOf(limitSpeed);
                            speed_config_changed = true;
                            // When a special string matches this device it overrides the pushed flag: anything
                            // but "false" from findSpecialValue turns limiting on. The raw pushed value is still
                            // what gets saved.
                            if(!TextUtils.isEmpty(LIMIT_SPEED_ON_VOD_ACCS_SPECIAL)){
                                String speed_limit = findSpecialValue("sysplayer.proxy.vod.limitspeed", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                                limitSpeed = TextUtils.isEmpty(speed_limit) ? limitSpeed : !"false".equals(speed_limit);
                                if (PLg.isEnable()) {
                                    PLg.d("RuntimeConfig", "accs msg to limit speed of vod, special value:" + limitSpeed);
                                }
                            }
                            // The flag changes right away; the time window used with it stays as
                            // last parsed.
                            LIMIT_SPEED_ON_VOD = limitSpeed;
                        }

                        // The value is "live,vod,step" with the same clamps as the load. Each
                        // position is applied independently, so "8000" alone changes only the live
                        // value.
                        if (jsonObject.has("sysplayer.proxy.cache.memory.buffer.enough")) {
                            String max_buffer = jsonObject.optString("sysplayer.proxy.cache.memory.buffer.enough", "");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to check memory buffer:" + max_buffer);
                            }
                            String arr[] = max_buffer.split(",");
                            if (arr.length > 0) {
                                int max = parseInt(arr[0]);
                                if (max < 1000) {
                                    max = 1000;
                                } else if (max > 60000) {
                                    max = 60000;
                                }
                                PLAYER_BUFFER_LIVE_AS_ENOUGH = max;
                            }
                            if (arr.length > 1) {
                                int max = parseInt(arr[1]);
                                if (max < 1000) {
                                    max = 1000;
                                } else if (max > 120000) {
                                    max = 120000;
                                }
                                PLAYER_BUFFER_VOD_AS_ENOUGH = max;
                            }
                            if (arr.length > 2) {
                                int step = parseInt(arr[2]);
                                if (step < 0) {
                                    step = 0;
                                } else if (step > 30 * 1000) {
                                    step = 30 * 1000;
                                }
                                PLAYER_BUFFER_VOD_STEP = step;
                            }
                        }

                        // A value that fails to parse falls back to 2 before clamping to 0.2..5.
                        if (jsonObject.has("sysplayer.proxy.cache.speed.slow")) {
                            String slow = jsonObject.optString("sysplayer.proxy.cache.speed.slow", "");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update definition of slow speed:" + slow);
                            }
                            float speed = 2;
                            try {
                                speed = Float.parseFloat(slow);
                            } catch (Throwable e) {
                            }
                            if (speed < 0.2f) {
                                speed = 0.2f;
                            } else if (speed > 5) {
                                speed = 5;
                            }
                            SLOW_DOWNLOAD_SPEED = speed;
                        }

                        // Applied only when the value has exactly two parts; "1000" alone or three
                        // parts are ignored.
                        if (jsonObject.has("sysplayer.proxy.cache.pp2p.timeout")) {
                            String pp2p_timeout = jsonObject.optString("sysplayer.proxy.cache.pp2p.timeout", "");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update timeout when getting data from private p2p:" + pp2p_timeout);
                            }
                            String arr[] = pp2p_timeout.split(",");
                            if (arr.length == 2) {
                                int long_time = parseInt(arr[0]);
                                if (long_time < 50) {
                                    long_time = 50;
                                } else if (long_time > 10000) {
                                    long_time = 10000;
                                }
                                int short_time = parseInt(arr[1]);
                                if (short_time < 10) {
                                    short_time = 10;
                                } else if (short_time > 8000) {
                                    short_time = 8000;
                                }
                                LONG_TIMEOUT_OF_PRIVATE_P2P = long_time;
                                SHORT_TIMEOUT_OF_PRIVATE_P2P = short_time;
                            }
                        }

                        // Applied only with exactly two parts. The memory manager is told the new
                        // values right after they are stored.
                        if (jsonObject.has("sysplayer.proxy.cache.pp2p.check.carton")) {
                            String pp2p_carton = jsonObject.optString("sysplayer.proxy.cache.pp2p.check.carton", "");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update carton info when getting data from private p2p:" + pp2p_carton);
                            }
                            boolean need_check = false;
                            int carton_count = 0;
                            String arr[] = pp2p_carton.split(",");
                            if (arr.length == 2) {
                                need_check = "true".equals(arr[0]);

                                carton_count = parseInt(arr[1]);
                                if (carton_count < 1) {
                                    carton_count = 1;
                                } else if (carton_count > 200) {
                                    carton_count = 200;
                                }
                                STOP_FETCH_PP2P_IF_CARTON = need_check;
                                CARTON_COUNT_TO_STOP_PP2P = carton_count;
                                TsMemoryManager.p2pCartonInfoChanged(need_check,carton_count);
                            }
                        }

                        boolean fake_host_added = false;
                        boolean is_host = false;
                        String fake_host = "";

                        // Marks the message as a super-peer run, which changes how a test key
                        // later in the same message is handled.
                        if (jsonObject.has("sysplayer.proxy.start.super.peer")) {

                            fake_host_added = true;
                            // "true,host" sets the host flag and the host name.
                            String arr[] = jsonObject.optString("sysplayer.proxy.start.super.peer", "").split(",");
                            if (arr.length >= 2) {
                                is_host = "true".equals(arr[0]);
                                fake_host = arr[1];
                            }
                            // With a third part, the hour value starts the simulation now and
                            // fake_host is cleared, so a test in the same message then runs only
                            // for an empty vid.
                            if (arr.length >= 3) {
                                int hour = parseInt(arr[2]);
                                ProxyP2pSuperPeer.simulateLive(fake_host, hour, is_host);
                                fake_host = "";
                            }
                        }

                        // A value that fails to parse is passed on as 0.
                        if (jsonObject.has("sysplayer.proxy.super.peer.duration")) {
                            int duration = parseInt(jsonObject.optString("sysplayer.proxy.super.peer.duration", ""));
                            ProxyP2pSuperPeer.changeDuration(duration);
                        }

                        if (jsonObject.has("sysplayer.debug.proxy.pp2p.start")) {

                            String start_by_accs = jsonObject.optString("sysplayer.debug.proxy.pp2p.start", "");

                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to start pp2p:" + start_by_accs);
                            }

                            // Needs the exact "true"; the start work runs on the pool through the
                            // shared runnable.
                            if ("true".equals(start_by_accs)) {
                                ThreadPool.execute(mStartPp2pByAccs);
                            }
                        }

                        if (jsonObject.has("sysplayer.proxy.pp2p.cache.immediate.start")) {
                            boolean start = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.immediate.start",
                                    true);
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to pp2p.cache.immediate:" + start);
                            }
                            // The timer gets the context before accsStartP2PCache is called.
                            P2PFetchTimer.getInstance().setContext(ProxyConfig.sContext);
                            P2PFetchTimer.getInstance().accsStartP2PCache();
                        }
                        if(jsonObject.has("sysplayer.proxy.pp2p.cache.upload")) {
                            boolean startUpload = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.upload",true);
                            if(PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to pp2p.cache.upload:" + startUpload);
                            }
                            ProxyP2pUtil.enablePp2pCacheUpload(startUpload);
                        }
                        if(jsonObject.has("sysplayer.proxy.pp2p.cache.down")) {
                            boolean start = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.down",true);
                            if(PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to pp2p.cache.down:" + start);
                            }
                            ProxyP2pUtil.enablePp2pCacheDown(start);
                        }
                        // Exceptions from the cache clear are swallowed so the keys after it are
                        // still handled.
                        try{
                            if(jsonObject.has("sysplayer.proxy.pp2p.cache.data.clear")) {
                                boolean start = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.data.clear",false);
                                if(PLg.isEnable()) {
                                    PLg.d("RuntimeConfig", "accs msg to pp2p.cache.data.clear" + start);
                                }
                                P2PCacheMgr.getInstance().cleanAllCacheData();
                            }
                        }catch (Exception e) {

                        }
                        // Same isolation for the clear by vid list.
                        try{
                            if(jsonObject.has("sysplayer.proxy.pp2p.cache.data.clear.vidlist")) {
                                String start = jsonObject.optString("sysplayer.proxy.pp2p.cache.data.clear.vidlist","");
                                if(PLg.isEnable()) {
                                    PLg.d("RuntimeConfig", "accs msg to pp2p.cache.data.clear.vidlist" + start);
                                }
                                P2PProxyCacheUtils.clearPartCacheByVidList(start);
                            }
                        }catch (Exception e) {

                        }
                        // Without a region key, the test below runs unconditionally; with one, it
                        // runs only if the region matches.
                        boolean test_region_matched = true;
                        if (jsonObject.has("sysplayer.debug.proxy.pp2p.test.region")) {
                            test_region_matched = false;

                            // pp2p is started if needed, because the region id is read from
                            // P2pManager.
                            String region = jsonObject.optString("sysplayer.debug.proxy.pp2p.test.region", "");
                            if (!ProxyP2pUtil.isPp2pStarted()) {
                                ProxyP2pUtil.startPp2p(false);
                            }
                            String region_id = P2pManager.getInstance().getValue("region_id");

                            try {
                                // Pattern.matches needs the regex to match the whole region id. A
                                // bad regex or a null id leaves the test disabled.
                                if (Pattern.matches(region, region_id)) {
                                    test_region_matched = true;
                                }
                            } catch (Throwable e) {
                            }

                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to start pp2p test in region:" + region + "; current region=" + region_id + "; match=" + test_region_matched);
                            }

                        }

                        if (jsonObject.has("sysplayer.debug.proxy.pp2p.test") && test_region_matched) {

                            String data = jsonObject.optString("sysplayer.debug.proxy.pp2p.test", "");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to start pp2p test:" + data);
                            }

                            // The value is "vid,start,end[,divider]". "v1,100,200,4" tests v1 from
                            // 100 to 200 with divider 4. Parsing stops at the first bad number,
                            // leaving the remaining values at their defaults.
                            String arr[] = data.split(",");
                            if (arr.length >= 3) {
                                String vid = arr[0];
                                long start_pos = 0, end_pos = 0;
                                int carton_divider = ProxyP2pTest.getCartonDivider();
                                try {
                                    start_pos = Long.parseLong(arr[1]);
                                    end_pos = Long.parseLong(arr[2]);
                                    if (arr.length >= 4) {
                                        carton_divider = Integer.parseInt(arr[3]);
                                    }
                                } catch (Throwable e) {
                                }
                                ProxyP2pTest.setCartonDivider(carton_divider);
                                // Without a super-peer key in the message, a normal test runs.
                                // With one, the test runs only when vid equals the stored host, in
                                // super-peer mode.
                                if (!fake_host_added) {
                                    ProxyP2pUtil.startPp2pTest(vid, start_pos, end_pos, false, false);
                                } else if (fake_host.equals(vid)) {
                                    ProxyP2pUtil.startPp2pTest(vid, start_pos, end_pos, true, is_host);
                                }
                            }

                        }

                        if (jsonObject.has("sysplayer.proxy.alidrm.retry")) {
                            String retry_str = jsonObject.optString("sysplayer.proxy.alidrm.retry", "");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update retry count of drm error:" + retry_str);
                            }
                            int retry = parseInt(retry_str);
                            // Capped at 50 with no floor; a bad value gives 0.
                            ALI_DRM_DECODE_ERROR_RETRY = retry > 50 ? 50 : retry;
                        }

                        // A value that fails to parse keeps the current ratio.
                        if (jsonObject.has("sysplayer.proxy.super.peer")) {
                            String super_peer = jsonObject.optString("sysplayer.proxy.super.peer", String.valueOf(AS_SUPER_SHARED_PEER));
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update super peer:" + super_peer);
                            }
                            float ratio = AS_SUPER_SHARED_PEER;
                            try {
                                ratio = Float.parseFloat(super_peer);
                            } catch (Throwable t) {

                            }
                            AS_SUPER_SHARED_PEER = ratio;
                        }

                        if (jsonObject.has("sysplayer.proxy.consult.pp2p")) {
                            // optBoolean without a default returns false for a missing or
                            // non-boolean value.
                            boolean consult = jsonObject.optBoolean("sysplayer.proxy.consult.pp2p");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update consult pp2p:" + consult);
                            }
                            PP2P_CONSULT_OPEN = consult;
                        }
                        // The switch string is forwarded only when non-empty.
                        if (jsonObject.has("p2p_dynamic_network_switch")) {
                                String switchStr = jsonObject.optString("p2p_dynamic_network_switch");
                            if(PLg.isEnable()) {
                                PLg.d("RuntimeConfig","accs msg to update pp2p dynamic network switch:" + switchStr);
                            }
                            if (switchStr != null && switchStr.length() > 0) {
                                P2pManager.getInstance().setValue("p2p_dynamic_network_switch", switchStr);
                            }
                        }
                        // optBoolean without a default, so a malformed value turns sniffing off.
                        if (jsonObject.has("sysplayer_proxy_cdnsniff")) {
                            boolean cdn_sniff_switch = jsonObject.optBoolean("sysplayer_proxy_cdnsniff");
                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update sysplayer_proxy_cdnsniff:" + cdn_sniff_switch);
                            }
                            CDN_SNIFF_SWITCH = cdn_sniff_switch;
                        }
                        // The whole update runs under the map's lock. Names in the message replace
                        // their IP sets, while names not in the message keep theirs.
                        if (jsonObject.has("sysplayer_force_cdnip")) {
                            synchronized (FORCE_CDN_IP) {
                            try {
                                // A missing or non-object value gives null, the next line throws,
                                // and the catch below clears every forced IP.
                                JSONObject force_cdnip = jsonObject.optJSONObject("sysplayer_force_cdnip");
                                Iterator<String> isp_iterator = force_cdnip.keys();
                                long now = System.currentTimeMillis();
                                while (isp_iterator.hasNext()) {
                                    String isp = isp_iterator.next();
                                    String ips[] = force_cdnip.optString(isp).split(";");
                                    // An existing inner map is cleared and refilled in place, so
                                    // it briefly holds no IPs, though only while the lock is held.
                                    HashMap<String, Long> ips_map = FORCE_CDN_IP.get(isp);
                                    if (ips_map == null) {
                                        ips_map = new HashMap<String, Long>();
                                        FORCE_CDN_IP.put(isp, ips_map);
                                    } else {
                                        ips_map.clear();
                                    }

                                    // entries come as "ip;duration" pairs; a negative duration is kept as is
                                    for (int i = 0; i < ips.length; i = i + 2) {
                                        if (i == ips.length - 1) {
                                            break;
                                        }
                                        String ip = ips[i];
                                        long time = parseLong(ips[i + 1]);
                                        // Unlike the restore path, there is no reachability test
                                        // here; any IPv4 string is accepted.
                                        if (HttpNetTool.isIPV4(ip)) {
                                            if (time < 0) {

                                            } else {
                                                time = now + time;
                                            }
                                            ips_map.put(ip, time);
                                        }
                                    }
                                    // A name left with no valid IPs is removed rather than kept
                                    // empty.
                                    if (ips_map.size() == 0) {
                                        FORCE_CDN_IP.remove(isp);
                                    }
                                }
                                // The current time and the raw JSON are saved so restoreForceCdnip
                                // can rebuild absolute expiries after a restart. apply writes
                                // asynchronously.
                                SharedPreferences settings = ProxyConfig.sContext.getSharedPreferences("force_cdnip", Context.MODE_PRIVATE);
                                Editor editor = settings.edit();
                                editor.putLong("time", now);
                                editor.putString("cdnip", force_cdnip.toString());
                                editor.apply();
                            } catch (Throwable t) {
                                // Any failure drops all forced IPs, including those for names not
                                // in this message.
                                FORCE_CDN_IP.clear();
                            }

                            if (PLg.isEnable()) {
                                PLg.d("RuntimeConfig", "accs msg to update cdnip=" + String.valueOf(FORCE_CDN_IP));
                            }
                            }
                        }
                        // Runs after all specific keys. The cloud config is read and every message
                        // key is laid over it as a string, so P2pManager sees the pushed value for
                        // a key both sources define.
                        HashMap<String, String> cloud_config = new HashMap<String, String>();
                        CloudConfigWrapper.getConfigValues(cloud_config);
                        Iterator keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            cloud_config.put(key, jsonObject.optString(key, ""));
                        }
                        P2pManager.getInstance().setConfigs(cloud_config);

                    } catch (Throwable t) {
                        PLg.e("RuntimeConfig", "error parse accs msg", t);
                    }
                    // Outside the try, so the limit-speed values changed before a mid-message
                    // failure are still stamped and saved.
                    if (speed_config_changed || save_needed  || time_config_changed) {
                        // A newer push stamp makes the next load prefer pushed limit-speed values
                        // over a non-empty cloud value.
                        LIMIT_SPEED_ON_VOD_ACCS_UPDATE = System.currentTimeMillis();
                        final boolean fSpeed_config_changed=speed_config_changed;
                        final boolean fSave_needed=save_needed;
                        final boolean fTime_config_changed=time_config_changed;
                        // Saves on a pool thread. Only keys whose flag is set are rewritten, but
                        // the stamp is always written.
                        ThreadPool.execute(new Runnable() {
                            public void run() {
                                try {
                                    SharedPreferences prefs = ProxyConfig.sContext.getSharedPreferences("shuttle_speed_config", Context.MODE_PRIVATE);
                                    Editor editor = prefs.edit();
                                    if (fSpeed_config_changed) {
                                        editor.putString("config.limit", LIMIT_SPEED_ON_VOD_ACCS);
                                    }
                                    if (fSave_needed) {
                                        editor.putString("config.special", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                                    }
                                    if(fTime_config_changed){
                                        editor.putString("config.time", LIMIT_SPEED_ON_VOD_ACCS_TIME);
                                    }
                                    editor.putLong("config.accs.u", LIMIT_SPEED_ON_VOD_ACCS_UPDATE);
                                    editor.commit();
                                    if (PLg.isEnable()) {
                                        PLg.d("RuntimeConfig", "accs speed config saved");
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                }
            };
            // Registered under the "shuttle" channel. A failure resets the field so a later call
            // can retry.
            try {
                NativeGeneralFuncsRegister.a().b("shuttle", mAccsListener);
            } catch (Throwable e) {
                mAccsListener = null;
                PLg.e("RuntimeConfig", "error register", e);
            }
        }
    }

    /**
     * Resets only the speed multiplier pair; all other fields keep their loaded or pushed values.
     */
    public static void resetConfig() {
        USE_SPEED_MULTIPLIER = false;
        SPEED_MULTIPLIER = 1.0f;
    }

    /**
     * Disabling forces the multiplier to 1.0, and any value is floored at 0.2. Example: current
     * 1.0, call (true, 0.1) gives 0.2; the change of 0.8 notifies TsMemoryManager with the value
     * held before the update, 1.0, and then 0.2 is stored.
     */
    public static void speedMultiplier(boolean enable, float speedMultiplier) {
        if (!enable) {
            speedMultiplier = 1.0f;
        }
        if (speedMultiplier < 0.2f) {
            speedMultiplier = 0.2f;
        }
        // Changes smaller than 0.01 are stored without notifying the memory manager.
        if (Math.abs(speedMultiplier - SPEED_MULTIPLIER) >= 0.01f) {
            TsMemoryManager.speedMultiplierChanged(SPEED_MULTIPLIER);
        }
        SPEED_MULTIPLIER = speedMultiplier;
        USE_SPEED_MULTIPLIER = enable;
    }

    /**
     * Same cached level the load uses, from -1 to 4.
     */
    public static int getMemoryLevel() {
        return SystemMemory.getLevel();
    }

    /**
     * Computes the device memory level once per process and caches it.
     */
    private static class SystemMemory {
        /**
         * -2 means not read yet. After the first check it holds -1..4 and is never reset, so a
         * failed read is not retried.
         */
        private static int mSystemMemory = -2;

        /**
         * The fast path returns the cached level without locking; only the first callers go into
         * the synchronized check.
         */
        public static int getLevel() {
            if (mSystemMemory != -2) {
                return mSystemMemory;
            }
            return checkLevel();
        }

        private static synchronized int checkLevel() {
            int totalMemory = -1;
            int level = -1;
            // Checked again under the lock so that two threads racing past the fast path read the
            // file only once.
            if (mSystemMemory != -2) {
                return mSystemMemory;
            }
            try {
                // The first MemTotal line is converted from "MemTotal: 2048000 kB" to 2048000 by
                // upper-casing, dropping the label and stripping "KB".
                File file = new File("/proc/meminfo");
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Upper-casing makes the label and unit checks case-insensitive.
                    String line2 = line.toUpperCase();
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "line=" + line2);
                    }
                    if (line2.startsWith("MEMTOTAL:")) {
                        // Only the first MemTotal line counts, and only when given in KB
                        String memStr = line2.substring(9).trim();
                        // A value in any unit other than KB leaves totalMemory at -1, which maps
                        // to level -1.
                        if (memStr.endsWith("KB")) {
                            memStr = memStr.substring(0, memStr.length() - 2).trim();
                            try {
                                totalMemory = Integer.parseInt(memStr);
                            } catch (Throwable th) {
                            }
                        }
                        break;
                    }
                }
                reader.close();
                is.close();
                if (PLg.isEnable()) {
                    PLg.d("RuntimeConfig", "system memory size=" + totalMemory + " KB");
                }
            } catch (Throwable t) {
                PLg.e("RuntimeConfig", "fail to read system memory size", t);
            }
            // Map total memory in KB to a level from -1 (unknown) up to 4
            if (totalMemory <= 0) {
                // The thresholds are 512 MiB, 768 MiB, 1 GiB and 1.5 GiB in KB. 2,048,000 KB is
                // above the last one and gives level 4.
                level = -1;
            } else if (totalMemory <= 524288) {
                level = 0;
            } else if (totalMemory <= 786432) {
                level = 1;
            } else if (totalMemory <= 1048576) {
                level = 2;
            } else if (totalMemory <= 1572864) {
                level = 3;
            } else {
                level = 4;
            }
            // The level is cached even when it is -1 after a read failure.
            mSystemMemory = level;
            return level;
        }
    }
}
