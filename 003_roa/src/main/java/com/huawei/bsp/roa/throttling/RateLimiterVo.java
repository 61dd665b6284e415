package com.huawei.bsp.roa.throttling;

import com.google.common.util.concurrent.RateLimiter;

/**
 * A rate limiter kept in the RateLimiterPool under its key, with the time it last gave a permit.
 * A rate of 0 or below builds no RateLimiter, so the entry rejects every call.
 */
public class RateLimiterVo
{
    private final RateLimiter rateLimiter;
    private long lastTime;

    /**
     * @param key the key the pool keeps this entry under
     * @param permitPerSec permits per second
     */
    public RateLimiterVo(String key, int permitPerSec)
    {
        this.rateLimiter = permitPerSec > 0 ? RateLimiter.create(permitPerSec) : null;
        this.lastTime = System.currentTimeMillis();
    }

    public RateLimiter getRateLimiter()
    {
        return this.rateLimiter;
    }

    public long getLastTime()
    {
        return this.lastTime;
    }

    public void setLastTime(long lastTime)
    {
        this.lastTime = lastTime;
    }
}
