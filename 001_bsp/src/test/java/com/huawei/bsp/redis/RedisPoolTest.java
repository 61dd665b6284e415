/*
 * Checks the Redis pools that DataSourceCenter builds. A sharded pool spreads keys over both
 * shards, and a destroyed pool is rebuilt on the next get. A registered pool is served under its
 * own name, and single-node connections are chosen by instance id. A three-node cluster can also
 * be destroyed and rebuilt.
 */
package com.huawei.bsp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.datasource.DataSourceCenter;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

class RedisPoolTest {
    static {
        // Adds a "single" name with instances r1 on 6380 and s1 on 6381, next to the shared
        // "cache" and "clu" sections.
        RedisTestConf.setUp("redis-pool", RedisTestConf.section(",\"single\":["
            + RedisTestConf.entry("r1", 6380, null) + "," + RedisTestConf.entry("s1", 6381, null) + "]"));
    }

    private final DataSourceCenter center = DataSourceCenter.getInstance();

    @BeforeEach
    void clearKeys() {
        RedisTestConf.clearKeys("pooltest:");
    }

    @Test
    void shardedPoolSpreadsKeysOverBothShards() {
        ShardedJedisPool pool = center.getRedisPool("cache");
        try (ShardedJedis jedis = pool.getResource()) {
            for (int i = 0; i < 20; i++) {
                jedis.set("pooltest:" + i, "v" + i);
            }
        }
        try (Jedis s1 = RedisTestConf.node(6381, "s1"); Jedis s2 = RedisTestConf.node(6382, "s2")) {
            int n1 = s1.keys("pooltest:*").size();
            int n2 = s2.keys("pooltest:*").size();
            assertTrue(n1 > 0 && n2 > 0, n1 + " / " + n2);
            assertEquals(20, n1 + n2);
            s1.del(s1.keys("pooltest:*").toArray(new String[0]));
            s2.del(s2.keys("pooltest:*").toArray(new String[0]));
        }
    }

    /**
     * Destroying closes the cached pool, and the next get builds a new one that still answers
     * PING. A pool registered under a new name is returned as the same object.
     */
    @Test
    void destroyedPoolIsRebuiltAndRegisteredPoolIsServed() {
        ShardedJedisPool pool = center.getRedisPool("cache");
        center.destroyRedisPool("cache");
        assertTrue(pool.isClosed());
        ShardedJedisPool fresh = center.getRedisPool("cache");
        assertNotSame(pool, fresh);
        try (ShardedJedis jedis = fresh.getResource()) {
            assertEquals("PONG", jedis.getShard("x").ping());
        }

        center.registerRedisPool(Collections.singletonMap("mine", fresh));
        assertSame(fresh, center.getRedisPool("mine"));
    }

    @Test
    void singleNodeConnectionByInstanceId() {
        Jedis jedis = center.getRedis("single", "s1");
        assertTrue(jedis.info("server").contains("tcp_port:6381"));
        center.closeRedis("single", "s1", jedis);
        // handed back: the pool gives the same connection again
        Jedis again = center.getRedis("single", "s1");
        assertSame(jedis, again);
        center.closeRedis("single", "s1", again);

        Jedis first = center.getRedis("single", null);
        assertTrue(first.info("server").contains("tcp_port:6380"));
        center.closeRedis("single", null, first);

        assertNull(center.getRedis("single", "nosuch"));
    }

    @Test
    void clusterOverThreeNodes() {
        JedisCluster cluster = center.getRedisCluster("clu");
        assertEquals(3, cluster.getClusterNodes().size());
        for (int i = 0; i < 10; i++) {
            cluster.set("clutest:" + i, "v" + i);
        }
        assertEquals("v7", cluster.get("clutest:7"));
        for (int i = 0; i < 10; i++) {
            cluster.del("clutest:" + i);
        }
        center.destroyRedisCluster("clu");
        assertNotSame(cluster, center.getRedisCluster("clu"));
        center.destroyRedisCluster("clu");
    }
}
