/*
 * Constants of the shard statistics forms and services.
 */
package kd.bos.cbs.plugin.statistics.common;

public class Constant {

    private Constant() {
    }

    /**
     * Names of the shard statistics entity and of the properties the services read and write.
     */
    public interface StatisticConst {
        String ENTITY_SHARD_STATISTIC = "bos_cbs_shard_statistic";
        String PROP_ENTITY_NUMBER = "entitynumber";
        String PROP_STATISTIC_TIME = "statistictime";
        String ENTRY_TABLES = "entryentity";
        String PROP_TABLE_NAME = "tablename";
        String PROP_ROW_COUNT = "rowcount";
    }
}
