/*
 * Holds one lazily created process-wide executor whose three worker threads take submitted tasks
 * from an unbounded queue in arrival order.
 */
package com.briroto.android.hal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BrirotoThreadPool
{
    private static BrirotoThreadPool instance;

    private static int corePoolSize = 3;
    private static int maxPoolSize = 3;

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> taskQueue;

    // init and setup thread pool
    private void initExecutor()
    {
        taskQueue = new LinkedBlockingQueue<Runnable>();
        // Because the queue is unbounded, the pool never grows past its three core threads, so the
        // max size and zero keep-alive have no effect.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 0L, TimeUnit.SECONDS, taskQueue);
    }

    // singleton instance
    public static synchronized BrirotoThreadPool instance()
    {
        // Synchronized, so concurrent first calls still create a single instance.
        if(instance == null)
        {
            instance = new BrirotoThreadPool();
            instance.initExecutor();
        }
        return instance;
    }


    // submit new task
    public Future<?> submit(Runnable task)
    {
        Future<?> result = null;
        if(executor != null)
        {
            result = executor.submit(task);
        }

        return result;
    }

    private BrirotoThreadPool()
    {
    }
}
