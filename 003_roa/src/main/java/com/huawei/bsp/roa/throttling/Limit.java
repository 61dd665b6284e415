package com.huawei.bsp.roa.throttling;

/**
 * The permits per second of one method, and the 1-based position in ThrottlingConfig's identities
 * of the Identity whose key gives each caller its own limiter.
 */
public class Limit
{
    private int limit;
    private int identity;

    public int getLimit()
    {
        return this.limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public int getIdentity()
    {
        return this.identity;
    }

    public void setIdentity(int identity)
    {
        this.identity = identity;
    }
}
