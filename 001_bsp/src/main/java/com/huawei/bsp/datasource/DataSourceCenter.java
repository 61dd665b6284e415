/*
 * Keeps one process-wide cache of database and redis connection sources, keyed by name, and fills
 * it lazily from a factory that the datasource config files choose and set up. The private
 * constructor runs once through getInstance. It merges the config files from the app root's
 * etc/datasource directory, then initDataSource loads the factory class and passes it the
 * datasource.factory settings with that prefix removed. Each getter checks its static map first
 * and asks the factory only on a miss, caching any non-null result. The register methods fill the
 * maps directly, and cached entries are still returned if the factory never loaded.
 */
package com.huawei.bsp.datasource;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.datasource.conf.LoadClassHelper;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.datasource.impl.ShardedDBDataSource;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.RealDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Central cache of database and redis data sources, created through the configured factory.
 */
public final class DataSourceCenter {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceCenter.class);

    /**
     * Read-write database sources by name, filled by getDBDataSource and registerDBDataSources.
     */
    private static final Map<String, DataSource> DB_WRITE_READ_SOURCE = new ConcurrentHashMap<String, DataSource>();

    /**
     * Read-only database sources by name, kept apart so that one name can map to different objects
     * for read and read-write access.
     */
    private static final Map<String, DataSource> DB_READ_SOURCE = new ConcurrentHashMap<String, DataSource>();

    /**
     * Per-name lists of server data sources; creation and clearing lock on this map.
     */
    private static final Map<String, List<RealDataSource>> DB_REAL_SOURCE =
        new ConcurrentHashMap<String, List<RealDataSource>>();

    private static final Map<String, ShardedJedisPool> REDIS_POOL =
        new ConcurrentHashMap<String, ShardedJedisPool>();

    /**
     * Single redis pools keyed by getRedisDsKey, so one redis name can hold a separate pool per
     * instance id.
     */
    private static final Map<String, JedisPool> REDIS_SINGLE_POOL = new ConcurrentHashMap<String, JedisPool>();

    private static final Map<String, JedisCluster> REDIS_CLUSTER_POOL = new ConcurrentHashMap<String, JedisCluster>();

    private static final String DATA_SOURCE_FACTORY_KEY = "datasource.factory";

    /**
     * Used when no datasource.factory entry is configured, including when no config file exists at
     * all.
     */
    private static final String DEFAULT_DATA_SOUREC_FACTORY = "com.huawei.bsp.datasource.impl.DataSourceFactoryImpl";

    /**
     * Assigned once inside the synchronized getInstance; every later call returns the same object.
     */
    private static volatile DataSourceCenter instance = null;

    /**
     * Stays null if initDataSource fails, and then every lazy getter can return only entries that
     * are already cached or registered.
     */
    private DataSourceFactory factory;

    private DataSourceCenter() {
        Properties pro = new Properties();
        File configPath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");
        // A missing directory leaves the properties empty, so the default factory class is used
        // with no settings.
        if (configPath.isDirectory()) {
            // load every file ending with datasource.cfg
            File[] fl = configPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File f, String fname) {
                    // The file name is lower-cased before the check, so a file named
                    // App-DataSource.CFG is loaded too.
                    return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                }
            });
            if (fl != null) {
                for (File file : fl) {
                    try (InputStream is = FileUtil.getFileInputStream(file)) {
                        // All files load into one Properties object, so a key found in two files
                        // keeps the value from the file read last, and listFiles promises no
                        // order.
                        pro.load(is);
                    } catch (IOException e) {
                        // A file that fails to load is logged and skipped, and the remaining files
                        // still load.
                        LOGGER.error("load datasource cfg fail, {}", e.getMessage());
                    }
                }
            }
        }
        initDataSource(pro);
    }

    public static synchronized DataSourceCenter getInstance() {
        if (instance == null) {
            instance = new DataSourceCenter();
        }
        return instance;
    }

    private void initDataSource(Properties pro) {

        // Only these three reflection exceptions are caught, and they leave factory null; any
        // runtime exception from initialize propagates out of the constructor and getInstance.
        try {
            String factoryClazz = pro.getProperty(DATA_SOURCE_FACTORY_KEY, DEFAULT_DATA_SOUREC_FACTORY);
            DataSourceFactory dsFactory = (DataSourceFactory) LoadClassHelper.newInstance(factoryClazz);
            // Only keys under datasource.factory. are passed, with the prefix stripped:
            // datasource.factory.maxActive becomes maxActive, and the bare datasource.factory key
            // holding the class name is not included.
            Properties factoryPro = new PropertyParser(pro).getPropertiesByGroup(
                DATA_SOURCE_FACTORY_KEY, true);
            dsFactory.initialize(factoryPro);
            // Assigned only after initialize returns, so a factory whose setup threw is never
            // stored.
            this.factory = dsFactory;
        } catch (ClassNotFoundException e) {
            LOGGER.error("init datasource fail: ClassNotFoundException");
        } catch (InstantiationException e) {
            LOGGER.error("init datasource fail: InstantiationException");
        } catch (IllegalAccessException e) {
            LOGGER.error("init datasource fail: IllegalAccessException");
        }
    }

    public DataSource getDBDataSource(String dataSource) {
        if (dataSource == null) {
            return null;
        }
        // A source added through registerDBDataSources is returned here without asking the
        // factory.
        DataSource ds = DB_WRITE_READ_SOURCE.get(dataSource);
        if (ds == null && factory != null) {
            ds = factory.getDataSource(dataSource);
            if (ds != null) {
                // A null result from the factory is not cached, so the next call for that name
                // asks the factory again.
                DB_WRITE_READ_SOURCE.put(dataSource, ds);
            }
        }
        return ds;
    }

    public DataSource getDBDataSource(String dataSource, boolean onlyRead) {
        // Passing onlyRead false behaves exactly like the one-argument overload.
        if (!onlyRead) {
            return getDBDataSource(dataSource);
        }
        if (null == dataSource) {
            return null;
        }
        DataSource ds = DB_READ_SOURCE.get(dataSource);
        if (ds == null && factory != null) {
            ds = factory.getDataSource(dataSource, DataSourceType.READ);
            if (ds != null) {
                DB_READ_SOURCE.put(dataSource, ds);
            }
        }
        return ds;
    }

    public List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException {
        // Only a null name returns this empty list; for any other name the result is the cached or
        // factory value, which is null for an unknown name.
        List<RealDataSource> ds = new ArrayList<RealDataSource>();
        if (dataSource == null) {
            return ds;
        }
        ds = DB_REAL_SOURCE.get(dataSource);
        if (ds == null && factory != null) {
            // The lock keeps creation from overlapping with destroyRealServerDataSourcePool and
            // with other threads creating lists.
            synchronized (DB_REAL_SOURCE) {
                // For REAL_SERVICE, the factory must return a ShardedDBDataSource, or the cast
                // fails. A name that the factory does not know gives null.
                ShardedDBDataSource sharded = (ShardedDBDataSource) factory.getDataSource(dataSource,
                    DataSourceType.REAL_SERVICE);
                ds = sharded == null ? null : sharded.getRealDataSource();
                if (ds != null) {
                    DB_REAL_SOURCE.put(dataSource, ds);
                }
            }
        }
        return ds;
    }

    public void destroyRealServerDataSourcePool() {
        synchronized (DB_REAL_SOURCE) {
            // Only the cache entries are dropped and nothing is closed here; the next
            // getRealServerDataSource call rebuilds each list from the factory.
            DB_REAL_SOURCE.clear();
        }
    }

    public JedisCluster getRedisCluster(String redisName) {
        JedisCluster ds = REDIS_CLUSTER_POOL.get(redisName);
        // A cache hit returns without taking the lock, and with no factory a miss returns null at
        // once.
        if (ds != null || factory == null) {
            return ds;
        }
        synchronized (REDIS_CLUSTER_POOL) {
            // another thread may have created it meanwhile
            ds = REDIS_CLUSTER_POOL.get(redisName);
            if (ds != null || factory == null) {
                return ds;
            }
            ds = factory.getJedisCluster(redisName);
            if (ds != null) {
                REDIS_CLUSTER_POOL.put(redisName, ds);
            }
            return ds;
        }
    }

    public void destroyRedisCluster(String redisName) {
        synchronized (REDIS_CLUSTER_POOL) {
            final JedisCluster jedisCluster = REDIS_CLUSTER_POOL.remove(redisName);
            if (jedisCluster != null) {
                // The cluster is removed before it is closed, so getRedisCluster cannot hand out
                // the closed client and builds a new one on the next call.
                IOUtil.closeIgnoringException(jedisCluster);
            }
        }
    }

    public ShardedJedisPool getRedisPool(String redisName) {
        ShardedJedisPool ds = REDIS_POOL.get(redisName);
        if (ds != null || factory == null) {
            return ds;
        }
        synchronized (REDIS_POOL) {
            // another thread may have created it meanwhile
            ds = REDIS_POOL.get(redisName);
            if (ds != null || factory == null) {
                return ds;
            }
            ds = factory.getRedisPool(redisName);
            if (ds != null) {
                REDIS_POOL.put(redisName, ds);
            }
            return ds;
        }
    }

    public void destroyRedisPool(String redisName) {
        synchronized (REDIS_POOL) {
            // Removing the pool first means no new caller receives it once destroy has started.
            ShardedJedisPool ds = REDIS_POOL.remove(redisName);
            if (ds != null) {
                ds.destroy();
            }
        }
    }

    private JedisPool getRedisDataSource(String redisName, String instanceId) {
        // Single pools are cached per name-and-instance key, while the factory is asked with the
        // two values separately.
        String dsKey = getRedisDsKey(redisName, instanceId);
        JedisPool pool = REDIS_SINGLE_POOL.get(dsKey);
        if (pool != null || factory == null) {
            return pool;
        }
        synchronized (REDIS_SINGLE_POOL) {
            // another thread may have created it meanwhile
            pool = REDIS_SINGLE_POOL.get(dsKey);
            if (pool != null || factory == null) {
                return pool;
            }
            pool = factory.getRedisPool(redisName, instanceId);
            if (pool != null) {
                REDIS_SINGLE_POOL.put(dsKey, pool);
            }
            return pool;
        }
    }

    /**
     * Gets a redis connection; on failure the pool is dropped and the attempt is retried once.
     */
    public Jedis getRedis(String redisName, String instanceId) {
        Jedis result = null;
        // A null pool uses up an attempt, so with no factory or an unknown name the loop ends
        // after two tries and returns null. After a failure, the retry gets a fresh pool because
        // the failed one has been removed from the cache.
        int count = 2;
        while (count > 0) {
            count -= 1;
            try {
                JedisPool pool = getRedisDataSource(redisName,instanceId);
                if (pool == null) {
                    continue;
                }
                result = pool.getResource();
                break;
            } catch (JedisConnectionException e) {
                LOGGER.error("Get jedis resource fail and retry." + "The redisName is {}.", redisName, e);
                // Dropping the cached pool makes getRedisDataSource build a new one from the
                // factory on the next pass.
                destroyRedisPool(redisName, instanceId);
            } catch (JedisException e) {
                LOGGER.error("Jedispool has exhausted! and retry."
                    + "The redisName is {}.", redisName, e.getMessage());
                destroyRedisPool(redisName,instanceId);
            }
        }
        // Null when neither attempt produced a connection.
        return result;
    }

    private String getRedisDsKey(String redisName,String instanceId) {
        // For example, name cache with instance 2 gives the key cache:2, and a null instance gives
        // just cache.
        return instanceId == null ? redisName : redisName + ":" + instanceId;
    }

    /**
     * Returns the connection to its pool if the pool is still cached, otherwise disconnects it.
     */
    public void closeRedis(String redisName,String instanceId,Jedis jedis) {
        if (jedis == null) {
            return;
        }
        String dsKey = getRedisDsKey(redisName,instanceId);
        JedisPool ds = REDIS_SINGLE_POOL.get(dsKey);
        // Jedis.close returns a pooled connection to its pool. If a failed getRedis destroyed that
        // pool in the meantime, the key is gone and the connection is only disconnected.
        if (ds != null) {
            jedis.close();
        } else {
            jedis.disconnect();
        }
    }

    private void destroyRedisPool(String redisName,String instanceId) {
        synchronized (REDIS_SINGLE_POOL) {
            String dsKey = getRedisDsKey(redisName, instanceId);
            JedisPool ds = REDIS_SINGLE_POOL.remove(dsKey);
            if (ds != null) {
                ds.destroy();
            }
        }
    }

    /**
     * Registered entries overwrite cached ones with the same name and are then served without
     * asking the factory. A null or empty map is logged and ignored.
     */
    public void registerDBDataSources(Map<String, DataSource> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        DB_WRITE_READ_SOURCE.putAll(dataSources);
    }

    public void registerReadDBDataSources(Map<String, DataSource> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        DB_READ_SOURCE.putAll(dataSources);
    }

    public void registerRealServiceDBDataSources(Map<String, List<RealDataSource>> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        // This putAll does not take the DB_REAL_SOURCE lock, unlike creation and clearing.
        DB_REAL_SOURCE.putAll(dataSources);
    }

    public void registerRedisPool(Map<String, ShardedJedisPool> redises) {
        if (redises == null || redises.isEmpty()) {
            LOGGER.error("redises is null or empty");
            return;
        }
        // The lock stops a registration from interleaving with the check-and-put in getRedisPool
        // or with destroyRedisPool.
        synchronized (REDIS_POOL) {
            REDIS_POOL.putAll(redises);
        }
    }
}
