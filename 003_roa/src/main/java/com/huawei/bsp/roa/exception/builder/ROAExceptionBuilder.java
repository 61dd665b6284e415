/*
 * Static factory that wraps a code, message and cause in a plain ROAException; it builds only the
 * base type, never a subclass.
 */
package com.huawei.bsp.roa.exception.builder;

import com.huawei.bsp.roa.exception.ROAException;

/**
 * Builds ROAException instances.
 */
public final class ROAExceptionBuilder {

    private ROAExceptionBuilder() {
    }

    public static ROAException build(int code, String message, Throwable cause) {
        return new ROAException(code, message, cause);
    }
}
