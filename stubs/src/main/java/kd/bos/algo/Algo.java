/*
 * Stand-in for the host platform's in-memory computing engine: it builds data sets from rows the
 * caller holds, each value converted to its field's type.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        List<String> columns = new ArrayList<>(fields.length);
        for (Field field : fields) {
            columns.add(field.getName());
        }
        List<Object[]> values = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] converted = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                converted[i] = fields[i].getDataType().convert(i < row.length ? row[i] : null);
            }
            values.add(converted);
        }
        return new ListDataSet(columns, values);
    }

    @Override
    public String toString() {
        return algoKey;
    }
}
