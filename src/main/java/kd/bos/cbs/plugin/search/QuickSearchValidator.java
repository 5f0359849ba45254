/*
 * Validates a quick search configuration row before an operation. It needs a referenced entity,
 * and for any operation but delete it checks the comma-separated sync fields and the single timing
 * field against the properties of that entity's type from ORM. Every check stops at its first
 * error, so at most one message is added for each data entity of the batch.
 */
package kd.bos.cbs.plugin.search;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;

public class QuickSearchValidator extends AbstractValidator {


    private static final String ENTITY_NUMBER = "entitynumber";
    private static final String NUMBER = "number";
    private static final String SYNC_FIELDS = "entityfields";
    private static final String TIMING_FIELD = "timingsequence";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        entities:
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 实体名称
            DynamicObject entity = dataEntity.getDynamicObject(ENTITY_NUMBER);
            if (entity == null) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("实体名称不能为空!", "DtsMappingPlugin_11", "bos-cbs-plugin"));
                continue;
            }

            // The entity reference is required even for delete, but no further field checks run for
            // that operation.
            String operateKey = this.getOperateKey();
            if ("delete".equals(operateKey)) {
                continue;
            }


            // 实体编码
            String entityNumber = entity.getString(NUMBER);
            // The field names checked below must be property keys of the type found by the referenced
            // entity's number.
            IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
            // 同步字段
            String syncFields = dataEntity.getString(SYNC_FIELDS);

            if (syncFields != null && syncFields.length() != 0) {
                String[] fields = syncFields.split(",");
                // A multi-select value starts with a comma (",a,b,"), so its first piece is empty and
                // one less than the piece count is the field count: 11 fields are rejected.
                if (fields.length - 1 > 10) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("同步字段不能选择超过10个字段。", "DtsMappingPlugin_7", "bos-cbs-plugin"));
                    continue;
                }

                boolean existsField = false;
                // Empty pieces, as in "a,,b", are ignored; existsField becomes true only after a named
                // field passes the property check.
                for (String field : fields) {
                    if (field != null && field.length() > 0) {
                        if (!dataEntityType.getProperties().containsKey(field)) {
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager
                                                    .loadKDString("同步字段【%1$s】在实体【%2$s】中不存在!", "DtsMappingPlugin_13", "bos-cbs-plugin"),
                                            field, entityNumber));
                            continue entities;
                        }
                        existsField = true;
                    }
                }
                // Reached when the text held only commas, such as ",,", so no field name remained
                // after splitting.
                if (!existsField) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("同步字段不能为空!", "DtsMappingPlugin_8", "bos-cbs-plugin"));
                    continue;
                }

                // 时序字段
                String timingField = dataEntity.getString(TIMING_FIELD);
                if (timingField != null && timingField.length() != 0) {
                    String[] timingFields = timingField.split(",");
                    // A comma in the timing field text counts as more than one field, as in "a,b".
                    if (timingFields.length > 1) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("只能配置一个时序字段!", "DtsMappingPlugin_10", "bos-cbs-plugin"));
                        continue;
                    }

                    // The whole text is checked as one property key, since the split above found no
                    // second field.
                    if (!dataEntityType.getProperties().containsKey(timingField)) {
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager
                                                .loadKDString("时序字段【%1$s】在实体【%2$s】中不存在!", "DtsMappingPlugin_12", "bos-cbs-plugin"),
                                        timingField, entityNumber));
                        continue;
                    }
                } else {
                    // A missing timing field is reported only when sync fields are present; with empty
                    // sync fields the outer else reports those instead.
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("时序字段不能为空!", "DtsMappingPlugin_9", "bos-cbs-plugin"));
                }

            } else {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("同步字段不能为空!", "DtsMappingPlugin_8", "bos-cbs-plugin"));
            }
        }
    }

}
