package com.huawei.bsp.roa.exception;

/**
 * Thrown when a REST service cannot be registered: no @Path or an illegal path.
 */
public class IllegalServiceException extends ROAException {
    private static final long serialVersionUID = 1L;

    public IllegalServiceException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
