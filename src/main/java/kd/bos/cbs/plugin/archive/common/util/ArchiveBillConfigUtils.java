/*
 * Helpers of the archive bill settings: the cascade configuration (bos_cbs_archi_cascade, where a
 * child bill is archived with its root bill: each node names its entity and its parent's entity),
 * a picked base data as a BaseData, and whether an entity's archive index ("apk") table exists.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.query.impl.BaseData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档单据配置工具类
 */
public class ArchiveBillConfigUtils {

    /** The archive index table of an entity is its main table's name with this suffix. */
    private static final String APK_TABLE_SUFFIX = "_apk";

    private ArchiveBillConfigUtils() {
    }

    /**
     * Whether the entity is a node of a cascade below its root.
     */
    public static boolean isCascadeChildBill(String entityNumber) {
        for (DynamicObject node : cascadeNodes("entitynumber", entityNumber)) {
            if (StringUtils.isNotEmpty(node.getString("parentnumber"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the entity is the root of a cascade that has children.
     */
    public static boolean isCascadeRootBill(String entityNumber) {
        return !isCascadeChildBill(entityNumber) && !cascadeNodes("parentnumber", entityNumber).isEmpty();
    }

    /**
     * Adds the types of the root entity and of every cascade node below it.
     */
    public static void collectDataEntityType(String rootEntityNumber, List<IDataEntityType> dataEntityTypes) {
        dataEntityTypes.add(EntityMetadataCache.getDataEntityType(rootEntityNumber));
        for (DynamicObject child : cascadeNodes("parentnumber", rootEntityNumber)) {
            collectDataEntityType(child.getString("entitynumber"), dataEntityTypes);
        }
    }

    /**
     * The base data picked in the field, or null when it is empty.
     */
    public static BaseData getBaseData(IDataModel model, String fieldKey) {
        DynamicObject baseData = (DynamicObject) model.getValue(fieldKey);
        if (baseData == null) {
            return null;
        }
        BasedataEntityType type = (BasedataEntityType) baseData.getDataEntityType();
        return new BaseData(baseData.getPkValue(), baseData.getString(type.getNumberProperty()),
            baseData.getLocaleString(type.getNameProperty()).getLocaleValue());
    }

    /**
     * Whether the archive index table of the entity exists in the entity's database.
     */
    public static boolean existsApkTable(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return DB.exitsTable(DBRoute.of(type.getDBRouteKey()), type.getAlias() + APK_TABLE_SUFFIX);
    }

    private static List<DynamicObject> cascadeNodes(String field, String entityNumber) {
        return QueryServiceHelper.query("bos_cbs_archi_cascade", "entitynumber, parentnumber",
            new QFilter(field, "=", entityNumber).toArray());
    }
}
