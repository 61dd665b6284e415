package com.huawei.bsp.remoteservice.exception;

/**
 * Exception of a remote service call: an error id and the http status code to answer with.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_HTTP_CODE = 500;

    private final String id;

    private final int httpCode;

    public ServiceException(String id) {
        this(id, DEFAULT_HTTP_CODE);
    }

    public ServiceException(String id, int httpCode) {
        super(id);
        this.id = id;
        this.httpCode = httpCode;
    }

    public ServiceException(String id, Throwable cause) {
        super(id, cause);
        this.id = id;
        this.httpCode = DEFAULT_HTTP_CODE;
    }

    public String getId() {
        return id;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
