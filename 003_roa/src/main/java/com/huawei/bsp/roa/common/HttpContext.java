package com.huawei.bsp.roa.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Context of one REST call: the request and response, and the response status the service asks for.
 */
public class HttpContext {

    private final HttpServletRequest httpServletRequest;

    private final HttpServletResponse httpServletResponse;

    private boolean haveResponseSetStatus;

    private int responseStatus;

    public HttpContext(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    public boolean isHaveResponseSetStatus() {
        return haveResponseSetStatus;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    /**
     * Sets the status that the response is written with instead of 200.
     */
    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
        this.haveResponseSetStatus = true;
    }
}
