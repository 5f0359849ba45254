/*
 * Stand-in for the host platform's repository of database-sharding (archive) configs, over the
 * bos_cbs_shard_archi records in the entity store. Status and mark changes are guarded by the
 * expected status.
 */
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;

public class ShardArchiRepository {

    private static final String ENTITY = "bos_cbs_shard_archi";
    private static final ShardArchiRepository INSTANCE = new ShardArchiRepository();

    public static ShardArchiRepository get() {
        return INSTANCE;
    }

    public ShardArchiEntity loadShardArchi(long id) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        return record == null ? null : new ShardArchiEntity(record.getLong("configid"));
    }

    public int setShardArchiRWMark(long id, String rwMark, ShardArchiStatusEnum status) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("rwmark", rwMark), "status",
            status.getKey());
    }

    public int setShardArchiStatus(long id, ShardArchiStatusEnum from, ShardArchiStatusEnum to) {
        return Records.update(ENTITY, Records.byId(id), Collections.singletonMap("status", to.getKey()), "status",
            from.getKey());
    }

    /** Removes the database-sharding configs of an entity. */
    public int clearArchi(String entityNumber) {
        return DeleteServiceHelper.delete(ENTITY, new QFilter("entitynumber", "=", entityNumber).toArray());
    }
}
