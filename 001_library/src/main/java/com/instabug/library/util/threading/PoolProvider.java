/*
 * Lazily creates one holder of the SDK's executors: a four-thread I/O pool whose idle threads time
 * out, a one-thread scheduler, a per-key ordered executor running on the I/O pool, and a
 * single-thread executor for feature-flag checks. The static helpers fetch the instance before
 * posting a task.
 */
package com.instabug.library.util.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's thread pools.
 */
public final class PoolProvider {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PoolProvider instance;

    /**
     * Core and maximum sizes are both 4 and the queue is unbounded, so at most four tasks run at
     * once and the rest wait. Idle threads end after 30 seconds.
     */
    private final ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Uses the I/O pool's four threads, so ordered tasks compete with plain I/O tasks but keep
     * their order within each key.
     */
    private final OrderedExecutorService orderedExecutor = new OrderedExecutorService(ioExecutor);
    private final ExecutorService featuresFlagsCheckerExecutor = Executors.newSingleThreadExecutor();

    private PoolProvider() {
        // Without this call the core threads would stay alive while idle instead of ending after
        // the 30-second keep-alive.
        ioExecutor.allowCoreThreadTimeOut(true);
    }

    public static PoolProvider getInstance() {
        if (instance == null) {
            synchronized (PoolProvider.class) {
                if (instance == null) instance = new PoolProvider();
            }
        }
        return instance;
    }

    public ThreadPoolExecutor getIoExecutor() {
        return ioExecutor;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public OrderedExecutorService getOrderedExecutor() {
        return orderedExecutor;
    }

    /**
     * One thread, so the tasks given run one after another in order.
     */
    public static ExecutorService getFeaturesFlagsCheckerExecutor() {
        return getInstance().featuresFlagsCheckerExecutor;
    }

    public static void postIOTask(Runnable task) {
        getInstance().ioExecutor.execute(task);
    }

    public static void postOrderedIOTask(String key, Runnable task) {
        getInstance().orderedExecutor.execute(key, task);
    }
}
