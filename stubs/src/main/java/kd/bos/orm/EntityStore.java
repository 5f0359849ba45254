/*
 * Part of the host stand-in: the one in-memory store of data objects per entity name that the
 * service helpers and ORM share. Objects go in and come out as copies. Saving gives a new object
 * and its entry rows ids; loading refreshes base-data references from their own entity's store.
 * Entities whose metadata names the same table (alias) share one store, as they share the table:
 * an object loaded through another of them comes out typed as the entity asked for. A base data
 * property given only a key is stored as the reference to that object, as the host's ORM reads it
 * back.
 * An entity whose table (alias) its route's database holds (the schema scripts) is kept in that
 * table, as the host keeps it: saving or updating writes the row of each property that has a
 * column (its alias, "f" + its name; a base data property's key, in that column or in the one
 * ending in "id"; a new row takes the table's default for what the object leaves empty), deleting
 * removes the row, and every read takes the rows as the table holds them now, so what the
 * project's SQL wrote is what is read. An entry whose own table the database holds keeps its rows
 * there (fid the parent's key, fseq the row's number). What has no column stays with the object in
 * memory. A base data object saved with no masterid gets its own id as one.
 */
package kd.bos.orm;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

    private EntityStore() {
    }

    private static Map<String, DynamicObject> table(String entity) {
        MainEntityType type = EntityMetadataCache.find(entity);
        String name = type == null || type.getAlias() == null ? entity : type.getAlias().toLowerCase(Locale.ENGLISH);
        return STORE.computeIfAbsent(name, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The stored objects themselves, for reading only. */
    public static List<DynamicObject> all(String entity) {
        Map<String, DynamicObject> objects = table(entity);
        synchronized (objects) {
            MainEntityType type = EntityMetadataCache.find(entity);
            if (type != null && !columns(type).isEmpty()) {
                Map<String, DynamicObject> rows = new LinkedHashMap<>();
                for (Map<String, Object> row : rows(type, null)) {
                    String pk = String.valueOf(row.get(pkColumn(type)));
                    DynamicObject object = objects.get(pk);
                    rows.put(pk, readRow(object == null ? new DynamicObject(type) : object, row));
                }
                objects.keySet().retainAll(rows.keySet());
                rows.forEach(objects::putIfAbsent);
            }
            return new ArrayList<>(objects.values());
        }
    }

    /** The columns of the table that keeps the type's objects; none when no table keeps them. */
    private static Set<String> columns(DynamicObjectType type) {
        if (type.getAlias() == null) {
            return Collections.emptySet();
        }
        String table = type.getAlias().toLowerCase(Locale.ENGLISH);
        return COLUMNS.computeIfAbsent(type.getDBRouteKey() + "/" + table, k -> {
            try {
                return TableManager.get().getColumns(route(type), table).stream()
                    .map(c -> c.getColumnName().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.bOS, e.getMessage());
            }
        });
    }

    private static DBRoute route(DynamicObjectType type) {
        return DBRoute.of(type.getDBRouteKey() == null ? "sys" : type.getDBRouteKey());
    }

    private static String pkColumn(DynamicObjectType type) {
        return type.getPrimaryKey().getAlias().toLowerCase(Locale.ENGLISH);
    }

    /** The entries of the type whose rows a table keeps. */
    private static List<DynamicCollectionProperty> keptEntries(DynamicObjectType type) {
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                && !columns(((DynamicCollectionProperty) property).getItemType()).isEmpty()) {
                entries.add((DynamicCollectionProperty) property);
            }
        }
        return entries;
    }

    /** The column of a property (not an entry) in the type's table, or null. */
    private static String column(IDataEntityProperty property, Set<String> columns) {
        if (property instanceof DynamicCollectionProperty) {
            return null;
        }
        String alias = property.getAlias() == null ? null : property.getAlias().toLowerCase(Locale.ENGLISH);
        if (alias == null || columns.contains(alias)) {
            return alias;
        }
        return property instanceof BasedataProp && columns.contains(alias + "id") ? alias + "id" : null;
    }

    /** The rows of the type's table, or one parent's entry rows in their order when a parent key is given. */
    private static List<Map<String, Object>> rows(DynamicObjectType type, Object parentPk) {
        String sql = "select * from " + type.getAlias() + (parentPk == null ? "" : " where fid = ? order by fseq");
        return DB.query(route(type), sql, parentPk == null ? null : new Object[] {parentPk}, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ENGLISH), value(rs, i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static Object value(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        return value instanceof Clob ? rs.getString(column) : value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** Sets the object's properties that have a column to the row's values, and its entries kept in tables to their rows. */
    private static DynamicObject readRow(DynamicObject object, Map<String, Object> row) {
        Set<String> columns = columns(object.getDynamicObjectType());
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String column = column(property, columns);
            if (column != null) {
                Object held = object.getValueNames().contains(property.getName()) ? object.get(property.getName()) : null;
                object.set(property.getName(), fromColumn(property, row.get(column), held));
            }
        }
        for (DynamicCollectionProperty entry : keptEntries(object.getDynamicObjectType())) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
            Map<String, DynamicObject> held = new LinkedHashMap<>();
            rows.forEach(r -> held.put(String.valueOf(r.getPkValue()), r));
            List<DynamicObject> read = new ArrayList<>();
            for (Map<String, Object> entryRow : rows(entry.getItemType(), object.getPkValue())) {
                DynamicObject heldRow = held.get(String.valueOf(entryRow.get(pkColumn(entry.getItemType()))));
                read.add(readRow(heldRow == null ? rows.addNew() : heldRow, entryRow));
            }
            rows.clear();
            rows.addAll(read);
        }
        return object;
    }

    private static Object fromColumn(IDataEntityProperty property, Object value, Object held) {
        if (value == null) {
            return null;
        } else if (property instanceof BasedataProp) {
            return held instanceof DynamicObject && String.valueOf(((DynamicObject) held).getPkValue()).equals(String.valueOf(value))
                ? held : reference(((BasedataProp) property).getBaseEntityId(), value);
        } else if (property instanceof DynamicLocaleProperty) {
            return held instanceof ILocaleString && value.equals(((ILocaleString) held).getLocaleValue()) ? held : new LocaleString(value.toString());
        } else if (property.getPropertyType() == Boolean.class || property.getPropertyType() == boolean.class) {
            return "1".equals(String.valueOf(value)) || Boolean.TRUE.equals(value);
        }
        Class<?> type = property.getPropertyType();
        return type == null || type == Object.class || type == Date.class ? value : TypeUtils.castToJavaBean(value, type);
    }

    private static Object toColumn(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
            : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
            : value instanceof Boolean ? ((Boolean) value) ? "1" : "0" : value;
    }

    /**
     * Writes the object's row (the column of each of its properties) into the table that keeps
     * its type, and the rows of its entries kept in tables; an entry row takes its parent's key and
     * its number.
     */
    private static void writeRow(DynamicObject object, Object parentPk, int seq) {
        DynamicObjectType type = object.getDynamicObjectType();
        Set<String> columns = columns(type);
        if (columns.isEmpty()) {
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String column = column(property, columns);
            if (column != null) {
                values.put(column, toColumn(object.get(property.getName())));
            }
        }
        if (parentPk != null) {
            values.put("fid", parentPk);
            values.putIfAbsent("fseq", seq);
        }
        Object pk = object.getPkValue();
        values.remove(pkColumn(type));
        List<Object> params = new ArrayList<>(values.values());
        params.add(pk);
        String sets = String.join(" = ?, ", values.keySet()) + " = ?";
        if (values.isEmpty() || DB.update(route(type), "update " + type.getAlias() + " set " + sets + " where "
            + pkColumn(type) + " = ?", params.toArray()) == 0) {
            values.values().removeIf(Objects::isNull);
            values.put(pkColumn(type), pk);
            DB.execute(route(type), "insert into " + type.getAlias() + " (" + String.join(", ", values.keySet()) + ") values ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
        }
        for (DynamicCollectionProperty entry : keptEntries(type)) {
            if (object.getValueNames().contains(entry.getName())) {
                deleteEntryRows(entry, pk);
                int number = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(entry.getName())) {
                    writeRow(row, pk, number++);
                }
            }
        }
    }

    /** Removes the object's row and its entries' rows from the tables that keep them. */
    private static void deleteRow(DynamicObjectType type, Object pk) {
        if (!columns(type).isEmpty()) {
            DB.execute(route(type), "delete from " + type.getAlias() + " where " + pkColumn(type) + " = ?", new Object[] {pk});
            keptEntries(type).forEach(entry -> deleteEntryRows(entry, pk));
        }
    }

    private static void deleteEntryRows(DynamicCollectionProperty entry, Object parentPk) {
        DynamicObjectType rowType = entry.getItemType();
        DB.execute(route(rowType), "delete from " + rowType.getAlias() + " where fid = ?", new Object[] {parentPk});
    }

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : all(entity)) {
            if (QFilter.testAll(entity, object, filters)) {
                found.add(copyOut(object, entity));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject object = pk == null ? null : find(entity, pk);
        return object == null ? null : copyOut(object, entity);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return all(entity).stream().anyMatch(o -> QFilter.testAll(entity, o, filters));
    }

    private static DynamicObject find(String entity, Object pk) {
        for (DynamicObject object : all(entity)) {
            if (String.valueOf(object.getPkValue()).equals(String.valueOf(pk))) {
                return object;
            }
        }
        return null;
    }

    /**
     * Gives the new objects and their new entry rows ids, and a base data object its own id as the
     * masterid it leaves empty, as a save does first.
     */
    public static void giveIds(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (isEmptyPk(object.getPkValue())) {
                object.setPkValue(newId(object.getDynamicObjectType()));
            }
            if (object.getDynamicObjectType() instanceof BasedataEntityType
                && object.getDynamicObjectType().getProperties().containsKey("masterid") && isEmptyPk(object.get("masterid"))) {
                object.set("masterid", object.getPkValue());
            }
            giveRowIds(object);
        }
    }

    /** Stores the objects (new ones get ids) and answers them. */
    public static Object[] save(DynamicObject[] objects) {
        giveIds(objects);
        for (DynamicObject object : objects) {
            resolveReferences(object);
            String entity = object.getDynamicObjectType().getName();
            DynamicObject stored = find(entity, object.getPkValue());
            if (stored != null) {
                table(entity).remove(String.valueOf(stored.getPkValue()));
            }
            table(entity).put(String.valueOf(object.getPkValue()), object.copy());
            writeRow(object, null, 0);
        }
        return objects;
    }

    /** Writes the values that each object holds onto its stored object (or stores it). */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String entity = object.getDynamicObjectType().getName();
            DynamicObject stored = isEmptyPk(object.getPkValue()) ? null : find(entity, object.getPkValue());
            if (stored == null) {
                save(new DynamicObject[] {object});
                continue;
            }
            giveRowIds(object);
            resolveReferences(object);
            DynamicObject copy = object.copy();
            for (String name : copy.getValueNames()) {
                stored.set(name, copy.get(name));
            }
            writeRow(stored, null, 0);
        }
    }

    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            DynamicObject stored = find(entity, pk);
            if (stored != null) {
                table(entity).remove(String.valueOf(stored.getPkValue()));
                deleteRow(stored.getDynamicObjectType(), stored.getPkValue());
                count++;
            }
        }
        return count;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static Object newId(DynamicObjectType type) {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk != null && pk.getPropertyType() == String.class ? ID.genStringId() : ID.genLongId();
    }

    private static void giveRowIds(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (DynamicObjectCollection.class.equals(property.getPropertyType())) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (isEmptyPk(row.getPkValue())) {
                        row.setPkValue(ID.genLongId());
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    /**
     * The object of the entity with the key, or an object holding only the key (as the type of the
     * entity's primary key) when none is stored.
     */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject found = loadSingle(entity, pk);
        if (found != null) {
            return found;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Class<?> pkType = type.getPrimaryKey().getPropertyType();
        return new DynamicObject(type, pkType == null ? pk : TypeUtils.castToJavaBean(pk, pkType));
    }

    private static void resolveReferences(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.getValueNames().contains(property.getName()) ? object.get(property.getName()) : null;
            if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                object.set(property.getName(), reference(((BasedataProp) property).getBaseEntityId(), value));
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(EntityStore::resolveReferences);
            }
        }
    }

    private static DynamicObject copyOut(DynamicObject object, String entity) {
        DynamicObject copy = object.copy();
        if (!entity.equals(copy.getDynamicObjectType().getName())) {
            DynamicObject typed = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            for (String name : copy.getValueNames()) {
                typed.set(name, copy.get(name));
            }
            copy = typed;
        }
        refresh(copy);
        return copy;
    }

    private static void refresh(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.getValueNames().contains(property.getName()) ? object.get(property.getName()) : null;
            if (property instanceof IComplexProperty && value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject current = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (current != null) {
                    object.set(property.getName(), current.copy());
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    refresh(row);
                }
            }
        }
    }

    /**
     * Flat rows of the selected fields ("a, b.c as d"): one row per object, or one per entry row
     * when a field goes through an entry. References give their primary key, texts their value in
     * the current language.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] field : fields) {
            rowType.addProperty(new DynamicSimpleProperty(field[1], Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : load(entity, filters)) {
            List<List<Object>> columns = new ArrayList<>();
            int count = 1;
            for (String[] field : fields) {
                List<Object> values = QFilter.values(object, field[0].startsWith(entity + ".")
                    ? field[0].substring(entity.length() + 1) : field[0]);
                columns.add(values);
                count = Math.max(count, values.size());
            }
            for (int i = 0; i < count; i++) {
                DynamicObject row = rows.addNew();
                for (int c = 0; c < fields.size(); c++) {
                    List<Object> values = columns.get(c);
                    Object value = values.isEmpty() ? null : values.get(values.size() == 1 ? 0 : Math.min(i, values.size() - 1));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof ILocaleString) {
                        value = ((ILocaleString) value).getLocaleValue();
                    }
                    row.set(fields.get(c)[1], value);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String key : orderBy.split(",")) {
                String[] parts = key.trim().split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** The flat rows of query as a data set. */
    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy, top);
        List<String> columns = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(columns.stream().map(row::get).toArray());
        }
        return new ListDataSet(columns, values);
    }
}
