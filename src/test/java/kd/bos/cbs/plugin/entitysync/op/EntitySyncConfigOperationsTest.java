/*
 * Tests of the enable, disable, retry, resync and delete operations of entity sync configs, run
 * from the config list on the selected config, and of their validators.
 */
package kd.bos.cbs.plugin.entitysync.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.host.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Checks the config operations both through the list with its only config selected and directly
 * through SyncTestData.operate. setUp saves one bos_user config to fi; store rewrites its state
 * before each step, stored reloads it by key, and the requests the operations leave in
 * t_host_request are read back as JSON. The last test runs each operation on configs in states its
 * validators refuse and compares the error messages.
 */
class EntitySyncConfigOperationsTest {

    /**
     * Key of the config saved in setUp; every reload and rewrite goes through it.
     */
    private Object pk;

    @BeforeEach
    void setUp() {
        SyncTestData.reset();
        DynamicObject config = SyncTestData.config("bos_user", "fi", null);
        SyncTestData.operate("save", config);
        pk = config.getPkValue();
    }

    private DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle(pk, SyncTestData.CONFIG);
    }

    /**
     * Sets the task id of the first taskIds.length table rows; bos_user has two rows, so at most
     * two ids can be given.
     */
    private void store(String syncStatus, boolean enable, int retryCount, String... taskIds) {
        DynamicObject config = stored();
        config.set("syncstatus", syncStatus);
        config.set("enable", enable);
        config.set("retrycount", retryCount);
        for (int i = 0; i < taskIds.length; i++) {
            config.getDynamicObjectCollection("tableentry").get(i).set("taskid", taskIds[i]);
        }
        SaveServiceHelper.update(config);
    }

    /**
     * Only one config exists, so row 0 is always it.
     */
    private ListView listWithConfigSelected() {
        ListView list = FormHost.openList(SyncTestData.CONFIG);
        list.getBillList().selectRows(0);
        return list;
    }

    private static List<String> tableStatuses(DynamicObject config) {
        return config.getDynamicObjectCollection("tableentry").stream().map(r -> r.getString("tablesyncstatus"))
            .collect(Collectors.toList());
    }

    /**
     * Returns the newest request of an action; the action must have at least one request, or
     * get(-1) fails.
     */
    private static JSONObject lastRequest(String action) {
        List<Object> requests = SyncTestData.requests(action);
        return (JSONObject) requests.get(requests.size() - 1);
    }

    @Test
    void enableAndDisableWriteTheStatusesAndEnableRestartsTheSync() {
        // From failed, disabled and five retries, enable resets the status and every table to
        // PREPARE, zeroes the retry count and sends handleRetry with isFromTask false.
        store("FAIL", false, 5);
        ListView list = listWithConfigSelected();
        assertTrue(list.invokeOperation("enable").isSuccess());
        DynamicObject enabled = stored();
        assertTrue(enabled.getBoolean("enable"));
        assertEquals("PREPARE", enabled.getString("syncstatus"));
        assertEquals(0, enabled.getInt("retrycount"));
        assertEquals(List.of("PREPARE", "PREPARE"), tableStatuses(enabled));
        JSONObject retry = lastRequest("handleRetry");
        assertEquals("bos_user", retry.getJSONObject("bill").getString("entityNumber"));
        assertEquals(JSONObject.parseObject("{isFromTask:false}"), retry.getJSONObject("params"));

        // Disable sets UNCONFIG on the config and on both tables and sends one
        // clearDistributeVersion request.
        assertTrue(list.invokeOperation("disable").isSuccess());
        DynamicObject disabled = stored();
        assertFalse(disabled.getBoolean("enable"));
        assertEquals("UNCONFIG", disabled.getString("syncstatus"));
        assertEquals(List.of("UNCONFIG", "UNCONFIG"), tableStatuses(disabled));
        assertEquals(1, SyncTestData.requests("clearDistributeVersion").size());
    }

    @Test
    void retryAndResyncHandTheConfigToTheSyncEngine() {
        store("FAIL", true, 5);
        ListView list = listWithConfigSelected();
        // A manual retry adds retryButton true to the params that enable sends without it.
        assertTrue(list.invokeOperation("retry").isSuccess());
        assertEquals(JSONObject.parseObject("{isFromTask:false,retryButton:true}"),
            lastRequest("handleRetry").getJSONObject("params"));

        // Resync needs a finished config with task ids; the second table row's id task2 reaches
        // the request as the taskID of entry 1.
        store("FINISHED", true, 5, "task1", "task2");
        list.getBillList().selectRows(0);
        assertTrue(list.invokeOperation("resync").isSuccess());
        DynamicObject resynced = stored();
        assertEquals("PREPARE", resynced.getString("syncstatus"));
        assertEquals(0, resynced.getInt("retrycount"));
        assertEquals(List.of("PREPARE", "PREPARE"), tableStatuses(resynced));
        assertEquals("task2", lastRequest("reinitTable").getJSONObject("bill").getJSONArray("entry")
            .getJSONObject(1).getString("taskID"));

        // With the entity reference cleared and only entitynumber_id set, resync still takes the
        // entity number from the id.
        store("FINISHED", true, 5, "task1", "task2");
        DynamicObject unloaded = stored();
        unloaded.set("entitynumber", null);
        unloaded.set("entitynumber_id", "bos_user");
        assertTrue(SyncTestData.operate("resync", unloaded).isSuccess());
        assertEquals("bos_user", lastRequest("reinitTable").getJSONObject("bill").getString("entityNumber"));
    }

    @Test
    void deleteRemovesTheConfig() {
        // Delete both removes the stored config and sends one clearDistributeVersion request.
        assertTrue(listWithConfigSelected().invokeOperation("delete").isSuccess());
        assertNull(stored());
        assertEquals(1, SyncTestData.requests("clearDistributeVersion").size());
    }

    /**
     * Collects every error and validation message of an operation run on the config directly,
     * without the list.
     */
    private static List<String> errors(String operation, DynamicObject config) {
        return SyncTestData.operate(operation, config).getAllErrorOrValidateInfo().stream()
            .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void validatorsRefuseConfigsInTheWrongState() {
        // An enabled config in PREPARE with no task ids: enable fails as already enabled, retry
        // fails on status, and resync gives two messages, its status and the table names joined by
        // a comma.
        store("PREPARE", true, 0);
        assertEquals(List.of("实体编码为\"bos_user\"、目标库为\"fi\"的实体配置已经启用。"), errors("enable", stored()));
        assertEquals(List.of("实体编码为\"bos_user\"、目标库为\"fi\"的实体配置的同步状态为\"准备\"，只有同步状态为同步失败的实体配置才能重试。"),
            errors("retry", stored()));
        assertEquals(List.of("只有同步状态为\"同步完成\"的实体配置才能重新同步。", "表\"t_sec_user,t_sec_user_l\"没有taskid，无法进行重新同步。"),
            errors("resync", stored()));
        // Three retries is below the five the scheduled task must reach before a manual retry.
        store("FAIL", true, 3);
        assertEquals(List.of("定时任务重试的次数还未达到5次，暂无法手动重试。"), errors("retry", stored()));
        // A disabled config cannot be retried or disabled again.
        store("FAIL", false, 5);
        assertEquals(List.of("实体编码为\"bos_user\"、目标库为\"fi\"的实体配置的状态为禁用，无法重试。"), errors("retry", stored()));
        assertEquals(List.of("实体编码为\"bos_user\"、目标库为\"fi\"的实体配置已经禁用。"), errors("disable", stored()));
        // An empty target route makes delete fail.
        DynamicObject noTarget = stored();
        noTarget.set("targetroute", "");
        assertEquals(List.of("实体\"bos_user\"的目标库不能为空。"), errors("delete", noTarget));
        // No refused retry sent a request to the sync engine.
        assertTrue(SyncTestData.requests("handleRetry").isEmpty());
    }
}
