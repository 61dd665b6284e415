package com.huawei.bsp.roa.exception;

/**
 * Error of the REST framework, with a numeric code (1 path taken, 2 no message body writer,
 * 3 illegal service, 4 service not found).
 */
public class ROAException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public ROAException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
