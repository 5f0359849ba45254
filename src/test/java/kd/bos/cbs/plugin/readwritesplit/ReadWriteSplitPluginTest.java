/*
 * Tests of the read/write split config's bill form, opened and used as its user does: the scene
 * and entity fields, and the entity picker's filter per scene.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Each test starts from RwSplitTestData.reset and opens a new config bill, then sets fields as a
 * user would and checks the values, visibility, enabled state and pickers that follow.
 */
class ReadWriteSplitPluginTest {

    @BeforeEach
    void setUp() {
        RwSplitTestData.reset();
    }

    /**
     * Opens a new config bill in ADDNEW state and passes the group as a custom parameter. A null
     * group opens the bill without one.
     */
    private static FormView openNew(String group) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(RwSplitTestData.CONFIG);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("group", group);
        return FormHost.open(parameter, null);
    }

    @Test
    void sceneAndEntityFillTheConfig() {
        FormView view = openNew("ap");
        IDataModel model = view.getModel();
        // Before a scene is chosen, the entity field stays hidden.
        assertFalse(view.getVisible("entity_no"));
        // The group passed at open time is copied into the group field.
        assertEquals("ap", model.getValue("group"));

        // The custom scene shows the free billno field and hides the entity picker.
        model.setValue("scenes", "custom");
        assertTrue(view.getVisible("billno"));
        assertFalse(view.getVisible("entity_no"));
        model.setValue("billno", "my_query");
        // Switching to billlist hides billno and clears the value typed under custom.
        model.setValue("scenes", "billlist");
        assertFalse(view.getVisible("billno"));
        assertTrue(view.getVisible("entity_no"));
        assertNull(model.getValue("billno"));

        // Picking the entity sets billno to its id gl_voucher, not to its number GL_Voucher, sets
        // the name to the entity's name, and replaces the group ap with the entity's app gl.
        model.setValue("entity_no", "gl_voucher");
        assertEquals("gl_voucher", model.getValue("billno"));
        assertEquals("GL_Voucher 名称", model.getValue("name").toString());
        assertEquals("gl", model.getValue("group"));
        // The group is locked while an entity is chosen.
        assertFalse(view.getEnable("group"));
        // Switching to report clears the entity and unlocks the group again.
        model.setValue("scenes", "report");
        assertNull(model.getValue("entity_no"));
        assertTrue(view.getEnable("group"));
    }

    @Test
    void entityPickerIsFilteredByScene() {
        // No group is passed, so the group does not limit the picker.
        FormView view = openNew(null);
        // Each case pairs a scene with the expected pks in the picker. No scene shows all four
        // entities. billlist and openapi show the bill and the base data. report shows only the
        // report. gl_wizard, a dynamic form, appears only when no scene is set.
        Object[][] cases = {{null, Set.of("gl_voucher", "bd_account", "ap_report", "gl_wizard")},
            {"billlist", Set.of("gl_voucher", "bd_account")}, {"openapi", Set.of("gl_voucher", "bd_account")},
            {"report", Set.of("ap_report")}};
        for (Object[] c : cases) {
            view.getModel().setValue("scenes", c[0]);
            // showF7 opens the picker as a shown form, which openShownForm then returns as a list.
            view.<BasedataEdit>getControl("entity_no").showF7(0);
            ListView picker = (ListView) view.openShownForm();
            assertEquals(c[1], picker.getBillList().getRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toSet()), String.valueOf(c[0]));
        }
        // For the custom scene no picker is opened, and a tip lists the supported object kinds.
        view.getModel().setValue("scenes", "custom");
        assertNull(view.<BasedataEdit>getControl("entity_no").showF7(0));
        assertEquals(List.of("读写分离配置目前仅支持对：单据，基础资料，报表 进行配置。"), view.getMessages("tip"));
    }
}
