/*
 * Tests of the shard metric queries over t_cbs_shard_metric.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class MetricInfoEntityServiceImplTest {

    @Test
    void billNumbersAndNewestStacksOfTypeZero() {
        // Clears the metric table so that only the four rows below exist.
        DB.execute(DBRoute.basedata, "delete from t_cbs_shard_metric");
        // Each row holds a bill number, a stack, a metric type and a creation time in epoch
        // milliseconds.
        Object[][] rows = {{"sal_order", "stack a", "0", 1000L}, {"sal_order", "stack b", "0", 3000L},
            {"sal_order", "stack c", "1", 4000L}, {"pur_order", "stack d", "0", 2000L}};
        for (Object[] row : rows) {
            DB.execute(DBRoute.basedata, "insert into t_cbs_shard_metric(fbillnumber, fstack, fmetricstype, fcreatetime) "
                + "values (?, ?, ?, ?)", new Object[] {row[0], row[1], row[2], new Timestamp((Long) row[3])});
        }
        MetricInfoEntityServiceImpl service = MetricInfoEntityServiceImpl.instance;
        // Sorted before comparing, since the query's order is not checked. Each bill number
        // appears once, even though sal_order has three rows.
        assertEquals(List.of("pur_order", "sal_order"), service.queryDistinctMetricBillNumber().stream().sorted()
            .collect(Collectors.toList()));
        // For sal_order only type "0" rows come back, newest first: stack b (3000) before stack a
        // (1000). Stack c is left out because it is type "1", even though it is the newest.
        assertEquals(List.of("sal_order stack b", "sal_order stack a"), service.queryMetricInfoByBillNumber("sal_order")
            .stream().map(m -> m.getBillNumber() + " " + m.getStack()).collect(Collectors.toList()));
    }
}
