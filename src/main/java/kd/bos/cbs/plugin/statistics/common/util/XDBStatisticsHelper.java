/*
 * Takes the shard statistics of an entity: the rows held by its main table and by each of its
 * shard tables (<table>$<index>) in the entity's database, written as the entry rows of the
 * bos_cbs_shard_statistic record with the given primary key, with the time they were taken.
 */
package kd.bos.cbs.plugin.statistics.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class XDBStatisticsHelper implements StatisticConst {

    private XDBStatisticsHelper() {
    }

    public static void statisticsEntityNumber(String entityNumber, Object pkValue) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String table = type.getAlias().toLowerCase(Locale.ENGLISH);
        List<String> tables = new ArrayList<>();
        for (String name : DB.getTables(route)) {
            if (name.equals(table) || name.startsWith(table + "$") && name.substring(table.length() + 1).matches("\\d+")) {
                tables.add(name);
            }
        }
        tables.sort(null);

        DynamicObject record = BusinessDataServiceHelper.loadSingle(pkValue, ENTITY_SHARD_STATISTIC);
        DynamicObjectCollection rows = record.getDynamicObjectCollection(ENTRY_TABLES);
        rows.clear();
        for (String name : tables) {
            DynamicObject row = rows.addNew();
            row.set(PROP_TABLE_NAME, name);
            row.set(PROP_ROW_COUNT, DB.query(route, "select count(1) from " + name, rs -> rs.next() ? rs.getLong(1) : 0L));
        }
        record.set(PROP_STATISTIC_TIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
