// Replacement for the cipher component (com.huawei.bsp.encrypt.cbb): its failure.
package com.huawei.bsp.encrypt.cbb;

/**
 * A text or key that does not decrypt.
 */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
