// Stand-in for the tracing service's client (com.huawei.talc): entry point to the tracker manager.
package com.huawei.talc.api;

/**
 * Static access to the one tracker manager.
 */
public final class TrackerFactory {
    private static final TrackerManager MANAGER = new TrackerManager();

    private TrackerFactory() {
    }

    public static TrackerManager getTrackerManager() {
        return MANAGER;
    }

    public static boolean enableTracker() {
        return MANAGER.enableTracker();
    }

    public static Tracker getClientTracker() {
        return MANAGER.getClientTracker();
    }
}
