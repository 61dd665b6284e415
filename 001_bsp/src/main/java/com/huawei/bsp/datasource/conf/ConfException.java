package com.huawei.bsp.datasource.conf;

/**
 * A data source configuration that cannot be read or used.
 */
public class ConfException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfException(Throwable cause) {
        super(cause);
    }
}
