/*
 * Helpers of the archive rule forms: reads a rule's stored condition JSON ({filtertype: value})
 * into a map, and lists the header fields of an entity that a condition can be set on.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PKFieldProp;

/**
 * 归档表单工具类
 */
public class ArchiveFormUtils {

    private ArchiveFormUtils() {
    }

    /**
     * The condition JSON as filter type to value; an empty map for no condition.
     */
    public static HashMap<String, String> parseCondition(String condition) {
        HashMap<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(condition)) {
            return map;
        }
        JSONObject json = JSONObject.parseObject(condition);
        for (String key : json.keySet()) {
            map.put(key, json.getString(key));
        }
        return map;
    }

    /**
     * The entity's header fields, without its primary key and entries; with onlyDate, its date
     * fields only.
     */
    public static List<IDataEntityProperty> getEntityPropertiesForChoose(String entityNumber, boolean onlyDate) {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof PKFieldProp || property instanceof ICollectionProperty) {
                continue;
            }
            if (!onlyDate || property instanceof DateProp || property instanceof DateTimeProp) {
                properties.add(property);
            }
        }
        return properties;
    }
}
