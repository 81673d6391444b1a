package com.normetia.viewranger.ui.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * A list of Schedulers used by VR.
 *
 */
public class VRSchedulers {

    /**
     * Each scheduler is created once when the class loads and shared across the whole app. None of
     * them is ever shut down.
     */
    private static Scheduler cpuScheduler;
    private static Scheduler networkScheduler;
    private static Scheduler mapTileNetworkScheduler;
    private static Scheduler diskScheduler;
    private static Scheduler diskWriteScheduler;
    private static Scheduler databaseScheduler;
    private static Scheduler heavyLiftingforUI;
    private static Scheduler cacheWriteScheduler;

    static {
        // Each pool has a fixed size and an unbounded queue. Work beyond the thread count waits in
        // line instead of starting new threads or being rejected.
        cpuScheduler = Schedulers.from(new NamedThreadPoolExecutor(4, 10, TimeUnit.SECONDS, "cpu"));
        networkScheduler = Schedulers.from(new NamedThreadPoolExecutor(8, 10, TimeUnit.SECONDS, "network"));
        mapTileNetworkScheduler = Schedulers.from(new NamedThreadPoolExecutor(4, 10, TimeUnit.SECONDS, "maptiles"));
        diskScheduler = Schedulers.from(new NamedThreadPoolExecutor(3, 10, TimeUnit.SECONDS, "disk"));
        diskWriteScheduler = Schedulers.from(new NamedThreadPoolExecutor(3, 10, TimeUnit.SECONDS, "diskwrite"));
        databaseScheduler = Schedulers.from(new NamedThreadPoolExecutor(3, 5, TimeUnit.SECONDS, "database"));
        // Single-thread pools run their work one at a time, in submission order.
        heavyLiftingforUI = Schedulers.from(new NamedThreadPoolExecutor(1, 5, TimeUnit.SECONDS, "heavyLiftingForUI"));
        cacheWriteScheduler = Schedulers.from(new NamedThreadPoolExecutor(1, 5, TimeUnit.SECONDS, "cacheWrite"));
    }

    /**
     * Get Scheduler to use for cpu-heavy processing.
     *
     * @return A Scheduler representing a pool of worker threads.
     */
    public static Scheduler cpu() {
        return cpuScheduler;
    }

    /**
     * Get Scheduler to use for network work.
     *
     * @return A Scheduler representing a pool of worker threads.
     */
    public static Scheduler network() {
        return networkScheduler;
    }

    /**
     * Get Scheduler to use for MapTiles network work.
     *
     * @return A Scheduler representing a pool of worker threads.
     */
    public static Scheduler mapTileNetwork() {
        return mapTileNetworkScheduler;
    }

    /**
     * Get Scheduler to use for disk-intensive IO operations.
     *
     * @return A Scheduler representing a pool of worker threads.
     */
    public static Scheduler disk() {
        return diskScheduler;
    }

    /**
     * Get Scheduler to use for heavy write disk operations.
     *
     * @return A Scheduler representing a pool of worker threads.
     */
    public static Scheduler diskWrite() {
        return diskWriteScheduler;
    }

    /**
     * Get Scheduler to use for database operations.
     *
     * @return A Scheduler representing a pool of worker threads.
     */
    public static Scheduler database() {
        return databaseScheduler;
    }

    public static Scheduler heavyLiftingForUI() {
        return heavyLiftingforUI;
    }

    /**
     * Get Scheduler to use for cached bitmap write operations.
     *
     * @return A Scheduler to perform all scheduled actions on a single thread, but in a non-GUI thread.
     */
    public static Scheduler cacheWrite() {
        return cacheWriteScheduler;
    }

    /**
     * Simple helper to create {@link ThreadPoolExecutor}s where threads are assigned friendly names.
     */
    public static class NamedThreadPoolExecutor extends ThreadPoolExecutor {
        public NamedThreadPoolExecutor(int corePoolSize, long keepAliveTime, TimeUnit unit, final String namePrefix) {
            // Core and maximum sizes are equal, so the pool never grows past corePoolSize.
            super(corePoolSize, corePoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger();

                @Override
                public Thread newThread(Runnable runnable) {
                    // Thread names look like "network-3". The counter keeps rising as idle threads
                    // exit and are replaced, so the number is not the live thread count.
                    String name = String.format("%s-%d", namePrefix, counter.incrementAndGet());
                    return new Thread(runnable, name);
                }
            });
            // Idle core threads exit after keepAliveTime, which lets an unused pool shrink to zero
            // threads. New threads are created on the next submission.
            allowCoreThreadTimeOut(true);
        }
    }
}
