// Stand-in for the tracing service's client (com.huawei.talc): what a span begins with.
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.ToString;

/**
 * Method, kind (for example "db", "hofs") and url of a beginning span.
 */
@Builder
@ToString
public class TrackerBeginInput {
    private String method;

    private String kind;

    private String url;
}
