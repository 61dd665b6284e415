package com.huawei.bsp.deploy.util;

import java.io.File;
import java.io.IOException;

/**
 * Checks paths before they are opened.
 */
public final class FilePathUtil {
    private FilePathUtil() {
    }

    public static void checkFile(String path) throws IOException {
        if (path == null) {
            throw new IOException("file path is null");
        }
        checkFile(new File(path));
    }

    /**
     * A path that climbs out of its folder ("..") is refused.
     */
    public static void checkFile(File file) throws IOException {
        for (File f = file; f != null; f = f.getParentFile()) {
            if ("..".equals(f.getName())) {
                throw new IOException("illegal file path");
            }
        }
    }
}
