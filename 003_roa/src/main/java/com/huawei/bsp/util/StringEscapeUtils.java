package com.huawei.bsp.util;

/**
 * Escapes text written into responses.
 */
public final class StringEscapeUtils {

    private StringEscapeUtils() {
    }

    /**
     * Replaces &lt; and &gt; with their HTML entities.
     */
    public static String escapeAngleBrackets(String str) {
        return str.replace("<", "&lt;").replace(">", "&gt;");
    }
}
