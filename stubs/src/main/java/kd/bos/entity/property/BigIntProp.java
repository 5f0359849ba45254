/*
 * Stand-in for the host platform's big integer property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BigIntProp extends DynamicSimpleProperty {
}
