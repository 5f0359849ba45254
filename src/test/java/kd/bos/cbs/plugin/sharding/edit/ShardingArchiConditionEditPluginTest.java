/*
 * Tests of the archive time-condition dialog (bos_cbs_shard_archicondi), opened as the
 * database-sharding config form opens it.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * Every dialog is opened editing the row with code 8, next to a row with code 7 whose condition is
 * "before 2018-01-01". Overlap checks are judged against that neighbouring row.
 */
class ShardingArchiConditionEditPluginTest {

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
    }

    /**
     * Calendar.clear removes the time of day; month - 1 converts to Calendar's zero-based months,
     * so date(2019, 1, 15) is 2019-01-15 00:00 local time.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /**
     * Builds the JSON string stored in archicondijson. The expected descriptions show that type
     * "1" is a from–to range and type "2" means "before the end date".
     */
    private static String condition(String type, Date start, Date end) {
        ComboDate condition = new ComboDate();
        condition.setComboType(type);
        condition.setStartDate(start);
        condition.setEndDate(end);
        return JSON.toJSONString(condition);
    }

    /** The dialog for a row whose condition is given, beside another row ending 2018-01-01. */
    private static FormView open(String condition) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cbs_shard_archicondi");
        parameter.setCustomParam("archivefield", "bizdate");
        parameter.setCustomParam("condiDate", condition);
        // rangejudgecode 8 marks the second entry row as the one being edited. The first test's
        // new range overlaps that row's old range and is still accepted.
        parameter.setCustomParam("rangejudgecode", 8);
        parameter.setCustomParam("entryentity", List.of(
            ShardingTestData.map("rangejudgecode", 7, "archicondijson", condition("2", null, date(2018, 1, 1))),
            ShardingTestData.map("rangejudgecode", 8, "archicondijson", condition)));
        return FormHost.open(parameter, null);
    }

    /**
     * Answers the last message shown after the click, or null if the dialog has never shown one.
     * An older message can therefore be read again when a click adds none.
     */
    private static String ok(FormView dialog) {
        dialog.<Control>getControl("btnok").click();
        List<String> shown = dialog.getMessages("message");
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    void storedRangeIsRestoredAndReturnedFromMonthStarts() {
        FormView dialog = open(condition("1", date(2019, 1, 1), date(2020, 1, 1)));
        assertEquals("1", dialog.getModel().getValue("condifield"));
        assertEquals(date(2020, 1, 1), dialog.getModel().getValue("end"));
        // Type "1" shows the range field and hides the single date field.
        assertTrue(dialog.getVisible("daterangefield"));
        assertFalse(dialog.getVisible("datefield"));

        // Both dates are moved back to the first of their month: 2019-01-15 becomes 2019-01-01 and
        // 2020-03-10 becomes 2020-03-01. Both the description and the returned condition use the
        // moved dates.
        dialog.getModel().setValue("start", date(2019, 1, 15));
        dialog.getModel().setValue("end", date(2020, 3, 10));
        ok(dialog);
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals("从 2019-01-01 00:00 到 2020-03-01 00:00", returned.get("archicondidesc"));
        // The returned condiDate is written to JSON and read back, so it can be read as a
        // ComboDate whatever map type it was returned as.
        assertEquals(date(2020, 3, 1).getTime(), JSON.parseObject(JSON.toJSONString(returned.get("condiDate")),
            ComboDate.class).getEndDate().getTime());
        assertTrue(dialog.isClosed());
    }

    @Test
    void incompleteRecentOverlappingOrEmptyConditionsAreRefused() {
        FormView dialog = open(null);
        dialog.getModel().setValue("condifield", "2");
        assertTrue(dialog.getVisible("datefield"));
        assertEquals("请选择年份。", ok(dialog));
        // Today's date lies within the last six months, which the dialog refuses.
        dialog.getModel().setValue("datefield", new Date());
        assertEquals("不支持填最近六个月的时间。", ok(dialog));
        // "Before 2017-06-01" passes the recency check but overlaps the neighbouring row's "before
        // 2018-01-01".
        dialog.getModel().setValue("datefield", date(2017, 6, 1));
        assertEquals("与已存在的时间区间重叠：早于 2018-01-01 00:00", ok(dialog));

        dialog.getModel().setValue("condifield", "1");
        dialog.getModel().setValue("start", date(2019, 5, 2));
        // Both dates fall in May 2019, so both move to 2019-05-01 and the end is no longer after
        // the start. The refusal appears as a tip and the dialog stays open.
        dialog.getModel().setValue("end", date(2019, 5, 20));
        ok(dialog);
        assertEquals(List.of("结束时间要大于开始时间。"), dialog.getMessages("tip"));
        assertFalse(dialog.isClosed());
    }
}
