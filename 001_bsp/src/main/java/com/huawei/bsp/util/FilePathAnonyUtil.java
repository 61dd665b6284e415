package com.huawei.bsp.util;

import java.io.File;

/**
 * Shortens paths for logs, so that folders above the named level are not shown.
 */
public final class FilePathAnonyUtil {
    private FilePathAnonyUtil() {
    }

    /**
     * Keeps the last level + 1 names of the path, e.g. ("/a/b/c", 0) gives ".../c".
     */
    public static String anony(String path, int level) {
        if (path == null) {
            return null;
        }
        String result = "";
        File file = new File(path);
        for (int i = 0; i <= level && file != null; i++) {
            result = File.separator + file.getName() + result;
            file = file.getParentFile();
        }
        return file == null ? path : "..." + result;
    }
}
