/*
 * Stand-in for the host platform's archive-detail store. The store itself is the archive engine's
 * and is not rebuilt: deleting an entity's details is recorded as a host request
 * (archive/deleteDetail).
 */
package kd.bos.archive.repository;

import kd.bos.host.HostRequests;

public class ArchiveDetailRepository {

    private static final ArchiveDetailRepository INSTANCE = new ArchiveDetailRepository();

    private ArchiveDetailRepository() {
    }

    public static ArchiveDetailRepository get() {
        return INSTANCE;
    }

    public void deleteDetail(String entityNumber) {
        HostRequests.record("archive", "deleteDetail", entityNumber);
    }
}
