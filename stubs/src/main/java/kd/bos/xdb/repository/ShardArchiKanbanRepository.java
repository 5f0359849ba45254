/*
 * Stand-in for the host platform's repository of database-sharding kanbans, over the
 * bos_cbs_shard_archikanban records in the entity store; a kanban's route details are the rows of
 * its entry entryentity (shardtable, route, tabletype).
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;

public class ShardArchiKanbanRepository {

    private static final String ENTITY = "bos_cbs_shard_archikanban";
    private static final ShardArchiKanbanRepository INSTANCE = new ShardArchiKanbanRepository();

    public static ShardArchiKanbanRepository get() {
        return INSTANCE;
    }

    public ShardArchiKanbanEntity loadShardArchiKanban(String entityNumber) {
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id",
            new QFilter("entitynumber", "=", entityNumber).toArray());
        return found.length == 0 ? null : new ShardArchiKanbanEntity(found[0].getLong("id"));
    }

    public void clearShardArchiKanbanRouteDetail(long id) {
        DynamicObject kanban = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (kanban != null) {
            kanban.getDynamicObjectCollection("entryentity").clear();
            SaveServiceHelper.save(new DynamicObject[] {kanban});
        }
    }

    public void insertShardArchiKanbanRouteDetail(List<ShardArchiKanbanDetailEntity> details, long id) {
        DynamicObject kanban = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (kanban == null) {
            return;
        }
        DynamicObjectCollection rows = kanban.getDynamicObjectCollection("entryentity");
        for (ShardArchiKanbanDetailEntity detail : details) {
            DynamicObject row = rows.addNew();
            row.set("shardtable", detail.getShardtable());
            row.set("route", detail.getRoute());
            row.set("tabletype", detail.getTabletype());
        }
        SaveServiceHelper.save(new DynamicObject[] {kanban});
    }
}
