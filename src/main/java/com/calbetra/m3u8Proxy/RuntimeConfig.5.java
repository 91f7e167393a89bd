package com.calbetra.m3u8Proxy;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.p2pvideocache.P2PBackground;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.yunos.tv.common.common.proxy.IGeneralCallbackListener;
import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class RuntimeConfig
{
    private static long LIMIT_SPEED_ON_VOD_ORANGE_UPDATE;
    private static int LIMIT_TIME_STATUS;
    private static int LIMIT_ENABLE_START_TIME;
    private static int LIMIT_ENABLE_END_TIME;

    private static void parseLimitTimeString(String limitTime) {
        //格式如下：D,540,1019  D|H|W Day;Hour;Week
        if (!TextUtils.isEmpty(limitTime)) {
            try {
                // The value needs exactly three comma-separated fields, a unit letter then start
                // and end minutes. Any other count sets the status to -1. An empty or null string
                // leaves every field unchanged.
                String[] args = limitTime.split(",");
                if (args.length == 3) {
                    int start = parseInt(args[1]);
                    int end = parseInt(args[2]);
                    // Each unit has its own upper bound in minutes: 59 within an hour, 1439 within
                    // a day, 10079 within a week. The start must be non-negative and strictly
                    // below the end.
                    if ("H".equals(args[0]) && start >= 0 && start < end && end <= 59) {
                        LIMIT_TIME_STATUS = 0;
                    } else if ("D".equals(args[0]) && start >= 0 && start < end && end <= 1439) {
                        LIMIT_TIME_STATUS = 1;
                    } else if ("W".equals(args[0]) && start >= 0 && start < end && end <= 10079) {
                        LIMIT_TIME_STATUS = 2;
                    } else LIMIT_TIME_STATUS = -1;
                    // Minutes become milliseconds, e.g. "D,540,1019" gives 32400000 to 61140000.
                    // These are set even when the status falls to -1.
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
     * 接收orange配置变更
     */
    private static IGeneralCallbackListener mOrangeListener;
    private static IGeneralCallbackListener mAccsListener;
    public static void registerOrangeListener() {
        // The listener is created and registered only once per process. Later calls do nothing
        // while it is set.
        if (mOrangeListener == null) {
            mOrangeListener = new IGeneralCallbackListener() {
                @Override
                public void onReceive(Object data) {
                    try {
                        if (PLg.isEnable()) {
                            PLg.d("RuntimeConfig", "receive orange changed:" + data);
                        }
                        // Payloads that are not a Map are logged and then ignored.
                        if (data instanceof Map) {
                            final Map<String, String> configMap = (Map<String, String>) data;
                            // This is guarded apart from the step below, so the two resetConfig
                            // calls still run if the update or notify throws.
                            try {
                                CloudConfigWrapper.updatePropertys(configMap);
                                P2PBackground.nofityConfigUpdated();
                            } catch (Throwable e) {
                            }
                            ProxyP2pUtil.resetConfig();
                            P2PProxyCacheUtils.resetConfig();
                            // This timestamp records when the config last changed. It is set in
                            // memory before the background write, so readers in this process see
                            // it at once.
                            RuntimeConfig.LIMIT_SPEED_ON_VOD_ORANGE_UPDATE = System.currentTimeMillis();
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
                            // The pp2p test runs 10 seconds after the update, off the callback
                            // thread. Any failure in it is swallowed.
                            ThreadPool.schedule(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    try {
                                        Map<String, String> tempConfig = new HashMap<String, String>();
                                        CloudConfigWrapper.getConfigValues(tempConfig);
                                        // The incoming map is put on top of the stored values, so
                                        // keys in this update take precedence over older ones.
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
            try {
                NativeGeneralFuncsRegister.a().b("TordatiaOrange", mOrangeListener);
            } catch (Throwable err) {
                // If registration fails, mOrangeListener stays set, so a later call will not try
                // to register again.
                mAccsListener = null;
                PLg.e("RuntimeConfig", "error register", err);
            }
        }
    }
}
