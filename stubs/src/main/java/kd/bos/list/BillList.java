/*
 * Stand-in for the host platform's list control: the rows of an entity (its bill form id, or the
 * spec's "entity") with their formatted cells, and the rows the user selected. Loading (refresh)
 * fires setFilter on its set-filter listeners, lets its provider listeners hand in a data
 * provider, reads the rows from it and fires packageData for each cell of its columns (the
 * spec's "columns", else the list's). selectRows and hyperLinkClick are what the user does.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the rows and formatted cells of the last load and the user's selection, and each load
 * replaces all three. load gathers the show parameter's list filters, the filter set on the list
 * and the tree filters, lets set-filter listeners add custom filters and the order, and lets
 * provider listeners swap the data provider. It then reads the rows and passes each cell through
 * the packageData listeners in column order. selectRows and hyperLinkClick read rows by index from
 * the last load, so a load must come first; a link click that no listener cancels shows the row's
 * bill in edit status.
 */
public class BillList extends Control {

    private static final int PAGE_SIZE = 10000;

    private String billFormId;
    private QFilter filter;
    private final List<QFilter> treeFilters = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<Consumer<HyperLinkClickArgs>> listHyperLinkListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public String getBillFormId() {
        return billFormId != null ? billFormId : getSpec().getString("entity");
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filters of the tree node clicked in a tree list. */
    public List<QFilter> getTreeFilters() {
        return treeFilters;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Adds a list plug-in's billListHyperLinkClick, as a list view does for its plug-ins. */
    public void addListHyperLinkClickListener(Consumer<HyperLinkClickArgs> listener) {
        listHyperLinkListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentRow = null;
    }

    /** The rows shown. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The value a cell shows, after packageData. */
    public Object getCellValue(int row, String fieldKey) {
        return cells.get(row).get(fieldKey);
    }

    public void refresh() {
        load();
    }

    public void refreshData() {
        load();
    }

    private List<String> columns() {
        List<String> columns = new ArrayList<>();
        if (getSpec().getJSONArray("columns") != null) {
            getSpec().getJSONArray("columns").forEach(c -> columns.add(c.toString()));
        } else {
            FormConfig list = FormMetadataCache.getListFormConfig(getBillFormId());
            if (list != null) {
                columns.addAll(list.getColumns());
            }
        }
        return columns;
    }

    /** Reads the rows again, with the filters and data provider the listeners give. */
    public void load() {
        String entity = getBillFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> filters = new ArrayList<>();
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        if (filter != null) {
            filters.add(filter);
        }
        filters.addAll(treeFilters);
        FormConfig list = FormMetadataCache.getListFormConfig(entity);
        SetFilterEvent setFilter = new SetFilterEvent(this, filters, list == null ? null : list.getOrderBy());
        new ArrayList<>(setFilterListeners).forEach(l -> l.setFilter(setFilter));
        filters.addAll(setFilter.getCustomQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
            : new ListDataProvider();
        provider.initialize(entity, filters, setFilter.getOrderBy());
        List<AbstractColumnDesc> columns = new ArrayList<>();
        List<ListField> fields = new ArrayList<>();
        for (String key : columns()) {
            IDataEntityProperty property = FormDataModel.findProperty(type, key);
            columns.add(column(type, key, property));
            ListField field = new ListField();
            field.setKey(key);
            field.setListFieldKey(key);
            field.setEntityName(entity);
            field.setFieldName(key);
            field.setFieldProp((DynamicProperty) property);
            fields.add(field);
        }
        provider.setListFields(fields);
        // Only one read from offset 0 is made, so rows past the first 10000 never reach rows or
        // cells, and a row index here is the position within that single read.
        rows = provider.getData(0, PAGE_SIZE);
        clearSelection();
        cells.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new HashMap<>();
            for (AbstractColumnDesc column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, row, i, format(column, row));
                new ArrayList<>(packageDataListeners).forEach(l -> l.packageData(event));
                shown.put(column.getFieldKey(), event.getFormatValue());
            }
            cells.add(shown);
        }
    }

    /** The column of a field: a base data field, or a property read through one ("a.b"), is a base data column. */
    private static AbstractColumnDesc column(MainEntityType type, String key, IDataEntityProperty property) {
        if (property instanceof ComboProp) {
            return new ComboColumnDesc(key, (ComboProp) property);
        }
        boolean throughBasedata = key.contains(".")
            && FormDataModel.findProperty(type, key.substring(0, key.lastIndexOf('.'))) instanceof BasedataProp;
        return property instanceof BasedataProp || throughBasedata ? new BaseDataColumnDesc(key, property)
            : new TextColumnDesc(key, property);
    }

    private static Object format(AbstractColumnDesc column, DynamicObject row) {
        String key = column.getFieldKey();
        Object value = row.getValueNames().contains(key) || !key.contains(".") ? row.get(key) : null;
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getDataEntityType() instanceof RefEntityType
                ? ref.get(((RefEntityType) ref.getDataEntityType()).getNameProperty()) : ref.getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (column instanceof ComboColumnDesc && value != null
            && ((ComboColumnDesc) column).getComboProp().getItems().containsKey(value.toString())) {
            return ((ComboColumnDesc) column).getComboProp().getItems().get(value.toString()).getLocaleValue();
        }
        return value;
    }

    /** The user selects rows (by index); the last one is the current row. */
    public void selectRows(int... indexes) {
        clearSelection();
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        for (int index : indexes) {
            DynamicObject row = rows.get(index);
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            if (type instanceof RefEntityType) {
                selected.setNumber(row.getString(((RefEntityType) type).getNumberProperty()));
                selected.setName(row.getString(((RefEntityType) type).getNameProperty()));
            } else if (type.getProperties().containsKey("billno")) {
                selected.setNumber(row.getString("billno"));
            }
            selectedRows.add(selected);
            currentRow = selected;
        }
    }

    /**
     * The user clicks the link of a cell: the row becomes the selection, the listeners and list
     * plug-ins hear it, and unless one cancels, the row's bill opens for editing.
     */
    public void hyperLinkClick(String fieldKey, int row) {
        selectRows(row);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldKey, row, currentRow);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        new ArrayList<>(listHyperLinkListeners).forEach(l -> l.accept(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(currentRow.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
            getView().showForm(bill);
        }
    }
}
