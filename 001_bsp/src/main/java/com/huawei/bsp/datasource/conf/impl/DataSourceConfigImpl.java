/*
 * Resolves database and Redis connection metadata for a named data source. It tries the per-type
 * secret file read by DataSourceMetaManager first, and falls back to a JSON app configuration file
 * whose path comes from a system property or an environment default. The top-level "databases" and
 * "redis" nodes of that file are cached in a static map shared by all instances, and the cache is
 * reloaded when the file's modification time changes. Results are then narrowed to the local
 * region.
 */
package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceConfigImpl implements DataSourceConfig {

    /**
     * Path of the app configuration file; the system property wins over the environment default.
     * If it is null, getJsonNodeForAppversion returns null and every fallback lookup yields null.
     */
    private static final String APP_CONF_FILE = SystemUtil.getProperty("APP_CONF_FILE",
        DefaultEnvUtil.getAppConfFile());

    /**
     * Local region used by filterRegion; a null or blank value turns filtering off.
     */
    private static final String REGION_NAME = SystemUtil.getProperty("REGION_NAME",
        DefaultEnvUtil.getLocalRegion());

    private static final String DATABASES_FIELD = "databases";

    private static final String REDIS_FIELD = "redis";

    private JsonReader reader = new JsonReaderImpl();

    /**
     * Modification time recorded by the last readJsonNodeFromAppversion call. It is one value for
     * all cached fields, so a change triggers a reload of every field.
     */
    private static long APP_CONF_FILE_TIME = 0L;

    /**
     * Maps a top-level field name of the app configuration file to its node. It is static and
     * public, so all instances and callers share it.
     */
    public static final Map<String, JsonNode> jsonmap = new ConcurrentHashMap<String, JsonNode>();

    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceConfigImpl.class);

    @Override
    public DataSourceMeta[] readDatabases(String dataSource) {
        String dataSrc = dataSource;
        // Only the part before the first '-' names the source, e.g. "orders-2" becomes "orders".
        int index = dataSource.indexOf('-');
        if (index != -1) {
            dataSrc = dataSource.substring(0, index);
        }
        DataSourceMeta[] dsMetas = getDataSourceMeta(dataSrc);
        // 过滤一下
        return filterRegion(dsMetas);
    }

    private DataSourceMeta[] getDataSourceMeta(String dataSrc) {
        // 从密文获取
        DataSourceMeta[] dbs = DataSourceMetaManager.getDataSourceMetaFromSecret(DATABASES_FIELD, dataSrc);
        // A secret file with at least one entry takes precedence over the app configuration file.
        if (null != dbs && dbs.length > 0) {
            return dbs;
        } else {
            DataSourceMeta[] dsMetas = reader.readValue(getJsonNodeForAppversion(DATABASES_FIELD),
                dataSrc, DataSourceMeta[].class);
            return filterRegion(dsMetas);
        }

    }

    @Override
    public List<String> getDataBases() {
        return reader.getFieldNames(getJsonNodeForAppversion(DATABASES_FIELD));
    }

    @Override
    public List<String> getRedises() {
        return reader.getFieldNames(getJsonNodeForAppversion(REDIS_FIELD));
    }

    @Override
    public DataSourceMeta[] readRedisParts(String redis) {
        DataSourceMeta[] dsMetas = reader.readValue(getJsonNodeForAppversion(REDIS_FIELD),
                redis, DataSourceMeta[].class);
        return filterRegion(dsMetas);
    }

    /**
     * With region "east" and entries of regions "east", "west" and null, the first and third are
     * kept. A null input gives an empty array when a region is set, but is returned as null when
     * none is set.
     */
    private DataSourceMeta[] filterRegion(DataSourceMeta[] dsMetas) {
        if (REGION_NAME == null || REGION_NAME.trim().isEmpty()) {
            return dsMetas;
        } else {
            if (dsMetas == null) {
                return new DataSourceMeta[0];
            }
            List<DataSourceMeta> dsMetaList = new ArrayList<DataSourceMeta>();
            for (int i = 0; i < dsMetas.length; i++) {
                String dsRegion = dsMetas[i].getRegion();
                // equals is tried first, so a null region never reaches trim().
                if (REGION_NAME.equals(dsRegion) || (dsRegion == null) || (dsRegion.trim().isEmpty())) {
                    dsMetaList.add(dsMetas[i]);
                } else {
                    continue;
                }
            }
            return dsMetaList.toArray(new DataSourceMeta[0]);
        }
    }

    /**
     * The injected reader serves readValue and getFieldNames only; the static cache uses its own
     * JsonReaderImpl.
     */
    public JsonReader getReader() {
        return reader;
    }

    public void setReader(JsonReader reader) {
        this.reader = reader;
    }

    /**
     * Returns null when the conf path is unset, the field is null or empty, the field is not in
     * the file, or any exception occurs (logged). When the file's modification time differs from
     * the recorded one, every cached node is read again, since the time is shared.
     */
    public static JsonNode getJsonNodeForAppversion(String field) {
        try {
            if (APP_CONF_FILE == null) {
                return null;
            } else if ((field == null) || ("").equals(field)) {
                return null;
            }
            // A field not yet cached is read on its own. Otherwise a changed file time reloads
            // every cached field, not just the one requested.
            if (jsonmap.get(field) == null) {
                readJsonNodeFromAppversion(field);
            } else if (APP_CONF_FILE_TIME != new File(APP_CONF_FILE).lastModified()) {
                for (String cachedField : jsonmap.keySet()) {
                    readJsonNodeFromAppversion(cachedField);
                }
            }
            return jsonmap.get(field);
        } catch (Exception e) {
            LOGGER.error("get JsonNode From Appversion fail .");
            return null;
        }

    }

    public static void readJsonNodeFromAppversion(String field) {
        // The time is recorded before the read, so a failed read still counts as the current
        // version.
        APP_CONF_FILE_TIME = new File(APP_CONF_FILE).lastModified();
        JsonReader readerforappvesion = new JsonReaderImpl();
        // Only a non-null node is cached, so a field absent from the file is looked up in the file
        // again on each call.
        if (null != readerforappvesion.readJsonNode(APP_CONF_FILE, field)) {
            jsonmap.put(field, readerforappvesion.readJsonNode(APP_CONF_FILE, field));
        }
    }

}
