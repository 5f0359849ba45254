/*
 * Stand-in for the host platform's main entity type: the type of a bill or base-data object.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
