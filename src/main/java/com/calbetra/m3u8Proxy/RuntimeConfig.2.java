package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.PLg;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Process-wide tunables held in mutable statics; every reader sees the same values, and the maps
 * are plain HashMaps with no locking, so concurrent writes after class load are not guarded here.
 */
public class RuntimeConfig {

    /**
     * 作为超级节点的阈值倍数，正常情况下为正常节点的x倍（2-3倍）
     */
    public static float AS_SUPER_SHARED_PEER = 2.0f;
    /**
     * 在请求流ts时候是否使用多线程处理
     */
    public static boolean SYSPLAYER_TS_REQUEST_SUPPORT_MULTITHREAD = false;
    private static HashMap<String, String> M3U8_DOMAIN = new HashMap<String, String>();
    private static HashMap<String, String> DYNAMIC_TS_DOMAIN = new HashMap<String, String>();
    private static HashMap<String, String> STATIC_TS_DOMAIN = new HashMap<String, String>();
    private static HashSet<String> LIVE_YK_DOMAIN = new HashSet<String>();
    private static HashMap<String, String> TS_BKUP_DOMAIN = new HashMap<String, String>();
    private static HashMap<String, String> USED_ORIGIN_URL = new HashMap<String, String>();

    /**
     * 记录localsocket exception
     */
    private static HashSet<String> LOCAL_SOCKET_EXCEPTION = new HashSet<String>();
    private static HashMap<String, HashMap<String, Long>> FORCE_CDN_IP = new HashMap<String, HashMap<String, Long>>();
    public static boolean USING_NEW_CACHE_MEMORY_LOGIC = true;
    private static int DISABLE_TS_MEMORY_BY_DEFINITION = 0;
    public static boolean FORCE_CDN_IF_INVALID_FIRST_BYTE = true;
    public static boolean PROXY_FUZZY_IS_OPEN = false;
    public static boolean PROXY_FORCE_CLEAR_IS_OPEN = false;
    /**
     * 当线程满了后，是否关闭socket
     */
    public static boolean CLOSE_SOCKET_IF_THREAD_FULL = false;
    /**
     * 直播直播速度等于时间*系数
     */
    public static boolean USE_SPEED_MULTIPLIER = false;
    public static float SPEED_MULTIPLIER = 1.0f;
    /**
     * 开始下载时检查是否方错乱了
     */
    public static boolean CHECK_WRONG_HIJACK = true;

    static {
        // Each entry maps a playlist host to its alternate host; most pairs point both ways, so a
        // lookup on either side yields the other, and self-mapped hosts resolve to themselves and
        // so never switch.
        M3U8_DOMAIN.put("pl.cp31.ott.cibntv.net", "pl.cp12.wasu.tv");
        M3U8_DOMAIN.put("pl.cp12.wasu.tv", "pl.cp31.ott.cibntv.net");
        // This entry is one-way: the value host maps back to a different host, so repeated lookups
        // do not return here.
        M3U8_DOMAIN.put("pl.youku.com", "pl.cp12.wasu.tv");
        M3U8_DOMAIN.put("pl-ali.youku.com", "pl-ali.youku.com");
        M3U8_DOMAIN.put("valipl-dns.cp31.ott.cibntv.net", "valipl-dns.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("valipl-vip.cp12.wasu.tv", "valipl-vip.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("valipl-vip.cp31.ott.cibntv.net", "valipl-vip.cp12.wasu.tv");
        // Same key as an earlier put with the same value; HashMap keeps one entry, so the map size
        // counts it once.
        M3U8_DOMAIN.put("valipl-dns.cp31.ott.cibntv.net","valipl-dns.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("valipl-dns-vip.cp31.ott.cibntv.net","valipl-dns-vip.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("f-vali.cp31.ott.cibntv.net", "f-vali.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("f-vali-dns.cp31.ott.cibntv.net", "f-vali-dns.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("f-ntd.cp31.ott.cibntv.net", "f-ntd.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("lvo.cp31.ott.cibntv.net", "lvo.cp31.ott.cibntv.net");
        M3U8_DOMAIN.put("lvo.cp12.wasu.tv", "lvo.cp12.wasu.tv");

        // Segment hosts for dynamic content, kept apart from static ones so the two kinds are
        // looked up in separate tables.
        DYNAMIC_TS_DOMAIN.put("vali.cp31.ott.cibntv.net", "vali.cp12.wasu.tv");
        DYNAMIC_TS_DOMAIN.put("vali.cp12.wasu.tv", "vali.cp31.ott.cibntv.net");

        // Static segment host pairs mirror each other so a lookup from either side gives the other
        // host; self-mapped hosts never switch.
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

        // Stored as a bare suffix rather than a full host name, unlike the other tables.
        LIVE_YK_DOMAIN.add("youku.com");

        // Backup hosts are one-way: the value hosts are not keys, so a backup is never mapped to a
        // further backup. Two vip hosts share the same non-vip backup.
        TS_BKUP_DOMAIN.put("vali.cp12.wasu.tv", "vali-bk.cp12.wasu.tv");
        TS_BKUP_DOMAIN.put("valipl.cp12.wasu.tv", "valipl-bk.cp12.wasu.tv");
        TS_BKUP_DOMAIN.put("valipl-vip.cp12.wasu.tv", "valipl-bk.cp12.wasu.tv");
        TS_BKUP_DOMAIN.put("vali.cp31.ott.cibntv.net", "vali-bk.cp31.ott.cibntv.net");
        TS_BKUP_DOMAIN.put("valipl.cp31.ott.cibntv.net", "valipl-bk.cp31.ott.cibntv.net");
        TS_BKUP_DOMAIN.put("valipl-vip.cp31.ott.cibntv.net", "valipl-bk.cp31.ott.cibntv.net");
    }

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
     * Number of bytes paired with the loading wait time above; with value 1 for the method switch
     * below, 1024 bytes not arriving within 2000 ms counts as a stall.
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
     * Retry counts sit next to each other but apply to different sources; a value of 0 means a
     * single attempt with no repeat.
     */
    public static int RETRY_COUNT_OF_PCDN = 2;
    public static int RETRY_COUNT_OF_PP2P_BUCKET = 0;
    public static boolean CLEAR_MEMORY_ON_STREAM_CLOSED = true;
    /**
     * Buffer thresholds are in milliseconds of playback: 5000 means 5 s of live content is treated
     * as enough, 20000 means 20 s for on-demand.
     */
    public static int PLAYER_BUFFER_LIVE_AS_ENOUGH = 5000;
    // 当用户观看点播时，下载的数据量不应该超过播放的量太多
    public static int PLAYER_BUFFER_VOD_AS_ENOUGH = 20000;
    public static int PLAYER_BUFFER_VOD_STEP = 0;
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
     * Set together with the accs webid fields above; null means no list was delivered.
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
    private static int LIMIT_ENABLE_END_TIME = 0;
    /**
     * Starts at -1 so the first check of the time window always counts as a change; 0 and 1 are
     * then the off and on states.
     */
    private static int LIMIT_TIME_STATUS = -1;

    /**
     * Read once at class load from the default zone's raw offset in milliseconds, e.g. 28800000
     * for UTC+8; later zone changes and daylight saving are not reflected.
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

    /**
     * Defaults from here on are plain field values; changing one at runtime only affects code that
     * reads it afterwards.
     */
    public static boolean DEBUGTS = false;

    public static boolean STOP_FETCH_PP2P_IF_CARTON = false;
    public static int CARTON_COUNT_TO_STOP_PP2P = 10;
    /**
     * 直播是否支持RANGE缓存
     */
    public static boolean LIVE_SUPPORT_HEADER_RANGE = false;

    public static int M3U8_SYNC_TIME = 1000;

    public static int M3U8_PRELOAD_SYNC_TIME = 2000;
    public static boolean CLEAR_DATA_IF_FORGET_STOP = true;

    public static int ALI_DRM_DECODE_ERROR_RETRY = 10;

    public static boolean SHUTTLE_BUFFERLOW_302_SCHEDULER = false;
    public static int NET_SPEED_FOR_4K = 10000000;

    /**
     * In seconds: 3 * 60 gives 180 s.
     */
    public static int TIME_TO_RESTART_PP2P_DATA = 3 * 60;
    public static boolean CHECK_OKHTTP_HEADER_HOST = true;
    public static int FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE = 2;
    /**
     * 获取当前播放位置的时间间隔（20s）
     */
    public static int INTERVAL_OF_GET_POSITION = 20000;

    static {
        /**
         * 直播时额外分配的byte buffer
         */
        EXTRA_MEM_SIZE_FOR_LIVE = 5 * 1024 * 1024;
        // Fields assigned in this block are declared elsewhere in the class; because this static
        // block runs after the earlier field initializers, these values are the ones seen after
        // class load.
        USE_ASYNC_DOWNLOAD_TS = true;
        LIVE_USE_ASYNC_DOWNLOAD_TS = false;
        NET_TOOL_SPEED_IP_FIRST = true;
        NET_TOOL_REPLACE_HTTPDNS_ACCS = true;
        NET_TOOL_REPLACE_HTTPDNS_SPEEDIP = false;
        NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST = true;
        NET_TOOL_HTTPDNS_RETRY_COUNT = 1;
        NET_TOOL_USE_HOST_IF_NO_IP = true;
        NET_TOOL_USE_BKUP_TS_DOMAIN = true;
        TIME_TO_PUBLISH_AFTER_LIVE_STARTED = 90000;
        TIME_TO_UNPUBLISH_AFTER_NO_LIVE_TS_REQUEST = 60000;
        DOWNLOAD_M3U8_BEFORE_PARSE = true;
        DOWNLOAD_TS_BEFORE_M3U8_READY = true;
        SKIP_COUNT_IF_NOT_INIT_TS = 3;
        STORE_SPEED_IP = true;
        // Interval in seconds (600 = 10 min), unlike most time values here, which are
        // milliseconds.
        STORE_SPEED_IP_INTERVAL = 600;
        /**
         * 当一直没字节时切换cdn
         */
        TIME_TO_SWITCH_IF_NO_BYTES = 0.5f;
        LEAST_TIME_TO_SWITCH_IF_NO_BYTES = 2000;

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
        // 60 MB per session cap and 1024 * 1024 * 1024 = 1 GiB daily cap; the int product stays
        // below Integer.MAX_VALUE, but doubling the daily cap would overflow.
        GREEDIER_PP2P_MAX_DISK = 60 * 1024 * 1024;
        GREEDIER_PP2P_MAX_DISK_DAILY = 1024 * 1024 * 1024;
        GREEDIER_PP2P_ALLOW_SLOW = 60 * 1000;
        GREEDIER_PP2P_BY_LOADING_COUNT = 0;
        // -1 in these begin and end fields means no day or date window is set.
        GREEDIER_PP2P_TIME_DAY_BEGIN = -1;
        GREEDIER_PP2P_TIME_DAY_END = -1;
        GREEDIER_PP2P_OFF_DATE_BEGIN = -1;
        GREEDIER_PP2P_OFF_DATE_END = -1;
        GREEDIER_PP2P_USING_DATA_BLOCK_AS_BACKUP = true;
        GREEDIER_PP2P_USING_DATA_SAVE_MD5_CHECK = true;

        FORCE_SAVE_MIDPOINT = true;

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
        PP2P_IS_UPLOADING = 3000;

        // 当播放master播放列表时，选择的子播放列表index
        SELECTED_INDEX_FOR_MASTER = 1;

        CLOSE_TS_WHEN_SEEK = true;
        CLOSE_FINISHED_TS_WHEN_SEEK = true;

        DISABLE_DNA_BACKUP_URL = true;
        GREEDIER_USING_MEMORY_FIRST = true;

        // -1 leaves both speed bounds unset.
        CDN_GREEDIER_SPEED_LOW = -1;
        CDN_GREEDIER_SPEED_HIGH = -1;
        CDN_GREEDIER_BUFFER = 0.3f;
        FORCE_TO_EXB_FOR_MIDPOINT = true;
        NEW_GET_UNCACHED_TS = true;
        USE_ALIYUN_DNSSDK = true;

        // 初始磁盘和缓存大小
        INITIAL_AVAILABLE_DISK_SIZE = 0;
        INITIAL_AVAILABLE_MEMORY_SIZE = 0;

        // Listeners start null and must be set before use.
        mAccsListener = null;
        mOrangeListener = null;

        PP2P_RETRY_FROMCDN = 0;
        PP2P_RETRY_CDNING = 0;
        PP2P_RETRY_CDNLONG = 1;
        PP2P_RETRY_FROMP2P = 2;
        PP2P_PRE_RETRY = 2;
        PP2P_CONSULT_OPEN = true;

        PCDN_LIVE_SWITCH = false;

        CDN_SNIFF_SWITCH = false;
        CDN_SNIFF_TIMEOUT_MAX = 3000;
        CDN_SNIFF_TIMEOUT_FIRSTRING = 1500;
        CDN_SNIFF_TIMEOUT_FIRSTREQ = 384;
        CDN_SNIFF_TIMEOUT_NEXTREQ = 200;

        CDN_SUPPLY_FLOW_TIMEOUT = 5000;
        CDN_SUPPLY_FLOW_PP2P = 16;
        // Values are 10240 and 5120; each is written as a product of 1024.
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

        CDNIP_RESTORED = false;

        // Run when accs asks to start private p2p. It first enables p2p if needed, then starts it
        // only for the stream currently playing.
        mStartPp2pByAccs = new Runnable() {
            @Override
            public void run() {
                try {
                    // Enabling is done before the playing check so the flag is set even when
                    // nothing is playing.
                    if (!ProxyP2pUtil.isPp2pEnable()) {
                        if (PLg.isEnable())
                            PLg.i("RuntimeConfig", "private p2p is not enabled, try to start pp2p");
                        ProxyP2pUtil.enablePp2pByAccs(true);
                    }

                    int playingKey = M3u8Data.getPlayingKey();
                    HlsMediaPlaylist hlsPlaylist = M3u8Data.getHlsMediaPlaylist(playingKey);
                    if (M3u8Data.isRunning(playingKey) && hlsPlaylist != null) {
                        // A playlist with an end tag is on-demand, so the live-only restart is
                        // skipped.
                        if (hlsPlaylist.hasEndTag) {
                            if (PLg.isEnable())
                                PLg.i("RuntimeConfig", "not live stream");
                            return;
                        }

                        // The started state is checked again afterwards because this call may not
                        // bring p2p up; the restart only runs when p2p is both enabled and
                        // started.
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

}
