/*
 * Tests of the table-sharding and database-sharding template forms (bos_cbs_shard_config_tpl,
 * bos_cbs_shard_archi_tpl), opened from their lists and used as their user does. The database-sharding
 * list checks the CBS_ARCHIVE licence, which is refused here; its template form is opened from the
 * refused list.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

class ShardingTemplateEditTest {

    @BeforeEach
    void setUp() {
        // Each test starts from the same reset sharding data, and the unfiltered queryOne below
        // relies on the template saved here being the only one stored.
        ShardingTestData.reset();
    }

    /** The user picks fields in the field chooser the form opened, by their row numbers, and confirms. */
    private static void chooseFields(FormView form, String... fields) {
        // The chooser is the form that the preceding field click opened. Rows are matched on their
        // fieldnumber value, not on their position, so a name with no row clicks nothing and a
        // name found on two rows clicks both.
        FormView chooser = form.openShownForm();
        List<DynamicObject> rows = chooser.getModel().getEntryEntity("entryentity");
        for (String field : fields) {
            for (int i = 0; i < rows.size(); i++) {
                if (field.equals(rows.get(i).getString("fieldnumber"))) {
                    chooser.<EntryGrid>getControl("entryentity").rowClick(i);
                }
            }
        }
        // Clicks are made in argument order, because the outer loop walks the names. Confirming
        // then hands the clicked fields back to the parent form.
        chooser.<Control>getControl("btnok").click();
    }

    @Test
    void configTemplateIsFilledFromItsEntitySavedAndClosed() {
        FormView list = FormHost.openList("bos_cbs_shard_config_tpl");
        list.invokeOperation("new");
        FormView form = list.openShownForm();
        // Picking the entity also fills number with the same value, as the next assertion checks.
        form.getModel().setValue("entitynumber", ShardingTestData.BILL);
        assertEquals(ShardingTestData.BILL, form.getModel().getValue("number"));
        // a strategy name typed in before any strategy is picked
        form.getModel().setValue("strategyzh_cn", "按月分片");
        // When a strategy name has been typed but no strategy has been picked, strategy parameters
        // are required. After DateDayStrategy is picked below, they no longer are.
        assertTrue(form.<FieldEdit>getControl("strategyparams").isMustInput());
        // Opens the field chooser, which chooseFields then takes from the form's shown forms.
        form.<Control>getControl("shardingfields").click();
        chooseFields(form, "bizdate", "org");
        assertEquals("bizdate,org", form.getModel().getValue("shardingfields"));
        form.<Control>getControl("strategyzh_cn").click();
        FormView picker = form.openShownForm();
        // The picker returns both the strategy key and its display name as the user's choice.
        // Closing the picker gives control back to the template form.
        picker.returnDataToParent(ShardingTestData.map("strategy", "DateDayStrategy", "strategyzh_cn", "按日分片"));
        picker.close();
        assertFalse(form.<FieldEdit>getControl("strategyparams").isMustInput());

        // A successful save closes the form and reports success on the list that opened it, not on
        // the form.
        assertTrue(form.invokeOperation("save").isSuccess());
        assertTrue(form.isClosed());
        assertEquals(List.of("保存成功。"), list.getMessages("success"));
        DynamicObject saved = QueryServiceHelper.queryOne("bos_cbs_shard_config_tpl", "number, strategy, updatetime", null);
        assertEquals("DateDayStrategy", saved.getString("strategy"));
        // updatetime was never set on the form, so a non-null value shows that save stamps it.
        assertNotNull(saved.get("updatetime"));

        // A second template for the same entity is refused as soon as the entity is picked, and
        // the entity field is cleared again.
        list.invokeOperation("new");
        form = list.openShownForm();
        form.getModel().setValue("entitynumber", ShardingTestData.BILL);
        assertEquals(List.of("单据cbs_test_shardbill已存在分片配置模板。"), form.getMessages("message"));
        assertNull(form.getModel().getValue("entitynumber"));
    }

    @Test
    void archiveTemplateTakesOneDateFieldOfItsEntity() {
        FormView list = FormHost.openList("bos_cbs_shard_archi_tpl");
        assertTrue(list.isClosed());
        list.invokeOperation("new");
        FormView form = list.openShownForm();
        // Clicking the field chooser before any entity is picked shows a message instead of a
        // chooser.
        form.<Control>getControl("shardingfields").click();
        assertEquals(List.of("请先选择水平分库表单。"), form.getMessages("message"));

        form.getModel().setValue("entitynumber", ShardingTestData.BILL);
        form.<Control>getControl("shardingfields").click();
        // Takes the chooser only if the click actually opened one.
        FormView chooser = form.getShownForms().isEmpty() ? null : form.openShownForm();
        // The rows are sorted before comparing, so only the set of offered fields counts. That set
        // is bizdate and period, and not org, which the table-sharding chooser did accept.
        assertEquals(List.of("bizdate", "period"), chooser.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("fieldnumber")).sorted().collect(java.util.stream.Collectors.toList()));
        chooser.close();
        form.<Control>getControl("shardingfields").click();
        // Both bizdate and period are clicked, but the stored value keeps only the last one,
        // period, because this chooser holds a single field.
        chooseFields(form, "bizdate", "period");
        assertEquals("period", form.getModel().getValue("shardingfields"));

        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(List.of("保存成功。"), list.getMessages("success"));
        list.invokeOperation("new");
        form = list.openShownForm();
        // A second template for the same entity is refused when the entity is picked, with a
        // message of its own wording.
        form.getModel().setValue("entitynumber", ShardingTestData.BILL);
        assertEquals(List.of("cbs_test_shardbill已存在分库配置模板。"), form.getMessages("message"));
    }
}
