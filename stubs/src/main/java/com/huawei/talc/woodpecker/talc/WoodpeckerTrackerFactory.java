// Stand-in for the tracing service's client (com.huawei.talc): switches and the current tracker.
package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.save.IDFactory;

/**
 * Switches are system properties, off by default: "woodpecker.enable" (all tracking), "woodpecker.db.enable",
 * "woodpecker.hofs.enable", "woodpecker.redis.enable". While "woodpecker.enable" is true each thread has a
 * current tracker.
 */
public final class WoodpeckerTrackerFactory {
    private static final WoodpeckerTrackerManager MANAGER = new WoodpeckerTrackerManager();

    private static final ThreadLocal<WoodpeckerTracker> CURRENT = new ThreadLocal<>();

    private WoodpeckerTrackerFactory() {
    }

    public static WoodpeckerTrackerManager getTrackerManager() {
        return MANAGER;
    }

    public static WoodpeckerTracker getCurrentTracker() {
        if (!enableTracker()) {
            return null;
        }
        WoodpeckerTracker current = CURRENT.get();
        if (current == null) {
            current = new WoodpeckerTracker(String.valueOf(IDFactory.generateSpanID()));
            CURRENT.set(current);
        }
        return current;
    }

    /**
     * The current trace's id, or a new one when tracking is off.
     */
    public static String currentTraceId() {
        WoodpeckerTracker current = getCurrentTracker();
        return current == null ? String.valueOf(IDFactory.generateSpanID()) : current.getTraceId();
    }

    public static boolean enableTracker() {
        return Boolean.getBoolean("woodpecker.enable");
    }

    public static boolean enableDBTracker() {
        return Boolean.getBoolean("woodpecker.db.enable");
    }

    public static boolean enableHofsTracker() {
        return Boolean.getBoolean("woodpecker.hofs.enable");
    }

    public static boolean enableRedisTracker() {
        return Boolean.getBoolean("woodpecker.redis.enable");
    }
}
