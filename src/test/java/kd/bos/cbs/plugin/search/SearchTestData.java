/*
 * Input data of the quick-search tests: empty config stores and link table, the entity objects of
 * the test entities, and a config filled in and saved through its form.
 */
package kd.bos.cbs.plugin.search;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cbs.EntityObjects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class SearchTestData {

    static final String CONFIG = "bos_cbs_qs_config";
    static final String BILL = "cbs_test_qs_bill";
    static final String TWIN = "cbs_test_qs_twin";

    private SearchTestData() {
    }

    static void reset() {
        DeleteServiceHelper.delete(CONFIG, null);
        DeleteServiceHelper.delete("data_sync_config", null);
        DB.execute(DBRoute.basedata, "delete from t_ft_qs_dts");
        for (String entity : new String[] {BILL, TWIN}) {
            DynamicObject object = EntityObjects.of(entity);
            object.set("tablename", EntityMetadataCache.getDataEntityType(entity).getAlias());
            object.set("dentityid", entity);
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    /** A new config form with the entity, sync fields and timing field entered. */
    static FormView fill(String entity, String fields, String timing) {
        FormView view = FormHost.openBill(CONFIG, null);
        view.getModel().setValue("entitynumber", entity);
        view.getModel().setValue("entityfields", fields);
        view.getModel().setValue("timingsequence", timing);
        return view;
    }

    /** Saves a config of the bill entity through its form and answers its primary key. */
    static Object saveConfig(String fields, String timing) {
        FormView view = fill(BILL, fields, timing);
        assertTrue(view.invokeOperation("save").isSuccess());
        return view.getModel().getDataEntity().getPkValue();
    }

    static List<String> values(FormView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList());
    }
}
