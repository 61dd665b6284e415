/*
 * Builds DataSourceMeta arrays from an "appversion" JSON file under appRoot/etc/sysconf/<dbType>.
 * The file's top-level object is keyed by type, then by name, and each name holds an array of
 * entries. A missing file, a read or parse failure, or an absent type or name yields null, which
 * lets callers fall back to other configuration.
 */
package com.huawei.bsp.datasource.conf.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataSourceMetaManager {

    /**
     * Shared by all calls; single-quoted JSON is enabled on each read, just before parsing.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceMetaManager.class);

    /**
     * Supplies the application root that the file path is built from.
     */
    static SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();

    /**
     *
     * get DataSourceMeta array from the appversion file
     *
     * @return DataSourceMeta array
     */
    public static DataSourceMeta[] getDataSourceMetaFromSecret (String dbType, String dbName) {
        return getDBMetas(dbType, dbName);
    }

    /**
     * get DB meta array from etc/sysconf/{dbType}/appversion under the app root
     * @param dbType
     * @return the DataSourceMeta array
     */
    private static DataSourceMeta[] getDBMetas(String dbType, String dbName) {

        // For type "redis" and root "/opt/app", the path becomes
        // "/opt/app/etc/sysconf/redis/appversion" on a system that uses '/' as the separator.
        String dbPath = systemEnvVariablesImpl.getAppRoot() + File.separator + "etc"
                + File.separator + "sysconf" + File.separator + dbType;

        String appversion = dbPath + File.separator + "appversion";

        if (new File(appversion).exists()) {
            JsonNode jsonObject = null;
            try {
                mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
                jsonObject = mapper.readTree(IOUtil.readFileContent(appversion));
                // Both the type key and the name key must exist, otherwise null is returned and
                // the caller falls back.
                if (null == jsonObject || (!jsonObject.has(dbType)) || (!jsonObject.get(dbType).has(dbName))) {
                    LOGGER.error("app version invaild");
                    return null;
                }
                JsonNode databases = jsonObject.get(dbType).get(dbName);
                List<DataSourceMeta> dsms = new ArrayList<DataSourceMeta>();
                // Each array element becomes one meta in order; an empty array gives an empty
                // result, which callers treat like null.
                for (int i = 0; i < databases.size(); i++) {
                    JsonNode dbinfo = databases.get(i);
                    DataSourceMeta dsm = DataSourceMeta.builder().build();
                    // serviceName, serverName and readPort may be absent: path() gives empty text, or 0 as int.
                    // The other fields are read with get() and must be present.
                    dsm.setDbName(dbinfo.get("dbName").asText());
                    dsm.setPasswd(dbinfo.get("passwd").asText());
                    dsm.setServiceName(dbinfo.path("serviceName").asText());
                    dsm.setPort(dbinfo.get("port").asInt());
                    dsm.setRegion(dbinfo.get("region").asText());
                    dsm.setServerName(dbinfo.path("serverName").asText());
                    dsm.setReadPort(dbinfo.path("readPort").asInt());
                    dsm.setSsl(dbinfo.get("ssl").asBoolean());
                    dsm.setType(dbinfo.get("type").asText());
                    dsm.setUser(dbinfo.get("user").asText());
                    dsms.add(dsm);
                }
                return dsms.toArray(new DataSourceMeta[0]);
            } catch (IOException e) {
                LOGGER.error("app version file read fail!");
                return null;
            }

        }

        return null;
    }
}
