/*
 * Tests of the clean rule form: its entity picker, the refused entities, the clean condition and
 * the operation guards with the operation log.
 */
package kd.bos.cbs.plugin.archive.edit;

import static kd.bos.cbs.plugin.archive.ArchiveTestData.BILL;
import static kd.bos.cbs.plugin.archive.ArchiveTestData.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The extension empties the archive stores and host requests and clears every setting before and
 * after each test, so the archive config saved in the first test, and the setting turned on there,
 * cannot change what the second test sees.
 */
@ExtendWith(ArchiveTestData.class)
class ArchiveCleanEditPluginTest {

    @Test
    void entityPickerOffersLogEntitiesAndRefusesArchivedOnes() {
        // A null id opens a new clean rule; its moving type starts at "1", whereas the archive
        // rule form starts at "0".
        FormView view = FormHost.openBill("bos_cbs_archi_clean", null);
        assertEquals("1", view.getModel().getValue("movingtype"));
        // With no setting, the entity picker keeps only log-model entities; the reset saves LOG as
        // the single LogBillFormModel entity, so only it matches.
        assertEquals("modeltype = 'LogBillFormModel'", view.<BasedataEdit>getControl("entitynumber").showF7(-1)
            .getListFilterParameter().getQFilters().get(0).toString());
        // The setting lasts until the next reset; while it is "true" the picker gets no filter at
        // all.
        ArchiveTestData.set("archive.clean.allentity", "true");
        assertTrue(view.<BasedataEdit>getControl("entitynumber").showF7(-1).getListFilterParameter().getQFilters().isEmpty());

        // An archive config of moving type "0" for BILL makes the clean form refuse BILL: the
        // field is cleared to null and one message names the existing archive.
        ArchiveTestData.save("bos_cbs_archi_config", "number", BILL, "movingtype", "0",
            "entitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        view.getModel().setValue("entitynumber", BILL);
        assertNull(view.getModel().getValue("entitynumber"));
        assertEquals(List.of("该单据已配置数据归档，无法进行数据清理配置。"), view.getMessages("message"));
    }

    @Test
    void cleanConditionIsSetCheckedSavedAndLogged() {
        FormView view = FormHost.openBill("bos_cbs_archi_clean", null);
        // Clicked before any entity is chosen, the click opens no dialog and adds the first
        // expected tip, asking for a clean entity.
        view.<Control>getControl("conditiondesc").click();
        // A log entity fixes the condition type to "bill" and disables it, so the user cannot
        // switch it.
        view.getModel().setValue("entitynumber", LOG);
        assertEquals("bill", view.getModel().getValue("filtertype"));
        assertEquals(Boolean.FALSE, view.getEnable("filtertype"));
        view.<Control>getControl("conditiondesc").click();
        assertEquals("清除条件", view.getShownForms().get(0).getCaption());
        FormView dialog = view.openShownForm();
        FilterGrid grid = dialog.getControl("filtergridap");
        // For the log entity the dialog offers only the operation-time field.
        assertEquals(List.of("opdate"), grid.getFilterFieldKeys());
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().add(new SimpleFilterRow("", ">=", "opdate", "", "0", List.of(new FilterValue("2024-01-01"))));
        grid.enter(filter);
        dialog.<Control>getControl("btn_ok").click();
        assertEquals("opdate >= '2024-01-01'", view.getModel().getValue("conditiondesc"));

        // Enable is refused while the rule is unsaved, which adds the save-first tip.
        assertNull(view.invokeOperation("enable"));
        // The condition "opdate >= ..." has no upper bound, so save is refused with the log-rule
        // tip; "opdate < ..." below passes.
        assertNull(view.invokeOperation("save"));
        view.getModel().setValue("condition", ArchiveTestData.condition("bill", "opdate", "<", "2024-01-01"));
        assertTrue(view.invokeOperation("save").isSuccess());
        // A just-saved rule counts as disabled, so disable is refused; enable then succeeds and a
        // second enable is refused.
        assertNull(view.invokeOperation("disable"));
        assertTrue(view.invokeOperation("enable").isSuccess());
        assertNull(view.invokeOperation("enable"));
        Object id = view.getModel().getDataEntity().getPkValue();
        // A task row in status "0" that points at this rule blocks disable with the running-task
        // tip.
        ArchiveTestData.save("bos_cbs_archi_task", "configid", id, "taskstatus", "0");
        assertNull(view.invokeOperation("disable"));
        // Tips pile up in call order, one for each refused step in this test, so the order
        // matters.
        assertEquals(List.of("请先选择清除实体。", "请先保存配置。",
            "日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。", "数据已为禁用状态。",
            "数据已为可用状态。", "调度任务正在运行该配置，不允许操作。"), view.getMessages("tip"));
        // Every operation-log row carries one description, built from the stored condition "<"
        // rather than the ">=" text typed into the dialog earlier.
        assertEquals(List.of("CleanNumber:archi_test_log\nCleanCondition:opdate < '2024-01-01'"),
            List.of(BusinessDataServiceHelper.load("bos_cbs_archi_billlog", "opdesc", null)).stream()
                .map(o -> o.getString("opdesc")).distinct().toList());

        // Reopening rebuilds the description from the stored condition.
        FormView reopened = FormHost.openBill("bos_cbs_archi_clean", id);
        assertEquals("opdate < '2024-01-01'", reopened.getModel().getValue("conditiondesc"));
    }

    @Test
    void saveWithoutEntityOrConditionIsRefusedWithItsTip() {
        FormView view = FormHost.openBill("bos_cbs_archi_clean", null);
        // Without an entity, save returns null and adds the first tip; with the log entity but no
        // condition, the log-rule tip follows.
        assertNull(view.invokeOperation("save"));
        view.getModel().setValue("entitynumber", LOG);
        assertNull(view.invokeOperation("save"));
        assertEquals(List.of("请先选择清除实体。",
            "日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。"), view.getMessages("tip"));
    }
}
