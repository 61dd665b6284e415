// Stand-in for the tracing service's client (com.huawei.talc): what a span ends with.
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.ToString;

/**
 * Id and extra info of an ending span.
 */
@Builder
@ToString
public class TrackerEndInput {
    private String id;

    private ExtInfo extInfo;
}
