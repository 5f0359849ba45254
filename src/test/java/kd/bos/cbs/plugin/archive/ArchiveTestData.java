/*
 * Input data of the archive tests: empty archive stores and host requests, the entity objects of
 * the test entities, settings that are cleared again, saved objects, stored conditions and plans set
 * in the execution-plan dialog. As a JUnit extension it resets all that before and after each test.
 */
package kd.bos.cbs.plugin.archive;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import kd.bos.cbs.EntityObjects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ArchiveTestData implements BeforeEachCallback, AfterEachCallback {

    public static final String BILL = "archi_test_bill";
    public static final String LOG = "archi_test_log";

    private static final String[] STORES = {"bos_cbs_archi_config", "bos_cbs_archi_schema", "bos_cbs_archi_schedule",
        "bos_cbs_archi_database", "bos_cbs_archi_group_rule", "bos_cbs_archi_index", "bos_cbs_archi_log",
        "bos_cbs_archi_task", "bos_cbs_archi_cross_info", "bos_cbs_archi_entity", "bos_cbs_archi_billlog",
        "bos_cbs_archi_cascade", "bos_cbs_shard_archi", "sch_schedule", "sch_job"};

    private static final List<String> SETTINGS = new ArrayList<>();

    @Override
    public void beforeEach(ExtensionContext context) {
        reset();
    }

    @Override
    public void afterEach(ExtensionContext context) {
        reset();
    }

    /** Empties the archive stores and requests, clears the settings and stores the entity objects. */
    public static void reset() {
        for (String store : STORES) {
            DeleteServiceHelper.delete(store, null);
        }
        DB.execute(DBRoute.base, "delete from t_host_request");
        SETTINGS.forEach(System::clearProperty);
        SETTINGS.clear();
        for (String entity : new String[] {BILL, LOG, "archi_test_material", "archi_test_unit", "archi_test_scm"}) {
            DynamicObject object = EntityObjects.of(entity);
            object.set("modeltype", LOG.equals(entity) ? "LogBillFormModel" : "BillFormModel");
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    /** Sets a setting until the next reset. */
    public static void set(String key, String value) {
        System.setProperty(key, value);
        SETTINGS.add(key);
    }

    /** Saves a new object of the entity with the given field values (name, value, ...). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** A saved archive database (归档库一) of the database key and type. */
    public static DynamicObject database(String database, String type) {
        return save("bos_cbs_archi_database", "number", "db1", "name", "归档库一", "database", database,
            "database_type", type);
    }

    /**
     * The user sets a plan of the repeat mode, from 2024-01-01 08:00 to 2025-01-01, in the
     * execution-plan dialog of a plan form and confirms it.
     */
    public static void schedule(FormView view, String repeatMode) {
        view.<Control>getControl("execplan").click();
        FormView dialog = view.openShownForm();
        dialog.getModel().setValue("repeatmode", repeatMode);
        dialog.getModel().setValue("starttime", Timestamp.valueOf("2024-01-01 08:00:00"));
        dialog.getModel().setValue("endtime", Timestamp.valueOf("2025-01-01 00:00:00"));
        dialog.<Control>getControl("btnok").click();
    }

    /** A stored condition {filterType: filter} of one filter row "field compareType values". */
    public static String condition(String filterType, String field, String compareType, Object... values) {
        List<FilterValue> filterValues = new ArrayList<>();
        for (Object value : values) {
            filterValues.add(new FilterValue(value));
        }
        FilterCondition filter = new FilterCondition();
        filter.getFilterRow().add(new SimpleFilterRow("", compareType, field, "", "0", filterValues));
        JSONObject json = new JSONObject();
        json.put(filterType, SerializationUtils.toJsonString(filter));
        return json.toJSONString();
    }
}
