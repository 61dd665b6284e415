package com.huawei.bsp.util;

/**
 * What a data source is made for: read-write access, read-only access through the read port, or
 * the list of each database's own pool.
 */
public enum DataSourceType {
    READ_WRITE, READ, REAL_SERVICE
}
