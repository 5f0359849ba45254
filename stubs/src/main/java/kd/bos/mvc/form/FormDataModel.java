/*
 * Stand-in for the host platform's data model of a form: a data object of the form's entity type
 * (a new one, or one loaded from the entity store) with its entry rows and a focused row per
 * entry. setValue converts a base data key into the referenced object (loaded from the entity
 * store; an unknown key gives an object holding only that key), fills the fields that mirror a
 * property of that base data, and when the value changes it fires propertyChanged on the view's
 * plug-ins, except while new data is being created. A new entry row gets its seq (1, 2, ...)
 * when its entry has one.
 */
package kd.bos.mvc.form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BasedataPropFieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.EntityStore;

/**
 * Keeps one data object for the form together with a focused row index per entry; the index
 * defaults to 0 and is cleared whenever a new data object is set. A field path resolves first
 * against the object's own properties and then against the item type of each entry in turn, so a
 * key found in several entries goes to the first. getValue and setValue use the row they are
 * given, or the focused row when the row is negative, and give null or do nothing when that row
 * does not exist. createNewEntryRow moves the focus to the row it adds. setValue compares base
 * data by primary key, so it fires no event when a new reference has the same key.
 */
public class FormDataModel implements IBillModel {

    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean initializing;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    /** The property at a path ("a", "entry field", "a.b" through references and entries), or null. */
    public static IDataEntityProperty findProperty(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.", 2);
        IDataEntityProperty property = type.getProperties().get(parts[0]);
        if (property == null) {
            for (IDataEntityProperty entry : type.getProperties()) {
                if (entry instanceof ICollectionProperty && !(entry instanceof MulBasedataProp)) {
                    IDataEntityProperty found = findProperty((DynamicObjectType) ((ICollectionProperty) entry).getItemType(), path);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
        if (parts.length == 1) {
            return property;
        }
        if (property instanceof BasedataProp) {
            return findProperty((DynamicObjectType) ((BasedataProp) property).getComplexType(), parts[1]);
        }
        return property instanceof ICollectionProperty
            ? findProperty((DynamicObjectType) ((ICollectionProperty) property).getItemType(), parts[1]) : null;
    }

    public IDataEntityProperty findProperty(String key) {
        return findProperty(type, key);
    }

    /** The entry whose rows hold the field, or null for a field of the object itself. */
    private String entryOf(String key) {
        if (type.getProperties().containsKey(key)) {
            return null;
        }
        for (IDataEntityProperty entry : type.getProperties()) {
            if (entry instanceof ICollectionProperty && ((DynamicObjectType) ((ICollectionProperty) entry).getItemType())
                .getProperties().containsKey(key)) {
                return entry.getName();
            }
        }
        return null;
    }

    /** Sets the data object, as the host does when it creates or loads the form's data. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        focusRows.clear();
    }

    /** While new data is created, value changes fire no events. */
    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject rowObject = row(entry, row);
        return rowObject == null ? null : rowObject.get(key);
    }

    private DynamicObject row(String entry, int row) {
        int index = row >= 0 ? row : focusRows.getOrDefault(entry, 0);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = findProperty(key);
        String entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : row(entry, row);
        if (property == null || target == null) {
            return;
        }
        int rowIndex = entry == null ? 0 : row >= 0 ? row : focusRows.getOrDefault(entry, 0);
        Object newValue = convert(property, target, value);
        Object oldValue = target.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        for (IDataEntityProperty mirror : target.getDynamicObjectType().getProperties()) {
            if (mirror instanceof BasedataPropFieldProp && key.equals(((BasedataPropFieldProp) mirror).getBasedataField())) {
                target.set(mirror.getName(), newValue == null ? null
                    : ((DynamicObject) newValue).get(((BasedataPropFieldProp) mirror).getRefProp()));
            }
        }
        dataChanged = true;
        if (!initializing) {
            view.firePropertyChanged(new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(target, rowIndex, oldValue, newValue)}));
        }
    }

    private static Object convert(IDataEntityProperty property, DynamicObject target, Object value) {
        if (property instanceof BasedataProp) {
            return value == null || value instanceof DynamicObject ? value
                : EntityStore.reference(((BasedataProp) property).getBaseEntityId(), value);
        }
        if (property instanceof MulBasedataProp && (value instanceof Object[] || value instanceof Collection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) property).getItemType(), target);
            BasedataProp item = (BasedataProp) ((MulBasedataProp) property).getItemType().getProperties().get("fbasedataid");
            Collection<?> keys = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
            for (Object key : keys) {
                rows.addNew().set("fbasedataid", key instanceof DynamicObject ? key
                    : EntityStore.reference(item.getBaseEntityId(), key));
            }
            return rows;
        }
        return value;
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return Objects.equals(oldValue, newValue);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (row.getDynamicObjectType().getProperties().containsKey("seq")) {
            row.set("seq", rows.size());
        }
        focusRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return ((EntryGrid) view.getControl(entryKey)).getEntryQueryParam();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }
}
