/*
 * Tests of the archive rule form: the new rule and its entity, the refused entities, the condition
 * types, the condition and time-attribute dialogs, the base-data grid checks and rows, the
 * archive-database picker and the operation guards with the operation log.
 */
package kd.bos.cbs.plugin.archive.edit;

import static kd.bos.cbs.plugin.archive.ArchiveTestData.BILL;
import static kd.bos.cbs.plugin.archive.ArchiveTestData.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The extension resets stores, requests and settings around each test, so records saved in one
 * test never refuse an entity in another.
 */
@ExtendWith(ArchiveTestData.class)
class ArchiveConfigEditPluginTest {

    /**
     * Opening a new rule and setting its entity triggers the entity checks, so the caller then
     * reads either the kept entity or null with a message.
     */
    private static FormView newRule(String entity) {
        FormView view = FormHost.openBill("bos_cbs_archi_config", null);
        view.getModel().setValue("entitynumber", entity);
        return view;
    }

    /**
     * Keeps the combo's item order, so the assertions also check the order of the condition types.
     */
    private static List<String> comboValues(FormView view) {
        return view.<ComboEdit>getControl("filtertype").getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList());
    }

    @Test
    void newRuleTakesThePickedEntityAndItsBaseData() {
        FormView view = FormHost.openBill("bos_cbs_archi_config", null);
        IDataModel model = view.getModel();
        // A new rule starts with base-data sync on, moving type "0" and no tip.
        assertEquals(Boolean.TRUE, model.getValue("syncbasedata"));
        assertEquals("0", model.getValue("movingtype"));
        assertTrue(view.getMessages("tip").isEmpty());

        // Picking BILL copies its number and name into the rule and fills one entry row per base
        // data it references: material and unit, but not scm.
        model.setValue("entitynumber", BILL);
        assertEquals(BILL, model.getValue("number"));
        assertEquals("归档测试单", String.valueOf(model.getValue("name")));
        Set<String> rows = model.getEntryEntity("entryentity").stream().map(r -> r.getString("bdnumber"))
            .collect(Collectors.toSet());
        assertEquals(Set.of("archi_test_material", "archi_test_unit"), rows);
        // Base-data cells of rows filled from the entity are disabled; a non-log entity gets both
        // "bill" and "custom" types.
        assertEquals(Boolean.FALSE, view.getEnable("bd#0"));
        assertEquals(List.of("bill", "custom"), comboValues(view));
        assertEquals(Boolean.TRUE, view.getEnable("filtertype"));

        // Turning sync off hides the advanced panel; clearing the entity removes the rows; turning
        // sync back on without an entity is refused and the flag reverts to false.
        model.setValue("syncbasedata", false);
        assertEquals(Boolean.FALSE, view.getVisible("advconap"));
        model.setValue("entitynumber", null);
        assertEquals(0, model.getEntryRowCount("entryentity"));
        model.setValue("syncbasedata", true);
        assertEquals(List.of("请先选择归档实体。"), view.getMessages("tip"));
        assertEquals(Boolean.FALSE, model.getValue("syncbasedata"));
    }

    @Test
    void entitiesThatAreShardedCleanedOrCascadeChildrenAreRefused() {
        // Each refusal source uses a different entity, because the saved records stay for the rest
        // of the test: shard config on unit, a clean rule on BILL, a cascade child on material.
        ArchiveTestData.save("bos_cbs_shard_archi", "entitynumber", "archi_test_unit");
        FormView view = newRule("archi_test_unit");
        assertNull(view.getModel().getValue("entitynumber"));
        assertEquals(List.of("该单据已配置水平分库，无法进行数据归档配置。"), view.getMessages("message"));

        ArchiveTestData.save("bos_cbs_archi_clean", "number", BILL, "movingtype", "1",
            "entitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        view = newRule(BILL);
        assertNull(view.getModel().getValue("entitynumber"));
        assertEquals(List.of("该单据已配置数据清理，无法进行数据归档配置。"), view.getMessages("message"));

        ArchiveTestData.save("bos_cbs_archi_cascade", "entitynumber", "archi_test_material", "parentnumber", BILL);
        view = newRule("archi_test_material");
        assertNull(view.getModel().getValue("entitynumber"));
        assertEquals(List.of("单据[archi_test_material]是级联配置子单据，级联子单据归档依赖于根单据，不能单独配置归档规则。"),
            view.getMessages("message"));
    }

    @Test
    void logEntitiesGetOnlyTheirConditionType() {
        // With the ES log setting on, a log entity offers only "es", preset and locked; with it
        // off, only "bill".
        ArchiveTestData.set("es.log.enable", "true");
        FormView view = newRule(LOG);
        assertEquals(List.of("es"), comboValues(view));
        assertEquals("es", view.getModel().getValue("filtertype"));
        assertEquals(Boolean.FALSE, view.getEnable("filtertype"));

        ArchiveTestData.set("es.log.enable", "false");
        view = newRule(LOG);
        assertEquals(List.of("bill"), comboValues(view));
        assertEquals("bill", view.getModel().getValue("filtertype"));
    }

    @Test
    void conditionDialogSetsTheConditionThatIsSavedLoggedAndShownAgain() {
        FormView view = FormHost.openBill("bos_cbs_archi_config", null);
        // Clicked before an entity is set, the click opens no dialog and only adds a tip.
        view.<Control>getControl("conditiondesc").click();
        assertEquals(List.of("请先选择归档实体。"), view.getMessages("tip"));
        view.getModel().setValue("entitynumber", BILL);
        view.getModel().setValue("filtertype", "bill");
        view.<Control>getControl("conditiondesc").click();
        // The dialog receives the entity number inside the JSON custom parameter
        // "conditionParams".
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_cbs_archi_condition", shown.getFormId());
        assertEquals(BILL, ((com.alibaba.fastjson.JSONObject) shown.getCustomParam("conditionParams")).getString("number"));

        FormView dialog = view.openShownForm();
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().add(new SimpleFilterRow("", "<=", "bizdate", "", "0", List.of(new FilterValue("2024-01-01"))));
        dialog.<FilterGrid>getControl("filtergridap").enter(filter);
        dialog.<Control>getControl("btn_ok").click();
        assertTrue(dialog.isClosed());
        assertEquals("bizdate <= '2024-01-01'", view.getModel().getValue("conditiondesc"));

        // A group is needed for save to succeed; without one the required-field error of the save
        // test appears.
        view.getModel().setValue("group", ArchiveTestData.database("cur_database", "db"));
        assertTrue(view.invokeOperation("save").isSuccess());
        // The operation log holds the plan name, the rule number and the condition text, one per
        // line.
        DynamicObject log = BusinessDataServiceHelper.load("bos_cbs_archi_billlog", "opname, opdesc", null)[0];
        assertEquals("save", log.getString("opname"));
        assertEquals("ArchivePlan:归档库一\nArchiveConfigNumber:" + BILL + "\nArchiveCondition:bizdate <= '2024-01-01'",
            log.getString("opdesc"));

        FormView reopened = FormHost.openBill("bos_cbs_archi_config", view.getModel().getDataEntity().getPkValue());
        // Clearing the description also clears the stored condition, but only in this unsaved
        // view, so the next reopen still shows the saved one.
        reopened.getModel().setValue("conditiondesc", "");
        assertNull(reopened.getModel().getValue("condition"));
        reopened = FormHost.openBill("bos_cbs_archi_config", view.getModel().getDataEntity().getPkValue());
        assertEquals("bizdate <= '2024-01-01'", reopened.getModel().getValue("conditiondesc"));
        assertEquals(Boolean.TRUE, reopened.getVisible("group"));

        reopened.<Control>getControl("conditiondesc").click();
        dialog = reopened.openShownForm();
        // Confirming an empty filter is refused with a tip, and the condition loaded from storage
        // is cleared.
        dialog.<FilterGrid>getControl("filtergridap").enter(new FilterCondition());
        dialog.<Control>getControl("btn_ok").click();
        assertEquals(List.of("未设置条件或条件值，请重新配置归档条件。"), reopened.getMessages("tip"));
        assertNull(reopened.getModel().getValue("condition"));
    }

    @Test
    void timeAttributeAndAddedRowsAreCheckedAndDeleted() {
        FormView view = newRule(BILL);
        // With no row selected the time-attribute button opens nothing; after selecting row 0 it
        // opens the field picker limited to dates.
        view.<Control>getControl("timeattr").click();
        assertTrue(view.getShownForms().isEmpty());
        EntryGrid grid = view.getControl("entryentity");
        grid.rowClick(0);
        view.<Control>getControl("timeattr").click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_cbs_archi_fields", shown.getFormId());
        assertEquals("true", shown.getCustomParam("is_only_date"));
        FormView fields = view.openShownForm();
        // The value returned by the picker lands in the time attribute of the selected row, here
        // row 0.
        fields.returnDataToParent("createtime");
        fields.close();
        assertEquals("createtime", view.getModel().getValue("timeattr", 0));

        IDataModel model = view.getModel();
        String first = (String) model.getValue("bdnumber", 0);
        // The new row's index is the old count; with BILL's 2 rows it is 2, and after deletion the
        // count is 2 again.
        assertTrue(view.invokeOperation("newentry").isSuccess());
        int row = model.getEntryRowCount("entryentity") - 1;
        grid.rowClick(row);
        // A base data already in row 0 is cleared with a duplicate tip; scm is cleared because it
        // lies in another application database.
        model.setValue("bd", first, row);
        model.setValue("bdnumber", first, row);
        assertNull(model.getValue("bd", row));
        model.setValue("bd", "archi_test_scm", row);
        model.setValue("bdnumber", "archi_test_scm", row);
        assertNull(model.getValue("bd", row));
        assertEquals(List.of("基础资料已存在，请重新选择。", "只能选择同一应用库下的基础资料，请重新选择。"), view.getMessages("tip"));
        assertTrue(view.invokeOperation("deleteentry").isSuccess());
        assertEquals(row, model.getEntryRowCount("entryentity"));
    }

    @Test
    void baseDataIsCheckedInTheRowWhereItChanged() {
        FormView view = newRule(BILL);
        IDataModel model = view.getModel();
        // Row 1 keeps focus while sync is toggled, rebuilding the same 2 rows; the duplicate set
        // in row 2 then clears only row 2, which shows the check uses the changed row, not the
        // focused one.
        view.<EntryGrid>getControl("entryentity").rowClick(1);
        model.setValue("syncbasedata", false);
        model.setValue("syncbasedata", true);
        assertEquals(2, model.getEntryRowCount("entryentity"));
        view.invokeOperation("newentry");
        model.setValue("bd", model.getValue("bdnumber", 0), 2);
        model.setValue("bdnumber", model.getValue("bdnumber", 0), 2);
        assertNull(model.getValue("bd", 2));
        assertNotNull(model.getValue("bd", 1));
    }

    @Test
    void savingWithoutEntityGroupOrConditionDoesNotCrash() {
        FormView view = FormHost.openBill("bos_cbs_archi_config", null);
        // Without an entity, save is refused with a tip; with BILL but no group it runs and fails
        // on the required group; with LOG, a group and no condition, the log-rule tip is added.
        assertNull(view.invokeOperation("save"));
        view.getModel().setValue("entitynumber", BILL);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of("\"group\" must be filled."), view.getMessages("error"));
        view.getModel().setValue("entitynumber", LOG);
        view.getModel().setValue("group", ArchiveTestData.database("cur_database", "db"));
        assertNull(view.invokeOperation("save"));
        assertEquals(List.of("请先选择归档实体。",
            "日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。"), view.getMessages("tip"));
    }

    @Test
    void archiveDatabasePickerOffersTheEntityRoutesArchives() {
        FormView view = FormHost.openBill("bos_cbs_archi_config", null);
        BasedataEdit group = view.getControl("group");
        // Without an entity the picker does not open and a tip is shown.
        assertNull(group.showF7(-1));
        assertEquals(List.of("请先选择归档实体。"), view.getMessages("tip"));

        // With the fi route setting "fi,fi_arc", BILL's picker offers fi_arc together with
        // cur_database.
        ArchiveTestData.set("archive.routes.fi", "fi,fi_arc");
        view.getModel().setValue("entitynumber", BILL);
        ListShowParameter f7 = group.showF7(-1);
        assertEquals("database IN ('fi_arc','cur_database')", f7.getListFilterParameter().getQFilters().get(0).toString());

        // With ES logs on, a log entity's picker keeps only ES-type databases.
        ArchiveTestData.set("es.log.enable", "true");
        f7 = newRule(LOG).<BasedataEdit>getControl("group").showF7(-1);
        assertEquals("database_type = 'es'", f7.getListFilterParameter().getQFilters().get(0).toString());
    }

    @Test
    void operationsAreGuarded() {
        FormView view = FormHost.openBill("bos_cbs_archi_config", null);
        // The nine tips asserted at the end come one each from the refused steps, in this order.
        assertNull(view.invokeOperation("newentry"));
        assertNull(view.invokeOperation("enable"));
        view.getModel().setValue("entitynumber", BILL);
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        // Row 0 was filled from the entity, so it cannot be deleted.
        assertNull(view.invokeOperation("deleteentry"));
        view.getModel().setValue("group", ArchiveTestData.database("fi_arc", "db"));
        // fi_arc is refused as a mismatched database until the route setting lists it, after which
        // the same save succeeds.
        assertNull(view.invokeOperation("save"));
        ArchiveTestData.set("archive.routes.fi", "fi,fi_arc");
        assertTrue(view.invokeOperation("save").isSuccess());

        assertNull(view.invokeOperation("disable"));
        assertTrue(view.invokeOperation("enable").isSuccess());
        assertNull(view.invokeOperation("enable"));
        // By this point exactly two deleteDetail host requests have been recorded; the reset
        // empties them before the next test.
        assertEquals(2, SyncTestData.requests("deleteDetail").size());
        Object id = view.getModel().getDataEntity().getPkValue();
        // A task row in status "1" blocks disable.
        ArchiveTestData.save("bos_cbs_archi_task", "configid", id, "taskstatus", "1");
        assertNull(view.invokeOperation("disable"));

        // An ES database is refused for the bill entity while ES logs are off.
        view.getModel().setValue("group", ArchiveTestData.database("es_arc", "es"));
        assertNull(view.invokeOperation("save"));
        ArchiveTestData.set("es.log.enable", "true");
        ArchiveTestData.set("es.servers", "es_arc=http://127.0.0.1:9200");
        view.getModel().setValue("entitynumber", LOG);
        view.getModel().setValue("group", ArchiveTestData.database("es_arc", "es"));
        // For LOG, "opdate >= ..." fails the log rule and "opdate <= ..." is accepted.
        view.getModel().setValue("condition", ArchiveTestData.condition("es", "opdate", ">=", "2024-01-01"));
        assertNull(view.invokeOperation("save"));
        view.getModel().setValue("condition", ArchiveTestData.condition("es", "opdate", "<=", "2024-01-01"));
        assertTrue(view.invokeOperation("save").isSuccess());

        assertEquals(List.of("请先选择归档实体。", "请先保存配置。", "非自定义的基础资料不能删除。", "归档库不匹配，请选择改表单所属应用归档库。",
            "数据已为禁用状态。", "数据已为可用状态。", "调度任务正在运行该配置，不允许操作。", "该账套未开启ES日志存储，请在MC中配置日志ES存储。",
            "日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。"),
            view.getMessages("tip"));
        // None of the refused steps deleted the saved rule.
        assertNotNull(BusinessDataServiceHelper.loadSingle(id, "bos_cbs_archi_config"));
    }
}
