/*
 * Static helpers for closing a Closeable while swallowing any IOException from close, and for
 * reading a whole file as UTF-8 text.
 */
package com.huawei.bsp.as.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small IO helpers.
 */
public final class IOUtil {
    private IOUtil() {
    }

    /**
     * A null argument does nothing, and a RuntimeException thrown by close still propagates.
     */
    public static void closeIgnoringException(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored, as the name says
            }
        }
    }

    public static String readFileContent(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
