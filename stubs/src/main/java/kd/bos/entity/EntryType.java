/*
 * Stand-in for the host platform's entry type: the row type of an entity's entry, stored in its
 * own table.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {

    public EntryType(String name) {
        super(name);
    }
}
