package com.huawei.bsp.log;

/**
 * Logger of the platform: the log4j2 logger interface.
 */
public interface Logger extends org.apache.logging.log4j.Logger {
}
