package com.huawei.bsp.redis;

import com.huawei.bsp.TestEnv;

import java.nio.file.Path;

import redis.clients.jedis.Jedis;

/**
 * Redis config for the tests, on the nodes that scripts/services.sh starts; call setUp from a
 * static block, before any project class loads.
 */
final class RedisTestConf {
    static final String CFG = "cache.maxActive=8\ncache.socketTimeout=2000\nclu.socketTimeout=2000\n";

    private RedisTestConf() {
    }

    static String entry(String dbName, int port, String containerMode) {
        return "{\"dbName\":\"" + dbName + "\",\"type\":\"redis\","
            + (containerMode == null ? "" : "\"containerMode\":\"" + containerMode + "\",")
            + "\"serverName\":\"127.0.0.1\",\"port\":" + port + ",\"user\":\"app\",\"passwd\":\""
            + TestEnv.encrypt(TestEnv.REDIS_PASS) + "\"}";
    }

    /** "cache" over the two shards and "clu" on the cluster, then more names. */
    static String section(String more) {
        return "\"cache\":[" + entry("s1", 6381, null) + "," + entry("s2", 6382, null) + "],\"clu\":["
            + entry("c", 7001, "cluster") + "," + entry("c", 7002, "cluster") + ","
            + entry("c", 7003, "cluster") + "]" + more;
    }

    static Path setUp(String name, String section) {
        Path root = TestEnv.appRoot(name);
        writeConf(root, section);
        TestEnv.write(root.resolve("etc/datasource/test-datasource.cfg"), CFG);
        return root;
    }

    /** Each write gets a later modification time, so the conf file is read again. */
    static void writeConf(Path root, String section) {
        TestEnv.rewrite(root.resolve("etc/appconf.json"), "{\"redis\":{" + section + "}}");
    }

    /** Deletes the keys under prefix that an earlier run left on the shards and the cluster nodes. */
    static void clearKeys(String prefix) {
        String[] dbNames = {"s1", "s2", "c", "c", "c"};
        int[] ports = {6381, 6382, 7001, 7002, 7003};
        for (int i = 0; i < ports.length; i++) {
            try (Jedis jedis = node(ports[i], dbNames[i])) {
                for (String key : jedis.keys(prefix + "*")) {
                    jedis.del(key);
                }
            }
        }
    }

    /** A direct connection to one node. */
    static Jedis node(int port, String dbName) {
        Jedis jedis = new Jedis("127.0.0.1", port);
        jedis.auth(dbName + "@app@" + TestEnv.REDIS_PASS);
        return jedis;
    }
}
