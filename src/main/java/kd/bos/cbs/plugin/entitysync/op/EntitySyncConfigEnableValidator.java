/*
 * Refuses to enable a configuration that lacks an entity or target route, that has no stored match
 * for its entity and route, or that is already enabled. It follows the disable validator with the
 * final check reversed. Each failed check adds its own message for the row.
 */
package kd.bos.cbs.plugin.entitysync.op;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntitySyncConfigEnableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entitySyncConfig = dataEntity.getDataEntity();
			Object entityNumber = entitySyncConfig.get("entitynumber");
			// The entity may be null, or an object with no id. In that case entitynumber_id is
			// read instead, and only a blank value is an error.
			if (entityNumber == null
					|| (entityNumber instanceof DynamicObject && ((DynamicObject) entityNumber).getString("id") == null)) {
				String entityNumberId = entitySyncConfig.getString("entitynumber_id");
				if (entityNumberId == null || entityNumberId.trim().length() == 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("实体名称不能为空。",
							"EntitySyncConfigSaveValidator_0", "bos-cbs-plugin"));
					entityNumber = null;
				} else {
					entityNumber = entityNumberId;
				}
			}
			// number stays empty when no entity was found, so the target route message then names
			// an empty entity.
			String number = "";
			if (entityNumber != null) {
				if (entityNumber instanceof DynamicObject) {
					number = ((DynamicObject) entityNumber).getString("id");
				} else {
					number = (String) entityNumber;
				}
			}
			String targetRoute = entitySyncConfig.getString("targetroute");
			if (targetRoute == null || targetRoute.length() == 0) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("实体\"%1$s\"的目标库不能为空。",
						"EntitySyncConfigSaveValidator_1", "bos-cbs-plugin", number));
			}
			// An empty target route is not null, so the lookup still runs with it.
			if (entityNumber != null && targetRoute != null) {
				// Looks up stored configurations that match both entity and route;
				// try-with-resources closes the DataSet.
				try (DataSet dataSet = QueryServiceHelper.queryDataSet("EntitySyncConfigEnableValidator",
						"cbs_entitysync_config", "id,enable", new QFilter[] {
								new QFilter("entitynumber", "=", number).and(new QFilter("targetroute", "=", targetRoute)) },
						null);) {
					if (dataSet.isEmpty()) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("不存在实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置。",
								"EntitySyncConfigSaveValidator_4", "bos-cbs-plugin", number, targetRoute));
					} else {
						// Only the first matching row is checked.
						Row row = dataSet.next();
						boolean enabled = row.getBoolean("enable");
						// If enable reads as true, the stored configuration is already on, so
						// enabling it again is refused.
						if (enabled) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置已经启用。",
									"EntitySyncConfigEnableValidator_1", "bos-cbs-plugin", number, targetRoute));
						}
					}
				}
			}
		}
	}

}
