/*
 * Stand-in for the host platform's thread-local registry: release() drops what the current
 * thread holds (its request context), so a reused pool thread starts afresh.
 */
package kd.bos.util;

import kd.bos.context.RequestContext;

public class ThreadLocals {

    private ThreadLocals() {
    }

    public static void release() {
        RequestContext.set(null);
    }
}
