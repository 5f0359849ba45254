/*
 * Stand-in for the host platform's management-centre archive settings: the archive databases of a
 * database route come from the setting "archive.routes.<routeKey>" (route keys, comma-separated;
 * each one is a database of its own, DBRoute.of(key)). The route itself is listed first.
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

public class MCArchive {

    private MCArchive() {
    }

    public static RouteInfo get(String routeKey) {
        List<ArchiveInfo> infos = new ArrayList<>();
        infos.add(new ArchiveInfo(routeKey));
        for (String key : System.getProperty("archive.routes." + routeKey, "").split(",")) {
            if (!key.trim().isEmpty()) {
                infos.add(new ArchiveInfo(key.trim()));
            }
        }
        return new RouteInfo(infos);
    }
}
