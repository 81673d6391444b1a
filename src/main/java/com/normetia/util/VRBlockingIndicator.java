package com.normetia.util;

import java.util.concurrent.TimeUnit;

/**
 * Signals activation across threads through a holder that passes a single shared payload object.
 */
public class VRBlockingIndicator
{
    private VRBlockingHolder<Object> blockingHolder = new VRBlockingHolder<>();
    private final Object payload = new Object();

    public void activate()
    {
        blockingHolder.set(payload);
    }
    /**
     *
     * @param timeout
     * @param timeUnit
     * @return TRUE - activated; FALSE - not activated
     * @throws InterruptedException
     */
    public boolean isActive(long timeout, TimeUnit timeUnit) throws InterruptedException
    {
        // The holder returns null when nothing was set within the timeout, so a null result means
        // not activated.
        return blockingHolder.poll(timeout, timeUnit) != null;
    }
}
