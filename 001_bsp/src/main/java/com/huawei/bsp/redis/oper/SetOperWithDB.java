/*
 * Caches a set under a key. A read returns the cached set when the key exists, otherwise it loads
 * from the selector and adds the result. A write runs the database action, then replaces the
 * cached set under retry.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

import java.util.Set;

public class SetOperWithDB<T> extends AbstractOperWithDB<T> {
	private SetOper<T> oper;

	public SetOperWithDB(String storeDomain, String redisDb) {
		this.oper = new SetOper<T>(storeDomain, redisDb);
	}

	public Set<T> get(final String key, Class<T> clazz,
			final DBExecutor<Set<T>> selector) {

		if (oper.exists(key)) {
			return oper.get(key, clazz);
		} else {
			final Set<T> result = selector.execute();
			oper.addAll(key, result);
			return result;
		}
	}

	public Set<T> set(final String key, final DBExecutor<Set<T>> executor) {
		final Set<T> result = executor.execute();
		RetryExecutor.retry(new RetryExecutor.Executor() {
			@Override
			public void doExe() {
				// Clearing before adding replaces the set, so members missing from the new result
				// also leave the cache.
				oper.clear(key);
				oper.addAll(key, result);
			}
		});
		return result;
	}

	@Override
	public AbstractOper<T> getOper() {
		return this.oper;
	}
}
