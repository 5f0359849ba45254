/*
 * Tests of the save operation of table sync configs.
 */
package kd.bos.cbs.plugin.tablesync.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.entitysync.SyncTestData;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Saves two cbs_tablesync_config records through the save operation and checks the connection and
 * scheme registrations that the save asks of the sync engine, as recorded by SyncTestData.
 */
class TableSyncSavePluginTest {

    private static DynamicObject config(String table, String source, String target) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cbs_tablesync_config");
        config.set("table", table);
        config.set("sourceroute", source);
        config.set("targetroute", target);
        return config;
    }

    @Test
    void saveRegistersTheRoutesWithTheSyncEngine() {
        SyncTestData.reset();
        assertTrue(OperationServiceHelper.executeOperate("save", "cbs_tablesync_config", new DynamicObject[] {
            config("t_a", "sys", "fi"), config("t_b", "scm", "fi")}, OperateOption.create()).isSuccess());
        // The routes of both configs go out in one addConn request, sorted and with "fi" only
        // once, although both configs target it. addScheme gets only the source routes.
        assertEquals(List.of(List.of("fi", "scm", "sys")), SyncTestData.requests("addConn"));
        assertEquals(List.of(List.of("scm", "sys")), SyncTestData.requests("addScheme"));
    }
}
