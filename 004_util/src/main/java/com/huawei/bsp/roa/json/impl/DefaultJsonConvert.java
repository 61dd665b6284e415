package com.huawei.bsp.roa.json.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.roa.json.JsonConvertExt;

import java.io.IOException;

/**
 * Default REST JSON converter, backed by a jackson ObjectMapper.
 */
public class DefaultJsonConvert implements JsonConvertExt {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String toJson(Object obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }
}
