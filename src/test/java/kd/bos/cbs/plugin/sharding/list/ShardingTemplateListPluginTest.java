/*
 * Tests of the table-sharding and database-sharding template lists (bos_cbs_shard_config_tpl,
 * bos_cbs_shard_archi_tpl). The database-sharding list checks the CBS_ARCHIVE licence, which is
 * refused here; its other jobs are tried on the refused list.
 */
package kd.bos.cbs.plugin.sharding.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ShardingTemplateListPluginTest {

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
    }

    /**
     * Reads the first URL the list opened, which is a file URI, as the exported SQL text. Later
     * exports add further URLs instead of replacing this one.
     */
    private static String exported(FormView list) throws IOException {
        return Files.readString(Path.of(URI.create(list.getOpenedUrls().get(0))));
    }

    @Test
    void configTemplatesShowLocalNamesAndExportAsSql() throws IOException {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_config_tpl");
        template.set("number", ShardingTestData.BILL);
        template.set("entitynumber", ShardingTestData.BILL);
        template.set("shardingfields", "bizdate");
        template.set("strategy", "DateYearStrategy");
        template.set("strategyzh_cn", "按年分片");
        template.set("strategyparams", "pattern=yyyy\n");
        // Uses a fixed epoch timestamp. The export writes it as a {ts'...'} literal, of which only
        // the prefix is checked.
        template.set("updatetime", new Date(0));
        template = ShardingTestData.save(template);
        ListView list = FormHost.openList("bos_cbs_shard_config_tpl");
        assertNull(list.getEnable("bar_new"));
        assertEquals("按年分片", list.getBillList().getRows().get(0).getString("strategyzh_cn"));

        list.getBillList().selectRows(0);
        // Exports the selected template as SQL: a DELETE by FID followed by an INSERT of its
        // column values.
        list.<Control>getControl("toolbarap").itemClick("bar_gen_sql");
        String sql = exported(list);
        assertTrue(sql.contains("DELETE FROM T_CBS_SHARD_CONFIG_TPL WHERE FID=" + template.getPkValue() + ";\r\n"));
        // The trailing newline of strategyparams is dropped in the export, leaving pattern=yyyy.
        assertTrue(sql.contains("VALUES(" + template.getPkValue() + ", 'cbs_test_shardbill', 'cbs_test_shardbill', "
            + "'bizdate', '按年分片', 'pattern=yyyy', 'DateYearStrategy', {ts'"));
        assertEquals(List.of("导出成功。"), list.getMessages("message"));

        // Apostrophes in name and in strategyparams check the quoting. Each ' is doubled, so
        // 'yyyy' becomes ''yyyy'' and Bill's becomes Bill''s.
        template.set("name", "Bill's");
        template.set("strategyparams", "pattern='yyyy'");
        ShardingTestData.save(template);
        list.<Control>getControl("toolbarap").itemClick("bar_gen_sql");
        // This is the second export, so its file is the second opened URL.
        sql = Files.readString(Path.of(URI.create(list.getOpenedUrls().get(1))));
        assertTrue(sql.contains("'pattern=''yyyy''', 'DateYearStrategy'"));
        // name is the last value of the INSERT, and the exported text ends with two CRLFs.
        assertTrue(sql.endsWith("'Bill''s');\r\n\r\n"));
    }

    @Test
    void archiveTemplatesAreRefusedWithoutTheLicenceAndExportBehindIt() throws IOException {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_archi_tpl");
        template.set("number", ShardingTestData.BILL);
        template.set("entitynumber", ShardingTestData.BILL);
        template.set("shardingfields", "bizdate");
        // No updatetime is set, so it is exported as NULL. threshold goes out as a bare 10, and
        // FISOEM as 0.
        template.set("threshold", 10);
        template = ShardingTestData.save(template);
        ListView list = FormHost.openList("bos_cbs_shard_archi_tpl");
        assertTrue(list.isClosed());
        assertEquals("没有CBS_ARCHIVE分组的许可。", list.getCancelMessage());
        // The list was cancelled, so its rows are loaded by hand before selecting and exporting.
        list.getBillList().load();
        list.getBillList().selectRows(0);
        list.<Control>getControl("toolbarap").itemClick("bar_gen_sql");
        assertTrue(exported(list).contains("INSERT INTO T_CBS_SHARD_ARCHI_TPL (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, "
            + "FUPDATETIME, FTHRESHOLD, FISOEM) VALUES(" + template.getPkValue()
            + ", 'cbs_test_shardbill', 'cbs_test_shardbill', 'bizdate', NULL, 10, 0);"));
    }
}
