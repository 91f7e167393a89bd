package com.calbetra.m3u8Proxy.p2pvideocache;

import com.calbetra.m3u8Proxy.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for the P2P cache work, at a low priority so that playback goes first.
 */
public class P2PThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(ThreadPool.factory("proxy-p2p", Thread.MIN_PRIORITY));

    public static void execute(Runnable r) {
        EXECUTOR.execute(ThreadPool.guard(r));
    }
}
