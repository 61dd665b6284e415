// Stand-in for the tracing service's client (com.huawei.talc): one span, written to the log.
package com.huawei.talc.api;

import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.save.IDFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A span: begin and end are logged at INFO on the logger "com.huawei.talc", end with its status.
 */
public class Tracker {
    private static final Logger LOGGER = LogManager.getLogger("com.huawei.talc");

    private final String traceId;

    private final String parentId;

    private final String spanId = String.valueOf(IDFactory.generateSpanID());

    private final Map<String, String> extInfo = new LinkedHashMap<>();

    Tracker(String traceId, String parentId) {
        this.traceId = traceId;
        this.parentId = parentId;
    }

    String getTraceId() {
        return traceId;
    }

    String getSpanId() {
        return spanId;
    }

    public void begin(TrackerContext context, AppPoint appPoint, String protocol, String method, String url) {
        begin(context, appPoint, protocol, method, url, "", null);
    }

    public void begin(TrackerContext context, AppPoint appPoint, String protocol, String method, String url,
        String param) {
        begin(context, appPoint, protocol, method, url, param, null);
    }

    /**
     * Fills the context with this span's ids and logs the begin.
     */
    public void begin(TrackerContext context, AppPoint appPoint, String protocol, String method, String url,
        String param, MiddlewareType type) {
        context.traceID = traceId;
        context.parentID = parentId;
        context.spanID = spanId;
        context.sampling = 1;
        LOGGER.info("talc begin trace={} span={} app={} process={} at={}:{} protocol={} method={} url={} param={}"
            + " middleware={}", traceId, spanId, appPoint.appName, appPoint.processName, appPoint.messageIP,
            appPoint.messagePort, protocol, method, url, param, type);
    }

    public void appendExtInfo(String key, String value) {
        extInfo.put(key, value);
    }

    public void end(boolean result, int status) {
        end(result, status, null);
    }

    public void end(boolean result, int status, WoodpeckerAdd add) {
        LOGGER.info("talc end trace={} span={} result={} status={} ext={} add={}", traceId, spanId,
            result ? "SUCCESS" : "ERROR", status, extInfo, add);
    }
}
