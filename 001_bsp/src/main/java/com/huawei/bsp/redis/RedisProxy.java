/*
 * Dynamic proxy that carries each JedisCommandsEx call to one named redis source, either through a
 * cluster client or through a connection borrowed from a sharded pool. The constructor picks the
 * path once, from the container mode of the source's configuration. invoke may open a trace span
 * and then dispatches, and each path closes the span in a finally block with a success flag. On
 * connection failures the pools for the name are dropped only when confUnchanged finds the
 * configuration differs from the copy last cached in the static redisConfCache, which all proxies
 * share.
 */
package com.huawei.bsp.redis;

import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.JsonReader;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.datasource.conf.impl.DataSourceMetaManager;
import com.huawei.bsp.datasource.conf.impl.JsonReaderImpl;
import com.huawei.bsp.datasource.impl.RedisPoolConfig;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.util.Pool;

/**
 * <Description>
 * Redis proxy, to execute a command to redis
 */
public final class RedisProxy implements InvocationHandler {

  private static final OssLog LOGGER = OssLogFactory.getLogger(RedisProxy.class);

  /**
   * Last configuration seen by confUnchanged for each redis name. It stays empty until the first
   * failure, so the first comparison always counts as a change.
   */
  private static Map<String, DataSourceMeta[]> redisConfCache =
      new ConcurrentHashMap<String, DataSourceMeta[]>();

  /**
   * Name of the redis source, used as the key for configuration lookup, pools, the change cache
   * and the trace process name.
   */
  private String redis;

  /**
   * Fixed for the proxy's lifetime: true when any configured entry's container mode contains
   * "cluster".
   */
  private boolean isCluster = false;

  /**
   * With no configuration, or a null first entry, the constructor returns early, so isCluster
   * stays false and calls take the sharded path.
   */
  private RedisProxy(String redis) {
    this.redis = redis;
    DataSourceMeta[] redisConf = getDataSourceMeta(redis);
    if (redisConf == null || redisConf.length <= 0 || redisConf[0] == null) {
      return;
    }
    for (DataSourceMeta meta : redisConf) {
      if (meta.getContainerMode() != null && meta.getContainerMode().contains("cluster")) {
        isCluster = true;
        break;
      }
    }
    // Registered here so invoke can read the first entry's server and port for tracing.
    RedisPoolConfig.setRedisConf(redis, redisConf);
  }

  /**
   * The secret-backed configuration wins, and the JSON app-version node under "redis" is read only
   * when it yields null or an empty array.
   */
  private static DataSourceMeta[] getDataSourceMeta(String redis) {
    DataSourceMeta[] redisConf = DataSourceMetaManager.getDataSourceMetaFromSecret("redis", redis);
    if (redisConf == null || redisConf.length == 0) {
      JsonReader reader = new JsonReaderImpl();
      redisConf =
          reader.readValue(DataSourceConfigImpl.getJsonNodeForAppversion("redis"), redis,
              DataSourceMeta[].class);
    }
    return redisConf;
  }

  /**
   * Every call on the returned object, del included, runs through invoke on a fresh RedisProxy for
   * this name.
   */
  public static JedisCommandsEx newInstance(String redis) {
    return (JedisCommandsEx) Proxy.newProxyInstance(JedisCommandsEx.class.getClassLoader(),
        new Class[] {JedisCommandsEx.class}, new RedisProxy(redis));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    // create tracker
    TrackerManager manager = TrackerFactory.getTrackerManager();
    // Created on every call, even with tracing off, because both execution paths hand it to
    // traceEnd.
    Tracker tracker = manager.createTracker(true);
    TrackerContext context = new TrackerContext();

    // Tracing needs one of three switches plus a current tracker from either framework, and
    // traceEnd repeats the same test before ending the span.
    if ((TalcConfigure.getInstance().isTalcRedisEnable() || TalcConfigure.getInstance().isTalcDBEnable()
        || WoodpeckerTrackerFactory.enableRedisTracker()) && traceEnable(manager)) {
      AppPoint apppoint = new AppPoint();
      String processName = redis;
      String appName = "Redis";
      String protocol = "redis";
      String param = "";
      // The URL and the traced method are both the proxied method's name, for example "hget".
      String url = method.getName();
      String tmethod = method.getName();
      apppoint.setAppName(appName);
      apppoint.setProcessName(processName);

      DataSourceMeta[] redisConf = RedisPoolConfig.getRedisConf(redis);
      // Only the first configured entry's address is recorded, even when several are configured.
      if (redisConf != null && redisConf.length > 0 && redisConf[0] != null) {
        apppoint.setMessageIP(redisConf[0].getServerName());
        apppoint.setMessagePort(redisConf[0].getPort());
      }
      tracker.begin(context, apppoint, protocol, tmethod, url, param, MiddlewareType.REDIS);
    }
    Object result;
    if (isCluster) {
      result = excuteClusterJedis(method, args, manager, tracker);
    } else {
      result = excuteSharedJedis(method, args, manager, tracker);
    }

    return result;
  }

  /**
   * Makes up to two attempts. A JedisConnectionException or JedisDataException thrown by del or by
   * the lookup is logged and retried; if both attempts fail, null is returned. An exception raised
   * inside the reflective invoke reaches here wrapped in InvocationTargetException, so it goes to
   * the outer catch without a retry.
   */
  private Object excuteClusterJedis(Method method, Object[] args, TrackerManager manager,
      Tracker tracker) {
    Object result = null;
    boolean success = false;
    JedisCluster jedis = null;
    try {
      int count = 2;
      while (count > 0) {
        count--;
        try {
          jedis = obtainClusterJedis();
          if ("del".equals(method.getName())) {
            @SuppressWarnings("resource")
            Long delResult = jedis.del((String) args[0]);
            // A delete that removes no key (count 0) is still returned, but it is traced as an
            // error.
            success = delResult > 0;
            return delResult;
          } else {
            // JedisCluster does not implement JedisCommands: call its method of the same signature.
            result = jedis.getClass().getMethod(method.getName(), method.getParameterTypes())
                .invoke(jedis, args);
            success = true;
          }
          return result;
        } catch (JedisConnectionException e) {
          LOGGER.error("Get jedis cluster fail and retry.The redisName is {}.", redis, e);
          destroyRedisPool();
        } catch (JedisDataException e) {
          LOGGER.error("Get jedis cluster fail and retry.The redisName is {}.", redis, e);
          destroyRedisPool();
        }
      }
      // Reached only after both attempts failed with a caught Jedis exception, so result is still
      // null.
      return result;
    } catch (InvocationTargetException e) {
      throw new RedisAccessException(e);
    } catch (Exception e) {
      throw new RedisAccessException(
          "Unexpected proxy invocation exception: " + e.getMessage(), e);
    } finally {
      // Runs on every exit, including the early returns inside the loop.
      traceEnd(manager, tracker, success);
    }
  }

  /**
   * Makes a single attempt, since obtainJedis does its own retries. del is handled directly
   * because it is declared only on JedisCommandsEx, which ShardedJedis does not implement. Other
   * methods come from JedisCommands and are invoked on ShardedJedis as they are.
   */
  private Object excuteSharedJedis(Method method, Object[] args, TrackerManager manager, Tracker tracker) {
    boolean success = false;
    Object result = null;
    ShardedJedis jedis = null;
    try {
      jedis = obtainJedis();
      if ("del".equals(method.getName())) {
        @SuppressWarnings("resource")
        Long delResult = jedis.del((String) args[0]);
        success = delResult > 0;
        return delResult;
      } else {
        result = method.invoke(jedis, args);
        success = true;
      }
      return result;
    } catch (InvocationTargetException e) {
      throw new RedisAccessException(e);
    } catch (Exception e) {
      throw new RedisAccessException(
          "Unexpected proxy invocation exception: " + e.getMessage(), e);
    } finally {
      // The borrowed connection goes back to the pool whether the call succeeded or threw.
      if (jedis != null) {
        returnJedis(jedis);
      }
      traceEnd(manager, tracker, success);
    }
  }

  /**
   * True when either the talc tracker or the woodpecker tracker is enabled and has a current
   * tracker.
   */
  private boolean traceEnable(TrackerManager manager) {
    boolean talcEnable = (manager.enableTracker() && manager.getCurrentTracker() != null);
    boolean woodpeckerEnable = (WoodpeckerTrackerFactory.enableTracker() && null != WoodpeckerTrackerFactory.getCurrentTracker());
    return (talcEnable || woodpeckerEnable) ? true : false;
  }

  /**
   * The flag maps to the OpsStatus SUCCESS or ERROR code in the extra info, and each end gets a
   * newly generated span id.
   */
  private void traceEnd(TrackerManager manager, Tracker tracker, boolean result) {
    if ((TalcConfigure.getInstance().isTalcRedisEnable() || TalcConfigure.getInstance().isTalcDBEnable()
        || WoodpeckerTrackerFactory.enableRedisTracker()) && traceEnable(manager)) {
      OpsStatus opsStatus = result ? OpsStatus.SUCCESS : OpsStatus.ERROR;
      tracker.end(result, 0, WoodpeckerAdd.builder()
          .spanId(String.valueOf(IDFactory.generateSpanID())).middlewareType(MiddlewareType.REDIS)
          .extInfo(ExtInfo.builder().opsStatus(String.valueOf(opsStatus.getCode())).build())
          .build());
    }
  }

  private void returnJedis(ShardedJedis jedis) {
    jedis.close();
  }

  /**
   * There is no retry here: a missing cluster becomes a RedisAccessException, which
   * excuteClusterJedis does not retry.
   */
  private JedisCluster obtainClusterJedis() {
    JedisCluster result = DataSourceCenter.getInstance().getRedisCluster(redis);
    if (result == null) {
      throw new RedisAccessException("Can not get a jedis cluster.");
    }
    return result;
  }

  /**
   * Makes up to two attempts. A null pool skips the attempt without destroying anything.
   * JedisConnectionException is caught before its parent JedisException, such as an exhausted
   * pool, and both call destroyRedisPool first. break leaves the loop on the first resource
   * obtained.
   */
  private ShardedJedis obtainJedis() {
    ShardedJedis result = null;
    int count = 2;
    while (count > 0) {
      count--;
      try {
        Pool<ShardedJedis> pool =
            DataSourceCenter.getInstance().getRedisPool(redis);
        if (pool == null) {
          continue;
        }
        result = pool.getResource();
      } catch (JedisConnectionException e) {
        LOGGER.error("Get jedis resource fail and retry.The redisName is {}.", redis, e);
        destroyRedisPool();
        continue;
      } catch (JedisException e) {
        LOGGER.error("Jedispool has exhausted! and retry.The redisName is {}", redis);
        destroyRedisPool();
        continue;
      }
      break;
    }
    // Two failed attempts, or two null pools, end here.
    if (result == null) {
      throw new RedisAccessException(
          String.format(Locale.ENGLISH,
              "Can not get a jedis resource from pool. The redisName is %s", redis));
    }
    return result;
  }

  /**
   * When the configuration is unchanged, the existing pool and cluster are kept, and the retry
   * reuses them.
   */
  private void destroyRedisPool() {
    if (!confUnchanged(redis)) {
      LOGGER.warn("App version changed, destroy and try again!");
      DataSourceCenter.getInstance().destroyRedisPool(redis);
      DataSourceCenter.getInstance().destroyRedisCluster(redis);
    }
  }

  /**
   * Returns true when the configuration is unchanged. Synchronized so that
   * concurrent failures compare and update the cache as one step. The comparison ignores order and
   * requires equal length. Each current entry only needs an equal entry somewhere in the old
   * array, so current [A, A] against old [A, B] counts as the same.
   */
  private static synchronized boolean confUnchanged(String redis) {
    DataSourceMeta[] oldRedisConf = redisConfCache.get(redis);
    DataSourceMeta[] curRedisConf = getDataSourceMeta(redis);
    boolean allSame = true;
    // The first failure for a name finds no cached entry, and a null current configuration also
    // counts as a change.
    if (null != curRedisConf && null != oldRedisConf && curRedisConf.length == oldRedisConf.length) {
      for (DataSourceMeta ds : curRedisConf) {
        boolean isExist = false;
        for (DataSourceMeta old : oldRedisConf) {
          if (old.equals(ds)) {
            isExist = true;
            break;
          }
        }
        if (!isExist) {
          allSame = false;
          break;
        }
      }
    } else {
      allSame = false;
    }
    // The new configuration is stored in RedisPoolConfig and in the cache, so the next failure
    // compares against it and sees no change.
    if (!allSame) {
      LOGGER.warn("App version has changed, destroy and try again! The redisName is {}", redis);
      RedisPoolConfig.setRedisConf(redis, curRedisConf);
      redisConfCache.put(redis, curRedisConf);
    }
    return allSame;
  }
}
