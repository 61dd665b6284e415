package com.huawei.bsp.datasource.conf;

import java.util.List;

/**
 * Datasource配置获取接口<br/>
 * 
 */
public interface DataSourceConfig {
    
    /**
     * 获取所有的database名称
     * @return 所有名称
     */
    List<String> getDataBases();
    
    /**
     * 根据名称获取数据库实例<br/>
     * 
     * @param dbKey 名称
     * @return 数据库实例
     */
    DataSourceMeta[] readDatabases(String dbKey);
    
    /**
     * 获取所有Redis
     * @return 所有Redis名称
     */
    List<String> getRedises();
    
    /**
     * 获取Redis分区
     * @param key Redis名称
     * @return Redis分区
     */
    DataSourceMeta[] readRedisParts(String key);
 
}
