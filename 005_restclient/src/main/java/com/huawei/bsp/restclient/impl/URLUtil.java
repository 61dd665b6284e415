package com.huawei.bsp.restclient.impl;

/**
 * Makes urls safe to log.
 */
public final class URLUtil {
    private URLUtil() {
    }

    /**
     * The url without its query string, which may carry secrets, and with control characters
     * (line breaks that could forge log lines) replaced by '_'.
     */
    public static String urlPrintable(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String printable = query < 0 ? url : url.substring(0, query);
        return printable.replaceAll("\\p{Cntrl}", "_");
    }
}
