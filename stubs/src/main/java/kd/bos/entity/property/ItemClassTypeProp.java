/*
 * Stand-in for the host platform's item-class type property: picks which entity type an item-class
 * field refers to, from its item types by key.
 */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ItemClassTypeProp extends DynamicSimpleProperty {

    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}
