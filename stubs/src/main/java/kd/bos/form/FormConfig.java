/*
 * Stand-in for the host platform's configuration of a form, read from its metadata file (see
 * FormMetadataCache for the format): the form's entity or own fields, its plug-ins, its controls
 * with their types, and for a list its columns and order.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormConfig {

    private final String formId;
    private final JSONObject json;

    public FormConfig(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json == null ? new JSONObject() : json;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return json.getString("caption");
    }

    /** "bill", "list", "treelist", "report" or "dynamic". */
    public String getType() {
        String type = json.getString("type");
        return type != null ? type : json.getString("entity") != null ? "bill" : "dynamic";
    }

    public String getEntityNumber() {
        return json.getString("entity");
    }

    /** A dynamic form's own fields, in the entity file's format. */
    public JSONObject getProperties() {
        return json.getJSONObject("properties");
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    /** Each control key with its spec: {"type": "<control type>", ...}. */
    public Map<String, JSONObject> getControls() {
        Map<String, JSONObject> controls = new LinkedHashMap<>();
        JSONObject specs = json.getJSONObject("controls");
        if (specs != null) {
            for (String key : specs.keySet()) {
                Object spec = specs.get(key);
                controls.put(key, spec instanceof JSONObject ? (JSONObject) spec : new JSONObject(Map.of("type", spec)));
            }
        }
        return controls;
    }

    public List<String> getColumns() {
        return strings(json.getJSONArray("columns"));
    }

    public String getOrderBy() {
        return json.getString("orderBy");
    }

    /** A tree list's tree spec, or null. */
    public JSONObject getTree() {
        return json.getJSONObject("tree");
    }

    /** The configuration of the entity's list, from the "list" part of the file, or null. */
    public FormConfig getListConfig() {
        JSONObject list = json.getJSONObject("list");
        if (list == null) {
            return null;
        }
        JSONObject config = (JSONObject) list.clone();
        config.putIfAbsent("entity", getEntityNumber());
        config.putIfAbsent("type", "list");
        config.putIfAbsent("caption", getCaption());
        return new FormConfig("bos_list", config);
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            array.forEach(v -> values.add(v.toString()));
        }
        return values;
    }
}
