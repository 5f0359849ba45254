/*
 * Stand-in for the host platform's report list control: the rows of the report (the objects of
 * the spec's "entity" in the entity store that match the report filter's items on the entity's
 * own fields) and the listeners that hear a click on a cell's link (hyperLinkClick, what the user
 * does).
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class ReportList extends Control {

    private final ReportListModel reportModel = new ReportListModel();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Reads the report's rows for the filter. */
    public void load(FilterInfo filter) {
        String entity = getSpec().getString("entity");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (entity != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<QFilter> filters = new ArrayList<>();
            filter.getFilterItems().forEach((key, value) -> {
                if (type.getProperties().containsKey(key) && value != null) {
                    filters.add(new QFilter(key, "=", value));
                }
            });
            rows.addAll(List.of(EntityStore.load(entity, filters.toArray(new QFilter[0]))));
        }
        reportModel.setRows(rows);
    }

    /** The user clicks the link in a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }
}
