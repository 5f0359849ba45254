/*
 * Stand-in for the host platform's date-and-time property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {
}
