// Stand-in for the tracing service's client (com.huawei.talc): id source.
package com.huawei.talc.save;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids are a process-wide counter.
 */
public final class IDFactory {
    private static final AtomicLong COUNTER = new AtomicLong();

    private IDFactory() {
    }

    public static long generateSpanID() {
        return COUNTER.incrementAndGet();
    }
}
