package com.huawei.bsp.roa.throttling;

/**
 * A way to tell callers apart, e.g. the name of a request header; the IKeyProvider turns it into
 * the key suffix of the caller's limiter.
 */
public class Identity
{
    private String name;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
