// Stand-in for the tracing service's client (com.huawei.talc): puts the trace on outgoing requests.
package com.huawei.talc.woodpecker.util;

import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import org.eclipse.jetty.client.api.Request;

/**
 * Adds the current trace id as header "x-trace-id".
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    public static void addHeader(Request request) {
        request.header("x-trace-id", WoodpeckerTrackerFactory.currentTraceId());
    }
}
