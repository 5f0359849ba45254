/*
 * Decides which configurations may be retried by hand. It adds at most one error per
 * configuration, because each failing check skips to the next entity. The checks run in a fixed
 * order: entity number present, target route present, automatic retries used up, stored
 * configuration existing and enabled, and finally a sync status of FAIL or blank. Whether the
 * configuration exists and is enabled is read from cbs_entitysync_config, not from the submitted
 * entity.
 */
package kd.bos.cbs.plugin.entitysync.op;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entitysync.common.EntitySyncUtil;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 实体同步配置操作重试校验器
 */
public class EntitySyncConfigRetryValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entitySyncConfig = dataEntity.getDataEntity();
            Object entityNumber = entitySyncConfig.get("entitynumber");
            // As in the resync check, a missing reference or reference id falls back to
            // entitynumber_id. The configuration is rejected only if that is blank too.
            if (entityNumber == null || entityNumber instanceof DynamicObject && ((DynamicObject)entityNumber).getString("id") == null) {
                String entityNumberId = entitySyncConfig.getString("entitynumber_id");
                if (entityNumberId == null || entityNumberId.trim().length() == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("实体名称不能为空。",
                        "EntitySyncConfigSaveValidator_0", "bos-cbs-plugin"));
                    continue;
                } else {
                    entityNumber = entityNumberId;
                }
            }
            String number = "";
            if (entityNumber != null) {
                if (entityNumber instanceof  DynamicObject) {
                    number = ((DynamicObject)entityNumber).getString("id");
                } else {
                    number = (String)entityNumber;
                }
            }

            // A missing or empty target route stops further checks for this configuration, unlike
            // the resync validator, which keeps going.
            String targetRoute = entitySyncConfig.getString("targetroute");
            if (targetRoute == null || targetRoute.length() == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("实体\"%1$s\"的目标库不能为空。",
                    "EntitySyncConfigSaveValidator_1", "bos-cbs-plugin", number));
                continue;
            }
            // A configuration in the FAILED status cannot be retried by hand until its retrycount
            // reaches the limit from EntitySyncUtil.getRetryCount; with a limit of 3, retrycount 2
            // is rejected and retrycount 3 passes.
            int retryCount = entitySyncConfig.getInt("retrycount");
            int maxRetryCount = EntitySyncUtil.getRetryCount();
            String status = entitySyncConfig.getString("syncstatus");
            if (status != null && SyncStatusEnum.FAILED.getStatus().equals(status) && retryCount < maxRetryCount) {
                addErrorMessage(dataEntity, ResManager.loadKDString("定时任务重试的次数还未达到%1$s次，暂无法手动重试。",
                    "EntitySyncConfigRetryValidator_3", "bos-cbs-plugin",maxRetryCount));
                continue;
            }

            // 检查配置是否存在，且启用
            if (entityNumber != null && targetRoute != null) {
                // Only the first row of the query is read. Try-with-resources closes the DataSet
                // on every path, including the continue statements inside it.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("EntitySyncConfigEnableValidator",
                    "cbs_entitysync_config",
                    "id,enable", new QFilter[] {new QFilter("entitynumber", "=", number)
                        .and(new QFilter("targetroute", "=", targetRoute))}, null)) {
                    if (dataSet.isEmpty()) {
                        addErrorMessage(dataEntity,
                            ResManager.loadKDString("不存在实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置。",
                                "EntitySyncConfigSaveValidator_4", "bos-cbs-plugin", number, targetRoute));
                        continue;
                    } else {
                        Row row = dataSet.next();
                        // The enable flag comes from the stored configuration, so a configuration
                        // disabled in the database is rejected even if the submitted copy says
                        // otherwise.
                        boolean enabled = row.getBoolean("enable");
                        if (!enabled) {
                            addErrorMessage(dataEntity, ResManager.loadKDString(
                                "实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置的状态为禁用，无法重试。",
                                "EntitySyncConfigRetryValidator_1", "bos-cbs-plugin", number, targetRoute));
                            continue;
                        }
                    }
                }
                String syncStatus = entitySyncConfig.getString("syncstatus");
                // A null or blank status passes, as does the literal "FAIL". Any other value is
                // rejected and reported by its SyncStatusEnum description, or by the raw value
                // when valueOfStatus finds no match.
                if (syncStatus != null && syncStatus.trim().length() > 0 && !"FAIL".equals(syncStatus)) {
                    SyncStatusEnum syncStatusEnum = SyncStatusEnum.valueOfStatus(syncStatus.trim());
                    String desc = syncStatus;
                    if (syncStatusEnum != null) {
                        desc = syncStatusEnum.getDesc();
                    }
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                        "实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置的同步状态为\"%3$s\"，只有同步状态为同步失败的实体配置才能重试。",
                        "EntitySyncConfigRetryValidator_2", "bos-cbs-plugin", number, targetRoute, desc));
                    continue;
                }
            }
        }
    }
}
