/*
 * Stand-in for the host platform's attachment property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AttachmentProp extends DynamicSimpleProperty {
}
