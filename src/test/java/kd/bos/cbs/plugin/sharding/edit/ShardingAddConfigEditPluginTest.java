/*
 * Tests of the dialogs that add a table-sharding config (bos_cbs_add_config) and a
 * database-sharding config (bos_cbs_add_archi_config), used as their user does.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each test starts from ShardingTestData.reset, so the config stores, the operation log and the
 * sharding lock are empty and xdb.enable is cleared. tearDown clears xdb.enable and es.log.enable
 * again because system properties are JVM-wide and would otherwise leak into the next test.
 */
class ShardingAddConfigEditPluginTest {

    @BeforeEach
    void setUp() {
        ShardingTestData.reset();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("xdb.enable");
        System.clearProperty("es.log.enable");
    }

    /** The user picks the entity in the dialog; answers the message shown, if any. */
    private static String pick(FormView dialog, String entity) {
        // The message count is taken before the value is set, so pick answers only a message
        // raised by this pick and not one left by an earlier pick on the same dialog. When no new
        // message appears it answers null, which the tests read as the entity being accepted.
        int shown = dialog.getMessages("message").size();
        dialog.getModel().setValue("entitynumber", entity);
        List<String> messages = dialog.getMessages("message");
        return messages.size() > shown ? messages.get(messages.size() - 1) : null;
    }

    @Test
    void addedConfigIsCreatedFromItsTemplateOpenedAndLogged() {
        // The template's strategyparams is a JSON object that wraps the raw parameters under its
        // own strategyparams key. The config built from it is expected to hold only
        // "pattern=yyyy", so the dialog copies the inner value, not the JSON.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_config_tpl");
        template.set("entitynumber", ShardingTestData.BILL);
        template.set("shardingfields", "bizdate");
        template.set("strategy", "DateYearStrategy");
        template.set("strategyzh_cn", "按年分片");
        template.set("strategyparams", "{\"strategyparams\":\"pattern=yyyy\"}");
        ShardingTestData.save(template);
        ListView list = FormHost.openList("bos_cbs_shard_config");
        // tb_new on the config list does not open a bill directly; it opens the add dialog as a
        // shown form.
        list.invokeOperation("tb_new");
        FormView dialog = list.openShownForm();
        assertNull(pick(dialog, ShardingTestData.BILL));
        // One confirm click should create the config, show it as a bill and write exactly one
        // operation-log entry.
        dialog.<Control>getControl("btn_ensure").click();

        // queryOne without a filter is unambiguous only because reset emptied the store, so the
        // single row is the config just created.
        DynamicObject config = QueryServiceHelper.queryOne("bos_cbs_shard_config",
            "id, number, configstatus, strategy, strategyparams", null);
        assertEquals(ShardingTestData.BILL, config.getString("number"));
        assertEquals("0", config.getString("configstatus"));
        assertEquals("pattern=yyyy", config.getString("strategyparams"));
        // The bill shown from the dialog must be opened on the new config's primary key.
        BillShowParameter shown = (BillShowParameter) dialog.getShownForms().get(0);
        assertEquals(config.get("id"), shown.getPkId());
        assertEquals(List.of("编号：cbs_test_shardbill，新增分片配置成功。"), ShardingTestData.operationLog());

        // Closing the shown bill also closes the dialog, and the list then holds that one config.
        dialog.openShownForm().close();
        assertTrue(dialog.isClosed());
        assertEquals(1, list.getBillList().getRows().size());
        // A fresh dialog refuses the same entity once its config exists.
        assertEquals("已存在分片配置：cbs_test_shardbill", pick(FormHost.openForm("bos_cbs_add_config"), ShardingTestData.BILL));
    }

    @Test
    void entitiesThatCannotBeShardedAreRefused() {
        FormView dialog = FormHost.openForm("bos_cbs_add_config");
        // After each refusal the entity field is set back to null, which lets one dialog be reused
        // for every refused case.
        assertEquals("该单据未配置表名。", pick(dialog, "cbs_test_noalias"));
        assertNull(dialog.getModel().getValue("entitynumber"));
        // bos_cbs_shard_task is one of the sharding forms (reset stores its entity object), and
        // the dialog refuses to shard such forms.
        assertEquals("分片相关表单不可分片：bos_cbs_shard_task", pick(dialog, "bos_cbs_shard_task"));
        assertNull(dialog.getModel().getValue("entitynumber"));

        // es.log.enable must be set before the pick, because the log entity is refused only while
        // ES storage is on.
        System.setProperty("es.log.enable", "true");
        assertEquals("当前日志表单已开启ES存储，不可进行分表配置：cbs_test_shardlog", pick(dialog, ShardingTestData.LOG));
        assertNull(dialog.getModel().getValue("entitynumber"));

        // With xdb.enable on, a config of cbs_test_shardsame blocks the bill, and the refusal
        // names t_test_shardbill, the table the two entities share.
        System.setProperty("xdb.enable", "true");
        ShardingTestData.config("cbs_test_shardsame", "1", "DateYearStrategy", "bizdate", null);
        assertEquals("已存在同表分片配置：t_test_shardbill", pick(dialog, ShardingTestData.BILL));
        assertNull(dialog.getModel().getValue("entitynumber"));
        // With the entity field emptied, the confirm operation answers null instead of a result.
        assertNull(dialog.invokeOperation("btn_ensure"));
    }

    @Test
    void addedArchiveConfigIsCreatedForAnEnabledDateShardedEntity() {
        FormView dialog = FormHost.openForm("bos_cbs_add_archi_config");
        assertEquals("编号：cbs_test_shardbill，当前不是分片启用状态，请在分表配置页面查看配置状态。",
            pick(dialog, ShardingTestData.BILL));
        DynamicObject config = ShardingTestData.config(ShardingTestData.BILL, "1", "HashModStrategy", "billno", null);
        assertEquals("缺少日期类型或财务期间的分片属性,无法进行水平分库配置。", pick(dialog, ShardingTestData.BILL));
        config.set("shardingfields", "period");
        ShardingTestData.save(config);
        assertEquals("财务期间分片属性只允许映射策略支持水平分库。", pick(dialog, ShardingTestData.BILL));
        config.set("strategy", "custom_strategy");
        config.set("shardingfields", "bizdate");
        ShardingTestData.save(config);
        assertEquals("所选分片策略不支持分库配置：自定义策略。", pick(dialog, ShardingTestData.BILL));

        config.set("strategy", "DateYearStrategy");
        ShardingTestData.save(config);
        assertNull(pick(dialog, ShardingTestData.BILL));
        dialog.<Control>getControl("btn_ensure").click();
        DynamicObject archi = QueryServiceHelper.queryOne("bos_cbs_shard_archi", "id, configid, status",
            new QFilter("entitynumber", "=", ShardingTestData.BILL).toArray());
        assertEquals(config.getPkValue(), archi.get("configid"));
        assertEquals("0", archi.getString("status"));
        Map<String, Object> info = dialog.getShownForms().get(0).getCustomParam("shardEntityInfoMap");
        assertEquals("true", info.get("shardArchiTask"));
        assertEquals("bizdate", info.get("shardingfields"));
        assertEquals(List.of("编号：cbs_test_shardbill，新增分库配置成功。"), ShardingTestData.operationLog());
        dialog.<Control>getControl("btn_ensure").click();
        assertEquals(1, QueryServiceHelper.query("bos_cbs_shard_archi", "id", null).size());
        assertEquals("已存在分库配置：cbs_test_shardbill。", dialog.getMessages("message").get(4));
        assertEquals(1, ShardingTestData.operationLog().size());
        assertEquals("已存在分库配置：cbs_test_shardbill。", pick(FormHost.openForm("bos_cbs_add_archi_config"),
            ShardingTestData.BILL));
    }
}
