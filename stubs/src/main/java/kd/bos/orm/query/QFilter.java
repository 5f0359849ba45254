/*
 * Stand-in for the host platform's query filter: a condition on a property path (through
 * references and entries), joined with others by and/or, evaluated in memory against the entity
 * store's objects. and/or change this filter and return it. A join filter keeps the objects whose
 * property equals the joined entity's property on an object that the inner filter keeps.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
    }

    public static QFilter join(String property, String joinProperty) {
        return join(property, joinProperty, null);
    }

    public static QFilter join(String property, String joinProperty, QFilter joinFilter) {
        return new QFilter(property, "join", new Object[] {joinProperty, joinFilter});
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one, each with how it is joined (AND or OR), in order. */
    public List<QFilterNest> getNests() {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether an object of the given entity passes this filter. */
    public boolean test(String entityName, DynamicObject object) {
        boolean result = testSelf(entityName, object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(entityName, object);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Whether an object passes every one of the filters (none counts as all). */
    public static boolean testAll(String entityName, DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(entityName, object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests the condition in memory against objects already taken from the entity store, while the
     * platform's QFilter is turned into SQL that the database runs, so only the compare types in
     * this switch are known here.
     */
    private boolean testSelf(String entityName, DynamicObject object) {
        List<Object> values = values(object, path(entityName, property));
        if ("join".equals(cp)) {
            Object[] join = (Object[]) value;
            String joined = (String) join[0];
            int dot = joined.indexOf('.');
            String joinEntity = joined.substring(0, dot);
            List<Object> targets = new ArrayList<>();
            // Every object of the joined entity is read from the entity store and kept if it
            // passes the inner filter, whereas the platform joins the tables in SQL.
            for (DynamicObject other : EntityStore.all(joinEntity)) {
                if (join[1] == null || ((QFilter) join[1]).test(joinEntity, other)) {
                    targets.addAll(values(other, joined.substring(dot + 1)));
                }
            }
            return values.stream().anyMatch(v -> targets.stream().anyMatch(t -> same(v, t)));
        }
        switch (cp) {
            case "is null":
                return values.stream().allMatch(v -> v == null || "".equals(v));
            case "is not null":
                return values.stream().anyMatch(v -> v != null && !"".equals(v));
            case "in":
                return values.stream().anyMatch(v -> candidates().stream().anyMatch(c -> same(v, c)));
            case "not in":
                return values.stream().noneMatch(v -> candidates().stream().anyMatch(c -> same(v, c)));
            case "=":
                return values.stream().anyMatch(v -> same(v, value));
            case "<>":
            case "!=":
                return values.stream().noneMatch(v -> same(v, value));
            case "like":
            case "not like":
                Pattern pattern = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q")
                    .replace("_", "\\E.\\Q"), Pattern.DOTALL);
                boolean like = "like".equals(cp);
                return values.stream().anyMatch(v -> v != null && pattern.matcher(plain(v).toString()).matches() == like);
            case ">":
                return values.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> compare(v, value) >= 0);
            case "<":
                return values.stream().anyMatch(v -> compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> compare(v, value) <= 0);
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static String path(String entityName, String property) {
        return entityName != null && property.startsWith(entityName + ".") ? property.substring(entityName.length() + 1)
            : property;
    }

    /** The values at a property path; an entry on the way gives one value per row. */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> current = Collections.singletonList(object);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                Object value = null;
                if (item instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) item;
                    value = "id".equals(part) ? obj.getPkValue() : obj.get(part);
                }
                if (value instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if ("join".equals(cp)) {
            Object[] join = (Object[]) value;
            text.append(property).append(" JOIN ").append(join[0]);
            if (join[1] != null) {
                text.append(" ON (").append(join[1]).append(')');
            }
        } else {
            text.append(property).append(' ').append(cp.toUpperCase(Locale.ENGLISH));
            if (!cp.startsWith("is ")) {
                text.append(' ').append(literal(value));
            }
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    private String literal(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof Collection || v instanceof Object[] || v instanceof long[]) {
            StringBuilder list = new StringBuilder("(");
            for (Object item : candidates()) {
                list.append(list.length() > 1 ? "," : "").append(item instanceof String ? "'" + item + "'" : item);
            }
            return list.append(')').toString();
        }
        return String.valueOf(plain(v));
    }

    /** A filter joined to another, with how it is joined. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
