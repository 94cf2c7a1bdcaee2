/*
 * Runs submitted tasks on one static cached thread pool shared by every caller, whose threads come
 * from a NamedThreadFactory at the priority below.
 */
package com.zenlavio.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared cached thread pool for running work asynchronously
 */
public class AsyncWorkPool {
    public static final int AsyncThreadPriority = 3;
    /**
     * A cached pool reuses idle threads and creates new ones on demand, with no fixed upper bound
     * on their number.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(new NamedThreadFactory("Async Work Pool", AsyncThreadPriority));

    public static void execute(Runnable r) {
        pool.execute(r);
    }
}
