package com.huawei.bsp.redis;

/**
 * Thrown when a command cannot be run on redis: no connection could be obtained or the command
 * itself failed.
 */
public class RedisAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RedisAccessException(String message) {
        super(message);
    }

    public RedisAccessException(Throwable cause) {
        super(cause);
    }

    public RedisAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
