package com.huawei.bsp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.sql.DataSource;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test environment: a fresh APP_ROOT for one test class (each class runs in its own JVM), the
 * cipher key, and the passwords of the services that scripts/services.sh starts.
 */
public final class TestEnv {
    public static final String DB_USER = "bsp";

    public static final String DB_PASS = "bsppw";

    public static final String REDIS_PASS = "redispw";

    private static final String KEY_HEX = "00112233445566778899aabbccddeeff";

    private TestEnv() {
    }

    /**
     * Makes target/app-{name} the APP_ROOT, empty but for the key file; call before the classes
     * under test are loaded.
     */
    public static Path appRoot(String name) {
        Path root = Paths.get("target", "app-" + name).toAbsolutePath();
        try {
            if (Files.exists(root)) {
                try (java.util.stream.Stream<Path> paths = Files.walk(root)) {
                    paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("APP_ROOT", root.toString());
        System.setProperty("CIPHER_KEY_DIR", root.resolve("etc/keys").toString());
        write(root.resolve("etc/keys/common_local.key"), KEY_HEX);
        return root;
    }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the file again with a later modification time, so that a reader that watches the time
     * reads it anew.
     */
    public static void rewrite(Path file, String text) {
        long before = file.toFile().lastModified();
        write(file, text);
        file.toFile().setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
    }

    /**
     * An app conf entry of the test MariaDB (3306, read port 3307) for the database dbName.
     */
    public static String mysqlEntry(String dbName, String passwd) {
        return "{\"dbName\":\"" + dbName + "\",\"type\":\"mysql\",\"serverName\":\"127.0.0.1\",\"port\":3306,"
            + "\"readPort\":3307,\"user\":\"" + DB_USER + "\",\"passwd\":\"" + passwd + "\"}";
    }

    /**
     * The text that the cipher component decrypts: Base64 of the IV and the AES-128-CBC ciphertext.
     */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = new byte[16];
            for (int i = 0; i < 16; i++) {
                key[i] = (byte) Integer.parseInt(KEY_HEX.substring(2 * i, 2 * i + 2), 16);
            }
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] text = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + text.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(text, 0, all, iv.length, text.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first column of the first row that the SQL gives on a new connection of the data source.
     */
    public static String query(DataSource ds, String sql) throws SQLException {
        try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
