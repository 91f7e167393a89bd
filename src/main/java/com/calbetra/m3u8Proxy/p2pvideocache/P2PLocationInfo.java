/*
 * Fetches a location description for the P2P layer through an Mtop request, retrying on a timer,
 * and keeps the last good answer in SharedPreferences as a fallback. getFromNet starts or extends
 * a polling loop that runs getInfo on ThreadPool. Each run sends one request and reschedules
 * itself until a response with data arrives or the try budget is spent. MyMtopListener turns the
 * first such response into LOCATION, passes it to d.a().a and P2PBackground, and stores it with
 * its MD5. When tries run out, getInfo falls back to getLocal, which reads and verifies that
 * stored copy.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ThreadPool;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.p2p.d;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.common.c;
import mtopsdk.mtop.common.e;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.a;

import org.json.JSONObject;

public class P2PLocationInfo {

    private static final String TAG = "P2PLocationInfo";
    /**
     * Remote answer as JSON text. It stays null until the first response with data; once set it
     * ends polling and is what getLocal returns.
     */
    private static String LOCATION = null;
    /**
     * Cached result of getLocal: null until first read, "" when preferences held no verified copy,
     * and never re-read from preferences after that. The listener overwrites it with each new
     * LOCATION.
     */
    private static String LOCAL_INFO = null;
    /**
     * Seconds between attempts. 0 means the cloud config has not been read yet; after that it is
     * at least 1.
     */
    private static long CHECK_INTERVAL = 0;
    /**
     * Attempt budget, replaced from cloud config (default 50, minimum 2) when the config is first
     * loaded.
     */
    private static int MAX_TRY_COUNT = 5;
    /**
     * Poll state: -1 never started, 0 or more is the number of attempts sent in the running loop,
     * -2 gave up after MAX_TRY_COUNT attempts.
     */
    private static int TRY_COUNT = -1;

    /**
     * Does nothing for a third-party player or when a location is known. If a loop is already
     * running (TRY_COUNT >= 0), it only resets the counter to 0, which gives that loop a full new
     * budget instead of starting a second one. From -1 or -2 it sets 0 and schedules getInfo after
     * one second.
     */
    public static void getFromNet() {
        if (ConstantWrapper.OTTPlayer.isThirdParty()) return;
        if (LOCATION != null) return;

        synchronized (P2PLocationInfo.class) {
            // Rechecked under the lock because the listener may have set LOCATION since the
            // unlocked check.
            if (LOCATION != null) return;
            if (TRY_COUNT >= 0) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "try get location info: reset try count");
                }
                TRY_COUNT = 0;
                return;
            }
            TRY_COUNT = 0;
        }
        // Config is read only while CHECK_INTERVAL is unset. With defaults this gives a 10 s
        // interval and 50 tries.
        if (CHECK_INTERVAL <= 0) {
            CHECK_INTERVAL = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.p2pinfo.try.interval", 10);
            if (CHECK_INTERVAL < 1) {
                CHECK_INTERVAL = 1;         // at least for 1 second
            }
            MAX_TRY_COUNT = CloudConfigWrapper.getConfigIntValue("sysplayer.proxy.p2pinfo.try.count", 50);
            if (MAX_TRY_COUNT < 2) {
                MAX_TRY_COUNT = 2;          // at least for 2
            }
        }
        if (PLg.isEnable()) {
            PLg.d(TAG, "try get location=" + MAX_TRY_COUNT + "/" + CHECK_INTERVAL);
        }
        ThreadPool.schedule(getInfo, 1, TimeUnit.SECONDS);
    }

    /**
     * Prefers the live LOCATION, then the cached copy, and reads preferences at most once per
     * process. The empty result is cached too.
     */
    public static String getLocal() {

        if (LOCATION != null) {
            return LOCATION;
        }

        if (LOCAL_INFO != null) {
            return LOCAL_INFO;
        }

        synchronized (P2PLocationInfo.class) {

            if (LOCAL_INFO != null) {
                return LOCAL_INFO;
            }

            SharedPreferences sp = ProxyConfig.sContext.getSharedPreferences("location", Context.MODE_PRIVATE);
            String info1 = sp.getString("info1", "");
            String info2 = sp.getString("info2", "");
            String md5 = ProxyUtils.getMd5Value(info2);
            // The stored copy counts only if both values are non-empty and info1 equals the MD5 of
            // info2. For example, an info2 changed without updating info1 no longer matches and
            // yields "".
            if (!TextUtils.isEmpty(info2) && !TextUtils.isEmpty(info1) && info1.equals(md5)) {
                LOCAL_INFO = info2;
            } else {
                LOCAL_INFO = "";
            }
            return LOCAL_INFO;
        }
    }

    public static String getReal() {
        return LOCATION;
    }

    /**
     * Each run returns without sending if LOCATION is set or the loop has given up. Otherwise it
     * counts the attempt and sends an async request whose result goes to MyMtopListener. It then
     * reschedules itself after CHECK_INTERVAL seconds, or marks -2 once the count reaches
     * MAX_TRY_COUNT. With defaults the first run is at 1 s and the 50th, last, at 1 + 49 × 10 =
     * 491 s.
     */
    private static Callable<Void> getInfo = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            synchronized (P2PLocationInfo.class) {
                if (LOCATION != null) {
                    return null;
                }
                if (TRY_COUNT == -2) {
                    return null;
                }
                ++TRY_COUNT;
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "try get mtop location info, try=" + TRY_COUNT + "/" + MAX_TRY_COUNT);
            }
            MtopOttGetIpInfoRequest request = new MtopOttGetIpInfoRequest();
            a call = getMtopInstance().a(request, null);
            call.b(new MyMtopListener());
            call.d();
            boolean stop;
            synchronized (P2PLocationInfo.class) {
                // Checked after the send, so the last attempt's response can still arrive and set
                // LOCATION after the state is -2.
                stop = TRY_COUNT >= MAX_TRY_COUNT;
                if (stop) {
                    TRY_COUNT = -2;
                }
            }
            if (stop) {
                String local = getLocal();
                if (PLg.isEnable()) {
                    PLg.d(TAG, "no mtop location info, try using local info=" + local);
                }
                // An empty local copy is not passed on.
                if (!TextUtils.isEmpty(local)) {
                    d.a().a(local);
                }
            } else {
                ThreadPool.schedule(getInfo, CHECK_INTERVAL, TimeUnit.SECONDS);
            }
            return null;
        }
    };

    private static Mtop MTOP_INSTANCE;

    /**
     * Created on first use and reused for every later request.
     */
    private static Mtop getMtopInstance() {
        if (MTOP_INSTANCE == null) {
            MTOP_INSTANCE = Mtop.a("INNER", ProxyConfig.sContext);
        }
        return MTOP_INSTANCE;
    }

    /**
     * Request descriptor whose public fields give the API name, version and session and ecode
     * flags.
     */
    static class MtopOttGetIpInfoRequest implements mtopsdk.mtop.domain.a {
        public String API_NAME = "mtop.ott.tvp2pcloud.getIpInfo";
        public String VERSION = "1.0";
        public boolean NEED_ECODE = false;
        public boolean NEED_SESSION = true;
    }

    /**
     * Handles each request result. A null response or null data is ignored, so the poll loop
     * simply tries again.
     */
    static class MyMtopListener implements c.b {
        @Override
        public void onFinished(e mtopFinishEvent, Object object) {
            MtopResponse response = mtopFinishEvent.a();
            if (response == null) {
                return;
            }
            JSONObject dataObj = response.getDataJsonObject();
            if (dataObj == null) {
                return;
            }
            // Double-checked, so only the first successful response is stored and forwarded; later
            // ones are dropped.
            if (LOCATION == null) {
                synchronized (P2PLocationInfo.class) {
                    if (LOCATION == null) {
                        LOCATION = dataObj.toString();
                        LOCAL_INFO = LOCATION;
                        d.a().a(LOCATION);

                        P2PBackground.setRemoteLocationInfo();

                        if (PLg.isEnable()) {
                            PLg.d(TAG, "on mtop location info=" + LOCATION);
                        }
                        // Persisted on ThreadPool with the MD5 in info1 and the text in info2, the
                        // pair getLocal verifies. Failures are swallowed and leave the old stored
                        // copy.
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String md5 = ProxyUtils.getMd5Value(LOCATION);
                                    SharedPreferences sp = ProxyConfig.sContext.getSharedPreferences("location", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor ed = sp.edit();
                                    ed.putString("info1", md5);
                                    ed.putString("info2", LOCATION);
                                    ed.apply();
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
