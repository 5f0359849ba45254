/*
 * Part of the host stand-in: the one in-memory store of data objects per entity name that the
 * service helpers and ORM share. Objects go in and come out as copies. Saving gives a new object
 * and its entry rows ids; loading refreshes base-data references from their own entity's store.
 * Entities whose metadata names the same table (alias) share one store, as they share the table:
 * an object loaded through another of them comes out typed as the entity asked for. A base data
 * property given only a key is stored as the reference to that object, as the host's ORM reads it
 * back.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private EntityStore() {
    }

    private static Map<Object, DynamicObject> table(String entity) {
        MainEntityType type = EntityMetadataCache.find(entity);
        String name = type == null || type.getAlias() == null ? entity : type.getAlias().toLowerCase(Locale.ENGLISH);
        return STORE.computeIfAbsent(name, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The stored objects themselves, for reading only. */
    public static List<DynamicObject> all(String entity) {
        synchronized (table(entity)) {
            return new ArrayList<>(table(entity).values());
        }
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

    /** Gives the new objects and their new entry rows ids, as a save does first. */
    public static void giveIds(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (isEmptyPk(object.getPkValue())) {
                object.setPkValue(newId(object.getDynamicObjectType()));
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
                table(entity).remove(stored.getPkValue());
            }
            table(entity).put(object.getPkValue(), object.copy());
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
        }
    }

    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            DynamicObject stored = find(entity, pk);
            if (stored != null) {
                table(entity).remove(stored.getPkValue());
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
