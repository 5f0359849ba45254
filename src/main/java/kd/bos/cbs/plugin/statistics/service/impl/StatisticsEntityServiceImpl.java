/*
 * Loads a shard statistics record by the number of the entity it counts, from the
 * bos_cbs_shard_statistic objects. Nothing stored gives an empty record.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.service.StatisticsEntityService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StatisticsEntityServiceImpl implements StatisticsEntityService, StatisticConst {

    public static final StatisticsEntityServiceImpl instance = new StatisticsEntityServiceImpl();

    @Override
    public StatisticsEntity queryStatisticsByEntityNumber(String entityNumber) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_SHARD_STATISTIC, "id," + PROP_ENTITY_NUMBER,
                new QFilter[]{new QFilter(PROP_ENTITY_NUMBER, "=", entityNumber)});
        if (row == null) {
            return new StatisticsEntity();
        }
        return new StatisticsEntity(row.get("id"), row.getString(PROP_ENTITY_NUMBER));
    }
}
