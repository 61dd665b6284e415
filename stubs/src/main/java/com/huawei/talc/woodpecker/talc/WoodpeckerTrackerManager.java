// Stand-in for the tracing service's client (com.huawei.talc): hands out client trackers.
package com.huawei.talc.woodpecker.talc;

/**
 * Client trackers join the thread's current trace, or start one of their own when there is none.
 */
public class WoodpeckerTrackerManager {
    public WoodpeckerTracker getClientTracker() {
        return new WoodpeckerTracker(WoodpeckerTrackerFactory.currentTraceId());
    }
}
