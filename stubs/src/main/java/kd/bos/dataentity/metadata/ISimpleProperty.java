/*
 * Stand-in for the host platform's simple (single value) property.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    void setValueFast(Object dataEntity, Object value);
}
