/*
 * Holds one shared executor, created once when the class loads, that forward requests can run on
 * instead of the caller's thread.
 */
package kd.bos.cbs.openapi.monitor;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

public class OpenAPIForwarderThreadPools {

    private static final ExecutorService executor = ThreadPools.newExecutorService("monitor-forwarder-worker", 3);

    public static ExecutorService getWorkerExecutor() {
        return executor;
    }
}
