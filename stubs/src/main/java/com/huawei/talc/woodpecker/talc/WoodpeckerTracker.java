// Stand-in for the tracing service's client (com.huawei.talc): one span, written to the log.
package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A span: begin and end are logged at INFO on the logger "com.huawei.talc"; the end input carries the status.
 */
public class WoodpeckerTracker {
    private static final Logger LOGGER = LogManager.getLogger("com.huawei.talc");

    private final String traceId;

    WoodpeckerTracker(String traceId) {
        this.traceId = traceId;
    }

    String getTraceId() {
        return traceId;
    }

    public void begin(TrackerBeginInput input) {
        LOGGER.info("woodpecker begin trace={} {}", traceId, input);
    }

    public void end(TrackerEndInput input) {
        LOGGER.info("woodpecker end trace={} {}", traceId, input);
    }
}
