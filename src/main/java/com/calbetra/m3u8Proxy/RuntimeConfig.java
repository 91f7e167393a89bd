package com.calbetra.m3u8Proxy;

import com.yunos.tv.common.common.proxy.IGeneralCallbackListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Every member is static, so this class holds one process-wide configuration and carries no
 * per-instance state.
 */
public class RuntimeConfig {

    private static final String TAG = "RuntimeConfig";

    //运行时的通用参数
    private static String DEV_MODEL = null;
    private static String YK_TTID = null;
    //协议特别化
    private static ArrayList<String> ALI_IP = new ArrayList<String>();
    private static HashMap<String,String> M3U8_DOMAIN = new HashMap<String,String>();
    private static HashMap<String,String> DYNAMIC_TS_DOMAIN = new HashMap<String,String>();
    private static HashMap<String,String> STATIC_TS_DOMAIN = new HashMap<String,String>();
    private static HashSet<String> LIVE_YK_DOMAIN = new HashSet<String>();
    private static HashMap<String,String> TS_BKUP_DOMAIN = new HashMap<String,String>();
    /**
     * Unlike the collections above, these have no initializer and stay null until something
     * assigns them, so every reader has to handle null.
     */
    private static HashMap<String,String> USED_ORIGIN_URL;
    private static HashSet<String> LOCAL_SOCKET_EXCEPTION;

    /**
     * This is a two-level lookup from a String key to an inner map of String to Long. The outer
     * map is null until assigned, and an inner map may be missing for a given key.
     */
    private static HashMap<String, HashMap<String, Long>> FORCE_CDN_IP;
    public static boolean USING_NEW_CACHE_MEMORY_LOGIC;

    //TS goes to disk in spite of being set as memory
    private static int DISABLE_TS_MEMORY_BY_DEFINITION;
    public static boolean FORCE_CDN_IF_INVALID_FIRST_BYTE;

    public static boolean PROXY_FUZZY_IS_OPEN;
    public static boolean PROXY_FORCE_CLEAR_IS_OPEN;
    public static boolean CLOSE_SOCKET_IF_THREAD_FULL;
    public static boolean USE_SPEED_MULTIPLIER;
    public static float SPEED_MULTIPLIER;
    public static boolean CHECK_WRONG_HIJACK;


    /**
     * Until assigned, the numeric fields below read 0 and the booleans read false. A size, timeout
     * or retry count left unset therefore behaves as a value of 0.
     */
    public static int MEMORY_CACHE_SIZE;
    public static int MAX_WAITING_TIME_WHEN_LOADING;
    public static int MAX_WAITING_TIME_WHEN_LOADING_IF_FAST_DOWNLOAD;
    public static int SEND_BYTE_COUNT_WHEN_LOADING;
    public static int HEADER_WAITING_TIMEOUT;
    public static int MAX_TOTAL_BLOCK_TIME_WHEN_LOADING;
    public static int FAST_DOWNLOAD_SPEED;
    public static float SLOW_DOWNLOAD_SPEED;
    public static float DOWNLOAD_TS_COUNT_WHEN_LOADING;
    public static int KEEP_TS_COUNT_IF_PRIVATE_P2P;
    public static int KEEP_TS_COUNT_BEFORE_RELEASE;
    public static int LONG_TIMEOUT_OF_PRIVATE_P2P;
    public static int SHORT_TIMEOUT_OF_PRIVATE_P2P;
    public static boolean DISABLE_UPLOAD_IF_LOW_MEMORY;
    public static boolean SUPPORT_HEADER_RANGE;
    public static int RETRY_COUNT_WHEN_ERROR;
    public static int RETRY_COUNT_OF_MAIN_URL;
    public static int RETRY_COUNT_WHEN_TIMEOUT;
    public static int RETRY_COUNT_OF_PP2P;
    public static int RETRY_COUNT_OF_PCDN;
    public static int RETRY_COUNT_OF_PP2P_BUCKET;
    public static boolean SYSPLAYER_TS_REQUEST_SUPPORT_MULTITHREAD;
    public static boolean CLEAR_MEMORY_ON_STREAM_CLOSED;
    public static int PLAYER_BUFFER_LIVE_AS_ENOUGH;
    public static int PLAYER_BUFFER_VOD_AS_ENOUGH;
    public static int PLAYER_BUFFER_VOD_STEP;


    //limit speed on vod
    private static boolean LIMIT_SPEED_ON_VOD;
    private static String LIMIT_SPEED_ON_VOD_ACCS;
    private static String LIMIT_SPEED_ON_VOD_ACCS_SPECIAL;
    private static String LIMIT_SPEED_ON_VOD_ACCS_TIME;
    private static long LIMIT_SPEED_ON_VOD_ACCS_UPDATE;
    private static long LIMIT_SPEED_ON_VOD_ORANGE_UPDATE;
    private static int LIMIT_ENABLE_START_TIME;
    private static int LIMIT_ENABLE_END_TIME;
    private static int LIMIT_TIME_STATUS;
    /**
     * A static final field with no initializer must be assigned exactly once in a static
     * initializer block. After class loading it cannot change, unlike the other time fields here.
     */
    public static final int TIME_ZONE_OFFSET;

    public static boolean LIMIT_SPEED_NEW;
    public static float LIMIT_SPEED_MULTIPLIER;

    //调试TS
    public static boolean DEBUGTS;
    public static boolean STOP_FETCH_PP2P_IF_CARTON;
    public static int CARTON_COUNT_TO_STOP_PP2P;
    public static boolean LIVE_SUPPORT_HEADER_RANGE;
    public static int M3U8_SYNC_TIME;
    public static int M3U8_PRELOAD_SYNC_TIME;
    public static boolean CLEAR_DATA_IF_FORGET_STOP;
    public static int ALI_DRM_DECODE_ERROR_RETRY;
    public static boolean SHUTTLE_BUFFERLOW_302_SCHEDULER;
    public static int NET_SPEED_FOR_4K;

    public static float AS_SUPER_SHARED_PEER;
    public static int TIME_TO_RESTART_PP2P_DATA;
    public static boolean CHECK_OKHTTP_HEADER_HOST;
    public static int FINISHED_TS_COUNT_TO_SUPPORT_ONLY_SEE;
    public static int INTERVAL_OF_GET_POSITION;
    public static int EXTRA_MEM_SIZE_FOR_LIVE;
    public static boolean USE_ASYNC_DOWNLOAD_TS;
    public static boolean LIVE_USE_ASYNC_DOWNLOAD_TS;
    public static boolean NET_TOOL_SPEED_IP_FIRST;
    public static boolean NET_TOOL_REPLACE_HTTPDNS_ACCS;
    public static boolean NET_TOOL_REPLACE_HTTPDNS_SPEEDIP;
    public static boolean NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST;
    public static int NET_TOOL_HTTPDNS_RETRY_COUNT;
    public static boolean NET_TOOL_USE_HOST_IF_NO_IP;
    public static boolean NET_TOOL_USE_BKUP_TS_DOMAIN;

    public static int TIME_TO_PUBLISH_AFTER_LIVE_STARTED;
    public static int TIME_TO_UNPUBLISH_AFTER_NO_LIVE_TS_REQUEST;
    public static boolean DOWNLOAD_M3U8_BEFORE_PARSE;
    public static boolean DOWNLOAD_TS_BEFORE_M3U8_READY;
    public static int SKIP_COUNT_IF_NOT_INIT_TS;
    public static boolean STORE_SPEED_IP;
    public static long STORE_SPEED_IP_INTERVAL;
    public static float TIME_TO_SWITCH_IF_NO_BYTES;
    public static long LEAST_TIME_TO_SWITCH_IF_NO_BYTES;
    public static long TIME_TO_STARTLOAD_FOR_VOD;
    public static int LIMIT_METHOD_WHEN_LOADING;
    public static boolean STATIC_TS_SUPPORT_RANGE;
    public static boolean LOCALHOST_SUPPORT_RANGE;
    public static boolean GREEDY_PP2P_WHEN_LIMIT_SPEED;
    public static float PP2P_GREEDY_TIME_MAX;
    public static int PP2P_RETRY_LEVEL;
    public static boolean GREEDIER_PP2P;
    public static int GREEDIER_PP2P_MAX_TS_COUNT;
    public static long GREEDIER_PP2P_MAX_DISK;
    public static long GREEDIER_PP2P_MAX_DISK_DAILY;
    public static long GREEDIER_PP2P_ALLOW_SLOW;
    public static int GREEDIER_PP2P_BY_LOADING_COUNT;
    public static long GREEDIER_PP2P_TIME_DAY_BEGIN;
    public static long GREEDIER_PP2P_TIME_DAY_END;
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
    public static String PROXY_NETLIB_ORIGIN_HTTPDNS_TTID;
    public static String PROXY_NETLIB_ORIGIN_NETWORK_TTID;
    public static String PROXY_NETLIB_ORIGIN_LOCAL_TTID;
    public static boolean SUSPEND_DOWNLOAD_WHEN_REQUEST_ERROR_TS;
    public static int DONT_DELAY_COUNT_AFTER_SEEK;
    public static int PP2P_IS_UPLOADING;
    public static int SELECTED_INDEX_FOR_MASTER;
    public static boolean CLOSE_TS_WHEN_SEEK;
    public static boolean CLOSE_FINISHED_TS_WHEN_SEEK;
    public static boolean DISABLE_DNA_BACKUP_URL;
    public static boolean GREEDIER_USING_MEMORY_FIRST;
    private static float CDN_GREEDIER_SPEED_LOW;
    private static float CDN_GREEDIER_SPEED_HIGH;
    public static float CDN_GREEDIER_BUFFER;
    public static boolean FORCE_TO_EXB_FOR_MIDPOINT;
    public static boolean NEW_GET_UNCACHED_TS;
    public static boolean USE_ALIYUN_DNSSDK;

    //可用内存、存储大小
    private static long INITIAL_AVAILABLE_DISK_SIZE;
    private static long INITIAL_AVAILABLE_MEMORY_SIZE;

    // ACCS回调监听
    private static IGeneralCallbackListener mAccsListener;
    private static IGeneralCallbackListener mOrangeListener;

    public static int PP2P_RETRY_FROMCDN;
    public static int PP2P_RETRY_CDNING;
    public static int PP2P_RETRY_CDNLONG;
    public static int PP2P_RETRY_FROMP2P;
    public static int PP2P_PRE_RETRY;
    public static boolean PP2P_CONSULT_OPEN;
    public static boolean PCDN_LIVE_SWITCH;
    public static boolean CDN_SNIFF_SWITCH;
    public static int CDN_SNIFF_TIMEOUT_MAX;
    public static int CDN_SNIFF_TIMEOUT_FIRSTRING;
    public static int CDN_SNIFF_TIMEOUT_FIRSTREQ;
    public static int CDN_SNIFF_TIMEOUT_NEXTREQ;
    public static int CDN_SUPPLY_FLOW_TIMEOUT;
    public static int CDN_SUPPLY_FLOW_PP2P;
    public static int CDN_SUPPLY_FLOW_CHECKTIME;
    public static boolean CDN_P2P_SUPPLY_FLOW_SWITCH;
    public static boolean CDN_P2P_SUPPLY_LOW_MEMORY;
    public static boolean PROXY_USE_NATIVE_MEMORY;
    public static boolean CDN_SUPPLY_FLOW_TRIGGER;
    public static int CDN_SUPPLY_MAX_FLOW;
    public static int LAST_TRIGGER_DISTANCE;
    public static int CDN_SUPPLY_MODEL_BUFFER;
    public static int M3U8_SUPPLY_LEAD_TIME;
    public static int CDN_FORCE_LESS_BUFFER;
    public static int CACHE_KEEP_TS_COUNT;
    public static int DEBUG_SAVE_FILE_SIZE;
    private static boolean CDNIP_RESTORED;

    /**
     * This stays null until a task is assigned, so running it needs a null check.
     */
    private static Runnable mStartPp2pByAccs;
}
