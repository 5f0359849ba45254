/*
 * Stand-in for the host platform's archive settings of one database route: the route's own
 * database followed by the archive databases that the management centre gives it.
 */
package kd.bos.db.archive;

import java.util.List;

public class RouteInfo {

    private final List<ArchiveInfo> archiveInfo;

    RouteInfo(List<ArchiveInfo> archiveInfo) {
        this.archiveInfo = archiveInfo;
    }

    public List<ArchiveInfo> getArchiveInfo() {
        return archiveInfo;
    }
}
