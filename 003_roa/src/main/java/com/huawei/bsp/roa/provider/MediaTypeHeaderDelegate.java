package com.huawei.bsp.roa.provider;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Parses media type headers such as "application/json;charset=UTF-8" without a JAX-RS runtime.
 */
public final class MediaTypeHeaderDelegate {

    private MediaTypeHeaderDelegate() {
    }

    /**
     * @param header "type/subtype" with optional ";name=value" parameters
     * @return the media type; a missing subtype is "*"
     */
    public static MediaType mediaType(String header) {
        String[] parts = header.split(";");
        String[] types = parts[0].trim().split("/", 2);
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            if (pair.length == 2) {
                params.put(pair[0].trim(), pair[1].trim().replace("\"", ""));
            }
        }
        return new MediaType(types[0], types.length > 1 ? types[1].trim() : MediaType.MEDIA_TYPE_WILDCARD, params);
    }
}
