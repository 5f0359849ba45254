/*
 * Stand-in for the host platform's entry (row) type of an entity.
 */
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}
