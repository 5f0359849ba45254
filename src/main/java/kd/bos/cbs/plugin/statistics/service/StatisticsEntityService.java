/*
 * Reads the stored shard statistics records. get() gives the shared implementation.
 */
package kd.bos.cbs.plugin.statistics.service;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.service.impl.StatisticsEntityServiceImpl;

public interface StatisticsEntityService {

    static StatisticsEntityService get() {
        return StatisticsEntityServiceImpl.instance;
    }

    /**
     * The record stored for the entity number, or an empty record (never null) when there is none.
     */
    StatisticsEntity queryStatisticsByEntityNumber(String entityNumber);
}
