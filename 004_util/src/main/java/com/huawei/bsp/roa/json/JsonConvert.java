package com.huawei.bsp.roa.json;

import java.io.IOException;

/**
 * Converter that the REST JSON writer turns response objects into JSON text with.
 */
public interface JsonConvert {

    /**
     * Converts an object to its JSON text.
     *
     * @param obj the object to convert
     * @return the JSON text
     * @throws IOException if the object cannot be converted
     */
    String toJson(Object obj) throws IOException;
}
