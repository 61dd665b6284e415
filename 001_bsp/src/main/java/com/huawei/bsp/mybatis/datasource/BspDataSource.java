/*
 * Spring DataSource that hands out connections from named data sources kept by DataSourceCenter.
 * getConnection takes the name from DbContextHolder and falls back to the bsp.app.datasource
 * setting read through SystemUtil. getDBConnection(String) takes the name directly. An unknown
 * name is logged and yields null rather than an exception; SQLExceptions propagate from
 * getConnection but become null in getDBConnection(String).
 */
package com.huawei.bsp.mybatis.datasource;

import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

public class BspDataSource extends AbstractDataSource implements MyDatasource
{
    
    private static final OssLog log = OssLogFactory.getLogger(BspDataSource.class);
    
    @Override
    public Connection getDBConnection()
    {
        return null;
    }
    
    @Override
    public Connection getDBConnection(String datasource)
    {
        
        // Unlike getConnection, no fallback applies here: a null or unknown name simply logs and
        // returns null.
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);
        if (ds == null)
        {
            log.error("no datasource naming {} found", datasource);
            return null;
        }
        try
        {
            return ds.getConnection();
        }
        catch (SQLException e)
        {
            // The SQLException is logged and swallowed, so callers see only null and must check
            // for it.
            log.error("get connection fail", e);
            return null;
        }
        
    }
    
    @Override
    public Connection getConnection()
        throws SQLException
    {
        String datasource = DbContextHolder.getDBName();
        
        // An empty name counts as unset here, so the application default data source is used.
        if (datasource == null || datasource.isEmpty())
        {
            datasource = SystemUtil.getProperty(APP_DATASOURCE_KEY);
        }
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);
        
        if (ds == null)
        {
            log.error("no datasource naming {} found", datasource);
            return null;
        }
        return ds.getConnection();
    }
    
    private static final String APP_DATASOURCE_KEY = "bsp.app.datasource";
    
    @Override
    public Connection getConnection(String username, String password)
        throws SQLException
    {
        
        String datasource = DbContextHolder.getDBName();
        // Only a null name falls back to the bsp.app.datasource default here.
        if (datasource == null)
        {
            datasource = SystemUtil.getProperty(APP_DATASOURCE_KEY);
        }
        
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource(datasource);
        if (ds == null)
        {
            log.error("no datasource naming {} found", datasource);
            return null;
        }
        // The credentials go to the resolved data source's own getConnection(username, password).
        return ds.getConnection(username, password);
    }
    
}
