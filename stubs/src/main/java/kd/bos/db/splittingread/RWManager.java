/*
 * Stand-in for the host platform's read/write split manager. The routing of queries to master or
 * slave databases is not rebuilt: dropping the cached split config is recorded as a host request
 * ("rwsplit", "invalidConfigCache").
 */
package kd.bos.db.splittingread;

import java.util.Collections;

import kd.bos.host.HostRequests;

public class RWManager {

    private static final RWManager INSTANCE = new RWManager();

    private RWManager() {
    }

    public static RWManager getInstance() {
        return INSTANCE;
    }

    public void invalidConfigCache() {
        HostRequests.record("rwsplit", "invalidConfigCache", Collections.emptyMap());
    }
}
