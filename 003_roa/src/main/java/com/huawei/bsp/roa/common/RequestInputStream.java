package com.huawei.bsp.roa.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Request body stream whose content can be taken as one UTF-8 string.
 */
public class RequestInputStream extends FilterInputStream {

    private String bodyStr;

    public RequestInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads the rest of the body once and gives it as a UTF-8 string.
     */
    public String getBodyStr() throws IOException {
        if (bodyStr == null) {
            bodyStr = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return bodyStr;
    }
}
