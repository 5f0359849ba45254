/*
 * Stand-in for the host platform's data model of a form: the values of the form's data object and
 * its entry rows. setValue fires propertyChanged on the form's plug-ins when the value changes.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    EntryQueryParam getEntryQueryParam(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    void putContextVariable(String key, Object value);

    /** Makes the row the entry's current row, the one a field of the entry reads without a row index. */
    void setEntryCurrentRowIndex(String entryKey, int row);
}
