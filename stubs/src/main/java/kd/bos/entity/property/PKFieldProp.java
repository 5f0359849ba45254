/*
 * Stand-in for the host platform's primary key property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PKFieldProp extends DynamicSimpleProperty {
}
