/*
 * Reads and writes one value as a string under the store key built from key, with the serializer
 * chosen by class.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.serializer.BeanSerializer;

public class SimpleOper<T> extends AbstractOper<T> {
	public SimpleOper(String storeDomain, String redisDb) {
		super(storeDomain, redisDb);
	}

	public T get(String key, Class<T> clazz) {
		String stroeKey = this.getStoreKey(key);

		BeanSerializer serializer = this.getSerializer(clazz);

		return serializer.fromString(redis.get(stroeKey), clazz);
	}

	public void set(String key, T value) {
		String stroeKey = this.getStoreKey(key);
		// The serializer comes from the value's runtime class, so a null value throws here.
		BeanSerializer serializer = this.getSerializer(value.getClass());
		redis.set(stroeKey, serializer.stringLize(value));
	}
}
