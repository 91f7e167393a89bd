package com.calbetra.m3u8Proxy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads for the first playlist and the first segment of a fast start, kept apart from the
 * other work and at a higher priority.
 */
public class FastPlayThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(ThreadPool.factory("proxy-fastplay", Thread.MAX_PRIORITY));

    public static void execute(Runnable r) {
        EXECUTOR.execute(ThreadPool.guard(r));
    }
}
