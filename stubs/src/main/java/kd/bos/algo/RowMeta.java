/*
 * Stand-in for the host platform's row description of a data set: its fields in order.
 */
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field... fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }
}
