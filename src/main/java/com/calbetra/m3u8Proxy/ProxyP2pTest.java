package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.PLg;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The private p2p test. A test is named by its key and runs from its start time (ms) for its
 * duration (ms): at the start the p2p engine is told to run it, and while it runs every stream
 * whose url carries the key is a test stream. getLocalURL proxies test streams even from
 * 127.0.0.1, their events are not sent to the host, and only-see leaves them alone. The carton
 * divider is the test's stall setting, kept across tests.
 */
public class ProxyP2pTest {
    private static final String TAG = "ProxyP2pTest";

    private static int CARTON_DIVIDER = 0;
    private static volatile String TEST_KEY = null;
    private static long TEST_START = 0L;
    private static long TEST_END = 0L;

    public static int getCartonDivider() {
        return CARTON_DIVIDER;
    }

    public static void setCartonDivider(int divider) {
        CARTON_DIVIDER = divider;
    }

    public static synchronized boolean isTestM3u8(String url) {
        String key = TEST_KEY;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url)) {
            return false;
        }
        long now = System.currentTimeMillis();
        return now >= TEST_START && now < TEST_END && url.contains(key);
    }

    public static boolean isTestM3u8(int m3u8Key) {
        return m3u8Key > 0 && TEST_KEY != null && isTestM3u8(M3u8Data.getOriginalUri(m3u8Key));
    }

    /**
     * A new test replaces the one before; the same test given again is not scheduled twice.
     */
    public static synchronized void startTest(final String key, long start, long duration, boolean superPeer, boolean superHighSpeed) {
        if (TextUtils.isEmpty(key) || (key.equals(TEST_KEY) && start == TEST_START && start + duration == TEST_END)) {
            return;
        }
        TEST_KEY = key;
        TEST_START = start;
        TEST_END = start + duration;
        long delay = Math.max(0L, start - System.currentTimeMillis());
        if (PLg.isEnable()) {
            PLg.d(TAG, "test=" + key + "; start=" + start + "; duration=" + duration + "; delay=" + delay
                    + "; superPeer=" + superPeer + "; superHighSpeed=" + superHighSpeed + "; carton=" + CARTON_DIVIDER);
        }
        ThreadPool.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Skipped when another test took its place or the window passed meanwhile.
                if (key.equals(TEST_KEY) && System.currentTimeMillis() < TEST_END) {
                    P2pManager.getInstance().startTest(key);
                }
                return null;
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
