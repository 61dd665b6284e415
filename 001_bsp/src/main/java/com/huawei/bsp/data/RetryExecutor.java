package com.huawei.bsp.data;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Retry operator
 * 
 */
public final class RetryExecutor {

    /**
     * max try time
     */
    private static final int MAX_TRY_TIME = 3;

    /**
     * retry excecutor pool
     */
    private static final ExecutorService RETRY_POOL = Executors.newFixedThreadPool(5);

    /**
     * logger
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(RetryExecutor.class);

    /**
     * consturct
     */
    private RetryExecutor() {

    }

    /**
     * 重试
     * @param executor executor
     */
    public static void retry(final Executor executor) {
        // Runs the task up to MAX_TRY_TIME (3) times on the shared pool and returns after the
        // first run that ends without throwing. If all three runs fail, the last failure is
        // thrown to the caller.
        for (int tryTime = 1; tryTime <= MAX_TRY_TIME; tryTime++) {

            Future<Void> future = RETRY_POOL.submit(new Callable<Void>() {

                public Void call() {
                    executor.doExe();
                    return null;
                }

            });

            try {
                // Blocks the caller until this run ends. An exception thrown by doExe arrives here
                // wrapped in an ExecutionException.
                future.get();
                return;
            }
            catch (InterruptedException e) {
                // The caller is stopped: the running try is cancelled and no other is started.
                future.cancel(true);
                Thread.currentThread().interrupt();
                throw new IllegalStateException("retry interrupted", e);
            }
            catch (ExecutionException e) {
                if (tryTime == MAX_TRY_TIME) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
                retrySleep(tryTime);
            }
        }
    }

    /**
     * sleep
     * @param tryTime tryTime
     */
    private static void retrySleep(int tryTime) {
        try {
            // The pause grows with each try: 100 ms after the first failure, 200 ms after the
            // second.
            TimeUnit.MILLISECONDS.sleep(100 * tryTime);
        }
        catch (InterruptedException ex) {
            LOGGER.error("retry sleep interrup", ex);
            // Kept for the next wait, which then stops the retries.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 重试接口
     * 
     */
    public interface Executor {
        /**
         * 执行操作
         */
        void doExe();
    }
}
