/*
 * Builds the connection pool Properties for one data source. Local "*datasource.cfg" files are
 * loaded once into a shared Properties, and the group for the source name is taken from it.
 * maxActive and maxWait are renamed to maxTotal and maxWaitMillis, and a driver class is added. A
 * JDBC URL is built from per-type patterns, with an IPv6 form when the server name contains ':',
 * and SSL and optional MySQL interceptor parameters are appended. Finally the validation query and
 * the type's own group are overlaid.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FilePathUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.talc.config.TalcConfigure;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class DbPoolConfig {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DbPoolConfig.class);

    /**
     * Driver class per database type. A type without an entry yields null, and Properties rejects
     * a null value with a NullPointerException.
     */
    private static final Map<String, String> DRIVER_CLASS = new HashMap<String, String>();

    /**
     * Patterns with {ip}, {port}, {dbname} and {serviceName} placeholders, handed to
     * DataSourceMeta.fillConnUrl.
     */
    private static final Map<String, String> CONN_URL_PATTERN;

    /**
     * Chosen when the server name contains ':'. The host is bracketed or placed inside a
     * descriptor so its colons are not read as the port separator.
     */
    private static final Map<String, String> CONN_URL_PATTERN_IPV6;

    /**
     * Appended verbatim to the built URL. MySQL's suffix starts with '&' because its pattern
     * already has a query string; the others start with '?'. Types without an entry only get an
     * error logged.
     */
    private static final Map<String, String> CONN_URL_SSL;

    private static final Map<String, String> VALID_SQL;

    /**
     * Shared across all calls. getProperties fills it lazily under its own lock while it is empty.
     */
    private static final Properties LOCAL_PROPERTIES = new Properties();

    static {
        DRIVER_CLASS.put("mysql", "com.mysql.jdbc.Driver");
        DRIVER_CLASS.put("sybase", "com.sybase.jdbc4.jdbc.SybDriver");
        DRIVER_CLASS.put("oracle", "oracle.jdbc.driver.OracleDriver");
        DRIVER_CLASS.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        DRIVER_CLASS.put("db2", "com.ibm.db2.jcc.DB2Driver");
        DRIVER_CLASS.put("gauss", "org.postgresql.Driver");
        DRIVER_CLASS.put("greenplum", "org.postgresql.Driver");
        DRIVER_CLASS.put("zenith", "com.huawei.gauss.jdbc.ZenithDriver");
    }

    static {
        CONN_URL_PATTERN = new HashMap<String, String>();
        CONN_URL_PATTERN.put("mysql",
                "jdbc:mysql://{ip}:{port}/{dbname}" + //
                        "?useUnicode=true&characterEncoding=utf-8&noAccessToProcedureBodies=true");
        CONN_URL_PATTERN.put("sybase", "jdbc:sybase:Tds:{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("oracle", "jdbc:oracle:thin:@{ip}:{port}:{serviceName}");
        CONN_URL_PATTERN.put("sqlserver", "jdbc:sqlserver://{ip}:{port};databaseName={dbname}");
        CONN_URL_PATTERN.put("db2", "jdbc:db2://{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("gauss", "jdbc:postgresql://{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("greenplum", "jdbc:postgresql://{ip}:{port}/{dbname}");
        CONN_URL_PATTERN.put("zenith", "jdbc:zenith:@{ip}:{port}");
    }

    static {
        CONN_URL_PATTERN_IPV6 = new HashMap<String, String>();
        CONN_URL_PATTERN_IPV6.put("mysql",
                "jdbc:mysql://address=(protocol=tcp)(host={ip})(port={port})/{dbname}" + //
                        "?useUnicode=true&characterEncoding=utf-8&noAccessToProcedureBodies=true");
        CONN_URL_PATTERN_IPV6.put("sybase", "jdbc:sybase:Tds:[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("oracle",
                "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=[{ip}])(PORT={port}))(CONNECT_DATA=(SERVICE_NAME={serviceName})))");
        CONN_URL_PATTERN_IPV6.put("sqlserver", "jdbc:sqlserver://;serverName={ip};port={port};databaseName={dbname}");
        CONN_URL_PATTERN_IPV6.put("db2", "jdbc:db2://[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("gauss", "jdbc:postgresql://[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("greenplum", "jdbc:postgresql://[{ip}]:{port}/{dbname}");
        CONN_URL_PATTERN_IPV6.put("zenith", "jdbc:zenith:@[{ip}]:{port}");
    }

    /** 数据库ssl加密连接 */
    static {
        CONN_URL_SSL = new HashMap<String, String>();
        CONN_URL_SSL.put("gauss", "?ssl=true&trySSL=true");
        CONN_URL_SSL.put("mysql", "&useSSL=true&requireSSL=true&verifyServerCertificate=true");
        CONN_URL_SSL.put("sybase", "?ENABLE_SSL=true");
        CONN_URL_SSL.put("zenith", "?useSSL=true&requireSSL=true");
    }

    static {
        VALID_SQL = new HashMap<String, String>();
        VALID_SQL.put("mysql", "select 1");
        VALID_SQL.put("sybase", "select 1");
        VALID_SQL.put("oracle", "select 1 from dual");
        VALID_SQL.put("sqlserver", "select 1");
        VALID_SQL.put("db2", "SELECT COUNT(*) FROM SYSIBM.DUAL");
        VALID_SQL.put("gauss", "select 1 from dual");
        VALID_SQL.put("greenplum", "select 1");
        VALID_SQL.put("zenith", "select 1");
    }

    private DbPoolConfig() {
    }

    /**
     * Loads one file into the shared Properties, so keys from later files override earlier ones.
     * It returns false on IOException, and the stream is closed in every case.
     */
    public static boolean initProperties(String file) {
        InputStream is = null;
        try {
            FilePathUtil.checkFile(file);

            is = FileUtil.getFileInputStream(file);
            LOCAL_PROPERTIES.load(is);
            return true;
        } catch (IOException e) {
            LOGGER.error("load local datasource properties fail, {}", e.getMessage());
            return false;
        } finally {
            IOUtil.closeIgnoringException(is);
        }
    }

    public static Properties getProperties(String dataSource, DataSourceMeta dsMeta, DataSourceType dataSourceType) {
        synchronized (LOCAL_PROPERTIES) {
            // Loading happens only while the shared Properties is empty. If no files are found, or
            // all are empty, the directory is scanned again on the next call.
            if (LOCAL_PROPERTIES.isEmpty()) {
                String path = DefaultEnvUtil.getAppRoot();
                path += "/etc/datasource/";

                File pathFile = new File(path);
                if (pathFile.isDirectory()) {
                    String fl[] = pathFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File f, String fname) {
                            // Case-insensitive suffix match, so "Orders-DataSource.cfg" is
                            // accepted.
                            return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                        }
                    });
                    if (fl != null) {
                        // File.list gives no defined order, so a key repeated across files ends
                        // with whichever file loads last.
                        for (String file : fl) {
                            String fullpath = path + file;
                            initProperties(fullpath);
                        }
                    }
                }
            }

            String dbType = dsMeta.getType();

            LOGGER.error("getProperties: datasource name is " + dataSource);

            String dataSrc = getDBName(dataSource);
            // 获取基本属性
            Properties pro = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(dataSrc, true);
            // The 10000 default is renamed to maxWaitMillis by the loop below.
            if (!pro.containsKey("maxWait")) {
                pro.setProperty("maxWait", "10000");
            }

            pro.setProperty("driverClassName", DRIVER_CLASS.get(dbType));


            Properties newPro = new Properties();

            // Renames to the pool's property names, e.g. maxActive=50 becomes maxTotal=50; every
            // other key is copied unchanged.
            for (Map.Entry<Object, Object> entry : pro.entrySet()) {
                String key = entry.getKey().toString();
                if ("maxActive".equals(key)) {
                    newPro.put("maxTotal", entry.getValue());
                } else if ("maxWait".equals(key)) {
                    newPro.put("maxWaitMillis", entry.getValue());
                } else {
                    newPro.put(key, entry.getValue());
                }
            }

            // 获取URL
            String ip = dsMeta.getServerName();
            String urlPattern = "";
            if (0 > ip.indexOf(':')) {
                urlPattern = CONN_URL_PATTERN.get(dsMeta.getType().toLowerCase());
            } else {
                urlPattern = CONN_URL_PATTERN_IPV6.get(dsMeta.getType().toLowerCase());
            }
            String url = dsMeta.fillConnUrl(urlPattern, dataSourceType);

            if (dsMeta.isSsl()) {
                LOGGER.warn(dbType + " db ssl enabled");
                String sslUrl = CONN_URL_SSL.get(dbType);
                if (sslUrl != null && !sslUrl.isEmpty()) {
                    url += sslUrl;
                } else {
                    LOGGER.error("db ssl enabled,but not find sslUrl");
                }
            }

            // 获取statementInterceptors
            if (dbType.equals("mysql") && TalcConfigure.getInstance().isTalcDBEnable()) {
                url += "&statementInterceptors=com.huawei.bsp.mysql.interceptor.MySQLStatementInterceptor";
                LOGGER.warn("mysql load StatementInterceptor");
            }
            
            newPro.setProperty("url", url);

            dsMeta.fillConnProps(newPro);
            // 在此修改validationQuery的值
            // 把特殊方言配置的内容覆盖默认配置
            newPro.setProperty("validationQuery", VALID_SQL.get(dbType));

            // The type group is applied last, so its keys override everything set before,
            // including validationQuery.
            Properties typePro = new PropertyParser(newPro).getPropertiesByGroup(dbType, true);
            newPro.putAll(typePro);

            return newPro;
        }

    }

    /**
     * 获取dataSource名字：
     * 取'-'之前的部分作为数据源名字，若'-'后紧跟"_-"（即"-_-"）则保留完整名字；
     * 没有'-'时直接使用dataSource名字
     */
    private static String getDBName(String dataSource) {
        // "orders-1" gives "orders", "orders-_-x" is kept whole, and "ab-_" gives "ab" because
        // fewer than three characters follow the '-'.
        String dataSrc = dataSource;
        int index = dataSource.indexOf('-');
        if (index != -1) {
            if ((index + 2) < dataSource.length()) {
                String multiDatasource = dataSource.substring(index, index + 3);
                if (!"-_-".equals(multiDatasource)) {
                    dataSrc = dataSource.substring(0, index);
                }
            } else {
                dataSrc = dataSource.substring(0, index);
            }
        }

        return dataSrc;
    }
}
