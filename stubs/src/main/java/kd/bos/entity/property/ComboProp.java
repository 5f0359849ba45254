/*
 * Stand-in for the host platform's combo property: a value from a list of items, each with a
 * caption.
 */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    private final Map<String, LocaleString> items = new LinkedHashMap<>();

    /** The items' captions by value. */
    public Map<String, LocaleString> getItems() {
        return items;
    }

    /** The value that the given row holds for this property. */
    public Object getValue(Object rowData) {
        return ((DynamicObject) rowData).get(getName());
    }
}
