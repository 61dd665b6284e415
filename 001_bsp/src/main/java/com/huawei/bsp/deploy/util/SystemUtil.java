package com.huawei.bsp.deploy.util;

/**
 * Reads settings: a system property first, then the environment variable of the same name.
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    public static String getProperty(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    /**
     * The environment variable, which a system property of the same name overrides.
     */
    public static String getenv(String name) {
        return getProperty(name);
    }
}
