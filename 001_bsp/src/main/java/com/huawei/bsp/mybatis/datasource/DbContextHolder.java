package com.huawei.bsp.mybatis.datasource;

/**
 * Holds the data source name chosen for the current thread; BspDataSource reads it on each
 * connection request.
 */
public final class DbContextHolder
{
    
    private static final ThreadLocal<String> DB_NAME = new ThreadLocal<String>();
    
    private DbContextHolder()
    {
    }
    
    public static String getDBName()
    {
        return DB_NAME.get();
    }
    
    public static void setDBName(String dbName)
    {
        DB_NAME.set(dbName);
    }
}
