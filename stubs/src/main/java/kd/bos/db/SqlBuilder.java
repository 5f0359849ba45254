/*
 * Stand-in for the host platform's SQL builder: collects SQL text and its parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        sql.append(column).append(" IN (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
