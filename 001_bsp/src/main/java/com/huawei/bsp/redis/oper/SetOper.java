/*
 * Redis set operations on the key derived from a logical key. Members are strings produced by a
 * BeanSerializer for the value's class.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <Description>
 * The implement of set operation in redis
 */
public class SetOper<T> extends AbstractOper<T> {

  public SetOper(String storeDomain, String redisDb) {
    super(storeDomain, redisDb);
  }

  /*
   * @return The set of the value in redis
   */
  public Set<T> get(String key, Class<T> type) {
    String storeKey = getStoreKey(key);
    Set<T> result = new HashSet<T>();
    Set<String> storeResult = redis.smembers(storeKey);
    if (storeResult == null) {
      return null;
    }
    BeanSerializer serializer = getSerializer(type);
    for (String item : storeResult) {
      result.add(serializer.fromString(item, type));
    }
    return result;
  }

  public void add(String key, T value) {
    String storeKey = getStoreKey(key);
    if (value == null) {
      return;
    }
    BeanSerializer serializer = getSerializer(value.getClass());
    redis.sadd(storeKey, serializer.stringLize(value));
  }

  /**
   * All members are added in one SADD.
   */
  public void addAll(String key, Set<T> values) {
    String storeKey = getStoreKey(key);
    if (values == null || values.isEmpty()) {
      return;
    }
    String[] storeValues = makeStoreValues(values);
    redis.sadd(storeKey, storeValues);
  }

  /**
   * Removing a member that is not present leaves the set unchanged.
   */
  public void remove(String key, T value) {
    String storeKey = getStoreKey(key);
    if (value == null) {
      return;
    }
    BeanSerializer serializer = getSerializer(value.getClass());
    redis.srem(storeKey, serializer.stringLize(value));
  }

  public void removeAll(String key, Set<T> values) {
    String storeKey = getStoreKey(key);
    if (values == null || values.isEmpty()) {
      return;
    }
    String[] storeValues = makeStoreValues(values);
    redis.srem(storeKey, storeValues);
  }

  /**
   * The set must be non-empty, since iterator.next on an empty set throws, and both callers check
   * this first. The first element's serializer is used for every member.
   */
  private String[] makeStoreValues(Set<T> values) {
    String[] storeValues = new String[values.size()];
    Iterator<T> iterator = values.iterator();
    T value = iterator.next();
    BeanSerializer serializer = getSerializer(value.getClass());
    int number = 0;
    storeValues[number++] = serializer.stringLize(value);
    while (iterator.hasNext()) {
      value = iterator.next();
      storeValues[number++] = serializer.stringLize(value);
    }
    return storeValues;
  }
}
