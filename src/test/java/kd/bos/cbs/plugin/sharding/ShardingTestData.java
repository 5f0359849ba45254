/*
 * Input data of the sharding tests: empty sharding stores and a free sharding lock, the entity
 * objects of the test entities, sharding configs and tasks, shard tables and route tables in the
 * test entity's database, and what the sharding engine and the operation log were given.
 */
package kd.bos.cbs.plugin.sharding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.EntityObjects;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ShardingTestData {

    public static final String BILL = "cbs_test_shardbill";
    public static final String BILL_TABLE = "t_test_shardbill";
    public static final String LOG = "cbs_test_shardlog";

    private static final String[] STORES = {"bos_cbs_shard_config", "bos_cbs_shard_config_tpl", "bos_cbs_shard_archi",
        "bos_cbs_shard_archi_tpl", "bos_cbs_shard_archirt", "bos_cbs_shard_task", "bos_cbs_shard_progress",
        "bos_cbs_shard_fast_index", "bos_cbs_shard_archikanban", "bd_period"};

    private ShardingTestData() {
    }

    /** Empties the sharding stores, requests, logs and shard tables; stores the test entities' objects. */
    public static void reset() {
        for (String store : STORES) {
            DeleteServiceHelper.delete(store, null);
        }
        DB.execute(DBRoute.base, "delete from t_host_request");
        DB.execute(DBRoute.base, "delete from t_xdb_shard_split_task");
        DB.execute(DBRoute.log, "delete from t_log_operate");
        for (String table : DB.getTables(DBRoute.of("fi"))) {
            if (table.startsWith(BILL_TABLE)) {
                DB.execute(DBRoute.of("fi"), "drop table " + table);
            }
        }
        EntityObjects.save(BILL, "cbs_test_shardsame", LOG, "cbs_test_noalias", "bos_cbs_shard_task");
        System.clearProperty("xdb.enable");
        ShardingStrategyFormUtils.releaseShardingConfigLock();
    }

    /** Saves a table-sharding config of an entity. */
    public static DynamicObject config(String entity, String status, String strategy, String fields, String params) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_config");
        config.set("number", entity);
        config.set("entitynumber", entity);
        config.set("configstatus", status);
        config.set("strategy", strategy);
        config.set("shardingfields", fields);
        config.set("strategyparams", params);
        return save(config);
    }

    /** Saves a sharding task of a config. */
    public static DynamicObject task(String entity, long config, String type, String node, String status) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_task");
        task.set("entitynumber", entity);
        task.set("config", config);
        task.set("tasktype", type);
        task.set("tasknode", node);
        task.set("taskstatus", status);
        task.set("warningstatus", "0");
        return save(task);
    }

    /** Saves a new database-sharding config of a table-sharding config. */
    public static DynamicObject archi(DynamicObject config) {
        DynamicObject archi = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_archi");
        archi.set("entitynumber", config.getString("number"));
        archi.set("configid", config.getPkValue());
        archi.set("status", "0");
        archi.set("version", 0L);
        return save(archi);
    }

    /** Saves a database-sharding config of a table-sharding config and its kanban; answers the kanban. */
    public static DynamicObject kanban(DynamicObject config) {
        DynamicObject archi = archi(config);
        DynamicObject kanban = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_archikanban");
        kanban.set("number", config.getString("number"));
        kanban.set("entitynumber", config.getString("number"));
        kanban.set("archiconfig", archi.getPkValue());
        kanban.set("configid", config.getPkValue());
        return save(kanban);
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    /** Creates tables (same columns) in the test bill's database. */
    public static void tables(String... tables) {
        for (String table : tables) {
            DB.execute(DBRoute.of("fi"), "create table " + table + " (fid bigint, fbizdate timestamp)");
        }
    }

    /** Creates the test bill's route table with the route of each shard suffix (suffix, route, ...). */
    public static void routeTable(String... suffixAndRoute) {
        DB.execute(DBRoute.of("fi"), "create table " + BILL_TABLE + "$rt (findex varchar(20), froute varchar(50))");
        for (int i = 0; i < suffixAndRoute.length; i += 2) {
            DB.execute(DBRoute.of("fi"), "insert into " + BILL_TABLE + "$rt values (?, ?)",
                new Object[] {suffixAndRoute[i], suffixAndRoute[i + 1]});
        }
    }

    /** What the sharding engine was asked by a service, oldest first: action, then the request. */
    public static List<String> requests(String service) {
        return texts(DBRoute.base, "select concat(faction, ' ', fdata) from t_host_request where fservice = ? order by fid",
            service);
    }

    /** The descriptions in the operation log, oldest first. */
    public static List<String> operationLog() {
        return texts(DBRoute.log, "select fopdesc from t_log_operate order by foptime");
    }

    private static List<String> texts(DBRoute route, String sql, Object... params) {
        return DB.query(route, sql, params, rs -> {
            List<String> texts = new ArrayList<>();
            while (rs.next()) {
                texts.add(rs.getString(1));
            }
            return texts;
        });
    }

    /** A JSON-style map of the given keys and values. */
    public static Map<String, Object> map(Object... keysAndValues) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
