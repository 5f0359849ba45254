/*
 * Tests of the quick-search config's save and delete operations: the sync config made, updated
 * and removed with its link, and the validator's refusals.
 */
package kd.bos.cbs.plugin.search;

import static kd.bos.cbs.plugin.search.SearchTestData.BILL;
import static kd.bos.cbs.plugin.search.SearchTestData.CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Each test starts from SearchTestData.reset and runs save or delete on quick-search configs, then
 * checks the data_sync_config mirror and its link rows in t_ft_qs_dts on the basedata route.
 */
class SearchOperationServicePlugInTest {

    @BeforeEach
    void setUp() {
        SearchTestData.reset();
    }

    /**
     * Reads every link as a pair of search config id and sync config id, both as longs, so they
     * compare equal to the pks.
     */
    private static List<Object[]> links() {
        return DB.query(DBRoute.basedata, "select fsearchid, fdtsid from t_ft_qs_dts", rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new Object[] {rs.getLong(1), rs.getLong(2)});
            }
            return rows;
        });
    }

    @Test
    void saveMirrorsConfigIntoSyncConfigAndDeleteRemovesBoth() {
        // The region is set so that it can be seen copied into the mirror.
        FormView view = SearchTestData.fill(BILL, ",billno,amount,", "bizdate");
        view.getModel().setValue("region", "cn");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object searchId = view.getModel().getDataEntity().getPkValue();
        // One save makes exactly one sync config. Its type is quicksearch with destination
        // fulltext, it copies the entity, region, timing and fields, and it is expected to be
        // disabled.
        List<DynamicObject> syncConfigs = EntityStore.all("data_sync_config");
        assertEquals(1, syncConfigs.size());
        DynamicObject sync = syncConfigs.get(0);
        assertEquals(List.of("quicksearch", BILL, "fulltext", "cn", "bizdate", ",billno,amount,", "false"),
            List.of("businesstype", "entitynumber", "destinationtype", "region", "timingsequence", "entityfields",
                "enable").stream().map(sync::getString).collect(Collectors.toList()));
        assertEquals(1, links().size());
        // The single link pairs the search config's pk with the sync config's pk.
        assertEquals(List.of(searchId, sync.getPkValue()), List.of(links().get(0)));
        // The dts monitor form lists the entity with its region.
        assertEquals(List.of(BILL + " cn"), FormHost.openForm("dts_monitor").getModel().getEntryEntity("entryentity_addr_status")
            .stream().map(r -> r.getString("entitynumber") + " " + r.getString("regions")).collect(Collectors.toList()));

        // Saving again with a new timing field updates the same sync config in place, with no
        // second mirror and no second link.
        view.getModel().setValue("timingsequence", "qty");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(1, EntityStore.all("data_sync_config").size());
        assertEquals("qty", BusinessDataServiceHelper.loadSingle(sync.getPkValue(), "data_sync_config")
            .getString("timingsequence"));
        assertEquals(1, links().size());

        // Deleting the config from the list also removes its mirror and its link.
        ListView list = FormHost.openList(CONFIG);
        list.getBillList().selectRows(0);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(List.of(), EntityStore.all(CONFIG));
        assertEquals(List.of(), EntityStore.all("data_sync_config"));
        assertEquals(List.of(), links());
    }

    @Test
    void validatorRefusesConfigsTheSaveChecksWouldRefuse() {
        // A config with no entity is refused by the validator on save and on delete alike, with
        // the same message.
        DynamicObject noEntity = BusinessDataServiceHelper.newDynamicObject(CONFIG);
        DynamicObject badTiming = BusinessDataServiceHelper.newDynamicObject(CONFIG);
        badTiming.set("entitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        badTiming.set("entityfields", ",billno,");
        badTiming.set("timingsequence", "amount,qty");
        String[][] cases = {{"save", "实体名称不能为空!"}, {"delete", "实体名称不能为空!"}};
        for (String[] c : cases) {
            OperationResult result = OperationServiceHelper.executeOperate(c[0], CONFIG, new DynamicObject[] {noEntity},
                OperateOption.create());
            assertFalse(result.isSuccess());
            assertEquals(List.of(c[1]), messages(result));
        }
        // Two timing fields are refused, and neither a config nor a link is stored.
        OperationResult result = OperationServiceHelper.executeOperate("save", CONFIG, new DynamicObject[] {badTiming},
            OperateOption.create());
        assertEquals(List.of("只能配置一个时序字段!"), messages(result));
        assertEquals(List.of(), EntityStore.all(CONFIG));
        assertEquals(List.of(), links());
    }

    @Test
    void batchSaveValidatesAndMirrorsEveryConfig() {
        // Three configs for the same entity with regions r0 to r2. Only the third names the
        // unknown timing field nope.
        DynamicObject[] configs = new DynamicObject[3];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = BusinessDataServiceHelper.newDynamicObject(CONFIG);
            configs[i].set("entitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
            configs[i].set("region", "r" + i);
            configs[i].set("entityfields", ",billno,");
            configs[i].set("timingsequence", i == 2 ? "nope" : "qty");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", CONFIG, configs, OperateOption.create());
        // Only the third config is refused. The first two are saved and mirrored with regions r0
        // and r1, and they are linked by their own pks.
        assertEquals(List.of("时序字段【nope】在实体【" + BILL + "】中不存在!"), messages(result));
        assertEquals(List.of("r0", "r1"), EntityStore.all("data_sync_config").stream().map(s -> s.getString("region")).sorted()
            .collect(Collectors.toList()));
        assertEquals(Set.of(configs[0].getPkValue(), configs[1].getPkValue()), links().stream().map(l -> l[0]).collect(Collectors.toSet()));
    }

    /**
     * Collects the message of each error or validation entry in the operation result.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
