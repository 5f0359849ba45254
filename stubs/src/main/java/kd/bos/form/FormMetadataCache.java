/*
 * Stand-in for the host platform's form metadata cache. A form is read, the first time it is
 * asked for, from the classpath file metadata/form/<formId>.json (the project's forms ship in
 * src/main/resources, the host's in stubs/src/main/resources):
 *
 *   {"caption": "...",
 *    "type": "bill" | "dynamic" | "report" | "treelist",   (default: bill with an entity, else dynamic)
 *    "entity": "<entity number>",             the model's entity (metadata/entity/<number>.json)
 *    "properties": {...},                     a form without an entity: its own fields, in the
 *                                             entity file's format (EntityMetadataCache)
 *    "plugins": ["<form plug-in class>", ...],
 *    "controls": {"<key>": "<control type>" | {"type": "<control type>", ...}},
 *    "list": {"plugins": [...], "controls": {...}, "columns": ["<field key>", ...],
 *             "orderBy": "...", "type": "list" | "treelist", "tree": {...}}}
 *
 * Control types are the host's control class names (Button, Label, EntryGrid, BillList,
 * FilterGrid, ProgressBar, TreeView, Wizard, Tab, ComboEdit, BasedataEdit, TextEdit, ...). A field
 * of the model needs no entry: its control comes from its property (combo, basedata, text, ...).
 * A BillList control in a form names the entity it lists with "entity" and may give "columns".
 * A Wizard gives its steps as "steps": [{"title": "..."}]. A control bound to an operation
 * names it with "operation": a click runs it after the click listeners; a toolbar binds its items
 * with "items": {"<item>": "<operation key>"}. The "list" part is the entity's list:
 * a list opens as the form bos_list with this entity as its bill form id; its BillList control is
 * "billlistap". Operations are bound in the entity file (see EntityMetadataCache).
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FormMetadataCache {

    private static final Map<String, Optional<FormConfig>> FORMS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** The form's configuration, or null when it has no metadata file. */
    public static FormConfig getFormConfig(String formId) {
        return FORMS.computeIfAbsent(formId, id -> Optional.ofNullable(load(id))).orElse(null);
    }

    /** The configuration of the entity's list, or null when the entity has none. */
    public static FormConfig getListFormConfig(String entityNumber) {
        FormConfig form = getFormConfig(entityNumber);
        return form == null ? null : form.getListConfig();
    }

    /** The entity's list controls by control type (the list control is BillList), or null. */
    public static Map<String, Object> getListMeta(String entityNumber) {
        FormConfig list = getListFormConfig(entityNumber);
        if (list == null) {
            return null;
        }
        Map<String, Object> meta = new HashMap<>();
        meta.put("BillList", "billlistap");
        list.getControls().forEach((key, spec) -> meta.put(spec.getString("type"), key));
        return meta;
    }

    private static FormConfig load(String formId) {
        String file = "metadata/form/" + formId + ".json";
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            return new FormConfig(formId, json);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
