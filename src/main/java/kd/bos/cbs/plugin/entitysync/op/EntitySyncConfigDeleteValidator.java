/*
 * Checks each configuration being deleted and adds an error when its entity or its target route is
 * missing. Errors attach to each data entity, so one bad row does not stop the others from being
 * checked.
 */
package kd.bos.cbs.plugin.entitysync.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EntitySyncConfigDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entitySyncConfig = dataEntity.getDataEntity();

			Object entityNumber = entitySyncConfig.get("entitynumber");
			// The entity reference may be null, or an object with no id. In that case the raw
			// entitynumber_id column is the fallback, and a blank value ends the checks for that
			// row.
			if (entityNumber == null
					|| (entityNumber instanceof DynamicObject && ((DynamicObject) entityNumber).getString("id") == null)) {
				String entityNumberId = entitySyncConfig.getString("entitynumber_id");
				if (entityNumberId == null || entityNumberId.trim().length() == 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("实体名称不能为空。",
							"EntitySyncConfigSaveValidator_0", "bos-cbs-plugin"));
					continue;
				} else {
					entityNumber = entityNumberId;
				}
			}
			// number is used only in the target route message. It holds the entity id, taken from
			// the referenced object or from the fallback string.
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
				continue;
			}
		}
	}

}
