/*
 * Stand-in for the host platform's archive helper that tells log entities apart: an entity is a
 * log entity when its metadata puts it on the log database route.
 */
package kd.bos.archive;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public class ArchiveReflectUtil {

    private ArchiveReflectUtil() {
    }

    public static Boolean isLogEntity(String entityNumber) {
        return DBRoute.log.getRouteKey().equals(EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey());
    }
}
