/*
 * Stand-in for the host platform's main entity type: the type of a bill or base-data object, with
 * the id under which the host knows its metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String id;

    public MainEntityType(String name) {
        super(name);
    }

    public String getId() {
        return id == null ? getName() : id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
