/*
 * Captures log messages in tests. capture adds a logger config with an in-memory appender to the
 * current log4j2 configuration, and take returns the collected messages and empties the store.
 */
package com.huawei.bsp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Test helper: collects what the tracing stand-in logs on "com.huawei.talc".
 */
public final class TalcLog {
    /**
     * A copy-on-write list, because the appender adds from logging threads while a test reads.
     */
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    private TalcLog() {
    }

    public static void capture() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration conf = ctx.getConfiguration();
        // Keeps only the formatted message text, with no level or logger name.
        AbstractAppender appender = new AbstractAppender("talc-test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LINES.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Additivity false keeps these events away from parent loggers' appenders, and levels
        // below INFO are dropped.
        LoggerConfig logger = new LoggerConfig("com.huawei.talc", Level.INFO, false);
        logger.addAppender(appender, null, null);
        conf.addLogger("com.huawei.talc", logger);
        // Without updateLoggers, existing loggers keep the old configuration and the appender
        // would receive nothing.
        ctx.updateLoggers();
    }

    /**
     * The lines logged since the last call.
     */
    public static List<String> take() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
