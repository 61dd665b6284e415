// Stand-in for the tracing service's client (com.huawei.talc): holds each thread's trace state.
package com.huawei.talc.impl;

/**
 * Gives the per-thread trace state; every thread starts with one.
 */
public final class TalcMgr {
    private static final TalcMgr INSTANCE = new TalcMgr();

    private final ThreadLocal<TalcThreadCtxExchange> threadLocal =
        ThreadLocal.withInitial(TalcThreadCtxExchange::new);

    private TalcMgr() {
    }

    public static TalcMgr getInstance() {
        return INSTANCE;
    }

    public ThreadLocal<TalcThreadCtxExchange> getThreadLocal() {
        return threadLocal;
    }
}
