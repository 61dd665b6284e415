package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.JedisCommandsEx;
import com.huawei.bsp.redis.RedisProxy;
import com.huawei.bsp.redis.serializer.BeanSerializer;
import com.huawei.bsp.redis.serializer.BeanSerializerMgr;

/**
 * Base of the typed cache operations: keeps values under keys prefixed by the store domain, on
 * the redis named by redisDb.
 */
public abstract class AbstractOper<T> {

    /**
     * Commands of the named redis, through RedisProxy.
     */
    protected JedisCommandsEx redis;

    private String storeDomain;

    public AbstractOper(String storeDomain, String redisDb) {
        this.storeDomain = storeDomain;
        this.redis = RedisProxy.newInstance(redisDb);
    }

    /**
     * The redis key of key: the store domain, a colon, then key.
     */
    protected String getStoreKey(String key) {
        return storeDomain + ":" + key;
    }

    /**
     * The serializer that BeanSerializerMgr picks for clazz.
     */
    protected BeanSerializer getSerializer(Class<?> clazz) {
        return BeanSerializerMgr.getBeanSerializer(clazz);
    }

    public boolean exists(String key) {
        return Boolean.TRUE.equals(redis.exists(getStoreKey(key)));
    }

    /**
     * Deletes the key from redis.
     */
    public void clear(String key) {
        redis.del(getStoreKey(key));
    }
}
