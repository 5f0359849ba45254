/*
 * Stand-in for the host platform's list column of a combo field.
 */
package kd.bos.entity.list.column;

import kd.bos.entity.property.ComboProp;

public class ComboColumnDesc extends AbstractColumnDesc {

    public ComboColumnDesc(String fieldKey, ComboProp property) {
        super(fieldKey, property);
    }

    public ComboProp getComboProp() {
        return (ComboProp) getProperty();
    }
}
