/*
 * Holds one rate limiter per throttling key in a process-wide singleton and evicts idle ones in
 * the background. Request threads look keys up with getLimiter and create them with addLimiter. A
 * single monitor thread scans the shared concurrent map every minute and drops entries last used
 * more than ten seconds ago. The entry under TOTAL_KEY is never evicted.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RateLimiterPool
{
    private static final OssLog LOGGER = OssLogFactory.getLog(RateLimiterPool.class);
    public static final String TOTAL_KEY = "SERVICE_TOTAL_THROTTING";
    /**
     * Idle time in milliseconds after which a limiter is evicted: a key last used 15000 ms before
     * a scan is removed, and one used 8000 ms before is kept.
     */
    private static final int TIMEOUT = 10000;
    private static final int INTERVAL_TIME = 60000;
    /**
     * Created eagerly at class initialization, so the monitor thread starts the first time the
     * class is used.
     */
    private static RateLimiterPool instance = new RateLimiterPool();
    private Map<String, RateLimiterVo> rateLimitPool = new ConcurrentHashMap<String, RateLimiterVo>();
    private ExecutorService monitor;

    private RateLimiterPool()
    {
        this.monitor = Executors.newSingleThreadExecutor();
        start();
        LOGGER.warn("Init rateLimiter pool success!");
    }

    public static RateLimiterPool getInstance()
    {
        return instance;
    }

    public void start()
    {
        this.monitor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The loop never exits, so the single executor thread stays occupied by this task
                // for the life of the process.
                while (true)
                {
                    long currentTime = System.currentTimeMillis();
                    List<String> removes = new ArrayList<String>();
                    for (Map.Entry<String, RateLimiterVo> entry : RateLimiterPool.this.rateLimitPool.entrySet())
                    {
                        if (TOTAL_KEY.equals(entry.getKey()))
                        {
                            continue;
                        }

                        RateLimiterVo rateLimiterVo = entry.getValue();
                        if (currentTime - rateLimiterVo.getLastTime() > TIMEOUT)
                        {
                            removes.add(entry.getKey());
                        }

                    }

                    // Keys are removed after the scan. The map is concurrent, as request threads add
                    // limiters while this thread scans it.
                    for (String key : removes)
                    {
                        RateLimiterPool.this.rateLimitPool.remove(key);
                    }
                    try
                    {
                        Thread.sleep(INTERVAL_TIME);
                    }
                    catch (InterruptedException e)
                    {
                        RateLimiterPool.LOGGER.error("Monitor exutor error!", e);
                    }

                }
            }
        });
    }

    public RateLimiterVo getLimiter(String key)
    {
        return this.rateLimitPool.get(key);
    }

    /**
     * Builds a new limiter with the given per-second rate and stores it with put, which replaces
     * any limiter already held under the key.
     */
    public RateLimiterVo addLimiter(String key, int permitPerSec)
    {
        RateLimiterVo vo = new RateLimiterVo(key, permitPerSec);
        this.rateLimitPool.put(key, vo);
        return vo;
    }
}
