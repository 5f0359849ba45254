/*
 * Stand-in for the host platform's thread life-cycle manager. A wrapped task runs with the
 * request context of the thread that wrapped it, between start() and end(); end() of the
 * outermost start() releases the thread's thread-local state (ThreadLocals.release).
 */
package kd.bos.thread;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;

public class ThreadLifeCycleManager {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private ThreadLifeCycleManager() {
    }

    public static void start() {
        DEPTH.get()[0]++;
    }

    public static void end() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0 && --depth[0] == 0) {
            ThreadLocals.release();
        }
    }

    public static Runnable wrapRunnable(Runnable task) {
        RequestContext context = RequestContext.get();
        return () -> {
            begin(context);
            try {
                task.run();
            } finally {
                end();
            }
        };
    }

    public static <T> Callable<T> wrapCallable(Callable<T> task) {
        RequestContext context = RequestContext.get();
        return () -> {
            begin(context);
            try {
                return task.call();
            } finally {
                end();
            }
        };
    }

    private static void begin(RequestContext context) {
        RequestContext.set(context);
        start();
    }
}
