/*
 * Stand-in for the host platform's enum of the column types a sharding or index field may have.
 */
package kd.bos.xdb.sharding.config;

public enum FieldType {
    INTEGER, STRING, DATE, LONG
}
