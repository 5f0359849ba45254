/*
 * Stand-in for the host platform's web server manager: it owns the HTTP worker pool, and reports
 * how many of its threads are busy. Before the pool is started there is nothing to report.
 */
package kd.bos.ha.manager;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ServerManager {

    private ThreadPoolExecutor pool;

    public synchronized ThreadPoolExecutor start(int threads) {
        if (pool == null) {
            pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads);
        }
        return pool;
    }

    public synchronized int getActiveCount() {
        if (pool == null) {
            throw new IllegalStateException("The HTTP worker pool is not started.");
        }
        return pool.getActiveCount();
    }
}
