/*
 * Tests of the save operation of entity sync configs: its validator, the defaults it fills, the
 * companion configs of an OpenAPI config, the routes it registers and the sync it starts.
 */
package kd.bos.cbs.plugin.entitysync.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test starts from SyncTestData.reset, saves configs either through SyncTestData.operate or
 * through the bill form that FormHost opens, and then checks the stored configs and the service
 * requests that SyncTestData records per action name.
 */
class EntitySyncConfigSavePluginTest {

    /**
     * Runs the reset before every test, so configs and recorded requests from an earlier test
     * cannot change the counts asserted here, such as the single handleNormal request or the three
     * stored configs.
     */
    @BeforeEach
    void setUp() {
        SyncTestData.reset();
    }

    /**
     * Loads every stored config and keys it by its entitynumber_id in a TreeMap, so keySet comes
     * out in ascending order and can be compared with an ordered list. A second config for the
     * same entity would replace the first in the map, which is why the OpenAPI test also counts
     * the loaded array.
     */
    private static Map<String, DynamicObject> storedByEntity() {
        Map<String, DynamicObject> configs = new TreeMap<>();
        for (DynamicObject config : BusinessDataServiceHelper.load(SyncTestData.CONFIG, "id", null)) {
            configs.put(config.getString("entitynumber_id"), config);
        }
        return configs;
    }

    @Test
    void saveFillsDefaultsRegistersRoutesAndStartsTheSync() {
        // The third argument is null here, unlike the OPENAPI configs of the other tests.
        DynamicObject config = SyncTestData.config("cbs_test_order", "fi", null);
        assertTrue(SyncTestData.operate("save", config).isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(config.getPkValue(), SyncTestData.CONFIG);
        // Only the entity and the target route are passed to SyncTestData.config, so these values
        // are expected to come from the save: table type all, source route sys, target type DB,
        // status PREPARE and a create time.
        assertEquals("all", stored.getString("tabletype"));
        assertEquals("sys", stored.getString("sourceroute"));
        assertEquals("DB", stored.getString("targettype"));
        assertEquals("PREPARE", stored.getString("syncstatus"));
        assertNotNull(stored.getDate("createtime"));
        // Each table entry row is encoded as table:seq:status, so the expected list checks the
        // table names, their sequence 1 and 2 in that order, and the PREPARE status of each row.
        assertEquals(List.of("t_test_order:1:PREPARE", "t_test_order_e:2:PREPARE"),
            stored.getDynamicObjectCollection("tableentry").stream()
                .map(r -> r.getString("table") + ":" + r.getInt("seq") + ":" + r.getString("tablesyncstatus"))
                .collect(Collectors.toList()));
        // addConn is expected once for the source route sys and then once for the target route fi,
        // while addScheme is expected only for the source route.
        assertEquals(List.of(List.of("sys"), List.of("fi")), SyncTestData.requests("addConn"));
        assertEquals(List.of(List.of("sys")), SyncTestData.requests("addScheme"));
        // The first handleNormal request carries the saved config as a bill JSON object, with its
        // id, target route and both table entries.
        JSONObject bill = ((JSONObject) SyncTestData.requests("handleNormal").get(0)).getJSONObject("bill");
        assertEquals("cbs_test_order", bill.getString("entityNumber"));
        assertEquals(config.getPkValue(), bill.getLong("id"));
        assertEquals("fi", bill.getString("targetRoute"));
        assertEquals(2, bill.getJSONArray("entry").size());
        // Opens the stored config in the bill form and saves it again, and expects that second
        // save of an existing config to succeed as well.
        assertTrue(FormHost.openBill(SyncTestData.CONFIG, config.getPkValue()).invokeOperation("save").isSuccess());
    }

    @Test
    void openApiConfigAddsConfigsForItsBaseDataAndUsers() {
        // Adds a type reference from cbs_test_order to cbs_test_customer in the meta route, which
        // is the base data that the OpenAPI config of cbs_test_order is expected to pull in.
        DB.execute(DBRoute.meta, "insert into t_meta_objecttyperef values ('cbs_test_order', 'cbs_test_customer')");
        // A null pk opens a new bill. The bos_user config is saved through the form first, so a
        // companion config for bos_user must reuse this one instead of adding a second.
        FormView form = FormHost.openBill(SyncTestData.CONFIG, null);
        form.getModel().setValue("entitynumber", "bos_user");
        form.getModel().setValue("targetroute", "fi");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertTrue(SyncTestData.operate("save", SyncTestData.config("cbs_test_order", "fi", "OPENAPI")).isSuccess());

        Map<String, DynamicObject> stored = storedByEntity();
        // The keys are sorted by the TreeMap, so this checks which entities have configs, not the
        // order in which they were saved.
        assertEquals(List.of("bos_user", "cbs_test_customer", "cbs_test_order"), List.copyOf(stored.keySet()));
        // Exactly three stored configs, so no duplicate bos_user config was added next to the one
        // saved through the form.
        assertEquals(3, BusinessDataServiceHelper.load(SyncTestData.CONFIG, "id", null).length);
        // The stored bos_user config keeps the pk of the form's config, so the existing config was
        // reused and enabled instead of being replaced.
        assertEquals(form.getModel().getDataEntity().getPkValue(), stored.get("bos_user").getPkValue());
        assertTrue(stored.get("bos_user").getBoolean("enable"));
        DynamicObject customer = stored.get("cbs_test_customer");
        assertEquals("sys", customer.getString("sourceroute"));
        assertEquals("fi", customer.getString("targetroute"));
        assertTrue(customer.getBoolean("enable"));
        // The companion config of the customer gets both of its tables, the main table and the one
        // ending in _l.
        assertEquals(List.of("t_test_customer", "t_test_customer_l"), customer.getDynamicObjectCollection("tableentry")
            .stream().map(r -> r.getString("table")).collect(Collectors.toList()));
        // Across both saves and the added companion configs, only one handleNormal request is
        // recorded.
        assertEquals(1, SyncTestData.requests("handleNormal").size());
    }

    @Test
    void validatorRefusesBadConfigsWithCodesForTheOpenApi() {
        // The stored bos_user config with target fi is what the later OPENAPI config for bos_user
        // and fi runs into, and that config is expected to get code 603.
        assertTrue(SyncTestData.operate("save", SyncTestData.config("bos_user", "fi", null)).isSuccess());
        // Stores a config that uses scm as its source route. The seventh config in the batch
        // targets scm and is expected to get code 606.
        DynamicObject scmAsSource = SyncTestData.config("cbs_test_noalias", "scm", null);
        scmAsSource.set("sourceroute", "scm");
        assertTrue(SyncTestData.operate("save", scmAsSource).isSuccess());
        // Marks the ora route as an Oracle database for the cbs_test_oracle case. The property is
        // cleared in finally so that later tests do not see it.
        System.setProperty("db.route.ora.type", "oracle");
        OperationResult result;
        try {
            result = SyncTestData.operate("save", SyncTestData.config(null, "fi", "openapi"),
                SyncTestData.config("bos_user", null, "OPENAPI"), SyncTestData.config("bos_user", "nowhere", "OPENAPI"),
                SyncTestData.config("bos_user", "fi", "OPENAPI"), SyncTestData.config("cbs_test_order", "sys", "OPENAPI"),
                SyncTestData.config("cbs_test_oracle", "fi", "OPENAPI"), SyncTestData.config("cbs_test_order", "scm", "OPENAPI"),
                SyncTestData.config("cbs_test_order", "sys", null));
        } finally {
            System.clearProperty("db.route.ora.type");
        }
        // None of the eight configs is saved, including those that come before the failing ones in
        // the batch.
        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        List<String> errors = result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage)
            .collect(Collectors.toList());
        // The first seven messages are JSON with an errorCode, in the same order as the configs: a
        // null entity gives 600, a null target 601, an unknown route 602, an already configured
        // entity 603, a target equal to the source 604, the Oracle table 605 and scm as target
        // 606. The first config's type is in lower case, yet its message is still parsed as JSON.
        assertEquals(List.of(600, 601, 602, 603, 604, 605, 606), errors.subList(0, 7).stream()
            .map(e -> JSONObject.parseObject(e).getInteger("errorCode")).collect(Collectors.toList()));
        // Index 5 is the sixth config, cbs_test_oracle, and its message names the database type as
        // Oracle.
        assertEquals("实体\"cbs_test_oracle\"对应的表在的数据库\"Oracle\"还不支持实体同步。",
            JSONObject.parseObject(errors.get(5)).getString("errorMsg"));
        // The eighth config has a null type, so its same-route refusal comes back as plain text
        // instead of a JSON object.
        assertEquals("实体\"cbs_test_order\"的目标库与源库一致，请修改配置。", errors.get(7));
    }
}
