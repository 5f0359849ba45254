/*
 * Tests of the archive batch list: the licence refusal, and behind it the reverse page and the
 * entity's own list opened from a batch, and the column sync of its archive tables.
 */
package kd.bos.cbs.plugin.archive.list;

import static kd.bos.cbs.plugin.archive.ArchiveTestData.BILL;
import static kd.bos.cbs.plugin.archive.ArchiveTestData.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.archive.ArchiveTestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@ExtendWith(ArchiveTestData.class)
class ArchiveEntityRecordListPluginTest {

    /**
     * FI is the source route and ARCHIVE the route named fi_arc. tearDown drops the test tables on
     * both.
     */
    private static final DBRoute FI = DBRoute.of("fi");
    private static final DBRoute ARCHIVE = DBRoute.of("fi_arc");

    private ListView list;

    @BeforeEach
    void setUp() {
        // The bill is archived to route fi_arc in a database with count 5, and the log to log_arc
        // of type es with count 2. The list is expected to show them as rows 0 and 1.
        ArchiveTestData.save("bos_cbs_archi_entity", "entitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"),
            "archiveroute", "fi_arc", "database_type", "db", "archivecount", 5);
        ArchiveTestData.save("bos_cbs_archi_entity", "entitynumber", BusinessDataServiceHelper.loadSingle(LOG, "bos_entityobject"),
            "archiveroute", "log_arc", "database_type", "es", "archivecount", 2);
        // The list is opened before archive.enable, so the view is expected closed, but its bill
        // list is loaded so the tests can click rows.
        list = FormHost.openList("bos_cbs_archi_entity");
        list.getBillList().load();
    }

    @AfterEach
    void tearDown() {
        // Each source table t_x has its archive counterpart t_x_a, so both are dropped after every
        // test, whether or not that test created them.
        for (String table : new String[] {"t_archi_test_bill", "t_archi_test_bill_e"}) {
            DB.execute(FI, "drop table if exists " + table);
            DB.execute(ARCHIVE, "drop table if exists " + table + "_a");
        }
    }

    @Test
    void batchOpensTheReversePageAndTheEntityList() {
        assertTrue(list.isClosed());
        BillList rows = list.getBillList();
        // The first click on the bill's count comes before archive.enable and gives the
        // not-enabled tip. The second opens the reverse page.
        rows.hyperLinkClick("archivecount", 0);
        ArchiveTestData.set("archive.enable", "true");
        rows.hyperLinkClick("archivecount", 0);
        // Of the two clicks on the log row, one is expected to open a list of LOG and the other to
        // end in the tip that LOG has no designed list. Only two forms are shown in all.
        rows.hyperLinkClick("archivecount", 1);
        rows.hyperLinkClick("entitynumber_name", 1);
        assertEquals(List.of("归档功能未启用。", "archi_test_log表单没有设计列表。"), list.getMessages("tip"));
        FormShowParameter reverse = list.getShownForms().get(0);
        assertEquals("bos_cbs_archi_reverse", reverse.getFormId());
        // The reverse page receives the source route, the archive route and the entity number.
        // Opening it with the list as parent checks that the entity number reaches the shown form.
        assertEquals("fi", reverse.getCustomParam("route"));
        assertEquals("fi_arc", reverse.getCustomParam("archiveRoute"));
        assertEquals(BILL, reverse.getCustomParam("entityNumber"));
        assertEquals(BILL, FormHost.open(reverse, list).getFormShowParameter().getCustomParam("entityNumber"));
        assertEquals(LOG, ((ListShowParameter) list.getShownForms().get(1)).getBillFormId());
        assertEquals(2, list.getShownForms().size());
    }

    @Test
    void columnSyncAddsTheColumnsThatTheArchiveTablesLack() {
        ArchiveTestData.set("archive.enable", "true");
        // The value pairs route fi_arc with the suffix _a that the archive tables created below
        // carry.
        ArchiveTestData.set("archive.logic.fi_arc", "fi_arc,_a");
        // The source tables carry fbillno and fqty, which the archive tables lack. fqty sits in
        // both header and entry, so the success message lists it twice.
        DB.execute(FI, "create table t_archi_test_bill (fid bigint, fbillno varchar(50), fqty decimal(10,2))");
        DB.execute(FI, "create table t_archi_test_bill_e (fentryid bigint, fqty int)");
        DB.execute(ARCHIVE, "create table t_archi_test_bill_a (fid bigint)");
        DB.execute(ARCHIVE, "create table t_archi_test_bill_e_a (fentryid bigint)");
        // With no row selected, column sync still reports success and adds no success message;
        // only the run on row 0 does.
        assertTrue(list.invokeOperation("column_sync").isSuccess());
        list.getBillList().selectRows(0);
        list.invokeOperation("column_sync");
        assertEquals(List.of("字段更新成功。更新的字段： [\"fbillno\",\"fqty\",\"fqty\"]"), list.getMessages("success"));
        // The row mapper returns true on any result, so this only fails if selecting the new
        // columns throws.
        assertEquals(Boolean.TRUE, DB.<Boolean>query(ARCHIVE, "select fbillno, fqty from t_archi_test_bill_a", rs -> true));

        // Row 1 is the es-type log record, which column sync refuses because it is not a database
        // table.
        list.getBillList().selectRows(1);
        list.invokeOperation("column_sync");
        assertEquals(List.of("不支持对非数据库类型的表进行更新。"), list.getMessages("tip"));
    }
}
