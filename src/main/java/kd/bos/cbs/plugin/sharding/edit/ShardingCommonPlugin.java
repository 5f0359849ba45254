/*
 * Base of the sharding form plug-ins: reads the entity chosen in the form's entitynumber field (an
 * entity object reference, or on some forms the entity number itself) as a map of its number and
 * name, which the plug-ins check and pass on to the forms they open.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class ShardingCommonPlugin extends AbstractFormPlugin {

    /** {"number", "name"} of the chosen entity; empty when none is chosen. */
    protected Map<String, String> getSelectedEntityNumberAndNameMap() {
        Map<String, String> map = new HashMap<>();
        getSelectedEntityNumberAndNameILocaleStringMap().forEach((k, v) -> map.put(k, v.toString()));
        return map;
    }

    /** As getSelectedEntityNumberAndNameMap, with the name in all its languages. */
    protected Map<String, Object> getSelectedEntityNumberAndNameILocaleStringMap() {
        Map<String, Object> map = new HashMap<>();
        Object entity = getModel().getValue("entitynumber");
        if (entity instanceof DynamicObject) {
            map.put("number", ((DynamicObject) entity).getString("number"));
            if (((DynamicObject) entity).getLocaleString("name") != null) {
                map.put("name", ((DynamicObject) entity).getLocaleString("name"));
            }
        } else if (entity instanceof String && !((String) entity).isEmpty()) {
            map.put("number", entity);
        }
        return map;
    }
}
