package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The proxy's worker threads. A task never waits for a free thread, since client sockets and
 * downloads hold theirs for long; a scheduled task runs on a worker once its delay is over.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(factory("proxy-pool", Thread.NORM_PRIORITY));
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(factory("proxy-timer", Thread.NORM_PRIORITY));

    // daemon threads named prefix-N; the other pools take theirs from here too
    public static ThreadFactory factory(final String prefix, final int priority) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(priority);
                return thread;
            }
        };
    }

    // runs r, logging what it throws so that the thread lives on
    public static Runnable guard(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    PLg.e(TAG, "task failed", t);
                }
            }
        };
    }

    public static void execute(Runnable r) {
        EXECUTOR.execute(guard(r));
    }

    public static void schedule(final Callable<Void> task, long delay, TimeUnit unit) {
        SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.call();
                        } catch (Exception e) {
                            PLg.e(TAG, "scheduled task failed", e);
                        }
                    }
                });
            }
        }, delay, unit);
    }
}
