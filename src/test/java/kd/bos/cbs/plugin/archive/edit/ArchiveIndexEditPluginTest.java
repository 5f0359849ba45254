/*
 * Tests of the archive index form: the entity pick without duplicates, the field chooser, the
 * fields locked once the index table exists, and the save guard.
 */
package kd.bos.cbs.plugin.archive.edit;

import static kd.bos.cbs.plugin.archive.ArchiveTestData.BILL;
import static kd.bos.cbs.plugin.archive.ArchiveTestData.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveIndexEditPluginTest {

    /**
     * Drops the index table that the lock test creates on the fi route, so each test starts
     * without it; "if exists" keeps the drop harmless when a test made none.
     */
    @AfterEach
    void tearDown() {
        DB.execute(DBRoute.of("fi"), "drop table if exists t_archi_test_bill_apk");
    }

    /**
     * Opens the entitynumber F7 list, selects every row whose primary key equals the given entity
     * number, and returns the selection to the form; rows are matched by key because the entity
     * object's key is its number, as the loadSingle calls with BILL show.
     */
    private static void pick(FormView view, String entity) {
        view.<BasedataEdit>getControl("entitynumber").showF7(-1);
        ListView f7 = (ListView) view.openShownForm();
        BillList list = f7.getBillList();
        for (int i = 0; i < list.getRows().size(); i++) {
            if (entity.equals(list.getRows().get(i).getPkValue())) {
                list.selectRows(i);
            }
        }
        f7.returnDataToParent(list.getSelectedRows());
        f7.close();
    }

    @Test
    void entityIsPickedOnceAndItsFieldsChosen() {
        // An index already saved for BILL makes picking BILL a duplicate, so the value stays null
        // and the duplicate tip is shown, while LOG is then accepted.
        ArchiveTestData.save("bos_cbs_archi_index", "entitynumber",
            BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        FormView view = FormHost.openBill("bos_cbs_archi_index", null);
        // Clicking the field chooser before any entity is picked opens no dialog and only shows
        // the select-the-bill-first tip, which is why it is first in the tip list.
        view.<Control>getControl("indicesfields").click();
        pick(view, BILL);
        assertNull(view.getModel().getValue("entitynumber"));
        pick(view, LOG);
        assertEquals(LOG, ((DynamicObject) view.getModel().getValue("entitynumber")).getPkValue());

        view.<Control>getControl("indicesfields").click();
        // The chooser is shown form 2 because the two F7 lists opened by pick take places 0 and 1,
        // and the earlier click opened nothing; ismulti "true" makes it a multiple choice.
        assertEquals("归档索引", view.getShownForms().get(2).getCaption());
        assertEquals("true", view.getShownForms().get(2).getCustomParam("ismulti"));
        FormView fields = view.openShownForm();
        // The chosen fields come back as one comma-separated string and are stored unchanged in
        // indicesfields.
        fields.returnDataToParent("opdate,opname");
        fields.close();
        assertEquals("opdate,opname", view.getModel().getValue("indicesfields"));
        assertEquals(List.of("请先选择归档单据。", "单据[archi_test_bill]已存在归档索引，请不要重复添加。"), view.getMessages("tip"));

        assertTrue(view.invokeOperation("save").isSuccess());
        view = FormHost.openBill("bos_cbs_archi_index", null);
        // A new index with no entity is not saved: invokeOperation returns null and the
        // wrong-entity message is shown.
        assertNull(view.invokeOperation("save"));
        assertEquals(List.of("请选择正确的实体。"), view.getMessages("message"));
    }

    @Test
    void fieldsAreLockedOnceTheIndexTableExists() {
        Object id = ArchiveTestData.save("bos_cbs_archi_index", "entitynumber",
            BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject")).getPkValue();
        FormView view = FormHost.openBill("bos_cbs_archi_index", id);
        // Before the index table exists the form sets no enable state on indicesfields, so
        // getEnable gives null rather than true.
        assertNull(view.getEnable("indicesfields"));
        // Once the index table named after the indexed entity exists, reopening the index locks
        // indicesfields and hides baritemap.
        DB.execute(DBRoute.of("fi"), "create table t_archi_test_bill_apk (fid bigint)");
        view = FormHost.openBill("bos_cbs_archi_index", id);
        assertEquals(Boolean.FALSE, view.getEnable("indicesfields"));
        assertEquals(Boolean.FALSE, view.getVisible("baritemap"));
    }
}
