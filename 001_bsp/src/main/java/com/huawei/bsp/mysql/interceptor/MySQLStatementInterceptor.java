/*
 * Times each top-level MySQL statement as a client span when tracking is enabled and the thread's
 * tracking context is not in init status. preProcess begins the span and postProcess ends it with
 * the outcome, passing the tracker between the two through an instance field. Each span is tagged
 * with an AppPoint describing the database. It is built once per catalog name and cached in a
 * static map, with server name and port read either from the appversion JSON config or from a
 * deployment database file.
 */
package com.huawei.bsp.mysql.interceptor;

import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.datasource.conf.impl.JsonReaderImpl;
import com.huawei.bsp.deploy.util.DBType;
import com.huawei.bsp.deploy.util.SystemEnvVarFromK8SDeployment;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.ResultSetInternalMethods;
import com.mysql.jdbc.Statement;
import com.mysql.jdbc.StatementInterceptorV2;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MySQLStatementInterceptor implements StatementInterceptorV2  {
    /**
     * Holds the tracker begun in preProcess so that postProcess can end the same span; a later
     * preProcess on this instance replaces it.
     */
    private Tracker tracker;
    /**
     * Shared by all instances and keyed by catalog name, so each database's AppPoint is built once
     * and reused.
     */
    private static Map<String, AppPoint> AppPointMap = Collections.synchronizedMap(new HashMap<String, AppPoint>());

    @Override
    public void destroy() {

    }

    @Override
    public boolean executeTopLevelOnly() {
        // True means the driver calls this interceptor only for top-level statements, not for
        // statements issued from inside other interceptors.
        return true;
    }

    @Override
    public void init(Connection conn, Properties props) throws SQLException {


    }

    @Override
    public ResultSetInternalMethods preProcess(String sql, Statement interceptedStatement,
                                               Connection connection) throws SQLException {
        ThreadLocal<TalcThreadCtxExchange> threadLocal = TalcMgr.getInstance().getThreadLocal();
        // The thread's context object from get() must not be null. The same condition is tested in
        // postProcess, so begin and end calls stay paired.
        if (TrackerFactory.enableTracker() && !(threadLocal.get().isInitStatus())) {
            AppPoint apppoint = getAppPoint(connection);
            tracker = TrackerFactory.getClientTracker();
            TrackerContext context = new TrackerContext();
            tracker.begin(context, apppoint, "jdbc", "execute", "");
        }
        // Returning null lets the driver run the statement as usual instead of taking a result set
        // from here.
        return null;
    }

    @Override
    public ResultSetInternalMethods postProcess(String sql, Statement interceptedStatement,
                                                ResultSetInternalMethods originalResultSet, Connection connection,
                                                int warningCount, boolean noIndexUsed, boolean noGoodIndexUsed,
                                                SQLException statementException)
        throws SQLException {
        ThreadLocal<TalcThreadCtxExchange> tl = TalcMgr.getInstance().getThreadLocal();
        if (TrackerFactory.enableTracker() && !(tl.get().isInitStatus())) {
            if (statementException == null) {
                // Success ends the span with code 0. On failure the message is attached and the
                // SQL error code is used as the end code.
                tracker.end(true, 0);
            } else {
                tracker.appendExtInfo("ExceptionMsg", statementException.getMessage());
                tracker.end(false, statementException.getErrorCode());
            }

        }
        // Null keeps the driver's original result set.
        return null;
    }


    private AppPoint getAppPoint(Connection connection) throws SQLException {
        // The connection's catalog is both the cache key and the process name shown for the span.
        String databaseName = connection.getCatalog();
        AppPoint apppoint = AppPointMap.get(databaseName);
        if (apppoint != null) {
            return apppoint;
        } else {
            apppoint = new AppPoint();
            apppoint.setAppName("MySQL");
            apppoint.setProcessName(databaseName);
            String localPort = SystemEnvVarFromK8SDeployment.getLocalPort();
            // With no local port set, host and port come from the "databases" node of the
            // appversion config. Otherwise they are read from the deployment's database file.
            if (localPort == null || localPort.trim().isEmpty()) {
                JsonReader reader = new JsonReaderImpl();
                DataSourceMeta[] databasesConf = reader.readValue(
                    DataSourceConfigImpl.getJsonNodeForAppversion("databases"), databaseName, DataSourceMeta[].class);
                // Only the first configured entry is used, and it is skipped entirely when the
                // array is null, empty or starts with null.
                if (databasesConf != null && databasesConf.length > 0 && null != databasesConf[0]) {
                    apppoint.setMessageIP(databasesConf[0].getServerName());
                    apppoint.setMessagePort(databasesConf[0].getPort());
                }
            } else {
                String databasepath = SystemEnvVarFromK8SDeployment.getDBPath("databases");
                if (new File(databasepath).isFile() && new File(databasepath).exists()) {
                    String serverName = DBType.getDbValuesFromAppversion(databasepath, "serverName");
                    // The port read from the file must be numeric when not empty; otherwise
                    // Integer.parseInt throws NumberFormatException.
                    String Port = DBType.getDbValuesFromAppversion(databasepath, "port");
                    if (!serverName.isEmpty()) {
                        apppoint.setMessageIP(serverName);
                    }
                    if (!Port.isEmpty()) {
                        apppoint.setMessagePort(Integer.parseInt(Port));
                    }
                }
            }
            // Cached even when no host or port could be found, so the lookup is not repeated for
            // this catalog.
            AppPointMap.put(databaseName, apppoint);
            return apppoint;
        }
    }
}
