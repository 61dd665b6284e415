package com.huawei.bsp.roa.pool;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * REST services of one instance, keyed by path.
 *
 * @param <T> the registered item type
 */
public class RestServicePool<T> {

    private final Map<String, T> resources = new ConcurrentHashMap<String, T>();

    private volatile boolean hasPathParam;

    public Map<String, T> getResources() {
        return Collections.unmodifiableMap(resources);
    }

    public T getResource(String path) {
        return resources.get(path);
    }

    public void addResources(Map<String, T> items) {
        resources.putAll(items);
    }

    /**
     * @return true if the path was registered and is now removed
     */
    public Boolean removeResource(String path) {
        return resources.remove(path) != null;
    }

    /**
     * Marks that a registered path has a {name} parameter segment.
     */
    public void setHasPathParam(boolean hasPathParam) {
        this.hasPathParam = hasPathParam;
    }
}
