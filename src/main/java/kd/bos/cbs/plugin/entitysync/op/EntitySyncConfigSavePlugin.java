/*
 * Prepares entity sync configuration records around a save and passes the result on to the sync
 * machinery. Before the transaction, blank fields get defaults and an empty table entry is filled
 * from the entity's tables. At transaction end, configs whose datasource is OPENAPI also get
 * configs for the base data their bill references plus bos_user; each is inserted or updated
 * depending on what t_cbs_entitysyncconfig already holds for the same target route. After that,
 * every source and target route is registered with EntitySyncServiceHelper. After the transaction,
 * a single non-OPENAPI config is turned into an EntitySyncBill and handed to the handler from
 * HanlderFactory.
 */
package kd.bos.cbs.plugin.entitysync.op;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.entitysync.service.Hanlder;
import kd.bos.entitysync.service.HanlderFactory;
import kd.bos.entitysync.task.entity.EntitySyncBill;
import kd.bos.entitysync.task.entity.EntitySyncEntry;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntitySyncConfigSavePlugin extends AbstractOperationServicePlugIn {


    /**
     * Adds the fields that the later events read to the field keys requested for the operation's
     * data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // 加载 实体业务编码和被监听库。
        e.getFieldKeys().add("entitynumber");
        e.getFieldKeys().add("targetroute");
        //追加表类型到字段集合
        e.getFieldKeys().add("tabletype");
        //追加数据来源字段到字段集合
        e.getFieldKeys().add("datasource");

    }

    /**
     * Entity, target route, duplicate and database-support checks live in
     * EntitySyncConfigSaveValidator, registered here for this save.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

        e.addValidator(new EntitySyncConfigSaveValidator());
    }


    /**
     * Fills defaults on each config before it is written: tabletype "all", sourceroute from the
     * entity metadata's route key, targettype "DB" and syncstatus "PREPARE". Only blank values are
     * replaced, except the timestamps, which are set on every save.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] data = e.getDataEntities();
        for (DynamicObject config : data) {

            // 检查 Table 实体。
            Object entityNumberObj = config.get("entitynumber");
            String entityId = null;
            if (entityNumberObj instanceof DynamicObject) {
                entityId = ((DynamicObject) entityNumberObj).getString("number");
            } else {
                entityId = (String) config.get("entitynumber_id");
            }


            DynamicObjectCollection entry = config.getDynamicObjectCollection("tableentry");

            // 如果表类型为空默认为所有表
            String tabletype = config.getString("tabletype");
            if (tabletype == null || tabletype.length() == 0) {
                tabletype = "all";
                config.set("tabletype", tabletype);
            }

            // A null collection is replaced so the size check below can run; it is attached to the
            // config only when rows are added.
            if (entry == null) {
                entry = new DynamicObjectCollection();
            }

            // Rows are generated only when none were supplied, so a user-entered table list is
            // kept as is. Seq starts at 1, so three tables get seq 1, 2 and 3, each with status
            // PREPARE.
            if (entry.size() == 0) {
                MainEntityType metadata = EntityMetadataCache.getDataEntityType(entityId);
                // 根据表类型填充表集合
                List<String> listTables = new ArrayList<>(EntitySyncConfigUtil.getTables(metadata, tabletype));
                int seq = 0;
                for (String table : listTables) {
                    DynamicObject line = entry.addNew();
                    line.set("table", table);
                    seq++;
                    line.set("seq", seq);
                    line.set("tablesyncstatus", "PREPARE");
                }
                config.set("tableentry", entry);
            }

            String sourceroute = config.getString("sourceroute");
            // Metadata is loaded again here only when sourceroute is blank.
            if (sourceroute == null || sourceroute.length() == 0) {

                MainEntityType metadata = EntityMetadataCache.getDataEntityType(entityId);
                config.set("sourceroute", metadata.getDBRouteKey());
            }

            String targettype = config.getString("targettype");
            if (targettype == null || targettype.length() == 0) {
                config.set("targettype", "DB");
            }

            String syncstatus = config.getString("syncstatus");
            if (syncstatus == null || syncstatus.length() == 0) {
                config.set("syncstatus", "PREPARE");
            }

            // One Date instance gives createtime and updatetime the same instant.
            Date date = new Date();
            config.set("createtime", date);
            config.set("updatetime", date);

        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] data = e.getDataEntities();

        // Routes are gathered across all configs so that connection and scheme caching runs once
        // per distinct route after the loop.
        Set<String> routeset = new HashSet<>(2);
        Set<String> targetset = new HashSet<>(2);

        String datasource = null;
        for (DynamicObject entitySync : data) {
            DynamicObjectType dynamicObjectType = entitySync.getDynamicObjectType();

            Object entitynumberObj = entitySync.get("entitynumber");
            String entitynumber = null;
            if (entitynumberObj instanceof DynamicObject) {
                entitynumber = ((DynamicObject) entitynumberObj).getString("number");
            } else {
                entitynumber = (String) entitySync.get("entitynumber_id");
            }

            String sourceroute = entitySync.getString("sourceroute");
            String targetroute = entitySync.getString("targetroute");
            String tabletype = entitySync.getString("tabletype");
            String ignorefail = entitySync.getString("ignorefail");
            datasource = entitySync.getString("datasource");

            //追加源库到库的集合
            routeset.add(sourceroute);
            targetset.add(targetroute);

            // The datasource is compared case-insensitively, so "openapi" and "OpenAPI" both take
            // this branch.
            if (datasource != null && "OPENAPI".equals(datasource.toUpperCase(Locale.ENGLISH))) {   // Open API

                Map<String, DynamicObject> insertBaseEntitySync = new HashMap<>(2);
                // Each base data number, including bos_user, gets a new config built from this
                // config's type, tabletype, ignorefail and target route, keyed by number so later
                // steps can remove or move it.
                Set<String> baseDataNumberSet = EntitySyncConfigUtil.parseBaseDataOfBill(entitynumber);
                //bos_user 是必须同步的基础资料。
                baseDataNumberSet.add("bos_user");

                for (String basenumber : baseDataNumberSet) {

                    DynamicObject basesync = EntitySyncConfigUtil.buildEntitySyncConfigDyObj(
                            dynamicObjectType, basenumber, tabletype, ignorefail,
                            targetroute, routeset, datasource);

                    insertBaseEntitySync.put(basenumber, basesync);
                }

                /*
                    以追加的基础资料，查询是否存在配置表中。
                 */
                SqlBuilder sql = new SqlBuilder();
                // Looks up configs that already exist for these base data numbers on the same
                // target route, through the basedata route.
                sql.append("select fid,fentitynumber,fsyncstatus,fenable,fretrycount from t_cbs_entitysyncconfig where ");
                sql.appendIn("fentitynumber", new ArrayList<>(baseDataNumberSet));
                sql.append(" and ");
                sql.append("ftargetroute = ?", targetroute);

                Map<String, DynamicObject> updateBaseEntitySync = new HashMap<>(2);
                // 查询T_CBS_ENTITYSYNCCONFIG 表中是否存在 fentitynumber=基础资料编码 的数据 ；
                try (DataSet dataSet = DB.queryDataSet("endOperationTransaction", DBRoute.basedata, sql)) {

                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();

                        String baseDataNumber = row.getString("fentitynumber");
                        Long id = row.getLong("fid");

                        // A matching row moves its config out of the insert map and gives it the
                        // row's id, so it is updated instead of inserted. When fenable is "1", it
                        // is updated only if the status is UNCONFIG or FAILED and fretrycount is
                        // at least 5, with retrycount reset to 1. For example, FAILED with 5
                        // retries is updated, while FAILED with 3 is neither inserted nor updated.
                        // When fenable is anything else, it is always updated.
                        if (insertBaseEntitySync.containsKey(baseDataNumber)) {

                            String syncStatus = row.getString("fsyncstatus");

                            String enable = row.getString("fenable");

                            // 已存在则从新增集合中移除，并填充id准备更新。
                            DynamicObject basesync = insertBaseEntitySync.remove(baseDataNumber);
                            basesync.set("id", id);

                            if ("1".equals(enable)) {
                                Integer retry = row.getInteger("fretrycount");

                                // 失败或未配置状态且重试次数已达5次时，重置重试次数并更新。
                                if ((SyncStatusEnum.UNCONFIG.getStatus().equals(syncStatus.toUpperCase(Locale.ENGLISH))
                                        || SyncStatusEnum.FAILED.getStatus().equals(syncStatus.toUpperCase(Locale.ENGLISH)))) {

                                    if (retry >= 5) {
                                        basesync.set("retrycount", 1);
                                        updateBaseEntitySync.put(baseDataNumber, basesync);
                                    }
                                }
                            } else {
                                updateBaseEntitySync.put(baseDataNumber, basesync);
                            }
                        }
                    }
                }

                // 当前单据实体本身不需要处理。
                updateBaseEntitySync.remove(entitynumber);
                insertBaseEntitySync.remove(entitynumber);

                if (updateBaseEntitySync.size() > 0) {
                    Collection<DynamicObject> updateObjs = updateBaseEntitySync.values();
                    //如果存在更改目标库
                    SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[updateObjs.size()]));
                }

                if (insertBaseEntitySync.size() > 0) {

                    Collection<DynamicObject> insertObjs = insertBaseEntitySync.values();
                    // Configs left in the insert map had no row on this target route, so they are
                    // saved as new records.
                    SaveServiceHelper.save(insertObjs.toArray(new DynamicObject[insertObjs.size()]));

                }
            }
        }

        // 源库字段缓存
        EntitySyncServiceHelper.addConn(routeset);
        //目标库字段缓存
        EntitySyncServiceHelper.addConn(targetset);

        // Schemes are registered only for source routes, while connections are registered for both
        // sets.
        EntitySyncServiceHelper.addScheme(routeset);

    }


    /**
     * Runs only when exactly one config was saved; batch saves never reach the handler.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] data = e.getDataEntities();
        if (data.length == 1) {
            DynamicObject config = data[0];

            String datasource = config.getString("datasource");
            // The datasource is compared case-insensitively, as in endOperationTransaction.
            if (datasource == null || !"OPENAPI".equals(datasource.toUpperCase(Locale.ENGLISH))) {
                EntitySyncBill bill = new EntitySyncBill();
                long id = config.getLong("id");
                bill.setId(id);
                bill.setSyncStatus(config.getString("syncstatus"));
                bill.setSourceRoute(config.getString("sourceroute"));
                bill.setTargetRoute(config.getString("targetroute"));
                String entityNumber = null;
                DynamicObject entityNumberObj = config.getDynamicObject("entitynumber");
                if (entityNumberObj == null) {
                    entityNumber = config.getString("entitynumber_id");
                } else {
                    // Here the entity number is taken from the reference's "id", whereas the
                    // earlier events read its "number".
                    entityNumber = entityNumberObj.getString("id");
                }
                bill.setEntityNumber(entityNumber);

                Hanlder handler = HanlderFactory.getHandler();

                // 填充行数据
                DynamicObjectCollection entries = config.getDynamicObjectCollection("tableentry");
                // Every entry carries the config id as its id and its own row id as its entry id,
                // along with the table name and per-table status.
                List<EntitySyncEntry> list = new ArrayList<>(entries.size());

                for (int index = 0; index < entries.size(); index++) {

                    EntitySyncEntry entry = new EntitySyncEntry();
                    DynamicObject entryObj = entries.get(index);

                    entry.setEntryId(entryObj.getLong("id"));
                    entry.setTableSyncStatus(entryObj.getString("tablesyncstatus"));
                    entry.setId(id);
                    entry.setTable(entryObj.getString("table"));

                    list.add(entry);
                }

                bill.setEntry(list);
                Map<String, Object> param = new HashMap<>(2);
                // The handler receives an empty parameter map.
                handler.handleNormal(bill, param);
            }
        }
    }
}
