/*
 * Checks each configuration being disabled. It needs an entity and a target route, and a stored
 * configuration with that entity and route must exist and still be enabled. Unlike the delete
 * validator, it does not stop at the first failed check, so one row can collect several messages.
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

public class EntitySyncConfigDisableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entitySyncConfig = dataEntity.getDataEntity();
			Object entityNumber = entitySyncConfig.get("entitynumber");
			if (entityNumber == null
					|| (entityNumber instanceof DynamicObject && ((DynamicObject) entityNumber).getString("id") == null)) {
				String entityNumberId = entitySyncConfig.getString("entitynumber_id");
				if (entityNumberId == null || entityNumberId.trim().length() == 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("实体名称不能为空。",
							"EntitySyncConfigSaveValidator_0", "bos-cbs-plugin"));
					entityNumber = null;
				} else {
					// From here on entityNumber is a plain String, which the number extraction
					// below handles.
					entityNumber = entityNumberId;
				}
			}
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
			// The lookup runs only when both values are non-null. A blank entity id leaves
			// entityNumber null and skips it.
			if (entityNumber != null && targetRoute != null) {
				// Fetches only id and enable for configurations that match both entity and route;
				// try-with-resources closes the DataSet.
				try (DataSet dataSet = QueryServiceHelper.queryDataSet("EntitySyncConfigEnableValidator",
						"cbs_entitysync_config", "id,enable", new QFilter[] {
								new QFilter("entitynumber", "=", number).and(new QFilter("targetroute", "=", targetRoute)) },
						null);) {
					if (dataSet.isEmpty()) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("不存在实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置。",
								"EntitySyncConfigSaveValidator_4", "bos-cbs-plugin", number, targetRoute));
					} else {
						// Only the first matching row is checked; any other configuration with the
						// same entity and route is ignored.
						Row row = dataSet.next();
						boolean enabled = row.getBoolean("enable");
						// Disabling a configuration that is already disabled is refused. For
						// example, enable stored as false gives the "already disabled" message.
						if (!enabled) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("实体编码为\"%1$s\"、目标库为\"%2$s\"的实体配置已经禁用。",
									"EntitySyncConfigDisableValidator_1", "bos-cbs-plugin", number, targetRoute));
						}
					}
				}
			}
		}
	}

}
