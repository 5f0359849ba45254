/*
 * The stand-in's data set: rows held in memory, read from a JDBC result set or given as lists.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ListDataSet implements DataSet {

    private final List<String> columns;
    private final List<Object[]> rows;
    private int position;

    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(meta.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(values);
        }
        return new ListDataSet(columns, rows);
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return new ArrayRow(rows.get(position++));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet limit(int start, int limit) {
        int from = Math.min(position + start, rows.size());
        int to = Math.min(from + limit, rows.size());
        position = rows.size();
        return new ListDataSet(columns, new ArrayList<>(rows.subList(from, to)));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        position = rows.size();
    }

    private final class ArrayRow implements Row {
        private final Object[] values;
        private final Map<String, Integer> index = new LinkedHashMap<>();

        ArrayRow(Object[] values) {
            this.values = values;
            for (int i = 0; i < columns.size(); i++) {
                index.putIfAbsent(columns.get(i).toLowerCase(Locale.ENGLISH), i);
            }
        }

        @Override
        public Object get(String field) {
            Integer i = index.get(field.toLowerCase(Locale.ENGLISH));
            if (i == null) {
                throw new IllegalArgumentException("No field " + field);
            }
            return values[i];
        }

        @Override
        public Object get(int i) {
            return values[i];
        }
    }
}
