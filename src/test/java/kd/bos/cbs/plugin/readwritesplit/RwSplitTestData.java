/*
 * Input data of the read/write split tests: a business cloud with two apps, the entity objects
 * of a bill, a base data and a report of those apps, and stored split configs.
 */
package kd.bos.cbs.plugin.readwritesplit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test calls reset first. config then adds stored split configs on top of the seeded clouds,
 * apps and entity objects.
 */
final class RwSplitTestData {

    /**
     * The entity id of the split config, shared by the tests and by the raw table cleanups.
     */
    static final String CONFIG = "rw_split_config";

    private RwSplitTestData() {
    }

    /**
     * Empties the four entities and also the raw tables, t_rw_split_config on the sys route and
     * t_host_request on the base route. It then seeds two clouds, three apps and four entity
     * objects.
     */
    static void reset() {
        for (String entity : new String[] {CONFIG, "bos_entityobject", "bos_devportal_bizapp", "bos_devportal_bizcloud"}) {
            DeleteServiceHelper.delete(entity, null);
        }
        DB.execute(DBRoute.of("sys"), "delete from t_rw_split_config");
        DB.execute(DBRoute.base, "delete from t_host_request");
        // The clouds are saved before the apps because save loads the cloud by pk. An app pointing
        // to a missing cloud would get whatever loadSingle returns.
        save("bos_devportal_bizcloud", "fin", "财务云", null);
        save("bos_devportal_bizcloud", "scm", "供应链云", null);
        save("bos_devportal_bizapp", "gl", "总账", "fin");
        save("bos_devportal_bizapp", "ap", "应付", "fin");
        save("bos_devportal_bizapp", "im", "库存", "scm");
        // The four model types, bill, base, report and dynamic form, are what the picker filter
        // tests select by scene.
        entityObject("GL_Voucher", "BillFormModel", "gl");
        entityObject("bd_account", "BaseFormModel", "gl");
        entityObject("ap_report", "ReportFormModel", "ap");
        entityObject("gl_wizard", "DynamicFormModel", "gl");
    }

    /**
     * The id doubles as the number. A null cloud is passed for the clouds themselves.
     */
    private static void save(String entity, String id, String name, String cloud) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        object.set("number", id);
        object.set("name", name);
        if (cloud != null) {
            object.set("bizcloud", BusinessDataServiceHelper.loadSingle(cloud, "bos_devportal_bizcloud"));
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    private static void entityObject(String number, String modelType, String app) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        // The id is the lowercased number, so GL_Voucher is stored under gl_voucher, the value
        // that the picker returns and that billno receives.
        object.set("id", number.toLowerCase());
        object.set("number", number);
        object.set("name", number + " 名称");
        object.set("modeltype", modelType);
        object.set("bizappid", BusinessDataServiceHelper.loadSingle(app, "bos_devportal_bizapp"));
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /** A stored config of a bill number in an app, with its current mark. */
    static Object config(String billno, String group, String current, boolean preset) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(CONFIG);
        config.set("billno", billno);
        // Every stored config gets the billlist scene. The preset flag decides whether a config
        // marked delete is kept after a release.
        config.set("scenes", "billlist");
        config.set("group", group);
        config.set("current_config", current);
        config.set("preset", preset);
        SaveServiceHelper.save(new DynamicObject[] {config});
        // Returns the pk so that tests can reload the stored config later.
        return config.getPkValue();
    }
}
