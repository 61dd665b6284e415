/*
 * Connection lookups by default or by data source name, implemented by BspDataSource.
 */
package com.huawei.bsp.mybatis.datasource;

import java.sql.Connection;

public interface MyDatasource
{
    
    public Connection getDBConnection();

    public Connection getDBConnection(String datasource);
}
