/*
 * Thin factories for File and FileInputStream from a path; the caller owns each stream and must
 * close it.
 */
package com.huawei.bsp.deploy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Opens files by path.
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static File getFile(String path) {
        // A null path gives null rather than the NullPointerException of new File(null).
        return path == null ? null : new File(path);
    }

    public static FileInputStream getFileInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public static FileInputStream getFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
