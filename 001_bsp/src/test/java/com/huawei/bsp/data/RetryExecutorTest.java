/*
 * Tests RetryExecutor.retry in two cases. An action that always fails is tried three times, and
 * its exception is rethrown. An interrupt that arrives during the first try ends the retries and
 * leaves the interrupt flag set.
 */
package com.huawei.bsp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryExecutorTest {
    @Test
    void givesUpAfterThreeFailures() {
        AtomicInteger tries = new AtomicInteger();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> RetryExecutor.retry(() -> {
            tries.incrementAndGet();
            throw new IllegalStateException("cache down");
        }));
        assertEquals("cache down", e.getMessage());
        assertEquals(3, tries.get());
    }

    @Test
    void anInterruptedCallerStopsTheRetries() throws InterruptedException {
        AtomicInteger tries = new AtomicInteger();
        Thread caller = Thread.currentThread();
        CountDownLatch running = new CountDownLatch(1);
        new Thread(() -> {
            try {
                running.await();
                caller.interrupt();
            } catch (InterruptedException e) {
                return;
            }
        }).start();
        assertThrows(IllegalStateException.class, () -> RetryExecutor.retry(() -> {
            tries.incrementAndGet();
            // Counting down only inside the action makes the interrupt land while the first try is
            // sleeping.
            running.countDown();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
        // The sleep clears the flag when it throws, so a set flag here shows that retry set it
        // again; Thread.interrupted also clears it for later tests.
        assertTrue(Thread.interrupted());
        // Waiting longer than one more 500 ms try ensures that no retry is still running before
        // the count is checked.
        Thread.sleep(700);
        assertEquals(1, tries.get());
    }
}
