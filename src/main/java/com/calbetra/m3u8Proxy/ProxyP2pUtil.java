/*
 * Decides whether PCDN and the private P2P (PP2P) layer are switched on, starts those engines on
 * background threads, rewrites URLs through the PCDN engine, schedules PP2P test runs and submits
 * tracking events. Most switches are static ints or strings resolved lazily: a SysProp value wins,
 * otherwise a CloudConfigWrapper value is used, and the result is cached until an ACCS override or
 * resetConfig changes it. Start state for PCDN vod, PCDN live and PP2P lives in STATUS fields
 * guarded by the class monitor, which the isXxxStarted checks and getPCDNAddr read. The startPp2p
 * task sets LOCAL_TTID after each attempt and the two region values after a successful start;
 * until then they are empty strings, and the regex-based ttid and region checks match against
 * them.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PUpload;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.edge.pcdn.g;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class ProxyP2pUtil {
    private static final String TAG = "ProxyP2pUtil";

    /**
     * Same as isPcdnEnable(false): returns the cached decision without re-reading the cloud value.
     */
    public static boolean isPcdnEnable() {
        return isPcdnEnable(false);
    }

    /**
     * Encoded state: -1 means not yet resolved, bit 1 means enabled, and bit 2 means the value was
     * pinned by SysProp or enablePcdnByAccs and must survive a refresh. So 0 and 1 come from cloud
     * config, while 2 and 3 are pinned off and pinned on.
     */
    private static int PCDN_ENABLED = -1;
    /**
     * A refresh re-reads cloud config only when the cached value is unpinned; e.g. with SysProp
     * "true" the field is 3, 3 & 2 is non-zero, and the cloud value is ignored.
     */
    public static boolean isPcdnEnable(boolean refresh) {
        if (PCDN_ENABLED == -1) {
            String p = SysProp.get("debug.proxy.pcdn");
            if (TextUtils.isEmpty(p)) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pcdn",
                        false);
                PCDN_ENABLED = value ? 1 : 0;
            } else {
                // Only the exact string "true" turns PCDN on here; any other non-empty value, e.g.
                // "1", yields 2, pinned off.
                PCDN_ENABLED = "true".equals(p) ? 3 : 2;
            }
        } else {
            // Values 0 and 1 have bit 2 clear, so only cloud-derived values are replaced by the
            // refresh.
            if (refresh && (PCDN_ENABLED & 2) == 0) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pcdn",
                        false);
                PCDN_ENABLED = value ? 1 : 0;
            }
        }
        // Tests bit 1 only, so 1 and 3 mean enabled, 0 and 2 mean disabled.
        return (PCDN_ENABLED & 1) == 1;
    }



    public static boolean isPp2pEnable() {
        return isPp2pEnable(false);
    }

    /**
     * Same -1 / bit 1 / bit 2 encoding as PCDN_ENABLED, but the cloud default is on.
     */
    private static int PP2P_ENABLED = -1;

    public static boolean isPp2pEnable(boolean refresh) {
        if (PP2P_ENABLED == -1) {
            String p = SysProp.get("debug.proxy.pp2p");
            if (TextUtils.isEmpty(p)) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p",
                        true);
                PP2P_ENABLED = value ? 1 : 0;
            } else {
                // The reverse of the PCDN rule: only the exact string "false" pins P2P off (2);
                // any other non-empty value, e.g. "yes", pins it on (3).
                PP2P_ENABLED = "false".equals(p) ? 2 : 3;
            }
        } else {
            if (refresh && (PP2P_ENABLED & 2) == 0) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p",
                        true);
                PP2P_ENABLED = value ? 1 : 0;
            }
        }
        return (PP2P_ENABLED & 1) == 1;
    }

    /**
     * Guarded by the class monitor; moves from NOT_INITIALIZED or FAILED to STARTING, then to
     * STARTED or FAILED, inside the task posted by startPcdn.
     */
    private static STATUS PCDN_VOD_STATUS = STATUS.NOT_INITIALIZED;

    private static STATUS PCDN_LIVE_STATUS = STATUS.NOT_INITIALIZED;

    /**
     * Created lazily by startPcdn, and this class never clears them; every PCDN start and URL
     * conversion runs on this single looper thread, so they execute one after another in post
     * order.
     */
    private static Handler mPCDNHandler = null;
    private static HandlerThread mPCDNThread = null;

    /**
     * 判断pcdn是否经开始
     */
    public static boolean isPcdnStarted(boolean live) {
        // Reading under the class monitor pairs with the synchronized writes made on the pcdn
        // thread, so the caller sees the latest transition.
        synchronized (ProxyP2pUtil.class) {
            if (live) {
                return STATUS.STARTED == PCDN_LIVE_STATUS;
            } else {
                return STATUS.STARTED == PCDN_VOD_STATUS;
            }
        }
    }

    /**
     * 启动pcdn
     */
    public static void startPcdn(boolean live) {
        // The live flag only decides which status is checked for an early return; the posted task
        // attempts to start both vod and live, each only if it is NOT_INITIALIZED or FAILED.
        if (isPcdnEnable()) {
            synchronized (ProxyP2pUtil.class) {
                if (live) {
                    if (PCDN_LIVE_STATUS == STATUS.STARTING || PCDN_LIVE_STATUS == STATUS.STARTED) {
                        return;
                    }
                } else {
                    if (PCDN_VOD_STATUS == STATUS.STARTING || PCDN_VOD_STATUS == STATUS.STARTED) {
                        return;
                    }
                }
                // Thread and handler are created inside the monitor so concurrent callers do not
                // create two threads; the thread is started before getLooper is called, because a
                // HandlerThread has no looper until it runs.
                if (mPCDNThread == null) {
                    mPCDNThread = new HandlerThread("pcdn");
                    mPCDNThread.start();
                }
                if (mPCDNHandler == null) {
                    mPCDNHandler = new Handler(mPCDNThread.getLooper());
                }
            }
            mPCDNHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean startVod = false;
                    // The check and the move to STARTING happen together under the monitor, so the
                    // same mode cannot be started twice when two tasks are queued.
                    synchronized (ProxyP2pUtil.class) {
                        if (PCDN_VOD_STATUS == STATUS.NOT_INITIALIZED || PCDN_VOD_STATUS == STATUS.FAILED) {
                            PCDN_VOD_STATUS = STATUS.STARTING;
                            startVod = true;
                        }
                    }
                    if (startVod) {
                        try {
                            // A normal return counts as success whatever r holds; r is only
                            // logged. Only a thrown Throwable marks the mode FAILED, which lets a
                            // later startPcdn call retry it.
                            int r = g.a(ProxyConfig.sContext.getApplicationContext(), "vod", "YOUR_PCDN_KEY", null, null, null);
                            synchronized (ProxyP2pUtil.class) {
                                PCDN_VOD_STATUS = STATUS.STARTED;
                            }
                            if (PLg.isEnable())
                                PLg.w(TAG, "PCDNManager.start=" + r);
                        } catch (Throwable e) {
                            synchronized (ProxyP2pUtil.class) {
                                PCDN_VOD_STATUS = STATUS.FAILED;
                            }
                            PLg.e(TAG, "ERROR start pcdn", e);
                        }
                    }
                    // Live is handled after vod in the same task, so a slow vod start delays the
                    // live start; a failure in one does not stop the other.
                    boolean startLive = false;
                    synchronized (ProxyP2pUtil.class) {
                        if (PCDN_LIVE_STATUS == STATUS.NOT_INITIALIZED || PCDN_LIVE_STATUS == STATUS.FAILED) {
                            PCDN_LIVE_STATUS = STATUS.STARTING;
                            startLive = true;
                        }
                    }
                    if (startLive) {
                        try {
                            int r = g.a(ProxyConfig.sContext.getApplicationContext(), "live", "YOUR_PCDN_KEY", null, null, null);
                            synchronized (ProxyP2pUtil.class) {
                                PCDN_LIVE_STATUS = STATUS.STARTED;
                            }
                            if (PLg.isEnable())
                                PLg.w(TAG, "PCDNManager.start live=" + r);
                        } catch (Throwable e) {
                            synchronized (ProxyP2pUtil.class) {
                                PCDN_LIVE_STATUS = STATUS.FAILED;
                            }
                            PLg.e(TAG, "ERROR start pcdn live", e);
                        }
                    }
                }
            });
        }
    }


    /**
     * PP2P start state; startPp2p sets it to STARTING before its task runs, and the task leaves it
     * at STARTED or FAILED.
     */
    private static STATUS PP2P_STATUS = STATUS.NOT_INITIALIZED;
    /**
     * 判断点播P2P是否经开始
     */
    public static boolean isPp2pStarted() {
        synchronized (ProxyP2pUtil.class) {
            return STATUS.STARTED == PP2P_STATUS;
        }
    }

    /**
     * Consulted only when isPp2pEnable is true. SysProp and cloud config store 0 or 1 here, while
     * enableVodPp2pByAccs writes 3 or 2; the bit-1 test below treats both forms alike.
     */
    private static int PP2P_VOD_ENABLED = -1;

    public static boolean isVodPp2pEnable() {
        boolean ret = false;
        if (isPp2pEnable()) {
            if (PP2P_VOD_ENABLED == -1) {
                String p = SysProp.get("debug.proxy.pp2p.vod");
                if (TextUtils.isEmpty(p)) {
                    boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p.vodB",
                            true);
                    PP2P_VOD_ENABLED = value ? 1 : 0;
                } else {
                    PP2P_VOD_ENABLED = "false".equals(p) ? 0 : 1;
                }
            }
            // e.g. 3 & 1 == 1 gives enabled, and 2 & 1 == 0 gives disabled.
            ret = ((PP2P_VOD_ENABLED & 1) == 1);
        }
        return ret;
    }

    /**
     * Only 0 and 1 are ever stored, by SysProp, cloud config or enablePp2pDataByAccs, so equality
     * with 1 is enough.
     */
    private static int PP2P_FETCH_DATA = -1;

    public static boolean isPp2pDataEnable() {
        if (PP2P_FETCH_DATA == -1) {
            String p = SysProp.get("debug.proxy.pp2p.data");
            if (TextUtils.isEmpty(p)) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p.dataB",
                        true);
                PP2P_FETCH_DATA = value ? 1 : 0;
            } else {
                PP2P_FETCH_DATA = "false".equals(p) ? 0 : 1;
            }
        }
        return (PP2P_FETCH_DATA==1);
    }

    /**
     * Same 0/1 scheme as PP2P_FETCH_DATA, resolved once and changed afterwards only by
     * enableVodPp2pDataByAccs or resetConfig.
     */
    private static int PP2P_VOD_FETCH_DATA = -1;

    public static boolean isVodPp2pDataEnable() {
        if (PP2P_VOD_FETCH_DATA == -1) {
            String p = SysProp.get("debug.proxy.pp2p.data.vod");
            if (TextUtils.isEmpty(p)) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p.data.vodB",
                        true);
                PP2P_VOD_FETCH_DATA = value ? 1 : 0;
            } else {
                PP2P_VOD_FETCH_DATA = "false".equals(p) ? 0 : 1;
            }
        }
        return (PP2P_VOD_FETCH_DATA == 1);
    }


    /**
     * Same encoding as PCDN_ENABLED: 0/1 from cloud config, 2/3 from SysProp or
     * enablePp2pCacheUpload; only bit 1 is tested.
     */
    private static int PP2P_CACHE_UPLOAD_DATA = -1;

    public static boolean isPp2pCacheUploadEnable() {
        if (PP2P_CACHE_UPLOAD_DATA == -1) {
            String p = SysProp.get("debug.proxy.pp2p.cache.upload");
            if (TextUtils.isEmpty(p)) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p.cache.uploadB",
                        true);
                PP2P_CACHE_UPLOAD_DATA = value ? 1 : 0;
            } else {
                PP2P_CACHE_UPLOAD_DATA = "false".equals(p) ? 2 : 3;
            }
        }
        return (PP2P_CACHE_UPLOAD_DATA & 1) == 1;
    }
    /**
     * Holds "true" or "false" from the one-time memory check; the empty string means the check has
     * not run yet.
     */
    private static String PP2P_CACHE_MEMEORY_LEVEL = "";

    /**
     * Returns true when this device should have its P2P cache closed for low memory. The real
     * check runs once and its answer is reused; resetConfig does not clear it.
     */
    public static boolean getSystemMemOrangeConfigClose() {
        if (TextUtils.isEmpty(PP2P_CACHE_MEMEORY_LEVEL)) { //不为空，证明获取过一次内存了，就不在获取
            PP2P_CACHE_MEMEORY_LEVEL = String.valueOf(getSystemMemOrangeConfigCloseReal());
        }
        return "true".equals(PP2P_CACHE_MEMEORY_LEVEL) ? true : false;
    }

    //判断当前机器的内存是否需要关闭P2P缓存
    private static boolean getSystemMemOrangeConfigCloseReal() {
        // Expects a value of the form ttidRegex,level,switch. Returns true only when the regex
        // matches the whole ttid, the switch is exactly "true" and the device memory level is at
        // most the configured level. Example: "abc.*,3,true" with ttid "abc9" and level 2 gives
        // true; the same input with level 4 gives false.
        boolean ret = false;

        try {
            //获取配置
            String orangeValue = "";
            String p = SysProp.get("debug.proxy.pp2p.cache.mlvl");
            if (TextUtils.isEmpty(p)) {
                orangeValue = CloudConfigWrapper.getConfigValue("sysplayer.debug.proxy.pp2p.cache.memory.level","10008172,0,true");
            } else {
                orangeValue = p;
            }

            // An empty value, which can only come from cloud config because a non-empty SysProp is
            // used as is, means no restriction.
            if (TextUtils.isEmpty(orangeValue)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "getSystemMemOrangeConfigClose val is null.");
                }
                return ret;
            }

            // split drops trailing empty strings, so a value such as "abc,3," yields two parts and
            // is rejected by the length check.
            String[] strArray = orangeValue.split(",");
            if (strArray != null && strArray.length == 3) {
                String orangeTtid = strArray[0]; //ttid
                int orangeLevel = ProxyUtils.strToInt(strArray[1], 0);//等级
                String orangeAbility = strArray[2];//开关

                //获取机器的等级
                int level = RuntimeConfig.getMemoryLevel();
                // An empty regex part, as in ",3,true", also means no restriction.
                if (TextUtils.isEmpty(orangeTtid)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "getSystemMemOrangeConfigClose orangeTtid is null.");
                    }
                    return ret;
                }
                //匹配ttid
                String ttid = getTTid();
                if (TextUtils.isEmpty(ttid)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "getSystemMemOrangeConfigClose ttid is null.");
                    }
                    return ret;
                }
                // Pattern.matches compiles orangeTtid as a regex and requires it to match the
                // entire ttid; a malformed regex throws, which the catch below turns into false.
                boolean ttidMatchResult = Pattern.matches(orangeTtid, ttid);
                //开关
                boolean closeAbility = "true".equals(orangeAbility) ? true : false;
                //判断内存是否满足
                boolean memoryLvl = (level <= orangeLevel) ? true : false;
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "getSystemMemOrangeConfigClose level : " + level + " ,orangeLevel : " + orangeLevel + " ,orangeAbility : " + orangeAbility + " ,orangeTtid : " + orangeTtid
                                + " ,ttid : " + ttid + " ,ttidMatch:" + ttidMatchResult + " ,closeAbility : " + closeAbility + " ,memoryLvl : " + memoryLvl);
                    }
                }
                if (ttidMatchResult && closeAbility && memoryLvl) {
                    ret = true;
                }
            } else {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "getSystemMemOrangeConfigClose val length no 3.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Writes the pinned form, 3 or 2, overriding any SysProp or cloud value until resetConfig sets
     * -1 again.
     */
    public static void enablePp2pCacheUpload(boolean enable) {
        PP2P_CACHE_UPLOAD_DATA = enable ? 3 : 2;
    }

    /**
     * Same encoding and pinning as PP2P_CACHE_UPLOAD_DATA.
     */
    private static int PP2P_CACHE_DOWN_DATA = -1;

    public static boolean isPp2pCacheDownEnable() {
        if (PP2P_CACHE_DOWN_DATA == -1) {
            String p = SysProp.get("debug.proxy.pp2p.cache.down");
            if (TextUtils.isEmpty(p)) {
                boolean value = CloudConfigWrapper.isEnableValue("sysplayer.debug.proxy.pp2p.cache.downB",
                        true);
                PP2P_CACHE_DOWN_DATA = value ? 1 : 0;
            } else {
                PP2P_CACHE_DOWN_DATA = "false".equals(p) ? 2 : 3;
            }
        }
        return (PP2P_CACHE_DOWN_DATA & 1) == 1;
    }

    public static void enablePp2pCacheDown(boolean enable) {
        PP2P_CACHE_DOWN_DATA = enable ? 3 : 2;
    }

    /**
     * The pinned values 3 and 2 keep a later isPcdnEnable(true) refresh from replacing this
     * override with the cloud value; enablePp2pByAccs pins PP2P_ENABLED the same way.
     */
    public static void enablePcdnByAccs(boolean enable) {
        PCDN_ENABLED = enable ? 3 : 2;
    }
    public static void enablePp2pByAccs(boolean enable) {
        PP2P_ENABLED = enable ? 3 : 2;
    }

    /**
     * Writes 3 or 2, which isVodPp2pEnable reads by bit 1 as on or off.
     */
    public static void enableVodPp2pByAccs(boolean enable) {
        PP2P_VOD_ENABLED = enable ? 3 : 2;
    }

    /**
     * Writes 1 or 0, the only values isPp2pDataEnable compares against.
     */
    public static void enablePp2pDataByAccs(boolean enable) {
        PP2P_FETCH_DATA = enable ? 1 : 0;
    }

    public static void enableVodPp2pDataByAccs(boolean enable) {
        PP2P_VOD_FETCH_DATA = enable ? 1 : 0;
    }

    /**
     * When empty, startPp2p picks a fixed tag from the app package name instead.
     */
    private static String ACCSTAG = "";

    public static void setAccsTag(String tag) {
        ACCSTAG = tag;
    }

    /**
     * Null or empty means unresolved; filled from SysProp or cloud config on first use and cleared
     * by resetConfig. "open" and "close" are keywords, and any other text is a ttid regex.
     */
    private static String ORANGE_REGION_TTID;
    /**
     * Uses the same keyword/regex scheme as ORANGE_REGION_TTID, but resetConfig does not clear it,
     * so it is resolved once.
     */
    private static String ORANGE_LOW_DISK_REGION_TTID; //低磁盘的关闭的ttid

    //命中列表的ttid会关闭P2P环境
    public static boolean isPp2pCacheTtidEnable() {
        // A regex match against LOCAL_TTID disables P2P; e.g. the value "abc.*" with LOCAL_TTID
        // "abc1" returns false. Before startPp2p has set LOCAL_TTID, the regex is matched against
        // an empty string. Errors fall through to true.
        try {
            if (TextUtils.isEmpty(ORANGE_REGION_TTID)) {
                String ttid = SysProp.get("debug.proxy.pp2p.open.ttid");
                if (TextUtils.isEmpty(ttid)) {
                    ORANGE_REGION_TTID = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.open.ttidB", "open");
                } else {
                    ORANGE_REGION_TTID = ttid;
                }
            }
            if ("open".equals(ORANGE_REGION_TTID)) {
                return true;
            } else if ("close".equals(ORANGE_REGION_TTID)) {
                return false;
            } else {
                if (Pattern.matches(ORANGE_REGION_TTID, LOCAL_TTID)) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    //命中列表的ttid会关闭P2P环境
    public static boolean checkP2PCacheLowDiskCloseByTTID() {
        // Returns true to mean close, the reverse sense of isPp2pCacheTtidEnable: "open" gives
        // false, "close" gives true, and a regex match against LOCAL_TTID gives true. Errors give
        // false, leaving P2P open.
        try {
            if (TextUtils.isEmpty(ORANGE_LOW_DISK_REGION_TTID)) {
                String ttid = SysProp.get("debug.proxy.pp2p.open.ldttid");
                if (TextUtils.isEmpty(ttid)) {
                    ORANGE_LOW_DISK_REGION_TTID = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.low.disk.open.ttid", "open");
                } else {
                    ORANGE_LOW_DISK_REGION_TTID = ttid;
                }
            }
            if ("open".equals(ORANGE_LOW_DISK_REGION_TTID)) {
                return false;
            } else if ("close".equals(ORANGE_LOW_DISK_REGION_TTID)) {
                return true;
            } else {
                if (Pattern.matches(ORANGE_LOW_DISK_REGION_TTID, LOCAL_TTID)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keyword or regex for LOCAL_REGION, resolved lazily and cleared by resetConfig.
     */
    private static String ORANGE_REGION;

    //判断地区信息，是否要打开p2p缓存服务
    public static boolean isPp2pCacheRegionEnableArea() {

        // Here a regex match enables the cache; e.g. the value "east.*" with LOCAL_REGION
        // "eastern" gives true. Errors, and a region that does not match, give false.
        try {
            if (TextUtils.isEmpty(ORANGE_REGION)) {
                String region = SysProp.get("debug.proxy.pp2p.open.region");
                if (TextUtils.isEmpty(region)) {
                    ORANGE_REGION = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.open.regionB", "open");
                } else {
                    ORANGE_REGION = region;
                }
            }
            if ("open".equals(ORANGE_REGION)) {
                return true;
            } else if ("close".equals(ORANGE_REGION)) {
                return false;
            } else {
                if (Pattern.matches(ORANGE_REGION, LOCAL_REGION)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String ORANGE_REGION_ID;

    /**
     * Same rules as isPp2pCacheRegionEnableArea, matched against LOCAL_REGION_ID.
     */
    public static boolean isPp2pCacheRegionIDEnable() {
        try {
            if (TextUtils.isEmpty(ORANGE_REGION_ID)) {
                String regionID = SysProp.get("debug.proxy.pp2p.open.regionID");
                if (TextUtils.isEmpty(regionID)) {
                    ORANGE_REGION_ID = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.open.regionIDB", "open");
                } else {
                    ORANGE_REGION_ID = regionID;
                }
            }
            if ("open".equals(ORANGE_REGION_ID)) {
                return true;
            } else if ("close".equals(ORANGE_REGION_ID)) {
                return false;
            } else {
                if (Pattern.matches(ORANGE_REGION_ID, LOCAL_REGION_ID)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Area OR region ID, then AND ttid. Example: area "close" gives false and region ID "open"
     * gives true, but then a ttid regex that matches LOCAL_TTID turns the result back to false.
     */
    public static boolean isPp2pCacheRegionEnable() {
        //地区信息
        boolean isEnable = isPp2pCacheRegionEnableArea();
        //regionID信息
        if (!isEnable) {
            isEnable = isPp2pCacheRegionIDEnable();
        }
        //TTID也要必须打开,如果不满足就会关闭P2P服务
        if (isEnable) {
            isEnable = isPp2pCacheTtidEnable();
        }
        return isEnable;
    }

    /**
     * Filled from P2pManager by the startPp2p task after a successful start; both stay empty
     * strings until then.
     */
    private static String LOCAL_REGION = "";
    private static String LOCAL_REGION_ID = "";
    /**
     * Set from getTTid after every start attempt, successful or not.
     */
    private static String LOCAL_TTID = "";

    /**
     * Cached ttid; an empty or null result is not treated as cached, so the lookup repeats on the
     * next call.
     */
    private static String TTIDVALUE = "";

    /**
     * Looks in the default SharedPreferences first, then falls back to the UtWrapper public
     * params. An exception from either lookup is printed and leaves the ttid empty for this call.
     */
    public static String getTTid() {
        if (TextUtils.isEmpty(TTIDVALUE)) {
            String ttid = "";
            try {
                SharedPreferences pref0 = PreferenceManager.getDefaultSharedPreferences(ProxyConfig.sContext);
                ttid = pref0.getString("ttid", "");
                if (TextUtils.isEmpty(ttid)) {
                    ttid = UtWrapper.UtPublic.getParams().get("ttid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TTIDVALUE = ttid;
        }
        return TTIDVALUE;
    }

    /**
     * 启动P2P
     */
    public static void startPp2p(final boolean async) {
        if(PLg.isEnable()) {
            PLg.d(TAG, "startPp2p !isPp2pEnable() ="+!isPp2pEnable()+"; !P2pManager.getInstance().available() "+!P2pManager.getInstance().available());
        }
        // Nothing happens unless P2P is enabled and P2pManager reports itself available.
        if (isPp2pEnable() && P2pManager.getInstance().available()) {
            synchronized (ProxyP2pUtil.class) {
                // Claiming STARTING inside the monitor makes this check-and-set atomic, so a
                // second caller returns while a start is running or done; FAILED lets a later call
                // retry.
                if ((PP2P_STATUS == STATUS.STARTING) || (PP2P_STATUS == STATUS.STARTED)) {
                    if(PLg.isEnable()) {
                        PLg.d(TAG, "startPp2p PP2P_STATUS =" + PP2P_STATUS);
                    }
                    return;
                }
                PP2P_STATUS = STATUS.STARTING;
            }
            Runnable startTask = new Runnable() {
                @Override
                public void run() {
                    /**
                     * 获取最新的配置信息 如果支持 就打开
                     */
                    HashMap<String, String> configs = new HashMap<String, String>();
                    // The full cloud config map is handed to P2pManager before start is called.
                    CloudConfigWrapper.getConfigValues(configs);
                    P2pManager.getInstance().setConfigs(configs);
                    // The callback adds the two pk_extra keys to the map it is given and sends it;
                    // a null map is replaced by an empty one, and every error is swallowed.
                    P2pManager.getInstance().setMonitorCallback(new IP2p.IMonitorCallback() {
                        @Override
                        public void commit(HashMap<String, String> data) {
                            try {
                                if (data == null) {
                                    data = new HashMap<String, String>();
                                }
                                data.put("pk_extra", "99801");
                                data.put("99801", "ProxyConst.PROXY_EXTRA_P2P_PP2P_MONITOR");
                                UtWrapper.UtManager.sendCustomerEvent("ott_player_ts_proxy_statics", data);
                            } catch (Throwable e) {
                            }
                        }
                    });
                    P2pManager.getInstance().setAppInfoCallback(new IP2p.IAppInfoCallback() {
                        @Override
                        public HashMap<String, String> getAppInfo() {
                            HashMap<String, String> data = new HashMap<String, String>();
                            try {
                                // Each flag is normalized to "1" or "0"; a missing or null param,
                                // or any value other than "1", gives "0".
                                String isVip = "1".equals(UtWrapper.UtPublic.getParams().get("isVip")) ? "1" : "0";
                                String isLogin = "1".equals(UtWrapper.UtPublic.getParams().get("isLogin")) ? "1" : "0";
                                String ish265 = "1".equals(UtWrapper.UtPublic.getParams().get("isH265")) ? "1" : "0";

                                data.put("vip", isVip);
                                data.put("login", isLogin);
                                data.put("h265", ish265);
                                // tsCount is the public static counter declared at the end of this
                                // class, read here without synchronization.
                                data.put("speed", String.valueOf(TsMemoryManager.getHistorySpeed()));
                                data.put("alive_count", String.valueOf(P2PUpload.getUploadDeviceCount()));
                                data.put("ttid", UtWrapper.UtPublic.getParams().get("ttid"));
                                data.put("yk_pid", UtWrapper.UtPublic.getParams().get("pid"));
                                data.put("ts_count",String.valueOf(tsCount));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return data;
                        }
                    });
                    //private p2p support
                    for (int i = 1; i <= 3; i++) {
                        String mTag = ACCSTAG;
                        if (TextUtils.isEmpty(mTag)) {
                            String pkg = ProxyConfig.sContext.getPackageName();
                            if ("com.youku.phone".equals(pkg)) {
                                mTag = "YOUR_ACCS_APP_KEY_1";
                            } else if ("com.cibn.tv".equals(pkg)) {
                                mTag = "YOUR_ACCS_APP_KEY_2";
                            } else if ("com.yunos.tv.tordatia.boutique".equals(pkg)) {
                                mTag = "YOUR_ACCS_APP_KEY_3";
                            } else if ("com.youku.taitan.tv".equals(pkg)) {
                                mTag = "YOUR_ACCS_APP_KEY_4";
                            } else if ("com.wasukumiao.tv".equals(pkg)) {
                                mTag = "YOUR_ACCS_APP_KEY_5";
                            } else {
                                // An unknown package with no ACCS tag ends the loop at once, and
                                // the status is then set to FAILED below.
                                PLg.e(TAG, "error start private p2p: no accs tag");
                                break;
                            }
                        }
                        try {
                            // Only a return value of 0 counts as success; any other value or an
                            // exception moves on to the next attempt.
                            int ret0 = P2pManager.getInstance().start(ProxyConfig.sContext.getApplicationContext(), mTag);
                            synchronized (ProxyP2pUtil.class) {
                                if (ret0 == 0) {
                                    PP2P_STATUS = STATUS.STARTED;
                                }
                            }
                            if(PLg.isEnable()) {
                                PLg.d(TAG, "startPp2p private p2p result=" + ret0 + "; try=" + i);
                            }
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("startResult", String.valueOf(ret0));
                            // The event name carries the raw PP2P_ENABLED code, e.g. "start_1"
                            // when enabled by cloud config or "start_3" when pinned on.
                            commitPp2pEvent("start_" + PP2P_ENABLED, map);
                            LOCAL_TTID = ProxyP2pUtil.getTTid();
                            if (PP2P_STATUS == STATUS.STARTED) {
                                //获取ACCS配置的地域信息
                                LOCAL_REGION = P2pManager.getInstance().getValue("region_name");
                                LOCAL_REGION_ID = P2pManager.getInstance().getValue("region_id");
                                if (ProxyInnerConfig.DEBUG) {
                                    if(PLg.isEnable()) {
                                        PLg.d(TAG, "startPp2p private p2p LOCAL_REGION =" + LOCAL_REGION + " ,LOCAL_REGION_ID : " + LOCAL_REGION_ID + " ,LOCAL_TTID : " + LOCAL_TTID);
                                    }
                                }
                                break;
                            }
                        } catch (Throwable e) {
                            PLg.e(TAG, "startPp2p error start private p2p", e);
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (Throwable e) {
                        }
                    }

                    // Turning a leftover STARTING into FAILED lets a later startPp2p call try
                    // again.
                    synchronized (ProxyP2pUtil.class) {
                        if (PP2P_STATUS != STATUS.STARTED) {
                            PP2P_STATUS = STATUS.FAILED;
                        }
                    }

                }
            };
            // With async false, the caller's thread runs every attempt and does the sleeping
            // itself.
            if (async) {
                ThreadPool.execute(startTask);
            } else {
                startTask.run();
            }
        }
    }

    /**
     * 是否在测试中
     */
    public static boolean isCloudTest() {
        // Returns true unconditionally, so startPp2pTest without a map takes its values from cloud
        // config.
        return true;
    }

    /**
     * 根据配置，启动测试线程
     */
    public static void startPp2pTest() {
        startPp2pTest(null);
    }

    /**
     * Test parameters come from testMap when one is given, otherwise from cloud config when
     * isCloudTest holds, otherwise from the SysProp "debug.proxy.pp2p.test" in the form
     * key,start,duration[,divider]. Parse errors are swallowed and keep whatever was assigned
     * before the failure, e.g. a key with start and duration left at 0, and the delegate then
     * skips the run because time 0 is in the past.
     */
    public static void startPp2pTest(Map<String, String> testMap) {
        if (isPp2pEnable()) {
            String testkey = "";
            long teststart = 0;
            long testdura = 0;
            // The stored divider serves as the default, so a missing carton value keeps it
            // unchanged.
            int cartondivider = ProxyP2pTest.getCartonDivider();
            if (testMap != null) {
                try {
                    testkey = testMap.get("proxy.pp2p.testkey");
                    teststart = Long.parseLong(testMap.get("proxy.pp2p.test.start"));
                    testdura = Long.parseLong(testMap.get("proxy.pp2p.test.duration"));
                    String tmpcartondivider = testMap.get("proxy.pp2p.test.carton");
                    if (!TextUtils.isEmpty(tmpcartondivider)) {
                        cartondivider = Integer.parseInt(tmpcartondivider);
                    }
                } catch (Throwable e) {
                }
            } else {
                if (isCloudTest()) {
                    try {
                        testkey = CloudConfigWrapper.getConfigValue("proxy.pp2p.testkey", "");
                        teststart = Long.parseLong(CloudConfigWrapper.getConfigValue("proxy.pp2p.test.start", "0"));
                        testdura = Long.parseLong(CloudConfigWrapper.getConfigValue("proxy.pp2p.test.duration", "0"));
                        cartondivider = Integer.parseInt(CloudConfigWrapper.getConfigValue("proxy.pp2p.test.carton", String.valueOf(cartondivider)));
                    } catch (Throwable e) {
                    }
                } else {
                    String debugstr = SysProp.get("debug.proxy.pp2p.test", "");
                    // Example: "k1,1000,60000,4" sets key k1, start 1000, duration 60000 and
                    // divider 4; fewer than three fields leaves every default in place.
                    String[] fields = debugstr.split(",");
                    if (fields.length >= 3) {
                        testkey = fields[0];
                        try {
                            teststart = Long.parseLong(fields[1]);
                            testdura = Long.parseLong(fields[2]);
                            if (fields.length >= 4) {
                                cartondivider = Integer.parseInt(fields[3]);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            // The divider is stored even when the run below is skipped.
            ProxyP2pTest.setCartonDivider(cartondivider);
            startPp2pTest(testkey, teststart, testdura, false, false);
        }
    }

    /**
     * Durations are capped at 36,000,000 ms, ten hours. A run starts only while the current time
     * is at most start plus three quarters of the duration; e.g. start 1,000,000 and duration
     * 400,000 allow starting until 1,300,000.
     */
    public static void startPp2pTest(String testkey, long teststart, long testdura, boolean issuperpeertest, boolean issuperhighspeed) {
        if (isPp2pEnable()) {
            if (testdura > 36000000L) {
                testdura = 36000000L;
            }
            if (teststart + (testdura * 3 / 4) >= System.currentTimeMillis()) { // 超过3/4时间就不启动了
                try {
                    // A super-peer test runs only when the "super_peer" SharedPreferences holds
                    // is_super true; an error while reading it also cancels the run.
                    if (issuperpeertest) {
                        //超grade只能超级peer用;
                        boolean issuper = ProxyConfig.sContext.getSharedPreferences("super_peer",Context.MODE_PRIVATE).getBoolean("is_super", false);
                        if (!issuper) {
                            if(PLg.isEnable()) {
                                PLg.d(TAG, "not a super peer");
                            }
                            return;
                        }
                    }
                } catch (Throwable e) {
                    PLg.e(TAG, "not a super peer", e);
                    return;
                }
                // An empty key is replaced by "pp2p_test_abcdefg_" plus the start time, e.g. start
                // 1000 gives "pp2p_test_abcdefg_1000".
                ProxyP2pTest.startTest(TextUtils.isEmpty(testkey) ? ("pp2p_test_abcdefg_" + teststart) : testkey, teststart, testdura, issuperpeertest, issuperhighspeed);
            }
        }
    }

    /**
     * 提交p2p相关的事件
     */
    public static void commitPp2pEvent(String eventName, HashMap<String, String> map) {
        // Copies the caller's entries into a fresh map after the two pk_extra entries, so caller
        // keys with the same names override them, and later changes to the caller's map do not
        // reach the event. Sending happens on UserTrackThread, not on the calling thread.
        try {
            final HashMap<String, String> data = new HashMap<String, String>();
            data.put("pk_extra", "100000");
            data.put("100000", "ProxyInnerConfig.INNER_EXTRA_PP2P_EVENT");
            data.put("eventname", eventName);
            if (map != null) {
                data.putAll(map);
            }
            Runnable run0 = new Runnable() {
                @Override
                public void run() {
                    UtWrapper.UtManager.sendCustomerEvent("ott_player_ts_proxy_statics", data);
                }
            };
            UserTrackThread.getIntance().commit(run0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //VPM方式上报
    public static void sendP2PCacheEventVPM(final ErrorCode errorCode, final String exInfo, final HashMap<String, String> args) {
        // String.valueOf stores the ErrorCode's string form, or "null" for a null code. The
        // caller's args are copied afterwards and may overwrite ts_proxy_type or ts_proxy_extra;
        // the VPM send runs on UserTrackThread.
        try {
            final HashMap<String, String> data = new HashMap<String, String>();
            data.put("ts_proxy_type", String.valueOf(errorCode));
            data.put("ts_proxy_extra", exInfo);
            if (args != null) {
                data.putAll(args);
            }
            Runnable run0 = new Runnable() {
                @Override
                public void run() {
                    UtWrapper.VpmLogManager.sendP2PCacheValue("ott_player_ts_proxy_statics_vpm", data);
                }
            };
            UserTrackThread.getIntance().commit(run0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like sendP2PCacheEventVPM, but adds pp2p_cache_is_playing, computed when this method
     * is called rather than when the event is sent, and uses the customer-event path.
     */
    public static void sendP2PCacheEvent(final ErrorCode errorCode, final String exInfo, final HashMap<String, String> args) {
        try {
            final HashMap<String, String> data = new HashMap<String, String>();
            //增加区分是否为非播放时间内的UT上报
            final String isPlaying = P2PProxyCacheUtils.getIsPlaying() ? "1" : "0";
            data.put("ts_proxy_type", String.valueOf(errorCode));
            data.put("ts_proxy_extra", exInfo);
            data.put("pp2p_cache_is_playing", isPlaying);
            if (args != null) {
                data.putAll(args);
            }
            if (ProxyInnerConfig.P2P_DEBUG_UT_LOG) {
                if(PLg.isEnable()) {
                    PLg.d(TAG, "sendP2PCacheEvent : args : " + args);
                }
            }
            Runnable run0 = new Runnable() {
                @Override
                public void run() {
                    UtWrapper.UtManager.sendCustomerEvent("ott_player_ts_proxy_statics", data);
                }
            };
            UserTrackThread.getIntance().commit(run0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 在pcdn线程中转换地址，调用方最多等待2秒
    private static class getPCDNAddrRunnable implements Runnable {
        /**
         * oldUrl and live are set before the runnable is posted; newUrl and finished are handed
         * back to the waiting caller through this object's monitor.
         */
        String oldUrl = null;
        boolean live = false;
        String newUrl = null;
        boolean finished = false;

        getPCDNAddrRunnable(String url, boolean live) {
            oldUrl = url;
            this.live = live;
        }

        @Override
        public void run() {
            // newUrl is written before the synchronized block; releasing the monitor after setting
            // finished makes it visible to the caller when it re-acquires the monitor.
            newUrl = g.a(live ? "live" : "vod", oldUrl);
            synchronized (this) {
                finished = true;
                // notify wakes the single caller waiting in getPCDNAddr; if that caller has not
                // begun waiting yet, it sees finished true and skips the wait.
                notify();
            }
        }
    }

    /**
     * Returns the input URL unchanged when there is no PCDN thread, the URL is null or starts with
     * the loopback prefix checked here, or the requested mode has not started. Otherwise the
     * conversion runs on the pcdn thread, queued behind any pending start task, and the caller
     * waits at most 2000 ms.
     */
    public static String getPCDNAddr(String url, boolean live) {
        if (mPCDNHandler == null || url == null || url.startsWith("http://127.0.0.1/") || (live ? (PCDN_LIVE_STATUS != STATUS.STARTED) : (PCDN_VOD_STATUS != STATUS.STARTED))) {
            return url;
        }
        long begin = System.currentTimeMillis();
        getPCDNAddrRunnable r = new getPCDNAddrRunnable(url, live);
        mPCDNHandler.post(r);
        synchronized (r) {
            // Checking finished first avoids a full 2000 ms wait when the runnable completed
            // before this block took the monitor.
            if (!r.finished) {
                try {
                    r.wait(2000);
                } catch (Throwable ex) {
                }
            }
            // On timeout or a null result the original URL is kept; the runnable may still finish
            // later, and its result is then discarded.
            if (r.finished && r.newUrl != null) {
                url = r.newUrl;
            }
        }
        long end = System.currentTimeMillis();
        if(PLg.isEnable()) {
            PLg.v(TAG, "getPCDNAddr cost " + (end - begin) + "ms, result=" + r.finished + "|" + url);
        }
        return url;
    }

    /**
     * Start state of one engine mode. The start methods treat FAILED like NOT_INITIALIZED, so a
     * failed start can be retried.
     */
    public enum STATUS {
        //未初始化
        NOT_INITIALIZED,
        //初始化中
        STARTING,
        //已启动
        STARTED,
        //已初始化且失败
        FAILED
    }

    /**
     * 复位运行期间可修改的配置
     */
    public static void resetConfig() {
        // Setting -1 makes each switch re-resolve from SysProp and cloud config on its next read,
        // which drops any ACCS override. Start states, the cached ttid, the memory check, the
        // low-disk ttid rule and the close-window values stay as they are.
        PCDN_ENABLED = -1;
        PP2P_ENABLED = -1;
        PP2P_VOD_ENABLED = -1;
        PP2P_FETCH_DATA = -1;
        PP2P_VOD_FETCH_DATA = -1;
        PP2P_CACHE_UPLOAD_DATA = -1;
        PP2P_CACHE_DOWN_DATA = -1;
        //p2p cache关闭条件-地区
        ORANGE_REGION = "";
        //p2p cache关闭条件-四级地区编码
        ORANGE_REGION_ID = "";
        //p2p cache关闭条件-ttid
        ORANGE_REGION_TTID = "";
    }
    //判断云端是否禁止需要P2P缓存服务
    public static boolean checkP2PCacheCloseByOrange() {

        // The window values are fetched from cloud config once and cached. The cache is keyed on
        // the interval being non-empty, and the interval's default "10" keeps it non-empty, so
        // even empty start and end values stay cached; resetConfig does not clear them.
        try {

            //判断时间是否在时间内
            long currentTime = System.currentTimeMillis();
            //云端p2p关闭时间段-开始
            String p2pStart = null;
            //云端p2p关闭时间段-结束
            String p2pEnd = null;
            //云端p2p关闭时间偏移量
            String p2pInterval = null;
            //是否为空
            if (TextUtils.isEmpty(PROXY_CACHE_CLOSE_BY_ORG_INTER)) {
                p2pStart = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.close.starttime", "");
                p2pEnd = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.close.endtime", "");
                p2pInterval = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.close.endInterval", "10");
                PROXY_CACHE_CLOSE_BY_ORG_START = p2pStart;
                PROXY_CACHE_CLOSE_BY_ORG_END = p2pEnd;
                PROXY_CACHE_CLOSE_BY_ORG_INTER = p2pInterval;
            } else {//不为空，就直接使用，不每次的去获取
                p2pStart = PROXY_CACHE_CLOSE_BY_ORG_START;
                p2pEnd = PROXY_CACHE_CLOSE_BY_ORG_END;
                p2pInterval = PROXY_CACHE_CLOSE_BY_ORG_INTER;
            }

            // Without both ends of a window, nothing is closed.
            if (TextUtils.isEmpty(p2pStart) || TextUtils.isEmpty(p2pEnd)) {
                if (ProxyInnerConfig.P2P_DEBUG) {
                    if(PLg.isEnable()) {
                        PLg.d(TAG, "checkP2PCacheCloseByOrange p2pStart or p2pEnd is null.");
                    }
                }
                return false;
            }
            boolean isClose = false;
            // Times are parsed with P2P_CACHE_TIME_FORMAT in the device's default time zone; a
            // parse error is caught below and yields false.
            SimpleDateFormat sdf = new SimpleDateFormat(P2P_CACHE_TIME_FORMAT);
            long start = sdf.parse(p2pStart).getTime();
            long end = sdf.parse(p2pEnd).getTime();
            // The end is pushed back by a random 0 to interval*60-1 seconds, reseeded from the
            // clock on each call. With interval "10", nextInt(600) adds up to 599 s, so an end at
            // 12:00:00 becomes somewhere between 12:00:00 and 12:09:59. An interval of 0 or less
            // makes nextInt throw, which also ends in false.
            long durEnd = end + (new Random(System.currentTimeMillis()).nextInt(ProxyUtils.strToInt(p2pInterval, 10) * 60) * 1000);//偏移量
            // Close when start <= now <= shifted end and the window is not inverted.
            if (currentTime >= start && currentTime <= durEnd && start < durEnd) {
                isClose = true;
            }
            if (ProxyInnerConfig.P2P_DEBUG) {
                if(PLg.isEnable()) {
                    PLg.d(TAG, "checkP2PCacheCloseByOrange orange p2pStart : " + p2pStart + " ,orange p2pEnd : " + p2pEnd + " ,start : " + start + " ,end :" + durEnd + " ,currentTime : " + currentTime + " result : " + isClose);
                }
            }
            // Dates before the epoch give negative millis, and this check then keeps such a window
            // from closing anything.
            if (start > 0 && durEnd > 0) {
                //在时间段内
                if (isClose) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "checkP2PCacheCloseByOrange Exception : " + e.getMessage());
        }
        return false;
    }
    /**
     * Cached copies of the three cloud values read by checkP2PCacheCloseByOrange.
     */
    private static String PROXY_CACHE_CLOSE_BY_ORG_START = "";
    private static String PROXY_CACHE_CLOSE_BY_ORG_END = "";
    private static String PROXY_CACHE_CLOSE_BY_ORG_INTER = "";
    private static String P2P_CACHE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Public counter reported as ts_count by the P2P app-info callback; this class only reads it.
     */
    public static int tsCount = 0;

    /**
     * Read on every call with no caching; any value other than exactly "false", including an empty
     * cloud value, allows the load.
     */
    public static boolean isStartLoadPP2PVod(){
        String p = SysProp.get("debug.proxy.pp2p.vod.sload");
        if (TextUtils.isEmpty(p)) {
            p = CloudConfigWrapper.getConfigValue("sysplayer.debug.proxy.pp2p.vod.startload", "true");
        }
        return !"false".equals(p);
    }
}
