/*
 * Stand-in for the host platform's entry grid: the rows of an entry of the model (its key is the
 * entry's key). It keeps the rows the user selected, the user's filter and the default filter
 * rows, and the formatted value of each cell: when the view binds or updates it, packageData is
 * fired for each field of each row, with the field's control as the source. selectRows,
 * rowClick, rowDoubleClick, hyperLinkClick and filter are what the user does; a selected or
 * clicked row becomes the entry's current row in the model (the last one selected).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    private List<Map<String, List<Object>>> defaultFilterRows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The grid's query state: the user's filter items and the default filter rows. */
    public EntryQueryParam getEntryQueryParam() {
        return new EntryQueryParam(new ArrayList<>(filterItems), new ArrayList<>(defaultFilterRows));
    }

    /** Filters the grid by maps of FieldName, Value and Compare lists, one map per item. */
    public void getGridDataByFilter(List<Map<String, List<Object>>> filters) {
        List<EntryFilterItemInfo> items = new ArrayList<>();
        for (Map<String, List<Object>> filter : filters) {
            items.add(new EntryFilterItemInfo(String.valueOf(filter.get("FieldName").get(0)),
                String.valueOf(filter.get("Compare").get(0)), filter.get("Value").get(0)));
        }
        filterItems = items;
    }

    public void getGridDataByDefaultFilterRow(List<Map<String, List<Object>>> rows) {
        defaultFilterRows = rows;
    }

    /** The value a cell shows, after packageData. */
    public Object getCellValue(int row, String fieldKey) {
        return cells.get(row).get(fieldKey);
    }

    /** Fires packageData for each cell of the entry's rows, as the view does when it binds. */
    public void bindData() {
        cells.clear();
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new HashMap<>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                Object source = getView().getControl(property.getName());
                PackageDataEvent event = new PackageDataEvent(source, row, i, row.get(property.getName()));
                new ArrayList<>(packageDataListeners).forEach(l -> l.packageData(event));
                shown.put(property.getName(), event.getFormatValue());
            }
            cells.add(shown);
        }
    }

    /** The user selects rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
    }

    /** The user clicks a row. */
    public void rowClick(int row) {
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }

    /** The user double-clicks a row. */
    public void rowDoubleClick(int row) {
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowDoubleClick(event));
    }

    /** The user clicks the link in a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** The user filters the grid. */
    public void filter(List<EntryFilterItemInfo> items) {
        filterItems = items;
    }
}
