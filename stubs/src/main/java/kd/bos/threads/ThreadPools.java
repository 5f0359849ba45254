/*
 * Stand-in for the host platform's thread pools, over JDK executors: fixed and cached pools of
 * daemon threads named after the pool, and a task run once on a thread of its own.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return Executors.newFixedThreadPool(threads, factory(name));
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(Executors.newCachedThreadPool(factory(name)));
    }

    public static void executeOnce(String name, Runnable task) {
        factory(name).newThread(task).start();
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
