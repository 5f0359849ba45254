/*
 * Checks each configuration submitted for resync and records an error for every rule it breaks,
 * without stopping at the first one. The entity number comes from the entitynumber reference, or
 * from the raw entitynumber_id when the reference or its id is missing. The configuration must
 * have a target route and must exist in cbs_entitysync_config for that number and route. It must
 * also be in the FINISHED sync status, and every table entry must carry a taskid.
 */
package kd.bos.cbs.plugin.entitysync.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 重新初始化实体信息校验器
 */
public class EntitySyncConfigResyncValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entitySyncConfig = dataEntity.getDataEntity();
            Object entityNumber = entitySyncConfig.get("entitynumber");
            // Falls back to entitynumber_id when the reference is absent or has no id. If that is
            // blank too, an error is added but the checks below still run, with number left as an
            // empty string.
            if (entityNumber == null || entityNumber instanceof DynamicObject && ((DynamicObject)entityNumber).getString("id") == null) {
                String entityNumberId = entitySyncConfig.getString("entitynumber_id");
                if (entityNumberId != null && entityNumberId.trim().length() != 0) {
                    entityNumber = entityNumberId;
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("实体名称不能为空。",
                        "EntitySyncConfigSaveValidator_0", "bos-cbs-plugin"));
                    entityNumber = null;
                }
            }
            String number = "";
            // number is the reference's id or the fallback string; for example, a reference whose
            // id is "abc" gives "abc".
            if (entityNumber != null) {
                if (entityNumber instanceof DynamicObject) {
                    number = ((DynamicObject)entityNumber).getString("id");
                } else {
                    number = (String)entityNumber;
                }
            }
            String targetRoute = entitySyncConfig.getString("targetroute");
            if (targetRoute == null || targetRoute.length() == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("实体\"%1$s\"的目标库不能为空。",
                    "EntitySyncConfigSaveValidator_1", "bos-cbs-plugin", number));
            }
            // The lookup runs only when an entity number and a target route are present. Stored
            // configurations are matched on both, so the same entity under another target route
            // does not count.
            if (entityNumber != null && targetRoute != null) {
                boolean exists = QueryServiceHelper.exists("cbs_entitysync_config",
                    new QFilter[] {new QFilter("entitynumber", "=", number)
                        .and(new QFilter("targetroute", "=", targetRoute))});
                if (!exists) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置。",
                        "EntitySyncConfigSaveValidator_4", "bos-cbs-plugin", number, targetRoute));
                }
            }
            String syncStatus = entitySyncConfig.getString("syncstatus");
            // Any status other than FINISHED, including null, is rejected.
            if (entityNumber != null && !SyncStatusEnum.FINISHED.getStatus().equals(syncStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有同步状态为\"同步完成\"的实体配置才能重新同步。",
                    "EntitySyncConfigResyncValidator_1", "bos-cbs-plugin", number));
            }
            DynamicObjectCollection collection = entitySyncConfig.getDynamicObjectCollection("tableentry");
            // Collects every table without a taskid so they are all reported in one message; for
            // entries t1 with a blank taskid and t2 with a null one, the message names "t1,t2".
            List<String> withOutTaskIdTables = new ArrayList<>(2);
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = collection.get(i);
                String taskid = entry.getString("taskid");
                String table = entry.getString("table");
                if (taskid == null || taskid.trim().length() == 0) {
                    withOutTaskIdTables.add(table);
                }
            }
            if (withOutTaskIdTables.size() > 0) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("表\"%1$s\"没有taskid，无法进行重新同步。",
                        "EntitySyncConfigResyncValidator_2", "bos-cbs-plugin", String.join(",", withOutTaskIdTables)));
            }
        }
    }
}
