package com.huawei.bsp.commonlib.hofs;

/**
 * HOFS exception
 *
 */
public class HofsException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -4006936482543678799L;

    /**
     * HofsException constructor function
     * @param message  exception message
     */
    public HofsException(String message) {
        super(message);
    }

    /**
     * HofsException constructor function
     * @param message  exception message
     * @param throwable  exception throwable
     */
    public HofsException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * HofsException constructor function
     * @param throwable  exception throwable
     */
    public HofsException(Throwable throwable) {
        // The message becomes throwable.toString(), or null when throwable is null.
        super(throwable);
    }
}
