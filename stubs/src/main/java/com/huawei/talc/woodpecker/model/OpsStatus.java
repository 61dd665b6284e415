// Stand-in for the tracing service's client (com.huawei.talc): outcome of a traced operation.
package com.huawei.talc.woodpecker.model;

/**
 * Outcome of a traced operation, with its code.
 */
public enum OpsStatus {
    SUCCESS(0),
    ERROR(1);

    private final int code;

    OpsStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
