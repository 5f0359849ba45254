/*
 * Works out which database tables an entity type stores data in, fetches the current account's
 * database routes from the management-center API, follows metadata references from an entity, and
 * builds a new sync-config record. buildEntitySyncConfigDyObj relies on getTables to fill its table
 * entry. getDbInstanceMap wraps getDbInstanceList with a per-account local cache. The static state
 * shared by all methods is that cache, the lock that guards filling it, and parseDeep, which
 * configuration can change while the program runs.
 */
package kd.bos.cbs.plugin.entitysync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.util.ConfigurationUtil;

/**
 * 实体同步工具类
 * 
 */
public class EntitySyncConfigUtil {

    /**
     * Maximum number of reference levels parseBaseDataOfBill follows. It starts at 5, and the
     * observer in the static block replaces it when the "entitysync.bill.deep" setting changes.
     */
    private static int parseDeep = 5;
    private static LocalMemoryCache cache = null;
    /**
     * Serialises cache fills in getDbInstanceMap so that threads missing the same key at the same
     * moment do not each call the remote API.
     */
    private static Object lockObject = new Object();
    private static final Log logger = LogFactory.getLog(EntitySyncConfigUtil.class);

    static {
        // The current parseDeep is only the fallback. The callback overwrites the field with each
        // new configured value.
        ConfigurationUtil.observeInteger("entitysync.bill.deep", parseDeep,
            deep -> parseDeep = deep);

        // The cache holds at most 1000 entries and drops each one after 3600 seconds, so a route
        // list is at most one hour stale.
        CacheConfigInfo cc = new CacheConfigInfo();
        cc.setMaxItemSize(1000);// 设置条目数量
        // 最多缓存1小时
        cc.setTimeout(3600);
        cc.setTimeToLive(true);
        cache = CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache("bos", "entitysync", cc);
    }

    /**
     * Returns lower-cased table names in insertion order, with the main table first. The
     * LinkedHashSet drops repeats. Example: alias "T_A" with one multi-language property and one
     * entry aliased "T_A_E" gives t_a, t_a_l, t_a_e, followed by the tables found inside the entry
     * type.
     */
    public static Set<String> getTables(DynamicObjectType dynamicObjectType, String tabletype) {
        Set<String> tables = new LinkedHashSet<>(8);
        if (dynamicObjectType == null) {
            return tables;
        }

        // 主表表名
        String mainTable = null;
        // A blank alias produces no main table. The multi-language and table-group names below are
        // built from it, so they are skipped too.
        if (dynamicObjectType.getAlias() != null && dynamicObjectType.getAlias().trim().length() > 0) {
            mainTable = dynamicObjectType.getAlias().toLowerCase(Locale.ENGLISH);
            tables.add(mainTable.trim());
        }

        // Any value other than "all" (case ignored), such as "main", stops here and returns only
        // the main table.
        if (EntitySyncConfigConstant.TABLE_TYPE_ALL.equals(tabletype.toLowerCase(Locale.ENGLISH))) {
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            for (IDataEntityProperty p : properties) {
                // 多语言属性的表
                if (mainTable != null && mainTable.trim().length() > 0) {
                    // The multi-language check comes first, so a multi-language property never
                    // adds a table-group table.
                    if (ORMConfiguration.isMultiLangPropertyType(p)) {
                        tables.add(mainTable + "_l"); // 增加主表多语言表
                    } else if (p.getTableGroup() != null && p.getTableGroup().trim().length() > 0) {
                        tables.add(mainTable + "_" + p.getTableGroup().trim().toLowerCase(Locale.ENGLISH));
                    }
                }
                // 多基础资料
                if (ORMConfiguration.isMulBasedataProp(p)) {
                    if (p.getAlias() != null && p.getAlias().trim().length() > 0) {
                        tables.add(p.getAlias().trim().toLowerCase(Locale.ENGLISH));
                    }
                } else if (ORMConfiguration.isEntryProPropertyType(p)) { // 分录表
                    // The entry's alias is added here, and the recursive call then adds the tables
                    // of the entry's own properties. The recursive call also adds the entry's
                    // alias again, and the set removes that repeat.
                    DynamicObjectType entryType = ((EntryProp)p).getDynamicCollectionItemPropertyType();
                    if (entryType.getAlias() != null && entryType.getAlias().trim().length() > 0) {
                        tables.add(entryType.getAlias().toLowerCase(Locale.ENGLISH));
                    }
                    tables.addAll(getTables(entryType, tabletype));
                }
            }
        }

        return tables;
    }

    /**
     * 获取路由列表
     *
     * @return open api 查询结果
     */
    public static JSONArray getDbInstanceList() {

        // The request carries the current account id as dataCenterId.
        HashMap<String, String> header = new HashMap<>(16);
        header.put("Content-type", "application/json;charset=UTF-8");
        // 填入检索条件并查询
        HashMap<String, Object> params = new HashMap<>(16);
        // 当前账套的id
        params.put("dataCenterId", RequestContext.get().getAccountId());

        // The result is an empty array, never null, in each of these cases: the "mc.server.url"
        // system property is not set, the response is blank, the errorcode is not 100, or the call
        // throws. Exceptions are logged and not rethrown.
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String httpResponse = MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceListService", "application/json",
                    header, params);

                if (StringUtils.isNotBlank(httpResponse)) {
                    JSONObject jsonResponse = JSONObject.parseObject(httpResponse);
                    if (jsonResponse.getInteger("errorcode") == 100) {
                        data = jsonResponse.getJSONArray("data");
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to get Business Database. ERROR INFO: " + e);
            }
        }

        return data;
    }

    /**
     * Returns the account's routes keyed by their "number" and cached under accountId + "_routes".
     * When two routes share a number, the later one wins. The key is read a second time inside the
     * lock so a thread that waited does not call the API again. An empty result is cached as well,
     * so a failed lookup stays empty until the entry expires.
     */
    public static Map<String, JSONObject> getDbInstanceMap() {
        String accountId = RequestContext.get().getAccountId();
        String key = accountId + "_routes";
        Object values = cache.get(key);
        if (values == null) {
            synchronized (lockObject) {
                values = cache.get(key);
                if (values == null) {
                    JSONArray dbInstanceList = getDbInstanceList();
                    Map<String, JSONObject> routeMap = new HashMap<>(2);
                    for (int i = 0; i < dbInstanceList.size(); i++) {
                        JSONObject jsonObject = dbInstanceList.getJSONObject(i);
                        routeMap.put(jsonObject.getString("number"), jsonObject);
                    }
                    values = routeMap;
                    cache.put(key, routeMap);
                }
            }
        }
        return (Map)values;
    }

    /**
     * Walks t_meta_objecttyperef level by level. The first query reads the ids the entity refers
     * to, and each later query reads the references of the ids found in the pass before. It runs
     * at most parseDeep queries and stops early when a pass finds nothing. Example: with A→B and
     * B→C, the queries for A, B and C give {B, C}, and the fourth pass breaks because nothing is
     * left to query. Ids already seen are not excluded, so cycles are bounded only by parseDeep.
     */
    public static Set<String> parseBaseDataOfBill(String entityNumber) {
        Set<String> allBaseDatas = new HashSet<>();
        List<Object> parms = new ArrayList<>(2);
        parms.add(entityNumber);

        String sqlPrefix = "select frefobjecttypeid from t_meta_objecttyperef where ";

        for (int count = 0; count < parseDeep; count++) {
            Set<String> baseDatas = new HashSet<>();

            if (parms.size() == 0) {
                break;
            }
            SqlBuilder sql = new SqlBuilder();
            sql.append(sqlPrefix);
            sql.appendIn("fobjecttypeid", parms);
            DataSet dataSet = DB.queryDataSet("parseBaseDataOfBill", DBRoute.meta, sql);

            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    baseDatas.add(row.getString("frefobjecttypeid"));
                }
            } finally {
                // Closing in finally releases the data set even if reading a row throws.
                if (dataSet != null) {
                    dataSet.close();
                }
            }

            // The next pass queries only the ids this pass found, one level deeper.
            parms.clear();

            if (baseDatas.size() > 0) {
                allBaseDatas.addAll(baseDatas);
                parms.addAll(baseDatas);
            }
        }

        return allBaseDatas;
    }

    /**
     * Builds an unsaved config with status PREPARE, enabled, zero retries and target type "DB".
     * The source route is the entity's DB route key, and that key is also added to the caller's
     * routes set. Null arguments fall back to "all" for the table type, "0" for ignorefail and
     * "BOS" for the data source. Each table from getTables gets one entry row, with seq 1 to n in
     * the same order and status PREPARE.
     */
    public static DynamicObject buildEntitySyncConfigDyObj(DynamicObjectType objectType, String entityNumber,
        String tabletype,
        String ignorefail, String targetRoute, Set<String> routes, String dataSource) {
        IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(entityNumber, new HashMap<>());
        routes.add(entityType.getDBRouteKey());
        DynamicObject obj = new DynamicObject(objectType, null);
        obj.set(EntitySyncConfigConstant.ENTITYNUMBER_FIELD, entityNumber);
        // 目标数据源类型
        obj.set(EntitySyncConfigConstant.TARGETTYPE_FIELD, "DB");
        obj.set(EntitySyncConfigConstant.TARGETROUTE_FIELD, targetRoute);
        // 初始为PREPARE的状态
        obj.set(EntitySyncConfigConstant.SYNCSTATUS_FIELD, SyncStatusEnum.PREPARE.getStatus());
        // The default is applied before the value is stored and before getTables runs, so the
        // saved scope matches the generated rows.
        tabletype = tabletype == null ? EntitySyncConfigConstant.TABLE_TYPE_ALL : tabletype;
        // 表的同步范围
        obj.set(EntitySyncConfigConstant.TABLETYPE_FIELD, tabletype);
        // 是否选择性同步失败功能
        obj.set(EntitySyncConfigConstant.IGNOREFAIL_FIELD, ignorefail == null ? "0" : ignorefail);
        obj.set(EntitySyncConfigConstant.ENABLE_FIELD, 1);
        obj.set(EntitySyncConfigConstant.SOURCEROUTE_FIELD, entityType.getDBRouteKey());
        obj.set(EntitySyncConfigConstant.RETRYCOUNT_FIELD, 0);
        obj.set("errormsg", " ");
        Date date = new Date(); // 记录创建和更新时间
        obj.set(EntitySyncConfigConstant.CREATETIME, date);
        obj.set(EntitySyncConfigConstant.UPDATETIME, date);

        obj.set(EntitySyncConfigConstant.DATASOURCE_FIELD, dataSource == null ? "BOS" : dataSource);
        // 被同步的表分录。补充要同步的表数据
        DynamicObjectCollection tableentry = obj.getDynamicObjectCollection(EntitySyncConfigConstant.TABLEENTRY_FIELD);
        // The set is copied into a list in its iteration order, so seq follows the order getTables
        // produced.
        List<String> tables =
            new ArrayList<>(getTables((DynamicObjectType)entityType, tabletype));
        int count = 0;
        for (String table : tables) {
            DynamicObject object = tableentry.addNew();
            object.set(EntitySyncConfigConstant.TABLEENTRY_TABLE_FIELD, table);
            count++;
            object.set(EntitySyncConfigConstant.TABLEENTRY_SEQ_FIELD, count);
            object.set(EntitySyncConfigConstant.TABLEENTRY_TABLESYNCSTATUS_FIELD, "PREPARE");
        }
        return obj;
    }

}
