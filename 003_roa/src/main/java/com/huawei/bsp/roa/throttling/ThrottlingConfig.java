package com.huawei.bsp.roa.throttling;

import java.util.List;
import java.util.Map;

/**
 * Throttling settings: on or off, the service-wide permits per second (-1 for none), the
 * identities that limits pick from, and the limits keyed by class.method.
 */
public class ThrottlingConfig
{
    private boolean enable;
    private int total = -1;
    private List<Identity> identities;
    private Map<String, Limit> limits;

    /**
     * @param key class.method, e.g. com.example.Foo.bar
     * @return the limit configured for the method, or null
     */
    public Limit getCurIndentity(String key)
    {
        return this.limits == null ? null : this.limits.get(key);
    }

    public boolean isEnable()
    {
        return this.enable;
    }

    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }

    public int getTotal()
    {
        return this.total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public List<Identity> getIdentities()
    {
        return this.identities;
    }

    public void setIdentities(List<Identity> identities)
    {
        this.identities = identities;
    }

    public void setLimits(Map<String, Limit> limits)
    {
        this.limits = limits;
    }
}
