package com.huawei.bsp.log;

/**
 * Logger that the platform's classes write their operation logs through.
 */
public interface OssLog extends Logger {
}
