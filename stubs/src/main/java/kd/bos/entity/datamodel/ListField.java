/*
 * Stand-in for the host platform's field of a list query: its key, list field key, entity, field
 * name and property.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ListField {

    private String key;
    private String listFieldKey;
    private String entityName;
    private String fieldName;
    private DynamicProperty fieldProp;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
