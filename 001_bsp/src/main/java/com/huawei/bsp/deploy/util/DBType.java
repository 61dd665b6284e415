package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.as.util.IOUtil;

import java.io.IOException;
import java.util.Iterator;

/**
 * Reads database values from an appversion file ({dbType: {dbName: [entry, ...]}}).
 */
public final class DBType {
    private DBType() {
    }

    /**
     * The field of the first entry in the file, or "" when there is none.
     */
    public static String getDbValuesFromAppversion(String path, String field) {
        try {
            JsonNode root = new ObjectMapper().readTree(IOUtil.readFileContent(path));
            for (Iterator<JsonNode> types = root.elements(); types.hasNext();) {
                for (Iterator<JsonNode> names = types.next().elements(); names.hasNext();) {
                    JsonNode entries = names.next();
                    if (entries.size() > 0) {
                        return entries.get(0).path(field).asText();
                    }
                }
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
