/*
 * Tests of the entity sync config's edit form, opened and used as its user does.
 */
package kd.bos.cbs.plugin.entitysync.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * Drives the entity sync config's edit form through FormHost as its user would, on data emptied by
 * SyncTestData.reset: each test opens the bill, sets fields on its model and checks the route
 * combo, the table entry rows and the tips it shows.
 */
class EntitySyncConfigEditPluginTest {

    @BeforeEach
    void setUp() {
        SyncTestData.reset();
    }

    /**
     * Reads the table name of each entry row in entry order, so the assertions also check the
     * order the form fills rows in.
     */
    private static List<String> tables(FormView view) {
        return view.getModel().getEntryEntity("tableentry").stream().map(r -> r.getString("table"))
            .collect(Collectors.toList());
    }

    @Test
    void reopenedConfigAndPickedEntityFillRoutesAndTables() {
        DynamicObject saved = SyncTestData.config("cbs_test_order", "fi", null);
        SyncTestData.operate("save", saved);
        FormView view = FormHost.openBill("cbs_entitysync_config", saved.getPkValue());
        assertEquals(List.of("fi", "scm"), SyncTestData.routes(view, "targetroute"));
        assertEquals(List.of("t_test_order", "t_test_order_e"), tables(view));

        // Picking another entity replaces the source route and the table rows, and the seq check
        // shows the new rows are numbered from 1 again.
        view.getModel().setValue("entitynumber", "bos_user");
        assertEquals("sys", view.getModel().getValue("sourceroute"));
        assertEquals(List.of("t_sec_user", "t_sec_user_l"), tables(view));
        assertEquals(List.of(1, 2), view.getModel().getEntryEntity("tableentry").stream().map(r -> r.get("seq"))
            .collect(Collectors.toList()));
        // The main table type narrows the entry to the entity's main table, so t_sec_user_l drops
        // out.
        view.getModel().setValue("tabletype", "main");
        assertEquals(List.of("t_sec_user"), tables(view));
    }

    @Test
    void saveOfEntityWithoutTablesIsRefused() {
        FormView view = FormHost.openBill("cbs_entitysync_config", null);
        view.getModel().setValue("entitynumber", "cbs_test_noalias");
        assertEquals(List.of("sys", "scm"), SyncTestData.routes(view, "targetroute"));
        // A refused save returns null, and the key staying 0 shows nothing was stored.
        assertNull(view.invokeOperation("save"));
        assertEquals(List.of("该实体没有数据库表，无法进行同步。"), view.getMessages("tip"));
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
    }
}
