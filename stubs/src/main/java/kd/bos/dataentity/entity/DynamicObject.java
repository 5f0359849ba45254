/*
 * Stand-in for the host platform's data object: property values in a map, typed by a
 * DynamicObjectType. A reference property holds a DynamicObject, "<name>_id" reads its primary
 * key and "<name>.<property>" reads through it; an entry property holds a live
 * DynamicObjectCollection.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        if (pkValue != null) {
            setPkValue(pkValue);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    private String pkName() {
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    public Object getPkValue() {
        return get(pkName());
    }

    public void setPkValue(Object pkValue) {
        values.put(pkName(), pkValue);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperties().containsKey(name));
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (type != null) {
            IDataEntityProperty property = type.getProperties().get(name);
            if (property instanceof DynamicProperty) {
                Object value = ((DynamicProperty) property).createDefaultValue(this);
                if (value != null) {
                    values.put(name, value);
                }
                return value;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            return !(ref instanceof DynamicObject) ? null
                : "id".equals(rest) ? ((DynamicObject) ref).getPkValue() : ((DynamicObject) ref).get(rest);
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue()
            : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue()
            : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(null, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** The names of the values that this object holds. */
    public java.util.Set<String> getValueNames() {
        return values.keySet();
    }

    /** A deep copy: entry rows are copied, and so are referenced objects. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = row.copy();
                    rowCopy.setParent(copy);
                    copied.add(rowCopy);
                }
                value = copied;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
