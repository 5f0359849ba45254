/*
 * Input data of the entity sync and table sync tests: empty config stores and tables, the entity
 * objects the configs refer to, saved configs, the requests the sync engine was given, and the
 * target routes a form offers.
 */
package kd.bos.cbs.plugin.entitysync;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.cbs.EntityObjects;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class SyncTestData {

    public static final String CONFIG = "cbs_entitysync_config";

    private SyncTestData() {
    }

    /** Empties the configs and sync requests, and stores the entity objects of the test entities. */
    public static void reset() {
        DeleteServiceHelper.delete(CONFIG, null);
        DeleteServiceHelper.delete("cbs_tablesync_config", null);
        DB.execute(DBRoute.base, "delete from t_host_request");
        DB.execute(DBRoute.basedata, "delete from t_cbs_entitysyncconfig");
        DB.execute(DBRoute.basedata, "delete from t_cbs_tablesyncconfig");
        DB.execute(DBRoute.meta, "delete from t_meta_objecttyperef");
        EntityObjects.save("bos_user", "cbs_test_order", "cbs_test_customer", "cbs_test_noalias", "cbs_test_oracle");
    }

    /** A new config of an entity to a target route, not saved. */
    public static DynamicObject config(String entity, String targetRoute, String dataSource) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(CONFIG);
        config.set("entitynumber", entity == null ? null : BusinessDataServiceHelper.loadSingle(entity, "bos_entityobject"));
        config.set("targetroute", targetRoute);
        config.set("datasource", dataSource);
        return config;
    }

    public static OperationResult operate(String operation, DynamicObject... configs) {
        return OperationServiceHelper.executeOperate(operation, CONFIG, configs, OperateOption.create());
    }

    /** The requests of an action given to the sync engine, oldest first, as JSON values. */
    public static List<Object> requests(String action) {
        return DB.query(DBRoute.base, "select fdata from t_host_request where faction = ? order by fid",
            new Object[] {action}, rs -> {
                List<Object> data = new ArrayList<>();
                while (rs.next()) {
                    data.add(JSON.parse(rs.getString(1)));
                }
                return data;
            });
    }

    /** The values of the target route combo of a form. */
    public static List<String> routes(FormView view, String combo) {
        return view.<ComboEdit>getControl(combo).getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList());
    }
}
