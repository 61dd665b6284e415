/*
 * Redis hash operations: each logical key maps to one stored hash whose fields hold serialized
 * values of T.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <Description>
 * The implement operation of hash type in redis.
 */
public class MapOper<T> extends AbstractOper<T> {

  public MapOper(String storeDomain, String redisDb) {
    super(storeDomain, redisDb);
  }

  /*
   * @return The list of value.
   */
  public List<T> get(String key, Class<T> type, String... fields) {
    String storeKey = getStoreKey(key);
    List<String> values = redis.hmget(storeKey, fields);
    if (values == null) {
      return null;
    }
    BeanSerializer serializer = getSerializer(type);
    List<T> result = new ArrayList<T>();
    for (String value : values) {
      result.add(serializer.fromString(value, type));
    }
    return result;
  }

  /*
   * @return Map<String, T>
   */
  public Map<String, T> getAll(String key, Class<T> type) {
    String storeKey = getStoreKey(key);
    Map<String, T> result = new HashMap<String, T>();
    Map<String, String> storeMap = redis.hgetAll(storeKey);
    if (storeMap == null) {
      return result;
    }
    BeanSerializer serializer = getSerializer(type);
    for (Map.Entry<String, String> entry : storeMap.entrySet()) {
      result.put(entry.getKey(), serializer.fromString(entry.getValue(), type));
    }
    return result;
  }

  /**
   * There is no null check: a null value throws NullPointerException at getClass. HSET overwrites
   * an existing field.
   */
  public void put(String key, String field, T value) {
    String storeKey = getStoreKey(key);
    BeanSerializer serializer = null;
    serializer = getSerializer(value.getClass());
    redis.hset(storeKey, field, serializer.stringLize(value));
  }

  /**
   * The serializer comes from the first entry in the map's iteration order and is reused for every
   * entry. One HMSET writes all fields.
   */
  public void putAll(String key, Map<String, T> value) {
    if (value == null || value.isEmpty()) {
      return;
    }
    String storeKey = getStoreKey(key);
    Map<String, String> storeMap = new HashMap<String, String>();
    String objKey = null;
    T obj = null;
    BeanSerializer serializer = null;
    for (Map.Entry<String, T> entry : value.entrySet()) {
      objKey = entry.getKey();
      obj = entry.getValue();
      if (serializer == null) {
        serializer = getSerializer(obj.getClass());
      }
      storeMap.put(objKey, serializer.stringLize(obj));
    }
    redis.hmset(storeKey, storeMap);
  }

  public void remove(String key, String... subKeys) {
    String storeKey = getStoreKey(key);
    redis.hdel(storeKey, subKeys);
  }

  public boolean exists(String key, String subKey) {
    String storeKey = getStoreKey(key);
    return redis.hexists(storeKey, subKey);
  }

  public Set<String> keys(String key) {
    String storeKey = getStoreKey(key);
    return redis.hkeys(storeKey);
  }

  /*
   * @return List<T>
   */
  public List<T> values(String key, Class<T> type) {
    String storeKey = getStoreKey(key);
    List<String> storeValues = redis.hvals(storeKey);
    if (storeValues == null) {
      return null;
    }
    BeanSerializer serializer = getSerializer(type);
    List<T> result = new ArrayList<T>();
    for (String value : storeValues) {
      result.add(serializer.fromString(value, type));
    }
    return result;
  }

  /**
   * HLEN counts the fields, and a missing key gives 0.
   */
  public long sizeof(String key) {
    String storeKey = getStoreKey(key);
    return redis.hlen(storeKey);
  }
}
