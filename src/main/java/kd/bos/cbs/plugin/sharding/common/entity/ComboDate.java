/*
 * One archive time condition of a database-sharding config, stored as JSON text in a config row
 * (archicondijson) and in a task row (archicondi). Type "1" is the range from the start date up to
 * the end date (start included, end excluded); type "2" is everything before the end date.
 */
package kd.bos.cbs.plugin.sharding.common.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class ComboDate {

    private String comboType;
    private Date startDate;
    private Date endDate;

    public String getComboType() {
        return comboType;
    }

    public void setComboType(String comboType) {
        this.comboType = comboType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Whether the two conditions share a moment; a condition without a start reaches back forever. */
    public boolean overlaps(ComboDate other) {
        return before(startDate, other.endDate) && before(other.startDate, endDate);
    }

    private static boolean before(Date start, Date end) {
        return start == null || end == null || start.before(end);
    }

    /** The condition as the user reads it, e.g. "从 2020-01-01 00:00 到 2021-01-01 00:00". */
    public String toDesc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if ("1".equals(comboType)) {
            return String.format("%s %s %s %s", ResManager.loadKDString("从", "ShardingConfigEditPlugin_34", "bos-cbs-plugin"),
                format.format(startDate), ResManager.loadKDString("到", "ShardingConfigEditPlugin_35", "bos-cbs-plugin"),
                format.format(endDate));
        }
        return String.format("%s %s", ResManager.loadKDString("早于", "ShardingConfigEditPlugin_52", "bos-cbs-plugin"),
            format.format(endDate));
    }
}
