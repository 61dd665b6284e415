package com.huawei.bsp.data;

/**
 * A database operation handed to the cache operations: it reads or writes the database and
 * gives the value to cache.
 *
 * @param <T> the value type
 */
public interface DBExecutor<T> {

    /**
     * Runs the database operation.
     *
     * @return the value to cache
     */
    T execute();
}
