/*
 * Runs the same commands through RedisProxy on the sharded "cache" pool and on the "clu" cluster,
 * and checks talc begin and end lines for each tracked command. An unknown name fails on first
 * use, not when the proxy is created. A pool that keeps failing is rebuilt once appconf.json has
 * changed. The config root is kept, so a test can rewrite the file while the proxies are in use.
 */
package com.huawei.bsp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TalcLog;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RedisProxyTest {
    private static final Path ROOT = RedisTestConf.setUp("redis-proxy", RedisTestConf.section(""));

    @BeforeEach
    void clearKeys() {
        RedisTestConf.clearKeys("proxytest:");
    }

    @Test
    void commandsOnShardedPool() {
        runCommands(RedisProxy.newInstance("cache"));
    }

    @Test
    void commandsOnCluster() {
        runCommands(RedisProxy.newInstance("clu"));
    }

    /**
     * The same calls for both backends: lpush of a then b reads back as b, a, and del reports 1
     * for the existing key and then 0.
     */
    private void runCommands(JedisCommandsEx redis) {
        assertEquals("OK", redis.set("proxytest:s", "v"));
        assertEquals("v", redis.get("proxytest:s"));
        redis.hset("proxytest:h", "f", "hv");
        assertEquals("hv", redis.hget("proxytest:h", "f"));
        redis.lpush("proxytest:l", "a", "b");
        assertEquals(Arrays.asList("b", "a"), redis.lrange("proxytest:l", 0, -1));
        assertEquals(1L, redis.del("proxytest:s"));
        assertEquals(0L, redis.del("proxytest:s"));
        redis.del("proxytest:h");
        redis.del("proxytest:l");
    }

    /**
     * Three commands give six lines, a begin and an end for each. The set is traced at the 6381
     * shard, and the second del, on a key already gone, ends as an error.
     */
    @Test
    void trackedCommandsAreBegunAndEnded() {
        TalcLog.capture();
        System.setProperty("talc.enable", "true");
        System.setProperty("talc.redis.enable", "true");
        try {
            JedisCommandsEx redis = RedisProxy.newInstance("cache");
            redis.set("proxytest:t", "v");
            redis.del("proxytest:t");
            redis.del("proxytest:t");
        } finally {
            System.clearProperty("talc.enable");
            System.clearProperty("talc.redis.enable");
        }
        List<String> lines = TalcLog.take();
        assertEquals(6, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("talc begin") && lines.get(0).contains("method=set")
            && lines.get(0).contains("at=127.0.0.1:6381"), lines.get(0));
        assertTrue(lines.get(1).startsWith("talc end") && lines.get(1).contains("result=SUCCESS"));
        assertTrue(lines.get(3).contains("result=SUCCESS"));
        // del of a missing key ends as an error
        assertTrue(lines.get(5).contains("result=ERROR"), lines.get(5));
    }

    /**
     * Creating the proxy does not fail; the unknown name is only found on the first command.
     */
    @Test
    void unknownNameFails() {
        JedisCommandsEx redis = RedisProxy.newInstance("nosuch");
        assertThrows(RedisAccessException.class, () -> redis.get("k"));
    }

    @Test
    void failedPoolIsRebuiltWhenConfigurationChanged() {
        // Nothing listens on port 1, so both tries of the get below fail with
        // RedisAccessException.
        RedisTestConf.writeConf(ROOT, RedisTestConf.section(",\"moving\":[" + RedisTestConf.entry("s1", 1, null) + "]"));
        JedisCommandsEx redis = RedisProxy.newInstance("moving");
        // nothing listens on port 1: both tries fail
        assertThrows(RedisAccessException.class, () -> redis.get("proxytest:m"));

        // The rewrite gets a later modification time, so the proxy sees changed configuration
        // after its cached pool fails again. It drops that pool and rebuilds one on 6381, where
        // the key is then found directly.
        RedisTestConf.writeConf(ROOT, RedisTestConf.section(",\"moving\":[" + RedisTestConf.entry("s1", 6381, null) + "]"));
        // the cached pool still fails; the configuration changed, so it is dropped and rebuilt
        assertEquals("OK", redis.set("proxytest:m", "v"));
        assertEquals(Collections.singleton("proxytest:m"), RedisTestConf.node(6381, "s1").keys("proxytest:m"));
        redis.del("proxytest:m");
    }
}
