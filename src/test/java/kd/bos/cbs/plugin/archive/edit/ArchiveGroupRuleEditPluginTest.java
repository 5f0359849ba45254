/*
 * Tests of the archive group rule form: saving closes it with the rule completed, and a number in
 * use is refused.
 */
package kd.bos.cbs.plugin.archive.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveGroupRuleEditPluginTest {

    @Test
    void savedRuleIsCompletedAndItsNumberCannotBeUsedAgain() {
        // Opening with a null primary key starts a new rule; saving must both succeed and close
        // the form, and the one stored rule then has status C.
        FormView view = FormHost.openBill("bos_cbs_archi_group_rule", null);
        view.getModel().setValue("number", "G1");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.isClosed());
        assertEquals("C", BusinessDataServiceHelper.load("bos_cbs_archi_group_rule", "status", null)[0].getString("status"));
        // The saved rule is reopened by its key and its own number is set back after G2 is tried,
        // so the number check has to skip the current record or this would be refused.
        view = FormHost.openBill("bos_cbs_archi_group_rule", view.getModel().getDataEntity().getPkValue());
        view.getModel().setValue("number", "G2");
        view.getModel().setValue("number", "G1");
        assertEquals("G1", view.getModel().getValue("number"));

        // A new rule given a number already in use is refused: the field is cleared to null and
        // the number-in-use message is shown once.
        view = FormHost.openBill("bos_cbs_archi_group_rule", null);
        view.getModel().setValue("number", "G1");
        assertNull(view.getModel().getValue("number"));
        assertEquals(List.of("编码[G1]已存在，请不要重复添加。"), view.getMessages("message"));
        // Cancel closes the form without saving the refused rule.
        view.<Button>getControl("btn_cancel").click();
        assertTrue(view.isClosed());
    }
}
