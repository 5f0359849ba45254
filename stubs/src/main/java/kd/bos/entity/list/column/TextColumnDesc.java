/*
 * Stand-in for the host platform's list column of a text (or other plain) column.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TextColumnDesc extends AbstractColumnDesc {

    public TextColumnDesc(String fieldKey, IDataEntityProperty property) {
        super(fieldKey, property);
    }
}
