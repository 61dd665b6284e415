package com.huawei.bsp.roa.exception;

/**
 * Thrown when a REST service to remove or call is not registered.
 */
public class NotExistServiceException extends ROAException {
    private static final long serialVersionUID = 1L;

    public NotExistServiceException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
