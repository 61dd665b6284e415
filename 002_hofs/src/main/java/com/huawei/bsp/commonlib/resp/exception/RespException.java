package com.huawei.bsp.commonlib.resp.exception;

/**
 * Raised when the RESP client cannot reach its server or the server answers with an error.
 */
public class RespException extends Exception {
    private static final long serialVersionUID = 2967153262518232713L;

    /**
     * RespException constructor function
     *
     * @param message exception message
     * @param throwable cause
     */
    public RespException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
