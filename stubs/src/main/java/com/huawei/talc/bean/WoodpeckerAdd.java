// Stand-in for the tracing service's client (com.huawei.talc): extra values handed to Tracker.end.
package com.huawei.talc.bean;

import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.woodpecker.model.ExtInfo;

import lombok.Builder;
import lombok.ToString;

/**
 * Span id, middleware, extra info and the peer's trace flag of an ended span.
 */
@Builder
@ToString
public class WoodpeckerAdd {
    private String spanId;

    private MiddlewareType middlewareType;

    private ExtInfo extInfo;

    private String isEnableTrace;
}
