/*
 * The first call to getIntance starts one background thread named "utcommit", and commit runs each
 * Runnable on it in the order posted.
 */
package com.calbetra.m3u8Proxy;

import android.os.Handler;
import android.os.HandlerThread;

public final class UserTrackThread {
    private static HandlerThread mCommitThread;
    private static Handler mHandler;

    /**
     * The holder class defers building the instance until first use, and JVM class initialisation
     * makes that happen once.
     */
    private static class INSTANCE {
        private static UserTrackThread instance = new UserTrackThread();

        private INSTANCE() {
        }
    }

    static {
        mCommitThread = null;
        mHandler = null;
    }

    private UserTrackThread() {
        mCommitThread = new HandlerThread("utcommit");
        mCommitThread.start();
        mHandler = new Handler(mCommitThread.getLooper());
    }

    public static UserTrackThread getIntance() {
        return INSTANCE.instance;
    }

    public void commit(Runnable action) {
        mHandler.post(action);
    }
}
