/*
 * Runs the background P2P cache schedule on one Handler bound to the main looper, keyed by four
 * message codes. startTimer clears the cache on a pool thread and posts message 1 after a
 * configurable delay. Message 1 or 4 runs onReceiveStartUp: it clears the cache, registers the
 * system broadcast receiver, schedules message 3 via runStartA, then loads local files through
 * onReceiveActionStartUp, which starts the message 2 publish loop. Message 3 decides, from
 * busy/idle and playback state, whether to start caching, and reschedules itself. Any failed check
 * calls unRegister and stopRemind, which drop every pending message and reset hasInit so
 * startTimer can begin a new cycle. The fields are shared between main-thread message handling and
 * P2PThreadPool tasks.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

/**
 * Singleton created through a holder class; the schedule state below belongs to that one instance.
 */
public class P2PFetchTimer {
    private static final String TAG = "pp2pcache_P2PFetchTimer";

    private Context mContext;
    /**
     * Starts with ACTION_SHUTDOWN only; registerShutDownBroadCastReceiver adds the screen,
     * dreaming and package actions to this same instance before registering it.
     */
    private IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
    /**
     * Kept as an int, so interval math using it stays in int: the largest product used, 24 *
     * HOUR_MILLIS = 86,400,000, still fits.
     */
    private static final int HOUR_MILLIS = 3600000; //1 hour  60*60*1000
    /**
     * Guards startTimer against scheduling a second startup; only stopRemind sets it back to
     * false.
     */
    private boolean hasInit = false;

    /**
     * The holder class is loaded on the first call, and the JVM's class initialization makes that
     * single creation thread-safe.
     */
    public static P2PFetchTimer getInstance() {
        return ClassHolder.inStance;
    }

    private static class ClassHolder {
        private static P2PFetchTimer inStance = new P2PFetchTimer();
    }

    /**
     * Publish-loop period in minutes, written by runStartTimerInterval2Hour and reused by
     * onReceiveAction2Hour; a value of zero or less stops the loop from rescheduling.
     */
    private int mPollingTimer; //单位m

    /**
     * Keeps the application context rather than the caller's, and falls back to
     * ProxyConfig.sContext on null; isInit retries that fallback later if it was still null here.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.mContext = context.getApplicationContext();
        } else {
            this.mContext = ProxyConfig.sContext;
        }
    }

    //启动时调用
    public void startTimer() {
        // With no P2P network, nothing is scheduled and hasInit stays false, so a later call can
        // still start the cycle.
        if (NetworkStateUtils.getPP2PNetEnable()) { //网络可用时
            if (!hasInit) { //防止重复初始化
                // Set before the pool task is queued, so a second call made while the task is
                // still pending is already rejected.
                hasInit = true;
                P2PThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        P2PProxyCacheUtils.clearAllCache(false);
                        runStartTimerStartUp();
                    }
                });
            }
        } else {
            if (PLg.isEnable()) {
                PLg.d(TAG, " startTimer no network");
            }
        }
    }

    //accs start pp2p cache
    public void accsStartP2PCache() {
        // Entry point with no network or hasInit check; it starts caching directly and reports
        // start type "2".
        startP2PCacheThread(true);
    }

    /**
     * Returns true once a context is available, taking ProxyConfig.sContext lazily if setContext
     * was never called or got null.
     */
    private boolean isInit() {
        if (mContext == null) {
            mContext = ProxyConfig.sContext;
        }
        return mContext != null;
    }

    /**
     * The receiver is registered before runStartA so that every failure path in runStartA can undo
     * the registration through unRegister.
     */
    private void runStartAB() {
        if (PLg.isEnable()) {
            PLg.d(TAG, "runStartAB");
        }
        registerShutDownBroadCastReceiver();
        runStartA();
    }

    /**
     * Confirms the engine and region are enabled, then arms the first message 3 cache poll one
     * minute out. Every path other than the enabled one sets exception, so the finally block
     * unregisters the receiver and clears all scheduled messages.
     */
    private void runStartA() {
        boolean exception = false;
        try {
            if (isInit()) {
                if (P2PProxyCacheUtils.isForceStop()) {
                    exception = true;
                    PLg.e(TAG, "runStartA isForceStop, true.");
                } else {
                    // When checkTordatiaIsExist reports true, the whole cache schedule is torn
                    // down rather than started.
                    if (!P2PProxyCacheUtils.checkTordatiaIsExist()) {
                        ProxyP2pUtil.startPp2p(false); //启动P2P引擎
                        boolean pp2pCacheIsEnable = ProxyP2pUtil.isPp2pEnable();
                        boolean isRegion = ProxyP2pUtil.isPp2pCacheRegionEnable();
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "runStartA pp2pCacheIsEnable : " + pp2pCacheIsEnable
                                    + " ,isRegion : " + isRegion);
                        }

                        HashMap<String, String> dataMap = new HashMap<>();
                        StringBuilder extraMap = new StringBuilder();
                        if (pp2pCacheIsEnable && isRegion) {
                            if (mHandler != null) {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "runStartA hour  : ");
                                }
                                // Removing first keeps at most one pending message 3, so repeated
                                // startups do not stack cache polls.
                                mHandler.removeMessages(3);
                                mHandler.sendEmptyMessageDelayed(3, 60 * 1000);
                            }

                            extraMap.append("startType:" + "1");
                        } else {
                            // The 99850 event is still sent below with startType 0, but the
                            // schedule is then torn down in finally.
                            exception = true;
                            extraMap.append("startType:" + "0");
                        }

                        dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
                        dataMap.put("pp2p_cache_start_info", extraMap.toString());
                        ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99850", dataMap);

                    } else {
                        exception = true;
                        PLg.e(TAG, "runStartA cibn package, tordatia is Exist, no cache.");
                    }
                }
            } else {
                exception = true;
                PLg.e(TAG, "runStartA mContext is null,clear.");
            }
        } catch (Exception e) {
            exception = true;
            e.printStackTrace();
            HashMap<String, String> dataMap = new HashMap<>();
            StringBuilder extraMap = new StringBuilder();
            extraMap.append("exception:" + e.getMessage());
            extraMap.append("startType:" + "2");
            dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            dataMap.put("pp2p_cache_start_info", extraMap.toString());
            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99863", dataMap);
        } finally {
            if (exception) {
                unRegister();
                stopRemind();
            }
        }
    }

    //广播接收 发生改变
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Calls unRegister first so a restart from message 4 replaces the previous receiver instead of
     * adding another.
     */
    private void registerShutDownBroadCastReceiver() {
        try {
            if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "registerShutDownBroadCastReceiver enter");
            }
            unRegister();
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "registerShutDownBroadCastReceiver intent : " + intent.getAction());
                        }
                        onIntentReceiveAction(intent);
                    }
                }
            };
            // Screen on/off broadcasts can only be received by a receiver registered at runtime
            // like this one, which is why registration happens here.
            if (ProxyConfig.sContext != null) {
                //软件替换 卸载
                mIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                mIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                mIntentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
                mIntentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
                //息屏 亮屏
                mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
                mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                // This filter carries no data scheme, so it matches shutdown, dreaming and screen
                // broadcasts, which have no data URI.
                ProxyConfig.sContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                // Package replaced/removed broadcasts carry a package: data URI, and an
                // IntentFilter only matches such intents when it declares that scheme, so they
                // need this second filter.
                packageFilter.addDataScheme("package");
                ProxyConfig.sContext.registerReceiver(mBroadcastReceiver, packageFilter);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            PLg.e(TAG, "registerShutDownBroadCastReceiver Exception : " + e.getMessage());
        }
    }

    //延迟发送启动消息
    private void runStartTimerStartUp() {
        try {
            if (null != mHandler) {
                String delayStartup = SysProp.get("debug.proxy.pp2p.startup.delay", "");
                if (TextUtils.isEmpty(delayStartup)) {
                    delayStartup = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.startup.delay", "5");
                }
                int minute = ProxyUtils.strToInt(delayStartup, 5); //m
                mHandler.sendEmptyMessageDelayed(1, minute * 60 * 1000);
                if (PLg.isEnable()) {
                    PLg.d(TAG, "runStartTimerStartUp  interval(m) : " + minute);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the publish loop. The period comes from the debug property, then cloud config,
     * default 120 minutes, giving a message 2 delay of 7,200,000 ms. The value is stored in
     * mPollingTimer for later reschedules.
     */
    private void runStartTimerInterval2Hour() {
        try {
            if (null != mHandler) {
                String pollingTimer = SysProp.get("debug.proxy.pp2p.poll.time", "");
                if (TextUtils.isEmpty(pollingTimer)) {
                    pollingTimer = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.poll.time", "120");
                }
                mPollingTimer = ProxyUtils.strToInt(pollingTimer, 120);
                mHandler.sendEmptyMessageDelayed(2, mPollingTimer * 60 * 1000);
                if (PLg.isEnable()) {
                    PLg.i(TAG, "runStartTimerInterval2Hour  mPollingTimer(m) : " + mPollingTimer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps system events onto the schedule. Package replaced/removed and shutdown stop the engine
     * without a restart. Screen off and dreaming stopped stop it and restart at once. Screen on
     * and dreaming started stop it and restart one minute later through message 4. Each
     * non-terminal action has its own switch, where a non-empty debug property overrides cloud
     * config.
     */
    private void onIntentReceiveAction(Intent intent) {
        if (intent != null) {
            try {
                if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                        || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                        || Intent.ACTION_SHUTDOWN.equals(intent.getAction())
                        ) { //软件替换、卸载或关机
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction());
                    }
                    // No restart is scheduled here, and the handler messages that are already
                    // pending stay in place.
                    PP2PEngineMgr.getInstance().stopAll();
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    String value = SysProp.get("debug.proxy.pp2p.cache.scnoff", "");
                    if (TextUtils.isEmpty(value)) {
                        value = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.screen.off", "true");
                    }
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction()
                                + " screen.off : " + value);
                    }
                    // The comparison is case-sensitive, so "TRUE" or "1" counts as off; the
                    // defaults are true for screen off and false for dreaming stopped.
                    if ("true".equals(value)) {
                        PP2PEngineMgr.getInstance().stopAll();
                        onReceiveStartUp();
                    }
                } else if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) {
                    String value = SysProp.get("debug.pp2p.cache.dream.stop", "");
                    if (TextUtils.isEmpty(value)) {
                        value = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.dream.stop", "false");
                    }
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction()
                                + " dream.stop : " + value);
                    }
                    if ("true".equals(value)) {
                        PP2PEngineMgr.getInstance().stopAll();
                        onReceiveStartUp();
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    String value = SysProp.get("debug.proxy.pp2p.cache.scnon", "");
                    if (TextUtils.isEmpty(value)) {
                        value = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.screen.on", "true");
                    }
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction()
                                + " screen.on : " + value);
                    }
                    if ("true".equals(value)) {
                        PP2PEngineMgr.getInstance().stopAll();
                        if (null != mHandler) {
                            // Dropping a pending message 4 first means rapid screen toggles leave
                            // one restart, one minute after the last event.
                            mHandler.removeMessages(4);
                            mHandler.sendEmptyMessageDelayed(4, 60 * 1000);
                        }
                    }
                } else if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
                    String value = SysProp.get("debug.pp2p.cache.dream.start", "");
                    if (TextUtils.isEmpty(value)) {
                        value = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.dream.start", "false");
                    }
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction()
                                + " dream.start : " + value);
                    }
                    if ("true".equals(value)) {
                        PP2PEngineMgr.getInstance().stopAll();
                        if (null != mHandler) {
                            mHandler.removeMessages(4);
                            mHandler.sendEmptyMessageDelayed(4, 60 * 1000);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles message 3. In the busy period (noStartRegion), caching starts only when remoteCopy
     * is true and nothing is playing; otherwise it retries later. In the idle period it always
     * starts caching. Each path puts back exactly one message 3.
     */
    private void onReceiveActionStartCache() {
        boolean noStartRegion = P2PProxyCacheUtils.getIsNoStartRegion();
        boolean isPlaying = P2PProxyCacheUtils.getIsPlaying();
        if (PLg.isEnable()) {
            PLg.i(TAG, "onReceiveActionStartCache  enter noStartRegion : " + noStartRegion
                    + " ,isPlaying : " + isPlaying);
        }

        if (noStartRegion) { //忙时
            boolean remoteCopy = P2PProxyCacheUtils.getP2PRemoteCopy();
            if (PLg.isEnable()) {
                PLg.i(TAG, "onReceiveActionStartCache busying remoteCopy : " + remoteCopy);
            }
            if (remoteCopy && !isPlaying) {
                startP2PCacheThread(false);
                if (null != mHandler) {
                    int countOfDay = P2PProxyCacheUtils.getPollingCountWithDay();
                    // Integer division spreads the polls per day across 24 hours. For example, 3
                    // per day gives 8 hours, 5 gives 4 (not 4.8), and counts above 24 give 0,
                    // leaving only the 1–10 minute jitter.
                    int timeInterval = 24 / countOfDay;
                    if (PLg.isEnable()) {
                        PLg.i(TAG, "onReceiveActionStartCache busying poll next day intervalHour : " + timeInterval
                                + " ,countOfDay : " + countOfDay);
                    }
                    mHandler.removeMessages(3);
                    //按照一天的轮询次数，换算下间隔时间
                    mHandler.sendEmptyMessageDelayed(3, timeInterval * HOUR_MILLIS + getTimeValue());
                }
            } else { //轮询下，直到没有播放或有需求播放
                // Busy and unable to cache: the retry comes after the configured hour count plus
                // up to several random hours and minutes, so devices do not all poll at once.
                int hour = P2PProxyCacheUtils.getPollingInterval();
                if (PLg.isEnable()) {
                    PLg.i(TAG, "onReceiveActionStartCache busying hour : " + hour);
                }
                if (null != mHandler) {
                    mHandler.removeMessages(3);
                    // The 1000L makes the product a long; with 2 hours and the default random
                    // range, the delay falls between 2h and 5h59m.
                    mHandler.sendEmptyMessageDelayed(3, hour * 60 * 60 * 1000L + getRandomTimeIntervalMills());
                }
            }
        } else { //闲时
            // The idle path does not check isPlaying or remoteCopy before starting the cache.
            startP2PCacheThread(false);
            if (null != mHandler) {
                int countOfDay = P2PProxyCacheUtils.getPollingCountWithDay();
                int timeInterval = 24 / countOfDay;
                if (PLg.isEnable()) {
                    PLg.i(TAG, "onReceiveActionStartCache no busy next day intervalHour : " + timeInterval
                            + " ,countOfDay : " + countOfDay);
                }
                mHandler.removeMessages(3);
                //按照一天的轮询次数，换算下间隔时间
                mHandler.sendEmptyMessageDelayed(3, timeInterval * HOUR_MILLIS + getTimeValue());
            }
        }
    }

    /**
     * Replaces any pending message 3 with a poll after getPollingInterval hours plus 1–10 minutes
     * of jitter. For 2 hours, that is 7,200,000 ms plus 60,000–600,000 ms.
     */
    public void reSetPollingTimer() {
        int hour = P2PProxyCacheUtils.getPollingInterval();
        if (PLg.isEnable()) {
            PLg.i(TAG, "reSetPollingTimer hour : " + hour);
        }
        if (null != mHandler) {
            mHandler.removeMessages(3);
            mHandler.sendEmptyMessageDelayed(3, hour * 60 * 60 * 1000L + getTimeValue());
        }
    }

    /**
     * Handles message 2 by re-arming the loop before publishing, so the next run is scheduled
     * whatever the publish does. A forced stop or a non-positive mPollingTimer ends the loop
     * without clearing other messages.
     */
    private void onReceiveAction2Hour() {
        try {
            if (null != mHandler && mPollingTimer > 0) {
                if (!P2PProxyCacheUtils.isForceStop()) {
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2, mPollingTimer * 60 * 1000);
                    //发布文件给引擎
                    publishFileTo2HourThread();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //启动初始化
    private void onReceiveStartUp() { //先清理缓存并检查，再按条件开启2小时轮询
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                P2PProxyCacheUtils.clearAllCache(false);
                runStartAB();
                onReceiveActionStartUpThread();
            }
        });
    }

    /**
     * Publishing runs on the pool so the main-looper handler is not blocked by engine work.
     */
    private void publishFileTo2HourThread() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                P2PCacheMgr.getInstance().publishFileToEngine2Hour();
            }
        });
    }

    /**
     * Moves onReceiveActionStartUp off the pool task that called runStartAB into its own task.
     */
    private void onReceiveActionStartUpThread() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                onReceiveActionStartUp();
            }
        });
    }

    /**
     * Removes a pending message 1 so that a direct call is not followed by a second scheduled
     * startup. It requires the engine to be enabled, storage available, an existing save
     * directory, the region and upload to be enabled. It then loads the local M3U8 files into the
     * engine and starts the publish loop only if that load reports success. Any unmet condition
     * tears the schedule down.
     */
    public void onReceiveActionStartUp() {
        boolean exception = false;
        try {
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "onReceiveActionStartUp enter.");
            }
            if (null != mHandler) {
                mHandler.removeMessages(1);
            }
            if (isInit()) {
                if (P2PProxyCacheUtils.isForceStop()) {
                    exception = true;
                    PLg.e(TAG, "onReceiveActionStartUp isForceStop is true.");
                } else {
                    if (!P2PProxyCacheUtils.checkTordatiaIsExist()) {

                        ProxyP2pUtil.startPp2p(false); //启动引擎
                        File saveDir = StorageUtils.getIndividualCacheDirectory(mContext);
                        boolean pp2pCacheIsEnable = ProxyP2pUtil.isPp2pEnable();

                        boolean isAvailable = P2PDiskUsage.checkAvailableStorage(saveDir);
                        // A null directory counts as invalid, so exists() is never called on null.
                        boolean isValid = saveDir != null && saveDir.exists();
                        boolean isRegionb = ProxyP2pUtil.isPp2pCacheRegionEnable();
                        boolean isUploadEnalbe = ProxyP2pUtil.isPp2pCacheUploadEnable();
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "onReceiveActionStartUp pp2pCacheIsEnable : " + pp2pCacheIsEnable
                                    + " ,checkAvailableStorage : " + isAvailable
                                    + " ,isValidDir : " + isValid
                                    + " ,isRegion : " + isRegionb
                                    + " ,upload : " + isUploadEnalbe);
                        }

                        HashMap<String, String> dataMap = new HashMap<>();
                        StringBuilder extraMap = new StringBuilder();
                        // The upload flag is not in this report, so a 99864 event can show every
                        // logged flag as true when only upload is disabled.
                        extraMap.append("pp2pEnable:" + pp2pCacheIsEnable);
                        extraMap.append("_checkAvailableStorage:" + isAvailable);
                        extraMap.append("_isValidDir:" + isValid);
                        extraMap.append("_isRegion:" + isRegionb);
                        dataMap.put("pp2p_cache_start_info", extraMap.toString());
                        dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
                        if (pp2pCacheIsEnable && isAvailable && isValid && isRegionb && isUploadEnalbe) {
                            P2PCacheMgr.getInstance().setSaveDir(saveDir);
                            boolean isLoad = P2PCacheMgr.getInstance().loadLocalM3U8FileToEngine();
                            // A failed load still sends 99858 and keeps the schedule; only message
                            // 2 is left unarmed.
                            if (isLoad) {
                                runStartTimerInterval2Hour();
                            }
                            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99858", dataMap);
                        } else {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "onReceiveActionStartUp pp2pCacheIsEnable false:<");
                            }
                            ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99864", dataMap);
                            exception = true;
                        }
                    } else {
                        exception = true;
                        PLg.e(TAG, "onReceiveActionStartUp cibn package, tordatia is Exist, no cache.");
                    }
                }
            } else {
                exception = true;
                PLg.e(TAG, "onReceiveActionStartUp uninit.");
            }
        } catch (Exception e) {
            exception = true;
            e.printStackTrace();
        } finally {
            if (exception) {
                unRegister();
                stopRemind();
            }
        }
    }

    //启动缓存
    private void startP2PCacheThread(boolean isAccs) {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                startP2PCache(isAccs);
            }
        });
    }

    /**
     * Starts caching when the engine, download, storage, save directory and region checks all pass
     * and there is no forced stop. It then initializes P2PCacheMgr with the directory and starts
     * the publish loop. The 99855 event records the start type: 2 for the accs path, 1 otherwise.
     */
    private void startP2PCache(boolean isAccsStart) {
        boolean exception = false;
        try {
            if (isInit()) {
                // Unlike the startup paths, the forced-stop flag is not checked up front here; it
                // is only one of the conditions in the decision below.
                if (P2PProxyCacheUtils.checkTordatiaIsExist()) {
                    exception = true;
                    PLg.e(TAG, "checkAvailableStorage cibn package, tordatia is Exist, no cache.");
                } else {

                    ProxyP2pUtil.startPp2p(false); //启动引擎
                    HashMap<String, String> dataMap = new HashMap<>();
                    File saveDir = StorageUtils.getIndividualCacheDirectory(mContext);
                    boolean pp2pCacheIsEnable = ProxyP2pUtil.isPp2pEnable();
                    boolean pp2pCacheDown = ProxyP2pUtil.isPp2pCacheDownEnable(); //下载
                    boolean isAvailable = P2PDiskUsage.checkAvailableStorage(saveDir);
                    boolean isValid = saveDir != null && saveDir.exists();

                    boolean isForceStop = P2PProxyCacheUtils.isForceStop();
                    boolean isRegionb = ProxyP2pUtil.isPp2pCacheRegionEnable();

                    if (PLg.isEnable()) {
                        PLg.d(TAG, "startP2PCache pp2pCacheIsEnable : " + pp2pCacheIsEnable
                                + " ,pp2pCacheDown : " + pp2pCacheDown
                                + " ,checkAvailableStorage : " + isAvailable
                                + " ,isValidDir : " + isValid
                                + " ,isAccsStart : " + isAccsStart
                                + " ,isForceStop : " + isForceStop
                                + " ,isRegion : " + isRegionb);
                    }
                    if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                        PLg.d(TAG, "onReceiveActionStartUp saveDir : " + (saveDir != null ? saveDir.getAbsolutePath() : "empty saveDir"));
                    }
                    StringBuilder extraMap = new StringBuilder();
                    extraMap.append("pp2pEnable:" + pp2pCacheIsEnable);
                    extraMap.append("_pp2pCacheDown:" + pp2pCacheDown);
                    extraMap.append("_checkAvailableStorage:" + isAvailable);
                    extraMap.append("_isValidDir:" + isValid);
                    extraMap.append("_isAcces:" + isAccsStart);
                    extraMap.append("_isForceStop:" + isForceStop);
                    extraMap.append("_isRegion:" + isRegionb);
                    dataMap.put("pp2p_cache_start_info", extraMap.toString());
                    dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));

                    if (pp2pCacheIsEnable && pp2pCacheDown && isAvailable && isValid && !isForceStop && isRegionb) {
                        dataMap.put("pp2p_cache_start_type", isAccsStart ? "2" : "1");
                        P2PCacheMgr.getInstance().setSaveDir(saveDir);
                        P2PCacheMgr.getInstance().init();
                        runStartTimerInterval2Hour();
                        ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99855", dataMap);
                    } else {
                        // This branch tears down directly instead of setting exception, so finally
                        // does not repeat unRegister and stopRemind.
                        PLg.e(TAG, "startP2PCache pp2pCacheIsEnable false:<");
                        unRegister();
                        stopRemind();
                        dataMap.put("pp2p_cache_start_type", "0");
                        ProxyP2pUtil.sendP2PCacheEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99865", dataMap);
                    }

                }


            } else {
                exception = true;
                PLg.e(TAG, "startP2PCache no isInit isAccsStart : " + isAccsStart);
            }
        } catch (Exception e) {
            exception = true;
            e.printStackTrace();
            PLg.e(TAG, "startP2PCache Exception :" + e.getMessage());
        } finally {
            if (exception) {
                unRegister();
                stopRemind();
            }
        }
    }

    /**
     * Nulls the field after unregistering, so repeated calls are no-ops. Catching Throwable
     * absorbs the IllegalArgumentException Android throws for a receiver that is not registered.
     */
    private void unRegister() {
        if (PLg.isEnable()) {
            PLg.i(TAG, "unRegister");
        }
        try {
            if (null != mContext && mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending message 1–4, stopping all loops until
     * startTimer or accsStartP2PCache runs again. Resetting hasInit is what lets startTimer run
     * again.
     */
    public void stopRemind() {
        if (PLg.isEnable()) {
            PLg.i(TAG, "stopRemind");
        }
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasInit = false;
    }

    /**
     * Runs on the main thread. Message 1 is the delayed startup, 2 the publish loop, 3 the cache
     * poll and 4 the restart after a screen or dream change. Startup and publishing are handed to
     * P2PThreadPool; message 3's decision and rescheduling run here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.i(TAG, "handleMessage  what : " + msg.what);
            }
            if (msg.what == 1) { //获取启动调用
                onReceiveStartUp();
            } else if (msg.what == 2) { //2个小时 轮询推送任务
                onReceiveAction2Hour();
            } else if (msg.what == 3) { //轮询 抓取缓存任务
                onReceiveActionStartCache();
            } else if (msg.what == 4) { //系统状态变化后重新启动
                onReceiveStartUp();
            }
        }
    };

    /**
     * Returns a jitter of 1 to 10 whole minutes: nextInt(10) gives 0..9, so 0 becomes 60,000 ms
     * and 9 becomes 600,000 ms. The 3-minute initial value is returned only if the random draw
     * throws.
     */
    private int getTimeValue() {
        int startDelay = 60 * 1000 * 3;
        try {
            Random random = new Random();
            int startsec = random.nextInt(10);
            startDelay = (startsec + 1) * 60 * 1000;
        } catch (Exception e) {
        }
        return startDelay;
    }

    /**
     * Adds 0..hour-1 random hours and 0..min-1 random minutes; the defaults of 4 and 60 give 0 to
     * 3h59m. Both config values must be positive, because Random.nextInt throws
     * IllegalArgumentException for a bound of zero or less.
     */
    private long getRandomTimeIntervalMills() {
        //随机 0~hour-1 小时 + 0~min-1 分钟
        int hour = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.cache.top.randomhour", 4);
        int min = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.pp2p.cache.top.randommin", 60);
        Random random = new Random(System.currentTimeMillis());

        return random.nextInt(hour) * HOUR_MILLIS + random.nextInt(min) * 60 * 1000;
    }
}
