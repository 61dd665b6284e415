/*
 * Redis list operations on the key getStoreKey derives from a logical key. Each element is stored
 * as a string produced by a BeanSerializer for the value's class.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <Description>
 * The implement operation of list type in redis.
 */
public class ListOper<T> extends AbstractOper<T> {

  public ListOper(String storeDomain, String redisDb) {
    super(storeDomain, redisDb);
  }

  /**
   * start and end are inclusive LRANGE indexes, and negative ones count from the tail, so 0 and -1
   * return the whole list. A null reply from the client is passed on as null.
   */
  public List<T> get(String key, Class<T> type, int start, int end) {
    String storeKey = getStoreKey(key);
    List<String> storeResult = redis.lrange(storeKey, start, end);
    if (storeResult == null) {
      return null;
    }
    BeanSerializer serializer = getSerializer(type);
    List<T> result = new ArrayList<T>();
    for (String item : storeResult) {
      result.add(serializer.fromString(item, type));
    }
    return result;
  }

  /**
   * A null value is ignored. Others are appended to the tail.
   */
  public void add(String key, T val) {
    String storeKey = getStoreKey(key);
    if (val == null) {
      return;
    }
    BeanSerializer serializer = getSerializer(val.getClass());
    redis.rpush(storeKey, serializer.stringLize(val));
  }

  /**
   * One serializer, chosen from the first element's class, is used for every element. A single
   * RPUSH appends them all in list order.
   */
  public void addAll(String key, List<T> values) {
    String storeKey = getStoreKey(key);
    if (values == null || values.isEmpty()) {
      return;
    }
    String[] storeValues = new String[values.size()];
    Iterator<T> iterator = values.iterator();
    T value = iterator.next();
    int number = 0;
    BeanSerializer serializer = getSerializer(value.getClass());
    storeValues[number++] = serializer.stringLize(value);
    while (iterator.hasNext()) {
      value = iterator.next();
      storeValues[number++] = serializer.stringLize(value);
    }
    redis.rpush(storeKey, storeValues);
  }

  /**
   * LREM with count -1 removes only the last matching occurrence, searching from the tail.
   */
  public void remove(String key, T value) {
    String storeKey = getStoreKey(key);
    if (value == null) {
      return;
    }
    BeanSerializer serializer = getSerializer(value.getClass());
    redis.lrem(storeKey, -1, serializer.stringLize(value));
  }

  /**
   * Each element removes at most one occurrence, the one nearest the tail, and all are serialized
   * with the first element's serializer.
   */
  public void removeAll(String key, Set<T> values) {
    String storeKey = getStoreKey(key);
    if (values == null || values.isEmpty()) {
      return;
    }
    Iterator<T> iterator = values.iterator();
    T value = iterator.next();
    BeanSerializer serializer = getSerializer(value.getClass());
    redis.lrem(storeKey, -1, serializer.stringLize(value));
    while (iterator.hasNext()) {
      value = iterator.next();
      redis.lrem(storeKey, -1, serializer.stringLize(value));
    }
  }
}
