/*
 * Stand-in for the host platform's repository of sharding configs, over the bos_cbs_shard_config
 * records in the entity store. Status and mark changes are guarded by the expected status.
 */
package kd.bos.xdb.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;

public class ShardConfigRepository {

    private static final String ENTITY = "bos_cbs_shard_config";
    private static final String FIELDS = "id,entitynumber,shardingfields,strategy,strategyparams,configstatus";
    private static final ShardConfigRepository INSTANCE = new ShardConfigRepository();

    public static ShardConfigRepository get() {
        return INSTANCE;
    }

    public ShardConfigEntity loadConfig(String entityNumber) {
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, FIELDS,
            new QFilter("entitynumber", "=", entityNumber).toArray());
        return found.length == 0 ? null : toEntity(found[0]);
    }

    /** The configs of every record that is not disabled. */
    public List<ShardConfigEntity> loadEnabledConfigs() {
        List<ShardConfigEntity> configs = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, FIELDS,
            new QFilter("configstatus", "<>", ShardConfigStatusEnum.DISABLE.getKey()).toArray())) {
            if (record.getString("configstatus") != null) {
                configs.add(toEntity(record));
            }
        }
        return configs;
    }

    public int setConfigRWmark(long id, String rwMark, ShardConfigStatusEnum status) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("rwmark", rwMark), "configstatus",
            status.getKey());
    }

    public int setConfigstatus(long id, ShardConfigStatusEnum from, ShardConfigStatusEnum to) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("configstatus", to.getKey()),
            "configstatus", from.getKey());
    }

    private static ShardConfigEntity toEntity(DynamicObject record) {
        ShardConfigEntity entity = new ShardConfigEntity();
        entity.setId(record.getLong("id"));
        DynamicObject ref = record.get("entitynumber") instanceof DynamicObject
            ? record.getDynamicObject("entitynumber") : null;
        entity.setEntitynumber(ref != null ? String.valueOf(ref.getPkValue()) : record.getString("entitynumber"));
        entity.setShardingfields(record.getString("shardingfields"));
        entity.setStrategy(record.getString("strategy"));
        entity.setStrategyparams(record.getString("strategyparams"));
        entity.setConfigstatus(ShardConfigStatusEnum.from(record.getString("configstatus")));
        return entity;
    }
}
