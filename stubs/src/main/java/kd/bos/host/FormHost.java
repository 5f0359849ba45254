/*
 * Part of the host stand-in: opens a form the way the host does, from its show parameter and its
 * metadata file (see FormMetadataCache), and hands back its view. A list show parameter opens the
 * list of its bill form id (a TreeListView when the list's type is "treelist", else a ListView);
 * another opens a ReportView, a BillView (a form with an entity) or a FormView (a form with its
 * own fields), as the form's type says. A list gets its form file's caption unless the parameter
 * has one. A host page that the project shows but holds no file for (a form, or a list of no known
 * entity) opens as a plain FormView carrying its show parameter. The custom params pass through a
 * fastjson round trip, as the host's do (see passCustomParams). A form whose plug-in cancels
 * preOpenForm comes back closed, with the cancel message.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.mvc.report.ReportView;

public class FormHost {

    private FormHost() {
    }

    /** Opens a form (new data) by its id. */
    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens a bill form: the record with the primary key for editing, or a new one when null. */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entityNumber) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        return (ListView) open(parameter, null);
    }

    /**
     * The custom params reach the form as the host's client sends them: through fastjson, a data
     * object as a map of its property values (a reference as its primary key), its entry rows as
     * an array of those.
     */
    public static void passCustomParams(FormShowParameter parameter) {
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(plain(parameter.getCustomParams()))));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
                Object propertyValue = object.get(property.getName());
                map.put(property.getName(), propertyValue instanceof DynamicObject
                    ? ((DynamicObject) propertyValue).getPkValue() : plain(propertyValue));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }

    public static FormView open(FormShowParameter parameter, FormView parentView) {
        passCustomParams(parameter);
        FormView view;
        String entity = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        if (entity != null && EntityMetadataCache.find(entity) != null) {
            FormConfig config = FormMetadataCache.getListFormConfig(entity);
            if (config == null) {
                JSONObject json = new JSONObject();
                json.put("entity", entity);
                json.put("type", "list");
                config = new FormConfig("bos_list", json);
            }
            if (parameter.getCaption() == null) {
                parameter.setCaption(config.getCaption());
            }
            view = "treelist".equals(config.getType()) ? new TreeListView((ListShowParameter) parameter, config, parentView)
                : new ListView((ListShowParameter) parameter, config, parentView);
        } else {
            FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
            if (config == null) {
                config = new FormConfig(parameter.getFormId(), null);
            }
            switch (config.getType()) {
                case "report":
                    view = new ReportView(parameter, config, parentView);
                    break;
                case "bill":
                    view = new BillView(parameter, config, parentView);
                    break;
                default:
                    view = new FormView(parameter, config, parentView);
                    break;
            }
        }
        view.open();
        return view;
    }
}
