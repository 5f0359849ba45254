/*
 * Stand-in for the host platform's check of a log entity's archive condition: log data is archived
 * by operation time in a range, so the condition may only compare opdate (<, <=, >, >=, joined by
 * AND) and must bound it from above, e.g. opdate <= end or start < opdate AND opdate < end.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class LogEntityQFilterUtil {

    private static final List<String> RANGE = Arrays.asList("<", "<=", ">", ">=");

    private LogEntityQFilterUtil() {
    }

    public static boolean verify(QFilter filter) {
        return filter != null && onlyOpdateRanges(filter) && hasUpperBound(filter);
    }

    private static boolean onlyOpdateRanges(QFilter filter) {
        if (!"opdate".equals(filter.getProperty()) || !RANGE.contains(filter.getCP())) {
            return false;
        }
        for (QFilter.QFilterNest nest : filter.getNests()) {
            if (!"AND".equals(nest.getOp()) || !onlyOpdateRanges(nest.getFilter())) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasUpperBound(QFilter filter) {
        return filter.getCP().startsWith("<") || filter.getNests().stream().anyMatch(n -> hasUpperBound(n.getFilter()));
    }
}
