/*
 * Stand-in for the host platform's archive service. The archive engine is not rebuilt: a change
 * notice and a plan handed over for running are recorded as host requests (archive/changeTask,
 * archive/executeSchema).
 */
package kd.bos.archive.service;

import kd.bos.host.HostRequests;

public class ArchiveService {

    private static final ArchiveService INSTANCE = new ArchiveService();

    private ArchiveService() {
    }

    public static ArchiveService get() {
        return INSTANCE;
    }

    /** Tells the engine's nodes that plans or rules changed (e.g. "execute"). */
    public void submitChangeTask(String operation) {
        HostRequests.record("archive", "changeTask", operation);
    }

    /** Hands a plan (bos_cbs_archi_schema) to the engine to run its rules. */
    public void executeSchema(Object schemaId) {
        HostRequests.record("archive", "executeSchema", schemaId);
    }
}
