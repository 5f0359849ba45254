/*
 * Finds the records that still refer to base data about to be deleted. The referring entities are
 * named by the caller; each of their reference fields (in the header or an entry) to the entity,
 * or to another entity kept in the same table, is searched for the given keys. One message a
 * referring record.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料引用校验
 */
public class BasedataRefValidator {

    private BasedataRefValidator() {
    }

    /**
     * The messages of the records of refEntities that refer to one of the pks; ignoredFields
     * (may be null) names reference fields not to search.
     */
    public static List<String> validate(String entityName, Object[] pks, List<String> refEntities,
        Set<String> ignoredFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> messages = new ArrayList<>();
        for (String refEntity : refEntities) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(refEntity);
            List<String> paths = new ArrayList<>();
            collectRefPaths(refType, type.getAlias(), "", paths);
            for (String path : paths) {
                if (ignoredFields != null && ignoredFields.contains(path)) {
                    continue;
                }
                for (DynamicObject row : QueryServiceHelper.query(refEntity, "number",
                    new QFilter(path, "in", pks).toArray())) {
                    messages.add(String.format(ResManager.loadKDString("%1$s“%2$s”已引用%3$s，不能删除。",
                        "BasedataRefValidator_0", "bos-cbs-plugin"), refType.getDisplayName().getLocaleValue(),
                        row.getString("number"), type.getDisplayName().getLocaleValue()));
                }
            }
        }
        return messages;
    }

    private static void collectRefPaths(IDataEntityType type, String table, String prefix, List<String> paths) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                if (baseEntity != null && Objects.equals(table, EntityMetadataCache.getDataEntityType(baseEntity).getAlias())) {
                    paths.add(prefix + property.getName());
                }
            } else if (property instanceof ICollectionProperty) {
                collectRefPaths(((ICollectionProperty) property).getItemType(), table, prefix + property.getName() + ".", paths);
            }
        }
    }
}
