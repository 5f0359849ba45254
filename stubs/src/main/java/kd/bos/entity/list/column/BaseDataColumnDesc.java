/*
 * Stand-in for the host platform's list column of a base data column.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BaseDataColumnDesc extends AbstractColumnDesc {

    public BaseDataColumnDesc(String fieldKey, IDataEntityProperty property) {
        super(fieldKey, property);
    }
}
