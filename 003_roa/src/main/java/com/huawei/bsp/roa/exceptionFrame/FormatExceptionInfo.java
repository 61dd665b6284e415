/*
 * Builds the error body as an immutable one-entry map from exceptionId to the id, taken from a
 * ServiceException's getId or given directly.
 */
package com.huawei.bsp.roa.exceptionFrame;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.util.Collections;
import java.util.Map;

/**
 * Builds the JSON body of an error response: {"exceptionId": id}.
 */
public final class FormatExceptionInfo {

    private FormatExceptionInfo() {
    }

    public static Map<String, String> formatMessage(ServiceException e) {
        return formatMessage(e.getId());
    }

    public static Map<String, String> formatMessage(String exceptionId) {
        return Collections.singletonMap("exceptionId", exceptionId);
    }
}
