/*
 * Tests of the entity sync config's edit form and list, opened and used the way the host does.
 */
package kd.bos.cbs.plugin.entitysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EntitySyncFormTest {

    @BeforeEach
    void setUp() {
        DeleteServiceHelper.delete("cbs_entitysync_config", null);
        saveEntityObject("bos_user", "用户");
        saveEntityObject("cbs_test_noalias", "无表实体");
    }

    static void saveEntityObject(String number, String name) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", number);
        entity.set("number", number);
        entity.set("name", new LocaleString(name));
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

    private static List<String> comboValues(FormView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList());
    }

    private static List<String> tables(FormView view) {
        return view.getModel().getEntryEntity("tableentry").stream().map(r -> r.getString("table"))
            .collect(Collectors.toList());
    }

    @Test
    void editFormFillsRoutesAndTablesAndRefusesSaveWithoutTables() {
        FormView view = FormHost.openBill("cbs_entitysync_config", null);
        view.getModel().setValue("entitynumber", "bos_user");
        assertEquals(List.of("fi", "scm"), comboValues(view, "targetroute"));
        assertEquals("sys", view.getModel().getValue("sourceroute"));
        assertEquals(List.of("t_sec_user", "t_sec_user_l"), tables(view));
        view.getModel().setValue("tabletype", "main");
        assertEquals(List.of("t_sec_user"), tables(view));

        view.getModel().setValue("entitynumber", "cbs_test_noalias");
        assertEquals(List.of(), tables(view));
        assertEquals(null, view.invokeOperation("save"));
        assertEquals(List.of("该实体没有数据库表，无法进行同步。"), view.getMessages("tip"));
        assertFalse(view.getModel().getDataEntity().getPkValue() != null);
        assertTrue(view.getModel().getDataChanged());
    }
}
