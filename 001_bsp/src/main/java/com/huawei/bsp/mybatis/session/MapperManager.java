/*
 * Declares access to MyBatis mappers and session templates in plain and batch forms, optionally
 * bound to a named datasource, plus loading of an application's mapper files.
 */
package com.huawei.bsp.mybatis.session;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;

public interface MapperManager {
    public <T> T getMapper(Class<T> type);

    public <T> T getMapperBatch(Class<T> type);

    public <T> T getMapper(Class<T> type, String datasourceName);

    public <T> T getMapperBatch(Class<T> type, String datasourceName);


    public SqlSessionTemplate getSqlSessionBatch();

    public SqlSessionTemplate getSqlSession();

    public void setDatasource(String datasourceName);

    public void loadMapperFile(String appName, List<String> subDirs);
}
