package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RuntimeConfig {
    private static String DEV_MODEL = null;
    private static String YK_TTID = null;

    private static ArrayList<String> ALI_IP = new ArrayList<>();
    private static HashMap<String, String> M3U8_DOMAIN = new HashMap<>();
    private static HashMap<String, String> DYNAMIC_TS_DOMAIN = new HashMap<>();
    private static HashMap<String, String> STATIC_TS_DOMAIN = new HashMap<>();
    private static HashSet<String> LIVE_YK_DOMAIN = new HashSet<>();
    private static HashMap<String, String> TS_BKUP_DOMAIN = new HashMap<>();
    private static HashMap<String, String> USED_ORIGIN_URL;
    private static HashSet<String> LOCAL_SOCKET_EXCEPTION;

    private static HashMap<String, HashMap<String, Long>> FORCE_CDN_IP;

    public static boolean USING_NEW_CACHE_MEMORY_LOGIC;
    private static int DISABLE_TS_MEMORY_BY_DEFINITION;

    private static boolean LIMIT_SPEED_ON_VOD;
    private static int LIMIT_ENABLE_START_TIME;
    private static int LIMIT_ENABLE_END_TIME;
    private static int LIMIT_TIME_STATUS;
    public static final int TIME_ZONE_OFFSET;

    public static boolean GREEDIER_PP2P;
    //day begin
    public static long GREEDIER_PP2P_TIME_DAY_BEGIN;
    //day end
    public static long GREEDIER_PP2P_TIME_DAY_END;
    //off all day
    public static long GREEDIER_PP2P_OFF_DATE_BEGIN;
    public static long GREEDIER_PP2P_OFF_DATE_END;

    private static float CDN_GREEDIER_SPEED_LOW;// greedier
    private static float CDN_GREEDIER_SPEED_HIGH;// ecdn

    private static long INITIAL_AVAILABLE_DISK_SIZE;

    private static long INITIAL_AVAILABLE_MEMORY_SIZE;

    public static boolean PROXY_USE_NATIVE_MEMORY;

    private static int parseInt(String value) {
        int ret = 0;
        try {
            ret = Integer.parseInt(value);
        } catch (Throwable ignore) {
        }
        return ret;
    }

    private static long parseLong(String value) {
        long ret = 0;
        try {
            ret = Long.parseLong(value);
        } catch (Throwable ignore) {
        }
        return ret;
    }

    private static float parseFloat(String value) {
        float ret = 0;
        try {
            ret = Float.parseFloat(value);
        } catch (Throwable ignore) {
        }
        return ret;
    }

    private static boolean CDNIP_RESTORED;

    private static void restoreForceCdnip () {
        // The flag is set under the class lock before the task is queued, so the restore runs at
        // most once per process even if initCacheConfig is called again.
        synchronized(RuntimeConfig.class) {
            if (CDNIP_RESTORED) {
                return;
            }
            CDNIP_RESTORED = true;
        }
        ThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    SharedPreferences sp = ProxyConfig.sContext.getSharedPreferences("force_cdnip", Context.MODE_PRIVATE);
                    long tm = sp.getLong("time", 0);
                    long curm = System.currentTimeMillis();
                    String cdnip = sp.getString("cdnip", "");
                    if (!TextUtils.isEmpty(cdnip)) {
                        JSONObject json = new JSONObject(cdnip);
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String host = it.next();
                            String[] ips = json.optString(host).split(";");
                            HashMap<String, Long> map = FORCE_CDN_IP.get(host);
                            if (map == null) {
                                map = new HashMap<String, Long>();
                                FORCE_CDN_IP.put(host, map);
                            } else {
                                map.clear();
                            }
                            // Entries come in ip;offset pairs, so the loop stops one short of the
                            // end and a trailing unpaired ip is dropped. Each offset is added to
                            // the saved "time"; a negative offset is kept as is and means the ip
                            // never expires.
                            for (int index = 0; index < ips.length - 1; ) {
                                String ip = ips[index ++];
                                long tmp = parseLong(ips[index ++]);
                                if (HttpNetTool.isIPV4(ip) && HttpNetTool.testIpReachable(ip)) {
                                    if (tmp >= 0) {
                                        tmp += tm;
                                    }
                                    // Only ips that are permanent (negative) or whose expiry is
                                    // still in the future are restored. For example, time=1000 and
                                    // offset=500 gives 1500, which is kept only while now is
                                    // before 1500.
                                    if (tmp < 0 || tmp > curm) {
                                        map.put(ip, tmp);
                                    }
                                }
                            }
                            // A host whose ips all expired or failed the checks is removed, so
                            // lookups return null for it instead of finding an empty map.
                            if (map.size() == 0) {
                                FORCE_CDN_IP.remove(host);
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
     * Returns the first ip that is still valid, meaning permanent or not yet expired, and not
     * listed in exceptDomains. Returns null if none qualifies or if anything throws.
     */
    public static String hasForceCdnip(String host, Set<String> exceptDomains) {
        try {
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
                // A negative value marks a permanent entry. A positive value is an absolute expiry
                // time in milliseconds.
                if (val != null && (val > curm || val < 0)) {
                    if (PLg.isEnable()) {
                        PLg.d("RuntimeConfig", "find force cdnip=" + entry.getKey() + " for domain=" + host);
                    }
                    return entry.getKey();
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Resets and reloads the cache config on the thread pool, then reports the cache mode.
     */
    public static void initCacheConfig() {
        ThreadPool.execute(new Runnable() {
            public void run() {
                // The resets and the reload run before the notify map is built, so the reported
                // sizes and memory mode are the freshly loaded values.
                ProxyP2pUtil.resetConfig();
                P2PProxyCacheUtils.resetConfig();
                RuntimeConfig.asyncInitCacheConfig();
                Map<String, String> map = new ConcurrentHashMap<String, String>();
                map.put("pk_cache_memory_size", String.valueOf(INITIAL_AVAILABLE_MEMORY_SIZE));
                map.put("pk_cache_disk_size", String.valueOf(INITIAL_AVAILABLE_DISK_SIZE));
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
                // Runs last and on this pool thread. restoreForceCdnip then queues its own task,
                // so forced ips may appear only after this method has returned.
                restoreForceCdnip();
            }
        });
    }

    /**
     * A non-empty ".special" override that matches this device wins over the plain cloud value.
     */
    public static String getConfigValue(String key, String def) {
        String value = CloudConfigWrapper.getConfigValue(key, def);
        String special = findSpecialValue(key, CloudConfigWrapper.getConfigValue(key + ".special", null));
        return TextUtils.isEmpty(special) ? value : special;
    }

    /**
     * value has the form "v1@regex1;v2@regex2". The first item whose regex fully matches
     * DEV_MODEL, or failing that YK_TTID, gives the result. An item without exactly one '@', or
     * with an empty regex, is skipped. A bad regex or any other error returns null.
     */
    public static String findSpecialValue(String key, String value) {
        try {
            if (value != null && value.length() > 0) {
                String[] items = value.split(";");
                for (String item : items) {
                    String[] action = item.split("@");
                    if (action.length == 2 && action[1] != null && action[1].length() > 0) {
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
        return null;
    }

    public static String getNextM3u8Domain(String host) {
        synchronized (M3U8_DOMAIN) {
            return M3U8_DOMAIN.get(host);
        }
    }

    public static String getNextDynamicTsDomain(String host) {
        synchronized (DYNAMIC_TS_DOMAIN) {
            return DYNAMIC_TS_DOMAIN.get(host);
        }
    }

    public static String getNextStaticTsDomain(String host) {
        synchronized (STATIC_TS_DOMAIN) {
            return STATIC_TS_DOMAIN.get(host);
        }
    }

    public static boolean isLiveYkDomain(String host) {
        boolean ret = false;
        if (!TextUtils.isEmpty(host)) {
            synchronized (LIVE_YK_DOMAIN) {
                Iterator<String> iterator = LIVE_YK_DOMAIN.iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    // This is a suffix match, so a listed domain also matches all of its
                    // subdomains.
                    if (host.endsWith(item)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static String getBackupTsDomain(String host) {
        synchronized (TS_BKUP_DOMAIN) {
            return TS_BKUP_DOMAIN.get(host);
        }
    }

    public static boolean getUsedOriginUrl(String url) {
        synchronized (USED_ORIGIN_URL) {
            String tmpurl = USED_ORIGIN_URL.get(url);
            // True only for a non-empty url that was stored with itself as its value.
            boolean ret = (!TextUtils.isEmpty(url) && url.equals(tmpurl));
            return ret;
        }
    }

    public static boolean isLocalSocketException(String error) {
        boolean ret = false;
        if (!TextUtils.isEmpty(error)) {
            synchronized (LOCAL_SOCKET_EXCEPTION) {
                Iterator<String> iterator = LOCAL_SOCKET_EXCEPTION.iterator();
                while (iterator.hasNext()) {
                    String item = iterator.next();
                    // This is a substring match against the error text.
                    if (error.contains(item)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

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

    public static boolean isLimitSpeedOnVodEnable() {
        boolean ret = LIMIT_SPEED_ON_VOD;
        if (ret) {
            // Both sides are shifted by the same offset, so the comparison on the next line is
            // really on the raw current time.
            long tm = System.currentTimeMillis() + TIME_ZONE_OFFSET;
            if (tm < 1544192655000L + TIME_ZONE_OFFSET) {
                return ret;
            }

            // The window is taken within the current hour, day or week, depending on
            // LIMIT_TIME_STATUS. An unknown status leaves the limit on all the time. For example,
            // with day mode, a start of 3600000 and an end of 7200000 mean 01:00 to 02:00 local
            // time, with both ends included.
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
                return ret;
            }
            // Start and end are milliseconds from the start of the period, and both are inclusive.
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
        if (GREEDIER_PP2P) {
            long curm = System.currentTimeMillis();
            // The daily window applies only when it is valid: begin at least 0, begin before end,
            // and end no later than 24h. In that case it alone decides and the off dates are
            // ignored.
            if (GREEDIER_PP2P_TIME_DAY_BEGIN >= 0
                    && GREEDIER_PP2P_TIME_DAY_BEGIN < GREEDIER_PP2P_TIME_DAY_END
                    && GREEDIER_PP2P_TIME_DAY_END <= 86400000) {
                // Converts to milliseconds since local midnight. For example, 02:00 local time
                // gives 7200000.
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
        // Both limits are exclusive. With both limits at 0, no speed qualifies.
        return (speed > CDN_GREEDIER_SPEED_LOW && speed < CDN_GREEDIER_SPEED_HIGH);
    }

    /**
     * A set bit in DISABLE_TS_MEMORY_BY_DEFINITION turns off memory caching for that definition.
     */
    public static boolean usingTsMemory(int type) {
        if (!USING_NEW_CACHE_MEMORY_LOGIC) {
            return false;
        }
        // A negative type means the definition is unknown, and memory is used for it.
        if (type < 0) {
            return true;
        }
        // Bit n covers definition type n. For example, a mask of 0b100 turns memory off for type 2
        // only.
        return (DISABLE_TS_MEMORY_BY_DEFINITION & (1 << type)) == 0;
    }

    public static void useNativeMemory(){
        try {
            // A non-empty system property takes precedence over cloud config. Any value other than
            // the exact string "false" turns native memory on.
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
}
