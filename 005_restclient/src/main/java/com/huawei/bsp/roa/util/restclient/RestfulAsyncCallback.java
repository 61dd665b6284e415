package com.huawei.bsp.roa.util.restclient;

/**
 * Receives the outcome of an asynchronous call: the response, or the failure that ended the call.
 */
public interface RestfulAsyncCallback {
    void callback(RestfulResponse response);

    void handleException(Throwable e);
}
