/*
 * Stand-in for the host platform's column of a list: the list field key it shows and the property
 * behind it.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AbstractColumnDesc {

    private final String fieldKey;
    private final IDataEntityProperty property;

    public AbstractColumnDesc(String fieldKey, IDataEntityProperty property) {
        this.fieldKey = fieldKey;
        this.property = property;
    }

    public String getKey() {
        return fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
