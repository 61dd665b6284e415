// Stand-in for the tracing service's client (com.huawei.talc): the context a span hands downstream.
package com.huawei.talc.api;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Trace context filled by Tracker.begin; its values go into the outgoing request headers.
 */
@Getter
public class TrackerContext {
    String traceID;

    String parentID;

    String spanID;

    int sampling;

    String solutionVersion;

    String solutionOrg;

    String traceBizID;

    List<String> refTraceId;

    @Setter
    String traceBusiness;
}
