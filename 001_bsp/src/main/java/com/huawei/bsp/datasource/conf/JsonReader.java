package com.huawei.bsp.datasource.conf;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Reads JSON config files.
 */
public interface JsonReader {
    /**
     * The node of the field in the file, or the whole document when the field is null.
     */
    JsonNode readJsonNode(String fileName, String field);

    /**
     * The field of the parent bound to the type.
     */
    <T> T readValue(JsonNode parent, String field, Class<T> type);

    /**
     * The names of the node's fields.
     */
    List<String> getFieldNames(JsonNode node);
}
