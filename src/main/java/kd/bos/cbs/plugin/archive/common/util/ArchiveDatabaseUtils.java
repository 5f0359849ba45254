/*
 * Helpers of the archive databases: whether data was already archived into a logical archive
 * route, i.e. an archive batch record (bos_cbs_archi_entity) names it.
 */
package kd.bos.cbs.plugin.archive.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档库工具类
 */
public class ArchiveDatabaseUtils {

    private ArchiveDatabaseUtils() {
    }

    public static boolean hasArchiveData(String archiveRoute) {
        return QueryServiceHelper.exists("bos_cbs_archi_entity", new QFilter("archiveroute", "=", archiveRoute).toArray());
    }
}
