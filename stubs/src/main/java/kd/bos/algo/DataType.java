/*
 * Stand-in for the host platform's field data types of an in-memory data set: each converts a
 * value to its own Java type.
 */
package kd.bos.algo;

public enum DataType {
    StringType {
        @Override
        Object convert(Object value) {
            return value == null ? null : value.toString();
        }
    },
    IntegerType {
        @Override
        Object convert(Object value) {
            if (value == null || value instanceof Integer) {
                return value;
            }
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
    };

    abstract Object convert(Object value);
}
