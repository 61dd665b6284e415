/*
 * Jackson-based BeanSerializer that shares one ObjectMapper, which is thread-safe once configured.
 * Jackson failures in either direction are wrapped in the unchecked RedisAccessException.
 */
package com.huawei.bsp.redis.serializer.impl;

import com.huawei.bsp.redis.RedisAccessException;
import com.huawei.bsp.redis.serializer.BeanSerializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The "json" serializer, registered by default: beans are kept as JSON text.
 */
public class JsonSerializer implements BeanSerializer {

    /**
     * Unknown properties are ignored, so stored JSON that has fields the class lacks still reads
     * back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Override
    public String stringLize(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // The message names only the class; the Jackson error is kept as the cause.
            throw new RedisAccessException("Can not serialize " + obj.getClass().getName(), e);
        }
    }

    @Override
    public <T> T fromString(String str, Class<T> clazz) {
        // A missing key arrives as null and maps to a null bean rather than a parse error.
        if (str == null) {
            return null;
        }
        try {
            return MAPPER.readValue(str, clazz);
        } catch (JsonProcessingException e) {
            throw new RedisAccessException("Can not deserialize " + clazz.getName(), e);
        }
    }
}
