package com.normetia.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one value for another thread to wait for: set() never blocks and replaces a value
 * that has not been taken yet, poll() waits for a value and takes it.
 */
public class VRBlockingHolder<T>
{
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>(1);

    public synchronized void set(T value)
    {
        queue.clear();
        queue.offer(value);
    }

    /**
     * Waits up to the timeout for a value; null when none was set in time.
     */
    public T poll(long timeout, TimeUnit timeUnit) throws InterruptedException
    {
        return queue.poll(timeout, timeUnit);
    }
}
