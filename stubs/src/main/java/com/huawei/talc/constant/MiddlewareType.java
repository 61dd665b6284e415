// Stand-in for the tracing service's client (com.huawei.talc): kinds of middleware a span is about.
package com.huawei.talc.constant;

/**
 * Middleware kinds.
 */
public enum MiddlewareType {
    REDIS
}
