/*
 * Runs asynchronous work on one shared static thread pool and wraps each task in a
 * CompletableFuture, so callers can chain on the result.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class AsyncExecutor {
    /**
     * Keeps 12 core threads and grows to 20 only once the 300-slot queue is full; extra threads
     * exit after 5 ms (5000 microseconds) idle. When the queue is full and all 20 threads are
     * busy, CallerRunsPolicy runs the task on the submitting thread, so runAsync can block its
     * caller.
     */
    public static ThreadPoolExecutor EVENTEXECUTORS = new ThreadPoolExecutor(12, 20,
            5000, TimeUnit.MICROSECONDS,
            new LinkedBlockingQueue<Runnable>(300),
            new ThreadPoolExecutor.CallerRunsPolicy());

    public static CompletableFuture<Void> runAsync(Runnable runnable) {
        return CompletableFuture.runAsync(runnable, EVENTEXECUTORS);
    }

    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, EVENTEXECUTORS);
    }
}
