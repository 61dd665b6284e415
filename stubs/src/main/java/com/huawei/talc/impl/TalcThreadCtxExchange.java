// Stand-in for the tracing service's client (com.huawei.talc): a thread's trace state.
package com.huawei.talc.impl;

import com.huawei.talc.api.TrackerFactory;

/**
 * A thread is in its init state, with no trace to join, while tracking ("talc.enable") is off.
 */
public class TalcThreadCtxExchange {
    public boolean isInitStatus() {
        return !TrackerFactory.enableTracker();
    }
}
