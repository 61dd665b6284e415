/*
 * Exercises the typed Redis helpers against the "cache" shard pool, with each key stored under
 * "opertest:". It covers simple values, lists, hashes and sets kept as JSON, and a class that
 * names its own serializer. It also covers the WithDB variants, which ask a DBExecutor only when
 * the key is missing or when set or del is called. The raw proxy reads stored strings directly,
 * and dbCalls counts how often a loader ran.
 */
package com.huawei.bsp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.redis.oper.ListOper;
import com.huawei.bsp.redis.oper.ListOperWithDB;
import com.huawei.bsp.redis.oper.MapOper;
import com.huawei.bsp.redis.oper.MapOperWithDB;
import com.huawei.bsp.redis.oper.SetOper;
import com.huawei.bsp.redis.oper.SetOperWithDB;
import com.huawei.bsp.redis.oper.SimpleOper;
import com.huawei.bsp.redis.oper.SimpleOperWithDB;
import com.huawei.bsp.redis.serializer.BeanSerializer;
import com.huawei.bsp.redis.serializer.BeanSerializerMgr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RedisOperTest {
    static {
        RedisTestConf.setUp("redis-oper", RedisTestConf.section(""));
    }

    /**
     * Shared values; their equals and hashCode let lists, sets and maps read back from Redis
     * compare equal.
     */
    private static final Item A = new Item("a", 1);

    private static final Item B = new Item("b", 2);

    private static final Item C = new Item("c", 3);

    /**
     * Raw proxy on the same pool, used to read the stored text and check that keys exist under the
     * prefixed name.
     */
    private final JedisCommandsEx redis = RedisProxy.newInstance("cache");

    private final AtomicInteger dbCalls = new AtomicInteger();

    /** A bean kept as JSON. */
    public static class Item {
        public String name;

        public int n;

        /**
         * The no-argument constructor lets the deserializer build an Item from JSON.
         */
        public Item() {
        }

        Item(String name, int n) {
            this.name = name;
            this.n = n;
        }

        /** Derived, so stored but not read back. */
        public String getLabel() {
            return name + n;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && Objects.equals(name, ((Item) o).name) && n == ((Item) o).n;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, n);
        }
    }

    /** A bean kept by the serializer registered as "plain". */
    @Serializer("plain")
    public static class Tag {
        String text;
    }

    /**
     * Returns a loader that counts each call in dbCalls before handing back the given value; these
     * counts show when the cache was missed.
     */
    private <T> DBExecutor<T> db(T value) {
        return () -> {
            dbCalls.incrementAndGet();
            return value;
        };
    }

    /**
     * Removes keys left from earlier runs, so that exists checks and list contents start empty.
     */
    @BeforeEach
    void clearKeys() {
        RedisTestConf.clearKeys("opertest:");
    }

    @Test
    void typedOpersKeepValuesUnderDomainKeys() {
        SimpleOper<Item> simple = new SimpleOper<>("opertest", "cache");
        simple.set("s", A);
        assertEquals(A, simple.get("s", Item.class));
        // The JSON has name, n and then the derived label, in that order.
        assertEquals("{\"name\":\"a\",\"n\":1,\"label\":\"a1\"}", redis.get("opertest:s"));
        assertNull(simple.get("none", Item.class));

        ListOper<Item> list = new ListOper<>("opertest", "cache");
        list.addAll("l", Arrays.asList(A, B));
        list.add("l", C);
        list.remove("l", B);
        assertEquals(Arrays.asList(A, C), list.get("l", Item.class, 0, -1));

        MapOper<Item> map = new MapOper<>("opertest", "cache");
        map.put("m", "f1", A);
        map.putAll("m", Collections.singletonMap("f2", B));
        // Values come back in the order the fields are asked for, not the order they were put.
        assertEquals(Arrays.asList(B, A), map.get("m", Item.class, "f2", "f1"));
        map.remove("m", "f1");
        assertEquals(Collections.singletonMap("f2", B), map.getAll("m", Item.class));
        assertEquals(1, map.sizeof("m"));

        SetOper<Item> set = new SetOper<>("opertest", "cache");
        set.addAll("t", new HashSet<>(Arrays.asList(A, B, C)));
        set.remove("t", A);
        assertEquals(new HashSet<>(Arrays.asList(B, C)), set.get("t", Item.class));

        // clear removes a key of any Redis type.
        for (String key : Arrays.asList("s", "l", "m", "t")) {
            assertTrue(simple.exists(key));
            simple.clear(key);
            assertFalse(redis.exists("opertest:" + key));
        }
    }

    @Test
    void annotatedClassUsesRegisteredSerializer() {
        BeanSerializerMgr.registerSerializer("plain", new BeanSerializer() {
            @Override
            public String stringLize(Object obj) {
                return "tag:" + ((Tag) obj).text;
            }

            @Override
            public <T> T fromString(String str, Class<T> clazz) {
                Tag tag = new Tag();
                // substring(4) drops the four characters of "tag:" that stringLize put in front.
                tag.text = str.substring(4);
                return clazz.cast(tag);
            }
        });
        SimpleOper<Tag> oper = new SimpleOper<>("opertest", "cache");
        Tag tag = new Tag();
        tag.text = "hello";
        oper.set("tag", tag);
        assertEquals("tag:hello", redis.get("opertest:tag"));
        assertEquals("hello", oper.get("tag", Tag.class).text);
        oper.clear("tag");
    }

    /**
     * First get misses, calls the loader once and caches A. The second get hits the cache and
     * returns A, although its loader would give B. set always calls its loader and stores B, which
     * the next get returns, and del calls its loader once more (3 calls) and removes the key.
     */
    @Test
    void simpleCacheFallsBackToDatabase() {
        SimpleOperWithDB<Item> oper = new SimpleOperWithDB<>("opertest", "cache");
        assertEquals(A, oper.get("w", Item.class, db(A)));
        assertEquals(A, oper.get("w", Item.class, db(B)));
        assertEquals(1, dbCalls.get());

        assertEquals(B, oper.set("w", db(B)));
        assertEquals(2, dbCalls.get());
        assertEquals(B, oper.get("w", Item.class, db(C)));

        oper.del("w", db(null));
        assertEquals(3, dbCalls.get());
        assertFalse(redis.exists("opertest:w"));
    }

    /**
     * Each get misses once, and each set runs its loader. List get and set, map getAll and set,
     * and set get and set make six loader calls; the four reads that follow a fill or set are
     * served from Redis, where db(null) would have given nothing. The final count of 6 checks
     * that.
     */
    @Test
    void collectionCachesFallBackToDatabase() {
        ListOperWithDB<Item> list = new ListOperWithDB<>("opertest", "cache");
        assertEquals(Arrays.asList(A, B), list.get("wl", Item.class, 0, -1, db(Arrays.asList(A, B))));
        // Range 1..1 is read from the list cached by the line above, so the null loader is not
        // used.
        assertEquals(Collections.singletonList(B), list.get("wl", Item.class, 1, 1, db(null)));
        list.set("wl", db(Collections.singletonList(C)));
        assertEquals(Collections.singletonList(C), list.get("wl", Item.class, 0, -1, db(null)));

        MapOperWithDB<Item> map = new MapOperWithDB<>("opertest", "cache");
        Map<String, Item> stored = new LinkedHashMap<>();
        stored.put("f1", A);
        stored.put("f2", B);
        assertEquals(stored, map.getAll("wm", Item.class, db(stored)));
        assertEquals(Collections.singletonList(B), map.get("wm", Item.class, db(null), "f2"));
        map.set("wm", db(Collections.singletonMap("f3", C)));
        assertEquals(Collections.singletonMap("f3", C), map.getAll("wm", Item.class, db(null)));

        SetOperWithDB<Item> set = new SetOperWithDB<>("opertest", "cache");
        Set<Item> items = new HashSet<>(Arrays.asList(A, B));
        assertEquals(items, set.get("ws", Item.class, db(items)));
        set.set("ws", db(Collections.singleton(C)));
        assertEquals(Collections.singleton(C), set.get("ws", Item.class, db(null)));
        assertEquals(6, dbCalls.get());

        list.del("wl", db(null));
        map.del("wm", db(null));
        set.del("ws", db(null));
        assertFalse(redis.exists("opertest:wl") || redis.exists("opertest:wm") || redis.exists("opertest:ws"));
    }
}
