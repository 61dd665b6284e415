// Replacement for the cipher component (com.huawei.bsp.encrypt.cbb): helpers for secrets in memory.
package com.huawei.bsp.encrypt.cbb;

import java.util.Arrays;

/**
 * Clears secrets held in arrays.
 */
public final class CipherUtil {
    private CipherUtil() {
    }

    /**
     * Overwrites the array with zeros; null is ignored.
     */
    public static void clearArray(char[] array) {
        if (array != null) {
            Arrays.fill(array, '\0');
        }
    }
}
