/*
 * Creates JDBC DataSources and Jedis Redis clients for named sources. initialize must run first:
 * it instantiates the DataSourceConfig class named by the "config.class" property, or
 * DataSourceConfigImpl by default, and the other methods rely on that instance. Redis metadata
 * comes from the secret appversion file when it has entries, and otherwise from the config's
 * readRedisParts. Each Redis method returns null when no metadata is found.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.DataSourceFactory;
import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.DataSourceConfig;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.LoadClassHelper;
import com.huawei.bsp.datasource.conf.impl.DataSourceMetaManager;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

public class DataSourceFactoryImpl implements DataSourceFactory {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceFactoryImpl.class);

    private static final String CONFIG_CLASS_KEY = "config.class";

    private static final String DEFAULT_CONFIG_CLASS = "com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl";

    /**
     * Stays null until initialize succeeds; database sources and the Redis fallback both depend on
     * it.
     */
    private DataSourceConfig dsConfig;

    /**
     * init the configuration from the props
     *
     * @param factoryPro
     */
    @Override
    public void initialize(Properties factoryPro) {
        try {
            // Any loading or cast failure is logged and rethrown as ConfException, leaving
            // dsConfig unset.
            dsConfig = (DataSourceConfig) LoadClassHelper
                    .newInstance(factoryPro.getProperty(CONFIG_CLASS_KEY, DEFAULT_CONFIG_CLASS));
        } catch (Exception e) {
            LOGGER.error("init data source factory fail");
            throw new ConfException(e);
        }
    }

    /**
     * get DataSource for the name
     *
     * @param srcName
     * @return DataSource
     */
    @Override
    public DataSource getDataSource(String srcName) {
        // A new ShardedDBDataSource is built on each call; nothing is cached here.
        return new ShardedDBDataSource(dsConfig, srcName);
    }

    @Override
    public DataSource getDataSource(String srcName, DataSourceType dataSourceType) {
        return new ShardedDBDataSource(dsConfig, srcName, dataSourceType);
    }

    @Override
    public ShardedJedisPool getRedisPool(String redis) {
        return doGetRedis(redis);
    }

    @Override
    public JedisPool getRedisPool(String redis, String instanceId) {
        // instanceId is matched against each entry's dbName, e.g. "cache2" selects the entry whose
        // dbName is "cache2". A null instanceId takes the first entry.
        DataSourceMeta[] dsMetas = getDataSourceMeta(redis);

        if(dsMetas == null || dsMetas.length == 0) {
            return null;
        }

        DataSourceMeta dsMeta = null;
        if(instanceId != null) {
            for (int i =0; i < dsMetas.length; i++) {
                if (instanceId.equals(dsMetas[i].getDbName())) {
                    dsMeta = dsMetas[i];
                    break;
                }
            }
        } else {
            dsMeta = dsMetas[0];
        }

        // A non-null instanceId with no matching entry gives null.
        if(dsMeta == null) {
            return null;
        }

        return RedisPoolConfig.getJedisPool(redis, dsMeta);
    }

    @Override
    public JedisCluster getJedisCluster(String redis) {
        DataSourceMeta[] dsMetas = getDataSourceMeta(redis);
        if(dsMetas == null || dsMetas.length == 0) {
            return null;
        }

        // All entries are handed over to build one cluster client.
        return RedisPoolConfig.getRedisClusterInfos(redis,dsMetas);
    }

    /**
     * get sharded redis pool
     *
     * @param redis
     * @return
     */
    private ShardedJedisPool doGetRedis(String redis) {
        DataSourceMeta[] dsMetas = getDataSourceMeta(redis);
        if ((dsMetas == null) || (dsMetas.length == 0)) {
            return null;
        }
        // Pool settings and shard list are both derived from the same Redis name and metadata.
        JedisPoolConfig config = RedisPoolConfig.getConfig(redis);
        List<JedisShardInfo> shards = RedisPoolConfig.getShardInfos(redis, dsMetas);

        // jedis types the sharded pool's config by ShardedJedis; the settings are the same.
        return new ShardedJedisPool((GenericObjectPoolConfig) config, shards);
    }

    /**
     * 获取DataSourceMeta数据
     *
     * @return
     */
    private DataSourceMeta[] getDataSourceMeta(String rdbName) {

        // Entries from the secret file are returned as read, while those from readRedisParts pass
        // through the region filter.
        DataSourceMeta[] dsMetas = DataSourceMetaManager.getDataSourceMetaFromSecret("redis", rdbName);
        if ((dsMetas != null) && (dsMetas.length > 0)) {
            return dsMetas;
        }

        return dsConfig.readRedisParts(rdbName);
    }

}
