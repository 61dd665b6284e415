package com.huawei.bsp.roa.exception;

/**
 * Thrown when a REST service path is already registered.
 */
public class DuplicateServiceException extends ROAException {
    private static final long serialVersionUID = 1L;

    public DuplicateServiceException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
