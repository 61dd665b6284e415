// Stand-in for the tracing service's client (com.huawei.talc): its switches.
package com.huawei.talc.config;

/**
 * Redis and DB tracing switches: system properties "talc.redis.enable" and "talc.db.enable", off by default.
 */
public final class TalcConfigure {
    private static final TalcConfigure INSTANCE = new TalcConfigure();

    private TalcConfigure() {
    }

    public static TalcConfigure getInstance() {
        return INSTANCE;
    }

    public boolean isTalcRedisEnable() {
        return Boolean.getBoolean("talc.redis.enable");
    }

    public boolean isTalcDBEnable() {
        return Boolean.getBoolean("talc.db.enable");
    }
}
