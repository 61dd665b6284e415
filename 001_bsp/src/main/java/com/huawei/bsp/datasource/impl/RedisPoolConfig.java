/*
 * Builds Jedis clients for a named Redis group from properties loaded from the application's
 * datasource configuration files: a JedisPoolConfig, a single-node JedisPool, a JedisCluster, or a
 * list of shard descriptors. The four builders share the static LOCAL_PROPERTIES and synchronize
 * on it. Each loads the files lazily while that object is still empty, then reads the group's
 * properties through PropertyParser. getJedisPool and getRedisClusterInfos call getConfig while
 * already holding the lock, which works because Java monitors are reentrant. redisConf is a
 * separate registry of host descriptors per group name, written by setRedisConf and read by
 * getRedisConf.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FilePathUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;

/**
 * Redis database pool configuration, adopting jedis's redis pool configuration.
 */
public final class RedisPoolConfig {

    private static final OssLog LOGGER = OssLogFactory.getLogger(RedisPoolConfig.class);
    
    /**
     * Properties merged from every loaded file, where a key found in several files keeps the value
     * from the file loaded last. It is also the lock for all lazy loading and reading.
     */
    private static final Properties LOCAL_PROPERTIES = new Properties();
    
    /**
     * Host descriptors per group name. ConcurrentHashMap rejects null keys and values, so
     * setRedisConf with a null array throws NullPointerException.
     */
    private static Map<String, DataSourceMeta[]> redisConf = new ConcurrentHashMap<String, DataSourceMeta[]>();
    
    private static final String TEST_ON_BORROW = "testOnBorrow";
      
    private RedisPoolConfig() {
    }

    /**
     * ini properties from local configuration file.
     * 
     * @param file
     *            is the properties file path.
     * @return true if ini successfully, false if ini failed, then the
     *         properties will not contains the pool configuration.
     */
    public static boolean initProperties(String file) {
        InputStream is = null;

        try {
            // If the path check throws IOException, it takes the same path as a failed load: the
            // error is logged, false is returned and nothing is added.
            FilePathUtil.checkFile(file);
            is = FileUtil.getFileInputStream(file);
            // load adds to the existing entries instead of replacing them, which is how several
            // files merge into one set.
            LOCAL_PROPERTIES.load(is);
        } catch (IOException e) {
            LOGGER.error("load local datasource properties fail, {}", e.getMessage());
            return false;
        } finally {
            // Runs on success and on failure; is is still null here if the check or the open
            // failed.
            IOUtil.closeIgnoringException(is);
        }

        return true;
    }

    /**
     * read redis pool configurations from local datasource configuration file,
     * and populate these to the pool configuration.
     * 
     * @return the populated jedis pool configuration objects.
     */
    public static JedisPoolConfig getConfig(String redis) {
    	JedisPoolConfig config = null;
        synchronized (LOCAL_PROPERTIES) {
            // Only an empty set triggers loading, so if no file exists or every load fails, the
            // directory is scanned again on the next call. The boolean from initProperties is
            // ignored.
            if (LOCAL_PROPERTIES.isEmpty()) {
                String path = DefaultEnvUtil.getAppRoot();
                path += "/etc/datasource/";
                File filePath = new File(path);
                if (filePath.isDirectory()) {
                    String[] fl = filePath.list(new FilenameFilter() {
                        public boolean accept(File f, String fname) {
                            // The suffix match ignores case, so names ending in DATASOURCE.CFG are
                            // picked up as well.
                            return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
                        }
                    });
                    
                    // File.list returns null when the directory cannot be read.
                    if (null != fl) {
                        for (String file : fl) {
                            String fullpath = path + file;
                            initProperties(fullpath);
                        }
                    }
                }
            }

            config = new JedisPoolConfig();
            // Only the group named by redis is mapped, and a fresh JedisPoolConfig is built on
            // each call, so callers never share one.
            Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redis, true);
            Properties newPors = new Properties();
            // Renames three keys to JedisPoolConfig property names, e.g. maxActive=50 becomes
            // maxTotal=50 and maxWait=3000 becomes maxWaitMillis=3000. Every other key passes
            // through unchanged.
            for (Map.Entry<Object, Object> entry : pros.entrySet()) {
            	String key = entry.getKey().toString();
            	if ("maxActive".equals(key)) {
            		newPors.put("maxTotal", entry.getValue());
            	} else if ("maxWait".equals(key)) {
            		newPors.put("maxWaitMillis", entry.getValue());
            	} else if ("whenExhaustedAction".equals(key)) {
            		newPors.put("blockWhenExhausted", entry.getValue());            
            	} else {
            		newPors.put(key, entry.getValue());
            	}
            }

            if (!(newPors.contains(TEST_ON_BORROW))) {
                // testOnBorrow is switched on before the configured properties are applied below.
                config.setTestOnBorrow(true);
            }

            PropertyParser.setBeanProperty(config, newPors);
        }
        return config;
    }
    
    public static JedisCluster getRedisClusterInfos(String redis, DataSourceMeta[] dsMetas) {
    	JedisCluster jedisCluster = null;
    	synchronized (LOCAL_PROPERTIES) {
			if (LOCAL_PROPERTIES.isEmpty()) {
				//read datasource.cfg
				String path = DefaultEnvUtil.getAppRoot();
                path += "/etc/datasource/";
				File filePath = new File(path);
				if (filePath.isDirectory()) {
					String[] fl = new File(path).list(new FilenameFilter() {
						public boolean accept(File f, String fname) {
							return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
						}
					});

					if (null != fl) {						
						for (String file : fl) {
							String fullpath = path + file;
							initProperties(fullpath);
						}
					}
				}
			}
    		
    		// The fixed limit of 5 is handed to JedisCluster and is not read from the properties.
    		int maxRedirections = 5;
    		Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
    		// Stays empty unless some descriptor has a non-empty password; when several do, the
    		// last one in dsMetas wins.
    		String password = "";
			Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redis, true);
			int timeout = 30000;
			
			// socketTimeout defaults to 30000 and serves as both the connection and the socket
			// timeout of the cluster. A non-numeric value throws NumberFormatException.
			timeout = Integer.parseInt(pros.getProperty("socketTimeout", "30000"));
			
			// add redis configuration
    		for (DataSourceMeta dsMeta : dsMetas) {
    			String hostName = dsMeta.getServerName();
    			int     port = dsMeta.getPort();
    			HostAndPort hostAndPort = new HostAndPort(hostName, port);
    			if (dsMeta.getPasswd() != null && !dsMeta.getPasswd().isEmpty())
    				password = dsMeta.getReidsPasswd();
    			// Each descriptor becomes one seed node in a HashSet, so a repeated host and port
    			// is added only once.
    			jedisClusterNodes.add(hostAndPort);
    		}
    		// getConfig re-enters the LOCAL_PROPERTIES lock that is already held here.
    		jedisCluster = new JedisCluster(jedisClusterNodes, timeout, timeout, maxRedirections, password,
    				getConfig(redis));
    	}
    	return jedisCluster;
    }

    public static List<JedisShardInfo> getShardInfos(String redis, DataSourceMeta[] dsMetas) {
    	List<JedisShardInfo> shards = null;
    	synchronized (LOCAL_PROPERTIES) {
    		
			if (LOCAL_PROPERTIES.isEmpty()) {
				//read datasource.cfg
				String path = DefaultEnvUtil.getAppRoot();
                path += "/etc/datasource/";
				File filePath = new File(path);
				if (filePath.isDirectory()) {
					String[] fl = new File(path).list(new FilenameFilter() {
						public boolean accept(File f, String fname) {
							return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
						}
					});

					if (null != fl) {						
						for (String file : fl) {
							String fullpath = path + file;
							initProperties(fullpath);
						}
					}
				}
			}
    		
    		// An empty dsMetas yields an empty list, while a null one makes the loop below throw
    		// NullPointerException.
    		shards = new ArrayList<JedisShardInfo>();
			Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redis, true);
			// -1 marks a timeout that is absent from the group; only present values are set on the
			// shards.
			int soTimeout = -1, connectionTimeout = -1;
			
			// read timeout configuration
			soTimeout = Integer.parseInt(pros.getProperty("socketTimeout", "-1"));
			connectionTimeout = Integer.parseInt(pros.getProperty("connectionTimeout", "-1"));
			
			// add redis configuration
    		for (DataSourceMeta dsMeta : dsMetas) {
    			JedisShardInfo shard = dsMeta.getJedisShardInfo();
    			// A socket timeout without a connection timeout is used for both, e.g.
    			// socketTimeout=5000 alone gives each shard 5000 for reading and for connecting.
    			// The variable is overwritten at the first shard, so later shards get the same
    			// value.
    			if (soTimeout != -1) {
    				shard.setSoTimeout(soTimeout);
    				if (connectionTimeout == -1) {
    					connectionTimeout = soTimeout;
    				}
    			}
    			if (connectionTimeout != -1) {
    				shard.setConnectionTimeout(connectionTimeout); 
    			}
    			shards.add(shard);
    		}
    	}
    	return shards;
    }
    
    /**
     * read the socket timeout and pool configuration and create the jedis pool.
     * 
     * @param redis is the connection cluster 
     * @param dsMeta is the redis connection configuration
     * @return the jedis connection pool
     */
    public static JedisPool getJedisPool(String redis, DataSourceMeta dsMeta) {
    	JedisPool pool = null;
    	synchronized (LOCAL_PROPERTIES) {
    		if (LOCAL_PROPERTIES.isEmpty()) {
    			String path = DefaultEnvUtil.getAppRoot();
                path += "/etc/datasource/";
				File pathFile = new File(path);

				if (pathFile.isDirectory()) {
					String[] fl = pathFile.list(new FilenameFilter() {
						public boolean accept(File f, String fname) {
							return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
						}
					});

					if (null != fl) {
						for (String file : fl) {
							String fullpath = path + file;
							initProperties(fullpath);
						}
					}
				}
			}
    		Properties pros = new PropertyParser(LOCAL_PROPERTIES).getPropertiesByGroup(redis, true);
    		
    		// Single-node pools default to a 2000 socket timeout, unlike the 30000 default for
    		// clusters.
    		final int timeout = Integer.parseInt(pros.getProperty("socketTimeout", "2000"));
    		
    		JedisPoolConfig config = getConfig(redis);
    		
    		// Logs the effective pool settings after the key renaming and the testOnBorrow default
    		// have been applied.
    		LOGGER.info("getJedisPool:MaxActive:{},MaxIdle:{},MinIdle:{},MaxWait:{}", config.getMaxTotal(),
    				config.getMaxIdle(), config.getMinIdle(), config.getMaxWaitMillis());
    		LOGGER.info("getJedisPool:MinEvict:{},NumTests:{},SoftMinEvict:{},TimeBetween:{},WhenExhausted:{}",
    				config.getMinEvictableIdleTimeMillis(), config.getNumTestsPerEvictionRun(),
    				config.getSoftMinEvictableIdleTimeMillis(), config.getTimeBetweenEvictionRunsMillis(),
    				config.getBlockWhenExhausted());
    		LOGGER.info("getJedisPool:{},timeout:{}", config.toString(), timeout);
    		
			String password = dsMeta.getReidsPasswd();
			pool = new JedisPool(config, dsMeta.getServerName(), dsMeta.getPort(), timeout, password);
    	}
		return pool;
    }

	public static DataSourceMeta[] getRedisConf(String redis) {
		// Returns null for a group never registered through setRedisConf.
		return redisConf.get(redis);
	}

	public static void setRedisConf(String redis, DataSourceMeta[] redisConf) {
		RedisPoolConfig.redisConf.put(redis, redisConf);	
	}
}
