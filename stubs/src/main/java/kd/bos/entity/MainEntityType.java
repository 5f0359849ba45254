/*
 * Stand-in for the host platform's main entity type: the type of a bill or base-data object, with
 * the id under which the host knows its metadata and the operations bound to it (each an
 * operation type and its operation plug-ins, from the entity file's "operations").
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String id;
    private final Map<String, JSONObject> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getId() {
        return id == null ? getName() : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The operation bound to the key: {"type": ..., "plugins": [...]}, or null. */
    public JSONObject getOperation(String operationKey) {
        return operations.get(operationKey);
    }

    public void addOperation(String operationKey, JSONObject operation) {
        operations.put(operationKey, operation);
    }
}
