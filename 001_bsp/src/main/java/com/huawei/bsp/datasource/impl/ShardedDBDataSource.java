/*
 * Spreads JDBC connection requests round-robin over one DBCP2 BasicDataSource per database
 * configured for a source name. Every getConnection and getRealDataSource call goes through
 * rollDataSource. It re-reads the descriptors from DataSourceConfig, rebuilds all pools through
 * createNewDataSources when the count or any descriptor differs from the cached dsMetas, and then
 * advances roller. dataSources, dsMetas and roller are guarded by the instance lock of the
 * synchronized methods. A source name containing "-" limits the pools to databases whose name
 * appears in it.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.RealDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.util.Assert;

public class ShardedDBDataSource implements DataSource {

    private static final OssLog LOGGER = OssLogFactory.getLogger(ShardedDBDataSource.class);
    
    private static final String DBCP_REMOVEABANDONED = "removeAbandoned";

    private static final String DBCP_REMOVEABANDONEDONBORROW = "removeAbandonedOnBorrow";

    private static final String DBCP_REMOVEABANDONEDONMAINTENANCE = "removeAbandonedOnMaintenance";

    /**
     * Index of the pool handed out last. It is not reset on a rebuild, only reduced modulo the new
     * pool count.
     */
    private int roller = 0;

    private String srcName;

    private DataSourceConfig dsConfig;

    /**
     * Kept in the order of dsMetas after filtering, so index i need not match dsMetas[i] when the
     * name filter drops entries.
     */
    private List<BasicDataSource> dataSources = null;

    private DataSourceMeta[] dsMetas = null;

    /**
     * Passed to DbPoolConfig for every pool, and stays READ_WRITE unless the three-argument
     * constructor is used.
     */
    private DataSourceType dataSourceType = DataSourceType.READ_WRITE;

    public ShardedDBDataSource(DataSourceConfig dsConfig, String srcName) {
        this.dsConfig = dsConfig;
        this.srcName = srcName;
    }

    public ShardedDBDataSource(DataSourceConfig dsConfig, String srcName, DataSourceType dataSourceType) {
        this(dsConfig, srcName);
        this.dataSourceType = dataSourceType;
    }

    /**
     * One pool and its url per configured database, read and rebuilt as getConnection does.
     */
    public synchronized List<RealDataSource> getRealDataSource() throws SQLException {
        // Also advances roller by one, so listing the pools shifts which pool the next
        // getConnection uses.
        rollDataSource();
        List<RealDataSource> realDataSources = new ArrayList<RealDataSource>();
        for (BasicDataSource ds : dataSources) {
            realDataSources.add(RealDataSource.builder().basicDataSource(ds).url(ds.getUrl()).build());
        }
        return realDataSources;
    }

    /**
     * Changes are detected by length first, then element by element with equals in the order
     * readDatabases returns them, so the same descriptors in another order also trigger a rebuild.
     */
    private synchronized DataSource rollDataSource() throws SQLException {

        if (dataSources == null || dataSources.size() == 0) {
            dsMetas = readMetas();
            createNewDataSources();
        } else {
            DataSourceMeta[] metas = readMetas();
            if (metas.length != dsMetas.length) {
                LOGGER.warn("database configuration changed, recreate datasource.");
                dsMetas = metas;
                createNewDataSources();
            } else {
                for (int i = 0; i < metas.length; i++) {
                    if (!metas[i].equals(dsMetas[i])) {
                        LOGGER.warn("database configuration changed, recreate datasource.");
                        dsMetas = metas;
                        createNewDataSources();
                        // One differing descriptor rebuilds every pool, so the scan stops there.
                        break;
                    }
                }
            }
        }

        // A "-" name that matches none of the databases keeps no pool.
        if (dataSources.isEmpty()) {
            throw new SQLException("no datasource matches " + srcName);
        }
        // Incremented before use, so with 3 pools the first calls use index 1, 2, 0; kept below
        // the pool count, so it never overflows.
        roller = (roller + 1) % dataSources.size();
        return dataSources.get(roller);
    }

    private DataSourceMeta[] readMetas() throws SQLException {

        // A null or empty result becomes an SQLException that is thrown before dsMetas or the
        // pools change.
        DataSourceMeta[] metas = dsConfig.readDatabases(getRealDsName(srcName));
        if (metas == null || metas.length == 0) {
            throw new SQLException("no datasource configured");
        }

        return metas;
    }

    private String getRealDsName(String name) {
        // For example, "orders-_-db1" gives "orders"; when the delimiter is absent or at index 0,
        // the name is returned whole.
        int delimtIndex = name.indexOf("-_-");
        if (delimtIndex > 0) {
            return name.substring(0, delimtIndex);
        }

        return name;
    }

    private void createNewDataSources() {

        // Old pools are closed before the list is cleared; a failed close is logged, and the
        // remaining pools are still closed.
        if (dataSources == null) {
            dataSources = new ArrayList<BasicDataSource>();
        } else {
            for (BasicDataSource ds : dataSources) {
                try {
                    ds.close();
                } catch (SQLException e) {
                    LOGGER.error("failed to close changed datasource.");
                }
            }
            dataSources.clear();
        }

        for (DataSourceMeta dsMeta : dsMetas) {
            BasicDataSource dataSource = new BasicDataSource();

            // enhancePoolProperties must run before the bean properties are applied, or its
            // defaults would not reach the pool.
            Properties pro = DbPoolConfig.getProperties(srcName, dsMeta, dataSourceType);
            enhancePoolProperties(pro);
            PropertyParser.setBeanProperty(dataSource, pro);

            // set the connection properties for driver.
            Properties connPro = PropertyParser.getProTypeProperty(pro, "connectionProperties");
            // Entries selected by getProTypeProperty are added one by one as driver connection
            // properties.
            for (Object key : connPro.keySet()) {
                String proName = (String) key;
                dataSource.addConnectionProperty(proName, connPro.getProperty(proName));
            }

            // A name without "-" keeps every pool. Otherwise a pool is kept only when its database
            // name occurs in srcName, e.g. "orders-_-db1" keeps db1 and drops db2. A dropped pool
            // is built but never added.
            if (srcName.indexOf("-") == -1 || srcName.indexOf(dsMeta.getDbName()) != -1) {
                dataSources.add(dataSource);
            }
        }
    }

    /**
     * use the default value if not set.
     */
    private void enhancePoolProperties(Properties poolPro) {
        String removeAbandoned = poolPro.getProperty(DBCP_REMOVEABANDONED);

        // Only the value true, in any case, adds the defaults, and explicit onBorrow or
        // onMaintenance values are left as set.
        if (removeAbandoned != null && !removeAbandoned.isEmpty() && removeAbandoned.equalsIgnoreCase("true")) {
            if (poolPro.getProperty(DBCP_REMOVEABANDONEDONBORROW) == null) {
                poolPro.put(DBCP_REMOVEABANDONEDONBORROW, "true");
            }
            if (poolPro.getProperty(DBCP_REMOVEABANDONEDONMAINTENANCE) == null) {
                poolPro.put(DBCP_REMOVEABANDONEDONMAINTENANCE, "true");
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call moves on to the next pool, and may first rebuild all pools if the
        // configuration changed.
        return rollDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return rollDataSource().getConnection(username, password);
    }

    public String toString() {
        return this.srcName;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // Log writer and login timeout are not supported; each of these calls throws
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("not support");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Spring's Assert throws IllegalArgumentException for a null interface.
        Assert.notNull(iface, "Interface argument must not be null");
        // Only DataSource itself unwraps, returning this object; any other type is refused,
        // matching isWrapperFor.
        if (!DataSource.class.equals(iface)) {
            throw new SQLException("DataSource of type [" + getClass().getName()
                    + "] can only be unwrapped as [javax.sql.DataSource], not as [" + iface.getName());
        }
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return DataSource.class.equals(iface);
    }
}
