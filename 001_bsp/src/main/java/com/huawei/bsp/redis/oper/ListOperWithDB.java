/*
 * Read-through cache over ListOper: a read uses redis when the key exists, otherwise loads from
 * the database and rebuilds the list. set writes a database result to redis with retries.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.data.DBExecutor;
import com.huawei.bsp.data.RetryExecutor;

import java.util.List;

/**
 * <Description>
 * This class describes the operation of read data from a List<T>.
 */
public class ListOperWithDB<T> extends AbstractOperWithDB<T> {

  private ListOper<T> oper;

  public ListOperWithDB(String storeDomain, String redisDb) {
    oper = new ListOper<T>(storeDomain, redisDb);
  }

  /**
   * @param selector read data from db
   * @return List<T>
   */
  public List<T> get(String key, final Class<T> type, final int start, final int end,
      DBExecutor<List<T>> selector) {
    List<T> result = null;
    // On a miss the whole database result is returned, not just start..end. An empty or null
    // result leaves the key absent, so the next call queries the database again.
    if (oper.exists(key)) {
      result = oper.get(key, type, start, end);
    } else {
      result = selector.execute();
      oper.clear(key);
      oper.addAll(key, result);
    }
    return result;
  }

  /**
   * The executor runs once, and only the clear-and-refill in redis is retried.
   */
  public List<T> set(final String key, DBExecutor<List<T>> executor) {
    final List<T> rs = executor.execute();
    RetryExecutor.retry(new RetryExecutor.Executor() {

      @Override
      public void doExe() {
        oper.clear(key);
        oper.addAll(key, rs);
      }
    });
    return rs;
  }

  @Override
  public AbstractOper<T> getOper() {
    return oper;
  }
}
