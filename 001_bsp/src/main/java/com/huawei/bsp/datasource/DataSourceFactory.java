package com.huawei.bsp.datasource;

import com.huawei.bsp.util.DataSourceType;

import java.util.Properties;

import javax.sql.DataSource;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 数据源工厂<br/>
 * 
 */
public interface DataSourceFactory {

    /**
     * 初始化
     * @param  pro 配置
     */
    void initialize(Properties pro);

    /**
     * 获取数据库连接池
     * @param dbKey 数据库标识
     * @return DataSource 返回连接池
     */
    DataSource getDataSource(String dbKey);

    /**
     * 获取指定访问类型的数据库连接池
     * @param dbKey 数据库标识
     * @param dataSourceType 读写、只读或各库连接池
     * @return DataSource 返回连接池
     */
    DataSource getDataSource(String dbKey, DataSourceType dataSourceType);

    /**
     * 获取分片redis
     * @param redis Redis名字
     * @return ShardedJedisPool Jedis连接池
     */
    ShardedJedisPool getRedisPool(String redis);

    /**
     * 获取单节点的redis连接池
     * @param redis Redis名称
     * @param instanceId Redis实例id
     * @return JedisPool jedis连接池
     */
    JedisPool getRedisPool(String redis, String instanceId);

    /**
     * 获取redis集群连接池
     * @param redis Redis名称
     * @return JedisCluster
     */
    JedisCluster getJedisCluster(String redis);

}
