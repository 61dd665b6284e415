// Stand-in for the tracing service's client (com.huawei.talc): hands out trackers.
package com.huawei.talc.api;

import com.huawei.talc.save.IDFactory;

/**
 * Tracking is on while the system property "talc.enable" is true; then each thread has a current
 * (server) tracker, and client trackers join its trace.
 */
public class TrackerManager {
    private static final ThreadLocal<Tracker> CURRENT = new ThreadLocal<>();

    public boolean enableTracker() {
        return Boolean.getBoolean("talc.enable");
    }

    public Tracker getCurrentTracker() {
        if (!enableTracker()) {
            return null;
        }
        Tracker current = CURRENT.get();
        if (current == null) {
            current = new Tracker(String.valueOf(IDFactory.generateSpanID()), "");
            CURRENT.set(current);
        }
        return current;
    }

    /**
     * A tracker for an outgoing call: in the current trace while tracking is on, else in a trace of its own.
     */
    public Tracker getClientTracker() {
        Tracker current = getCurrentTracker();
        if (current == null) {
            return new Tracker(String.valueOf(IDFactory.generateSpanID()), "");
        }
        return new Tracker(current.getTraceId(), current.getSpanId());
    }

    public Tracker getClientTracker(boolean async) {
        return getClientTracker();
    }

    public Tracker createTracker(boolean client) {
        return getClientTracker();
    }
}
