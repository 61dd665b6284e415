/*
 * Caches one value per key. A read falls back to the selector on a miss and stores what it
 * returns. A write runs the database action first, then writes the result to the cache.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

public class SimpleOperWithDB<T> extends AbstractOperWithDB<T> {
	private SimpleOper<T> oper;

	public SimpleOperWithDB(String storeDomain, String redisDb) {
		this.oper = new SimpleOper<T>(storeDomain, redisDb);
	}

	public T get(final String key, Class<T> clazz,
			final DBExecutor<T> selector) {

		if (oper.exists(key)) {
			return oper.get(key, clazz);
		} else {
			final T result = selector.execute();
			oper.set(key, result);
			return result;
		}
	}

	public T set(final String key, final DBExecutor<T> executor) {
		final T result = executor.execute();
		// The database action runs once, and only the cache write is retried.
		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				oper.set(key, result);
			}
		});
		return result;
	}

	@Override
	public AbstractOper<T> getOper() {
		return this.oper;
	}
}
