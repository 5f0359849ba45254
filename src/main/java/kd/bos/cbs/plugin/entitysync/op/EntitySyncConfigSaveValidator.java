/*
 * Checks each entity sync config before it is saved, adding an error for the first blocking
 * problem it finds in each record. The checks run in this order: an entity is required, and a
 * target route is required. The target route must appear in the DB instance list, and no other
 * config may already exist for the same entity and target. The target must differ from the
 * entity's own route and must not already be used as a source route. Finally, the entity's
 * database type must be supported by CDC. For OPENAPI configs, each message is wrapped as JSON with a numeric code.
 */
package kd.bos.cbs.plugin.entitysync.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

import kd.bos.cbs.plugin.entitysync.EntitySyncConfigConstant;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.datasource.DBConfig;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entitysync.cdc.service.CDCSyncServiceFactory;
import kd.bos.entitysync.common.DataSourceEnum;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntitySyncConfigSaveValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject entitySyncConfig = dataEntity.getDataEntity();

            String dataSource = entitySyncConfig.getString("datasource");
            boolean isOpenApi = false;
            // This flag only changes how messages are formatted; the checks are the same for every
            // datasource.
            if (dataSource != null && DataSourceEnum.OPENAPI.getCode().equals(dataSource.toUpperCase(Locale.ENGLISH))) {
                isOpenApi = true;
            }

            // Table 实体判断。
            Object entity = entitySyncConfig.get("entitynumber");

            // When entitynumber is missing or is a reference without an id, the raw
            // entitynumber_id is used instead; if that is blank too, code 600 is reported and the
            // record's remaining checks are skipped.
            if (entity == null ||
                    (entity instanceof DynamicObject && ((DynamicObject) entity).getString("id") == null)) {
                String entityId = entitySyncConfig.getString("entitynumber_id");
                if (entityId == null || entityId.trim().length() == 0) {

                    String erroMsg = ResManager.loadKDString("实体名称不能为空。", "EntitySyncConfigSaveValidator_0", "bos-cbs-plugin");
                    this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.ENTITY_EMPTY, erroMsg, isOpenApi));
                    continue;
                }
                entity = entityId;
            }

            /*
                实体中获取 实体id
             */
            String entityId = "";
            // The entity id comes from the reference's "id" or from the fallback string set above.
            if (entity != null) {
                if (entity instanceof DynamicObject) {
                    entityId = ((DynamicObject) entity).getString("id");
                } else {
                    entityId = (String) entity;
                }
            }

            String targetRoute = entitySyncConfig.getString("targetroute");

            if ((targetRoute == null || targetRoute.length() == 0)) {

                String erroMsg = ResManager.loadKDString("实体\"%1$s\"的目标库不能为空。", "EntitySyncConfigSaveValidator_1", "bos-cbs-plugin", entityId);
                this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.TARGETROUTE_EMPTY, erroMsg, isOpenApi));
                continue;
            }

            // 验证目标库是否存在。
            JSONArray datas = EntitySyncConfigUtil.getDbInstanceList();

            // If the instance list is null or empty, the existence check is skipped altogether.
            // Route keys are compared ignoring case, so "Ierp" matches "ierp".
            if (datas != null && datas.size() > 0) {
                boolean contain = false;
                for (int index = 0; index < datas.size(); index++) {

                    JSONObject data = datas.getJSONObject(index);
                    String routekey = (String) data.get("number");
                    if (targetRoute.toLowerCase(Locale.ENGLISH).equals(routekey.toLowerCase(Locale.ENGLISH))) {
                        contain = true;
                        break;
                    }
                }

                if (!contain) {
                    String erroMsg = ResManager.loadKDString("实体\"%1$s\"的目标库\"%2$s\"不存在。", "EntitySyncConfigSaveValidator_5", "bos-cbs-plugin",
                            entityId, targetRoute);
                    this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.TARGETROUTE_NOTEXISTS, erroMsg, isOpenApi));
                    continue;
                }
            }

            if (entity != null && targetRoute != null) {

                QFilter entityNumberFilter = new QFilter("entitynumber", "=", entityId);
                QFilter targetRouteFilter = new QFilter("targetroute", "=", targetRoute);

                // 过滤条件
                QFilter[] filters = new QFilter[1];
                filters[0] = entityNumberFilter.and(targetRouteFilter).and(new QFilter("id", "!=", entitySyncConfig.getPkValue()));

                // Matches any other stored config with this entity and target route. A duplicate
                // reports code 603, and the source and support checks in the else branch do not run.
                boolean exist = QueryServiceHelper.exists("cbs_entitysync_config", filters);
                if (exist) {
                    String erroMsg = ResManager.loadKDString("已经存在实体名称为\"%1$s\"、目标库为\"%2$s\"的实体配置。", "EntitySyncConfigSaveValidator_2", "bos-cbs-plugin",
                            entityId, targetRoute);
                    this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.ENTITY_EXISTS, erroMsg, isOpenApi));
                } else {

                    MainEntityType metadata = EntityMetadataCache.getDataEntityType(entityId);
                    // The case-insensitive comparison treats routes that differ only in case as
                    // the same database.
                    if (metadata.getDBRouteKey().toLowerCase(Locale.ENGLISH).equals(targetRoute.toLowerCase(Locale.ENGLISH))) {
                        String erroMsg = ResManager.loadKDString("实体\"%1$s\"的目标库与源库一致，请修改配置。", "EntitySyncConfigSaveValidator_3", "bos-cbs-plugin",
                                entityId);
                        this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.SOURCEROUTE_TARGETROUTE_SAME, erroMsg, isOpenApi));
                        continue;
                    } else {
                        // Matches a config for any entity whose source route is this target.
                        exist = QueryServiceHelper.exists("cbs_entitysync_config", new QFilter[]{new QFilter("sourceroute", "=", targetRoute)});
                        if (exist) {
                            String erroMsg = ResManager.loadKDString("该目标库已经被当做源库(其他实体所在库)被监听使用，暂不支持反向同步到该库。", "EntitySyncConfigSaveValidator_8", "bos-cbs-plugin");
                            this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.ROUTE_NOT_SUPPORT, erroMsg, isOpenApi));
                            continue;
                        }
                    }

                    // The database type comes from the entity's source route, not from the target
                    // route.
                    DBConfig config = EntitySyncServiceHelper.getConfig(metadata.getDBRouteKey());
                    boolean dataSourceSupported = CDCSyncServiceFactory.checkSupport(config.getDBType().getValue());

                    if (!dataSourceSupported) {
                        String erroMsg = ResManager.loadKDString("实体\"%1$s\"对应的表在的数据库\"%2$s\"还不支持实体同步。", "EntitySyncConfigSaveValidator_6", "bos-cbs-plugin",
                                entityId, config.getDBType().name());
                        this.addErrorMessage(dataEntity, packageMessage(EntitySyncConfigConstant.NOT_SUPPORT, erroMsg, isOpenApi));
                    }
                }
            }

        }
    }

    // OpenAPI 调用时返回 JSON 格式的错误信息，否则返回原始信息
    private String packageMessage(int erroCode, String erroMsg, boolean isOpenApi) {
        // Non-OpenAPI callers get the plain text. OpenAPI callers get a JSON object holding
        // errorCode and errorMsg, for example code 601 with the missing-target message.
        if (!isOpenApi) {
            return erroMsg;
        }
        JSONObject errorMsg = new JSONObject();
        errorMsg.put("errorCode", erroCode);
        errorMsg.put("errorMsg", erroMsg);
        return errorMsg.toJSONString();
    }
}
