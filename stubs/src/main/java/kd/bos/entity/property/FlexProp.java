/*
 * Stand-in for the host platform's flexible (assistant) base-data property.
 */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
