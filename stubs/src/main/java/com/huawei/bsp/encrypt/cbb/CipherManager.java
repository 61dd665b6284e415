// Replacement for the cipher component (com.huawei.bsp.encrypt.cbb): decrypts with a local key file.
package com.huawei.bsp.encrypt.cbb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts texts made as Base64 of a 16-byte IV followed by AES-128-CBC/PKCS5 ciphertext. The key is
 * 32 hex characters in "key dir/key name.key"; the key dir is the setting CIPHER_KEY_DIR (system
 * property, then environment), by default "APP_ROOT/etc/keys" (APP_ROOT likewise, else the working folder).
 */
public final class CipherManager {
    private static final CipherManager INSTANCE = new CipherManager();

    private static final int IV_LENGTH = 16;

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    /**
     * Decrypts the text with the named key; a missing or bad key, or a text that does not decrypt,
     * raises CipherException.
     */
    public char[] decryptV2(char[] text, KeyType keyType, String keyName) throws CipherException {
        byte[] key = null;
        byte[] plain = null;
        try {
            key = HexFormat.of().parseHex(
                Files.readString(Paths.get(keyDir(), keyName + ".key"), StandardCharsets.US_ASCII).trim());
            byte[] data = Base64.getMimeDecoder().decode(new String(text));
            if (key.length != IV_LENGTH || data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("bad key or text length");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(data, 0, IV_LENGTH));
            plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            // Strict UTF-8 decoding also turns away most wrong-key results that happen to pass the padding check.
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain));
            char[] result = Arrays.copyOf(chars.array(), chars.limit());
            Arrays.fill(chars.array(), '\0');
            return result;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new CipherException("cannot decrypt with key " + keyName + ": " + e.getMessage(), e);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    private static String keyDir() {
        String dir = setting("CIPHER_KEY_DIR");
        if (dir != null) {
            return dir;
        }
        String root = setting("APP_ROOT");
        return Paths.get(root != null ? root : System.getProperty("user.dir"), "etc", "keys").toString();
    }

    private static String setting(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name);
        }
        return value == null || value.isEmpty() ? null : value;
    }
}
