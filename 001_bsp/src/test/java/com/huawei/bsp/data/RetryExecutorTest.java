package com.huawei.bsp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryExecutorTest {
    @Test
    void givesUpAfterThreeFailures() {
        AtomicInteger tries = new AtomicInteger();
        RetryExecutor.retry(() -> {
            tries.incrementAndGet();
            throw new IllegalStateException("cache down");
        });
        assertEquals(3, tries.get());
    }
}
