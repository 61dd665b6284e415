/*
 * Clears the cached key through the subclass's operator, then runs the database action.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;

public abstract class AbstractOperWithDB<T> {
	public abstract AbstractOper<T> getOper();
	public void del(String key,DBExecutor<T> executor){
		getOper().clear(key);
		executor.execute();
	}
}
