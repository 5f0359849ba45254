/*
 * Tests of the condition dialog: the fields its filter grid offers, the stored filter it shows,
 * and the custom plug-in class it checks before returning it to the rule form.
 */
package kd.bos.cbs.plugin.archive.edit;

import static kd.bos.cbs.plugin.archive.ArchiveTestData.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * The extension resets stores and settings around each test.
 */
@ExtendWith(ArchiveTestData.class)
class ArchiveConditionEditPluginTest {

    /** A custom archive plug-in that a rule may name. */
    public static class DemoArchivePlugin extends ArchivePlugin {
    }

    /**
     * Clicks the rule's condition field and opens the form that the click put on the shown list;
     * the rule must already have an entity and a condition type.
     */
    private static FormView dialogOf(FormView rule) {
        rule.<Control>getControl("conditiondesc").click();
        return rule.openShownForm();
    }

    @Test
    void filterGridOffersTheEntityFieldsAndShowsTheStoredFilter() {
        FormView rule = FormHost.openBill("bos_cbs_archi_config", null);
        rule.getModel().setValue("entitynumber", BILL);
        rule.getModel().setValue("filtertype", "bill");
        FormView dialog = dialogOf(rule);
        FilterGrid grid = dialog.getControl("filtergridap");
        // The grid offers the bill's own fields plus the number fields of its material and creator
        // references; its first row defaults to "between", and the custom panel stays hidden for
        // type "bill".
        assertEquals(List.of("billno", "bizdate", "material.number", "creator.number"), grid.getFilterFieldKeys());
        assertEquals("between", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getCompareType());
        assertEquals(Boolean.FALSE, dialog.getVisible("flexcustom"));

        // A stored condition under the "bill" key is loaded back into the grid when the dialog
        // opens again, so the first row shows the billno field instead of the default one.
        rule.getModel().setValue("condition", ArchiveTestData.condition("bill", "billno", "like", "A"));
        dialog = dialogOf(rule);
        grid = dialog.getControl("filtergridap");
        assertEquals("billno", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
    }

    @Test
    void customPluginClassMustBeAnArchivePlugin() {
        FormView rule = FormHost.openBill("bos_cbs_archi_config", null);
        rule.getModel().setValue("entitynumber", BILL);
        rule.getModel().setValue("filtertype", "custom");
        // Under the custom type, the stored value under the "custom" key is shown as the plug-in
        // class, and the custom panel becomes visible.
        rule.getModel().setValue("condition", "{\"custom\":\"no.such.Plugin\"}");
        FormView dialog = dialogOf(rule);
        assertEquals(Boolean.TRUE, dialog.getVisible("flexcustom"));
        assertEquals("no.such.Plugin", dialog.getModel().getValue("archiveplugin"));
        // An unknown class name and a class that does not extend ArchivePlugin are each refused
        // with their own tip, and the dialog stays open.
        dialog.<Control>getControl("btn_ok").click();
        dialog.getModel().setValue("archiveplugin", String.class.getName());
        dialog.<Control>getControl("btn_ok").click();
        assertEquals(List.of("未找到插件类：no.such.Plugin", "java.lang.String需要实现ArchivePlugin类"), dialog.getMessages("tip"));
        assertFalse(dialog.isClosed());

        // A real ArchivePlugin subclass closes the dialog and writes back a "customClass:"
        // description and the JSON {"custom": className}.
        dialog.getModel().setValue("archiveplugin", DemoArchivePlugin.class.getName());
        dialog.<Control>getControl("btn_ok").click();
        assertTrue(dialog.isClosed());
        assertEquals("customClass:" + DemoArchivePlugin.class.getName(), rule.getModel().getValue("conditiondesc"));
        assertEquals("{\"custom\":\"" + DemoArchivePlugin.class.getName() + "\"}", rule.getModel().getValue("condition"));
    }
}
