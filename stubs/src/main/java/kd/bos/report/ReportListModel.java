/*
 * Stand-in for the host platform's model of a report list: the rows it shows.
 */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportListModel {

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public DynamicObject getRowData(int rowIndex) {
        return rows.get(rowIndex);
    }

    public int getRowCount() {
        return rows.size();
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
