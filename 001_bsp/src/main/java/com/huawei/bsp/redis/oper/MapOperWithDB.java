/*
 * Keeps a map of fields cached under one key in step with the database. Reads return the cache
 * when the key exists and otherwise load from the selector and fill the cache. Writes run the
 * database action first, then bring the cached fields into line under retry.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapOperWithDB<T> extends AbstractOperWithDB<T> {
	private MapOper<T> oper;

	public MapOperWithDB(String storeDomain, String redisDb) {
		this.oper = new MapOper<T>(storeDomain, redisDb);
	}

	/**
	 * 按字段取值，缓存中没有时从数据库取出并放到缓存
	 * 
	 * @param key
	 * @param clazz
	 * @param selector
	 * @param fields
	 * @return
	 */
	public List<T> get(final String key, final Class<T> clazz,final DBExecutor<List<T>> selector, String... fields) {
		if (oper.exists(key)) {
			return oper.get(key, clazz,fields);
		} else {
			List<T> values = selector.execute();
			// A null or empty result is returned without caching, so the next call queries the
			// database again.
			if(values!=null && !values.isEmpty()){
				Map<String,T> fieldAndValues = new HashMap<String,T>();
				// Pairs fields with values by position: fields {"a","b"} and values [x, y] store
				// a→x and b→y. Values must hold at least as many items as there are fields.
				for(int i =0;i<fields.length;i++){
					fieldAndValues.put(fields[i], values.get(i));
				}
				oper.putAll(key, fieldAndValues);
			}
			return values;
		}
	}

	/**
	 * 全部取到，然后放到缓存
	 * 
	 * @param key
	 * @param clazz
	 * @param selector
	 * @return
	 */
	public Map<String, T> getAll(final String key, Class<T> clazz,
			final DBExecutor<Map<String, T>> selector) {
		if (oper.exists(key)) {
			return oper.getAll(key, clazz);
		} else {
			final Map<String, T> result = selector.execute();
			oper.putAll(key, result);
			return result;
		}
	}

	public Map<String, T> set(final String key,
			final DBExecutor<Map<String, T>> executor) {
		final Map<String, T> result = executor.execute();
		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				// An empty result clears the whole key rather than leaving old fields behind.
				if (result.isEmpty()) {
					oper.clear(key);
				} else {
					Set<String> cachedFields = oper.keys(key);
					Set<String> freshFields = result.keySet();
					// Drops cached fields that are missing from the fresh map before putAll:
					// cached {a,b} and fresh {b,c} removes a, then writes b and c.
					for (String s : cachedFields) {
						if (!freshFields.contains(s)) {
							oper.remove(key, s);
						}
					}
					oper.putAll(key, result);
				}
			}
		});
		return result;
	}

	@Override
	public AbstractOper<T> getOper() {
		return this.oper;
	}

}
