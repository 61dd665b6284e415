/*
 * Implements JsonReader with Jackson. It reads a file's JSON tree, optionally narrowed to one
 * top-level field, converts a child node into a target type, and lists an object node's field
 * names. A single static mapper is shared; it ignores unknown properties and accepts single-quoted
 * JSON. Missing inputs yield null, while I/O and parse errors are wrapped in ConfException.
 */
package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonReaderImpl implements JsonReader {

    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonReaderImpl.class);

    /**
     * Static and shared by every instance; the static block below configures it before first use.
     */
    static private ObjectMapper mapper = new ObjectMapper();

    /**
     * All properties that are not recognized by this mapper are ignored.
     */
    static {
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    }

    /**
     * read JsonNode for the field
     *
     * @param fileName
     * @param field
     * @return JsonNode
     */
    @Override
    public JsonNode readJsonNode(String fileName, String field) {
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        // A path that does not exist or names a directory gives null rather than an error.
        if (!file.isFile()) {
            return null;
        }

        FileInputStream fis = null;
        InputStream is = null;

        try {
            fis = new FileInputStream(file);
            is = new BufferedInputStream(fis);
            /** 将Json数据转成JsonNode */
            JsonNode root = mapper.readTree(is);

            // A null field returns the whole document.
            if (field == null) {
                return root;
            }

            // Gives null when the field is absent or when the root is not an object.
            return root.get(field);

        } catch (IOException e) {
            // JSON syntax errors come here too, since Jackson's parse exceptions extend
            // IOException.
            throw new ConfException(e);
        } finally {
            // Closing the buffered stream also closes the file stream; the second close then has
            // no effect.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOGGER.error("close fail");
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOGGER.error("close fail");
                }
            }

        }

    }

    /**
     * get the value for the field of parent
     * @param parent
     * @param field
     * @param type
     * @return the value
     */
    @Override
    public <T> T readValue(JsonNode parent, String field, Class<T> type) {

        if (parent == null) {
            return null;
        }

        // A missing field gives null, as does a null parent above, so callers cannot tell the two
        // apart.
        JsonNode node = parent.get(field);

        if (node == null) {
            return null;
        }

        try {
            // The node is serialized and parsed again into the target type, e.g. an array node
            // into DataSourceMeta[].
            return mapper.readValue(node.toString(), type);
        } catch (IOException e) {
            throw new ConfException(e);
        }

    }

    /**
     * get property names of JsonNode
     * @param node
     * @return the property names
     */
    @Override
    public List<String> getFieldNames(JsonNode node) {
        // A null node gives null, not an empty list, and DataSourceConfigImpl passes that through
        // unchanged.
        if (node == null) {
            return null;
        }

        List<String> fieldNames = new ArrayList<String>();

        Iterator<String> fieldNameItr = node.fieldNames();
        if (fieldNameItr == null) {
            return fieldNames;
        }

        while (fieldNameItr.hasNext()) {
            fieldNames.add(fieldNameItr.next());
        }

        return fieldNames;
    }

}
