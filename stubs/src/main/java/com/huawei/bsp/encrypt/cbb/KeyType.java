// Replacement for the cipher component (com.huawei.bsp.encrypt.cbb): kinds of key.
package com.huawei.bsp.encrypt.cbb;

/**
 * Kinds of key; a LOCAL key is a file in the key dir.
 */
public enum KeyType {
    LOCAL
}
