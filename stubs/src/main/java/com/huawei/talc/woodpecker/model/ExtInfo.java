// Stand-in for the tracing service's client (com.huawei.talc): extra info of an ended span.
package com.huawei.talc.woodpecker.model;

import lombok.Builder;
import lombok.ToString;

/**
 * Operation status code and error description of an ended span.
 */
@Builder
@ToString
public class ExtInfo {
    private String opsStatus;

    private String errDesc;
}
