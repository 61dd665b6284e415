package com.huawei.bsp.roa.exceptionFrame;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler that the application hands to ResponseWriter.setHandler to format the exceptions it
 * claims.
 */
public interface ExServiceExceptionHandler {

    /**
     * @return true if this handler formats the exception
     */
    boolean needFormat(HttpServletRequest request, Throwable t);

    /**
     * @return the response body: a String is written as is, anything else as JSON
     */
    Object formatException(HttpServletRequest request, Throwable t);

    /**
     * @return the http status to answer the exception with
     */
    int getHttpCode(Throwable t);
}
