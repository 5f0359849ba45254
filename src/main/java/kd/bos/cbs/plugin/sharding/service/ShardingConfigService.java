/*
 * Reads the table-sharding configs (bos_cbs_shard_config records) for the sharding forms.
 */
package kd.bos.cbs.plugin.sharding.service;

import kd.bos.cbs.plugin.sharding.common.entity.ShardingConfigEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShardingConfigService {

    private static final ShardingConfigService INSTANCE = new ShardingConfigService();

    public static ShardingConfigService get() {
        return INSTANCE;
    }

    /** The stored config of an entity, or null when it has none. */
    public ShardingConfigEntity queryShardingConfigByEntityName(String entityNumber) {
        DynamicObject config = QueryServiceHelper.queryOne("bos_cbs_shard_config",
            "configstatus, operationlog", new QFilter("entitynumber", "=", entityNumber).toArray());
        return config == null ? null : new ShardingConfigEntity(entityNumber, config.getString("configstatus"),
            config.getString("operationlog"));
    }
}
