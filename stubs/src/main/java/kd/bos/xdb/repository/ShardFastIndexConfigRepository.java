/*
 * Stand-in for the host platform's repository of fast-index configs, over the
 * bos_cbs_shard_fast_index records in the entity store. Changes are guarded by the expected status
 * or, when the fast index is rolled back, by the current fast index.
 */
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

public class ShardFastIndexConfigRepository {

    private static final String ENTITY = "bos_cbs_shard_fast_index";
    private static final String FIELDS = "id,config,status,fastindex,lastfastindex";
    private static final ShardFastIndexConfigRepository INSTANCE = new ShardFastIndexConfigRepository();

    public static ShardFastIndexConfigRepository get() {
        return INSTANCE;
    }

    public ShardFastIndexConfigEntity loadFastIndexConfig(long id) {
        return load(Records.byId(id));
    }

    public ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber) {
        return load(new QFilter("entitynumber", "=", entityNumber));
    }

    public int setFastIndexConfigRWMark(long id, String rwMark, ShardFastIndexStatusEnum status) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("rwmark", rwMark), "status",
            status.getKey());
    }

    public int setFastIndexConfigStatus(long id, ShardFastIndexStatusEnum from, ShardFastIndexStatusEnum to) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("status", to.getKey()), "status",
            from.getKey());
    }

    /** Rolls the fast index back to the last one, if it still is the current one. */
    public int resetFastIndex(long id, String lastFastIndex, String fastIndex) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("fastindex", lastFastIndex),
            "fastindex", fastIndex);
    }

    private static ShardFastIndexConfigEntity load(QFilter filter) {
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
        if (found.length == 0) {
            return null;
        }
        DynamicObject record = found[0];
        return new ShardFastIndexConfigEntity(record.getLong("config"),
            ShardFastIndexStatusEnum.from(record.getString("status")), record.getString("fastindex"),
            record.getString("lastfastindex"));
    }
}
