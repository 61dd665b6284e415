/*
 * Hands out OssLog instances by wrapping the log4j2 logger of a name in an ExtendedLoggerWrapper
 * that also implements OssLog. Both lookups by class use the class's fully qualified name.
 */
package com.huawei.bsp.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * Gives OssLog instances backed by log4j2.
 */
public final class OssLogFactory {
    private OssLogFactory() {
    }

    public static OssLog getLogger(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static OssLog getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static OssLog getLog(String name) {
        // The cast relies on the log4j2 logger being an ExtendedLogger; each call builds a new
        // wrapper around it.
        ExtendedLogger logger = (ExtendedLogger) LogManager.getLogger(name);
        return new Log4jOssLog(logger);
    }

    private static final class Log4jOssLog extends ExtendedLoggerWrapper implements OssLog {
        private static final long serialVersionUID = 1L;

        Log4jOssLog(ExtendedLogger logger) {
            super(logger, logger.getName(), logger.getMessageFactory());
        }
    }
}
