package com.huawei.bsp.roa.util.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a call sends: parameters (query, and form body of POST, PUT and PATCH), headers and raw
 * byte data that replaces the form body. Parameters and headers keep the order they were put in.
 */
public class RestfulParametes {
    private final Map<String, String> paramMap = new LinkedHashMap<String, String>();

    private final Map<String, String> headerMap = new LinkedHashMap<String, String>();

    private byte[] byteData;

    public void put(String key, String value) {
        paramMap.put(key, value);
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void putHttpContextHeader(String key, String value) {
        headerMap.put(key, value);
    }

    public String getHttpContextHeader(String key) {
        return headerMap.get(key);
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }
}
