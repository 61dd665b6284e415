package com.huawei.bsp.roa.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the REST service pools by instance name, creating each on first use.
 */
public final class ResourcePoolFactory {

    private static final Map<String, RestServicePool<?>> POOLS = new ConcurrentHashMap<String, RestServicePool<?>>();

    private ResourcePoolFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> RestServicePool<T> getRestServicePool(String name) {
        return (RestServicePool<T>) POOLS.computeIfAbsent(name, n -> new RestServicePool<T>());
    }
}
