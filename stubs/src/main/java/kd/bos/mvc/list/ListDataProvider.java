/*
 * Stand-in for the host platform's data provider of a list: the rows of the listed entity from
 * the entity store that pass the list's filters, in the list's order. A row is the object itself
 * with each list field that goes through a reference or entry ("a.b") set under its key; a field
 * through an entry gives one row per entry row.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    /** Hands the provider the list's entity, filters and order, as the host does. */
    public void initialize(String entityName, List<QFilter> qFilters, String orderBy) {
        this.entityName = entityName;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = rows();
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        for (int i = Math.max(start, 0); i < rows.size() && i - start < limit; i++) {
            page.add(rows.get(i));
        }
        page.setStartRowIndex(start);
        page.setRowCount(rows.size());
        queryResult.setCollection(page);
        return page;
    }

    public int getRealCount() {
        return rows().size();
    }

    private List<DynamicObject> rows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject object : EntityStore.load(entityName, qFilters.toArray(new QFilter[0]))) {
            List<String> keys = new ArrayList<>();
            List<List<Object>> values = new ArrayList<>();
            int count = 1;
            for (ListField field : listFields) {
                String key = field.getListFieldKey();
                if (key != null && key.contains(".")) {
                    List<Object> found = QFilter.values(object, key);
                    keys.add(key);
                    values.add(found);
                    count = Math.max(count, found.size());
                }
            }
            for (int i = 0; i < count; i++) {
                DynamicObject row = i == 0 ? object : object.copy();
                for (int k = 0; k < keys.size(); k++) {
                    List<Object> found = values.get(k);
                    row.set(keys.get(k), found.isEmpty() ? null : found.get(Math.min(i, found.size() - 1)));
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(order(orderBy));
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) sortValue(row, words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    private static Object sortValue(DynamicObject row, String key) {
        Object value = row.getValueNames().contains(key) ? row.get(key) : null;
        if (value == null) {
            List<Object> found = QFilter.values(row, key);
            value = found.isEmpty() ? null : found.get(0);
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Comparable ? value : value == null ? null : value.toString();
    }
}
