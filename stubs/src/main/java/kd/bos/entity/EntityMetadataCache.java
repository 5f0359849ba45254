/*
 * Stand-in for the host platform's metadata cache: one in-memory registry of entity types. A type
 * is read, the first time it is asked for, from the classpath file metadata/entity/<number>.json
 * (the project's entities ship in src/main/resources, the host's in stubs/src/main/resources):
 *
 *   {"type": "bill" | "basedata", "id": "...", "name": "display name", "alias": "t_table",
 *    "route": "sys", "pk": "long" | "string", "number": "number", "nameProperty": "name",
 *    "properties": {"<name>": "<kind>" | {"type": "<kind>", "alias": "fcolumn", "name": "display",
 *                   "entity": "<base entity>", "items": {"value": "caption"}, "tablegroup": "g",
 *                   "default": <value of a new object, as the property's type>,
 *                   "properties": {...entry rows...}}},
 *    "operations": {"<key>": "<type>" | {"type": "<type>", "plugins": ["<operation plug-in class>"]}}}
 *
 * Kinds: text, int, long, bigint, decimal, date, datetime, boolean, combo, locale, attachment,
 * basedata, flex, mulbasedata, itemclasstype, entry and refprop (a field mirroring a property of
 * a base data field of the same object: "ref": "<basedata field>.<property>"); "basedata:<entity>"
 * and "mulbasedata:<entity>" are short forms. A column alias is "f" + the property name unless given.
 * Properties keep the file's order. A long primary key ("id", entry rows' too) is 0 until saved.
 * Operation types (see OperationServiceHelper): save, delete, update (writes the objects), enable
 * and disable (set "enable" to 1 or 0 and write), donothing (no write of its own); a form also
 * knows new, refresh, close, newentry and deleteentry (see FormView).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataPropFieldProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = load(number);
            TYPES.put(number, type);
        }
        return type;
    }

    /** The entity's type, or null when it is neither registered nor has a metadata file. */
    public static MainEntityType find(String number) {
        if (TYPES.containsKey(number)
            || EntityMetadataCache.class.getClassLoader().getResource("metadata/entity/" + number + ".json") != null) {
            return getDataEntityType(number);
        }
        return null;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        for (MainEntityType type : TYPES.values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return getDataEntityType(id);
    }

    /** Puts a type into the registry, as the host does for the types it builds itself. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    private static MainEntityType load(String number) {
        String file = "metadata/entity/" + number + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new KDException(BosErrorCode.bOS, "No metadata for entity " + number);
            }
            return parse(number, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /** Builds an entity type from its metadata JSON. */
    public static MainEntityType parse(String number, JSONObject json) {
        MainEntityType type;
        if ("basedata".equals(json.getString("type"))) {
            RefEntityType ref = new BasedataEntityType(number);
            ref.setNumberProperty(json.getString("number") == null ? "number" : json.getString("number"));
            ref.setNameProperty(json.getString("nameProperty") == null ? "name" : json.getString("nameProperty"));
            type = ref;
        } else {
            type = new MainEntityType(number);
        }
        type.setId(json.getString("id"));
        type.setAlias(json.getString("alias"));
        type.setDBRouteKey(json.getString("route") == null ? "sys" : json.getString("route"));
        type.setDisplayName(new LocaleString(json.getString("name") == null ? number : json.getString("name")));
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setAlias("fid");
        pk.setPropertyType("string".equals(json.getString("pk")) ? String.class : Long.class);
        if (pk.getPropertyType() == Long.class) {
            pk.setDefaultValue(0L);
        }
        type.addProperty(pk);
        addProperties(type, json.getJSONObject("properties"));
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (String key : operations.keySet()) {
                Object operation = operations.get(key);
                JSONObject spec = operation instanceof JSONObject ? (JSONObject) operation : new JSONObject();
                if (!(operation instanceof JSONObject)) {
                    spec.put("type", operation);
                }
                type.addOperation(key, spec);
            }
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            JSONObject spec;
            if (entry.getValue() instanceof String) {
                String[] kind = ((String) entry.getValue()).split(":");
                spec = new JSONObject();
                spec.put("type", kind[0]);
                if (kind.length > 1) {
                    spec.put("entity", kind[1]);
                }
            } else {
                spec = (JSONObject) entry.getValue();
            }
            type.addProperty(property(type, entry.getKey(), spec));
        }
    }

    private static DynamicProperty property(DynamicObjectType owner, String name, JSONObject spec) {
        String kind = spec.getString("type");
        DynamicProperty property;
        switch (kind) {
            case "int": property = new IntegerProp(); property.setPropertyType(Integer.class); break;
            case "long": property = new LongProp(); property.setPropertyType(Long.class); break;
            case "bigint": property = new BigIntProp(); property.setPropertyType(Long.class); break;
            case "decimal": property = new DecimalProp(); property.setPropertyType(java.math.BigDecimal.class); break;
            case "date": property = new DateProp(); property.setPropertyType(java.util.Date.class); break;
            case "datetime": property = new DateTimeProp(); property.setPropertyType(java.util.Date.class); break;
            case "boolean": property = new BooleanProp(); property.setPropertyType(Boolean.class); break;
            case "attachment": property = new AttachmentProp(); break;
            case "locale": property = new DynamicLocaleProperty(); property.setPropertyType(String.class); break;
            case "itemclasstype": property = new ItemClassTypeProp(); break;
            case "refprop":
                BasedataPropFieldProp refProp = new BasedataPropFieldProp();
                refProp.setRef(spec.getString("ref"));
                property = refProp;
                break;
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = spec.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> combo.getItems().put(value, new LocaleString(caption.toString())));
                }
                combo.setPropertyType(String.class);
                property = combo;
                break;
            case "basedata":
            case "flex":
                BasedataProp basedata = "flex".equals(kind) ? new FlexProp() : new BasedataProp();
                basedata.setBaseEntityId(spec.getString("entity"));
                if (spec.getString("number") != null) {
                    basedata.setNumberProp(spec.getString("number"));
                }
                property = basedata;
                break;
            case "mulbasedata":
            case "entry":
                DynamicObjectType rowType = "entry".equals(kind) ? new EntryType(name) : new DynamicObjectType(name);
                rowType.setAlias(spec.getString("alias"));
                rowType.setDBRouteKey(owner.getDBRouteKey());
                PKFieldProp rowPk = new PKFieldProp();
                rowPk.setName("id");
                rowPk.setAlias("fentryid");
                rowPk.setPropertyType(Long.class);
                rowPk.setDefaultValue(0L);
                rowType.addProperty(rowPk);
                if ("mulbasedata".equals(kind)) {
                    BasedataProp item = new BasedataProp();
                    item.setName("fbasedataid");
                    item.setAlias("fbasedataid");
                    item.setBaseEntityId(spec.getString("entity"));
                    rowType.addProperty(item);
                } else {
                    addProperties(rowType, spec.getJSONObject("properties"));
                }
                DynamicCollectionProperty collection = "entry".equals(kind) ? new EntryProp() : new MulBasedataProp();
                collection.setItemType(rowType);
                collection.setPropertyType(kd.bos.dataentity.entity.DynamicObjectCollection.class);
                property = collection;
                break;
            default: property = new TextProp(); property.setPropertyType(String.class); break;
        }
        property.setName(name);
        if (!"entry".equals(kind)) {
            property.setAlias(spec.getString("alias") != null ? spec.getString("alias") : "f" + name);
        } else {
            property.setAlias(spec.getString("alias"));
        }
        property.setTableGroup(spec.getString("tablegroup"));
        if (spec.getString("name") != null) {
            property.setDisplayName(new LocaleString(spec.getString("name")));
        }
        if (spec.containsKey("default")) {
            Class<?> javaType = property.getPropertyType();
            property.setDefaultValue(javaType == null ? spec.get("default") : spec.getObject("default", javaType));
        }
        return property;
    }
}
