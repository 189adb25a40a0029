/*
 * Numbers each new thread's name from a shared atomic counter starting at 1, so concurrent calls
 * never repeat a number.
 */
package com.welvizo.MR;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of BaseApplication.executor.
 */
public class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "PoolThread #" + count.getAndIncrement());
    }
}
