package com.huawei.bsp.roa.util.restclient;

import java.util.Map;
import java.util.TreeMap;

/**
 * The answer of a call: status, headers (names in any case) and body as text. An empty response
 * has status 0, no headers and a null body.
 */
public class RestfulResponse {
    private int status;

    private final Map<String, String> respHeaderMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private String responseContent;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The value of a header, repeated headers joined by ",", or null when it is absent.
     */
    public String getRespHeaderStr(String name) {
        return respHeaderMap.get(name);
    }

    public void setRespHeaderMap(Map<String, String> headers) {
        respHeaderMap.clear();
        respHeaderMap.putAll(headers);
    }

    public String getResponseContent() {
        return responseContent;
    }

    public void setResponseContent(String responseContent) {
        this.responseContent = responseContent;
    }
}
