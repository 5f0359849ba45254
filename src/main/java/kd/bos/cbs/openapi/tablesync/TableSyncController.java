/*
 * Serves three OpenAPI endpoints that read, delete and save rows of t_cbs_tablesyncconfig on the
 * basedata route. Each row ties a table to a source route and a target route, with a sync status.
 * Query and delete validate a TableSyncParam, then filter by its table list and one target route.
 * Save first runs the list overload of checkParam, which numbers every entry and records per-entry
 * failures in a shared TableSyncSaveResult. saveTableSync then inserts or re-arms rows per target
 * route and adds more failures, and buildSaveResult adds success details and sets the overall
 * status. Only TableSyncOpenApiException becomes a failed result; other exceptions propagate.
 */
package kd.bos.cbs.openapi.tablesync;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigConstant;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entitysync.common.EntitySyncServiceHelper;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "cbs", desc = "表同步接口")
@ApiMapping("/cbs_tablesync_config")
public class TableSyncController implements Serializable{

    /**
     * The prefix ends in "where ", so callers append the IN filter and the target route condition
     * directly after it.
     */
    private static String QUERY_SQL_PREFIX = "select fid,ftable,fsyncstatus,ftargetroute,fsourceroute,ferrormsg,fretrycount from t_cbs_tablesyncconfig where ";
    private static String DELETE_SQL_PREFIX = "delete from t_cbs_tablesyncconfig where ";
    /**
     * Values in order are id, table, status, target route, source route, target type, data source,
     * create time, update time and retry count; saveTableSync fills all ten.
     */
    private static String INSERT_SQL = "insert into t_cbs_tablesyncconfig(fid,ftable,fsyncstatus,ftargetroute,fsourceroute,ftargettype,fdatasource,fcreatetime,fupdatetime,fretrycount) values(?,?,?,?,?,?,?,?,?,?)";
    /**
     * Re-arming an existing row also zeroes its retry count, so a row that reached the retry limit
     * starts counting again.
     */
    private static String UPDATE_SQL = "update t_cbs_tablesyncconfig set fsyncstatus=?,fupdatetime=?,fretrycount=0 where fid=?";

    private static final Log logger = LogFactory.getLog(TableSyncController.class);



    /**
     * Returns every config row whose table is in the requested list and whose target route
     * matches; an empty row list is still a success.
     */
    @ApiPostMapping(value = "tablesyncQuery", desc = "表同步配置查询API")
    public CustomApiResult<List<TableSync>> queryTableSyncStatus(@ApiRequestBody TableSyncParam param) {

        try {
            checkParam(param);

            List<TableSync> tablesFromDB = getTablesFromDB(param.getTables(), param.getTargetroute());

            return CustomApiResult.success(tablesFromDB);
        } catch (TableSyncOpenApiException e) {
            logger.warn("query tablesync error" + e.getMessage(), e);
            return CustomApiResult.fail(e.getErrorCode(), e.getMessage());
        }

    }

    /**
     * Removes every row for the given tables on the target route, whatever its status or source
     * route; matching no row still returns success.
     */
    @ApiPostMapping(value = "tablesyncDelete", desc = "表同步配置删除API")
    public CustomApiResult<Void> deleteTableSyncStatus(@ApiRequestBody TableSyncParam param) {

        try {
            checkParam(param);

            deleteTableSync(param);

            return CustomApiResult.success(null);
        } catch (TableSyncOpenApiException e) {
            logger.warn("delete tablesync error" + e.getMessage(), e);
            return CustomApiResult.fail(e.getErrorCode(), e.getMessage());
        }

    }


    /**
     * Entries that fail validation are not written, but the call goes on for the rest, so one
     * request can partly succeed; the overall status is false as soon as any entry carries an
     * error code.
     */
    @ApiPostMapping(value = "tablesyncSave", desc = "表同步配置保存API")
    public CustomApiResult<TableSyncSaveResult> saveTableSyncStatus(
            @ApiParam(value = "data参数") List<TableSyncSave> data) {

        try {

            TableSyncSaveResult syncSaveResult = new TableSyncSaveResult();
            // Returns only the entries that passed every check, and has already put the failures
            // and the fail count into syncSaveResult.
            List<TableSyncSave> tableSyncSaves = checkParam(data, syncSaveResult);

            // saveTableSync may remove entries from this same list, which buildSaveResult then
            // walks to add success details.
            saveTableSync(tableSyncSaves, syncSaveResult);


            return buildSaveResult(syncSaveResult, tableSyncSaves);
        } catch (TableSyncOpenApiException e) {
            logger.warn("save tablesync error" + e.getMessage(), e);
            return CustomApiResult.fail(e.getErrorCode(), e.getMessage());
        }

    }


    /**
     * A null list and an empty list both give code 610; a list that holds only blank names passes
     * this check.
     */
    private void checkParam(TableSyncParam param) throws TableSyncOpenApiException {

        if (param.getTables() == null) {
            throw new TableSyncOpenApiException(String.valueOf(EntitySyncConfigConstant.TABLE_EMPTY), ResManager.loadKDString("表名为空。", "TableSyncController_1", "bos-cbs-plugin"));
        }

        if (param.getTables().size() == 0) {
            throw new TableSyncOpenApiException(String.valueOf(EntitySyncConfigConstant.TABLE_EMPTY), ResManager.loadKDString("表名为空。", "TableSyncController_1", "bos-cbs-plugin"));
        }

        if (param.getTargetroute() == null || param.getTargetroute().trim().length() == 0) {
            throw new TableSyncOpenApiException(String.valueOf(EntitySyncConfigConstant.TARGETROUTE_EMPTY), ResManager.loadKDString("目标库为空。", "TableSyncController_2", "bos-cbs-plugin"));
        }

    }

    /**
     * Each entry gets a 1-based index before any check, so later failure details can be matched
     * back to it. The first failing check wins and continue skips the rest, so each index gets at
     * most one detail here. Example: entries A, then B with a blank table, then C equal to A
     * ignoring case give B code 610 at index 2 and C code 615 at index 3, leaving saveList [A] and
     * failCount 2.
     */
    private List<TableSyncSave> checkParam(List<TableSyncSave> param, TableSyncSaveResult syncSaveResult) throws TableSyncOpenApiException {

        if (param == null) {
            throw new TableSyncOpenApiException(String.valueOf(EntitySyncConfigConstant.TABLE_EMPTY), ResManager.loadKDString("表名为空。", "TableSyncController_1", "bos-cbs-plugin"));
        }

        if (param.size() == 0) {
            throw new TableSyncOpenApiException(String.valueOf(EntitySyncConfigConstant.TABLE_EMPTY), ResManager.loadKDString("表名为空。", "TableSyncController_1", "bos-cbs-plugin"));
        }

        List<TableSyncSave> saveList = new ArrayList<>(8);
        int failCount = 0;
        List<TableSyncSaveDetail> details = new ArrayList<>(8);

        //当前配置中心的所有路由
        Map<String, JSONObject> dbInstanceMap = EntitySyncConfigUtil.getDbInstanceMap();
        // Holds the trimmed target routes of entries that passed so far, for the reverse-sync check
        // against stored source routes.
        Set<String> targetRoutes = new HashSet<>(2);
        // Keys are built from the trimmed, lower-case table, target and source; Set.add returning
        // false marks a duplicate within this request.
        Set<String> exists = new HashSet<>(2);
        //校验表名、源库、目标库是否为空，源库、目标库是否存在
        int count = 0;
        for (TableSyncSave tableSyncSave : param) {
            ++count;
            tableSyncSave.setIndex(count);
            TableSyncSaveDetail detail = new TableSyncSaveDetail();
            detail.setTable(tableSyncSave.getTable());
            detail.setTargetRoute(tableSyncSave.getTargetRoute());
            detail.setSourceRoute(tableSyncSave.getSourceRoute());
            detail.setResult(false);
            detail.setIndex(count);

            if (tableSyncSave.getTable() == null || tableSyncSave.getTable().trim().length() == 0) {
                ++failCount;
                detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.TABLE_EMPTY));
                detail.setDetailErrorMsg(ResManager.loadKDString("表名为空。", "TableSyncController_1", "bos-cbs-plugin"));
                details.add(detail);
                continue;
            }
            if (tableSyncSave.getSourceRoute() == null || tableSyncSave.getSourceRoute().trim().length() == 0) {
                ++failCount;
                detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.SOURCEROUTE_EMPTY));
                detail.setDetailErrorMsg(ResManager.loadKDString("源库为空。", "TableSyncController_3", "bos-cbs-plugin"));
                details.add(detail);
                continue;
            }
            if (tableSyncSave.getTargetRoute() == null || tableSyncSave.getTargetRoute().trim().length() == 0) {
                ++failCount;
                detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.TARGETROUTE_EMPTY));
                detail.setDetailErrorMsg(ResManager.loadKDString("目标库为空。", "TableSyncController_2", "bos-cbs-plugin"));
                details.add(detail);
                continue;
            }

            //校验源库是否存在
            if (!dbInstanceMap.containsKey(tableSyncSave.getSourceRoute().trim())) {
                ++failCount;
                detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.SOURCEROUTE_NOTEXISTS));
                detail.setDetailErrorMsg(ResManager.loadKDString("源库不存在。", "TableSyncController_4", "bos-cbs-plugin"));
                details.add(detail);
                continue;
            }


            //校验目标库是否存在
            if (!dbInstanceMap.containsKey(tableSyncSave.getTargetRoute().trim())) {
                ++failCount;
                detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.TARGETROUTE_NOTEXISTS));
                detail.setDetailErrorMsg(ResManager.loadKDString("目标库不存在。", "TableSyncController_5", "bos-cbs-plugin"));
                details.add(detail);
                continue;
            }


            //校验重复数据
            String key = tableSyncSave.getTable().trim().toLowerCase(Locale.ENGLISH) + "_" + tableSyncSave.getTargetRoute().trim().toLowerCase(Locale.ENGLISH) + "_" + tableSyncSave.getSourceRoute().trim().toLowerCase(Locale.ENGLISH);
            if (!exists.add(key)) {
                ++failCount;
                //重复数据
                detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.DUPLICATE_RECORD));
                detail.setDetailErrorMsg(ResManager.loadKDString("传递的数据中存在重复数据。", "TableSyncController_8", "bos-cbs-plugin"));
                details.add(detail);
                continue;
            }

            saveList.add(tableSyncSave);

            // Only entries that reach this point take part in the reverse-sync check below.
            targetRoutes.add(tableSyncSave.getTargetRoute().trim());
        }

        //校验当前数据的目标库是否被当做源库被其他数据使用
        if (targetRoutes.size() > 0) {
            SqlBuilder queryBuilder = new SqlBuilder();
            queryBuilder.append("select fsourceroute from t_cbs_tablesyncconfig where ");
            queryBuilder.appendIn("fsourceroute", new ArrayList<>(targetRoutes));

            Set<String> existsRoutes = new HashSet<>(2);
            // The stored source routes are lower-cased so the comparison with the lower-cased
            // target route ignores case.
            try (DataSet dataSet = DB.queryDataSet("TableSyncController.checkParam", DBRoute.basedata, queryBuilder)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    existsRoutes.add(row.getString("fsourceroute").toLowerCase(Locale.ENGLISH));
                }
            }



            if (existsRoutes.size() > 0) {
                // An explicit iterator is used so failing entries can be removed from saveList
                // during the walk.
                Iterator<TableSyncSave> iterator = saveList.iterator();
                while (iterator.hasNext()) {
                    TableSyncSave tableSyncSave = iterator.next();
                    String targetRoute = tableSyncSave.getTargetRoute().trim().toLowerCase(Locale.ENGLISH);
                    if (existsRoutes.contains(targetRoute)) {
                        ++failCount;
                        TableSyncSaveDetail detail = new TableSyncSaveDetail();
                        detail.setTable(tableSyncSave.getTable());
                        detail.setTargetRoute(tableSyncSave.getTargetRoute());
                        detail.setSourceRoute(tableSyncSave.getSourceRoute());
                        detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.ROUTE_NOT_SUPPORT));
                        detail.setDetailErrorMsg(ResManager.loadKDString("该目标库已经被当做源库(其他表所在库)被监听使用，暂不支持反向同步到该库。", "TableSyncConfigListPlugin_6", "bos-cbs-plugin"));
                        detail.setResult(false);
                        detail.setIndex(tableSyncSave.getIndex());
                        details.add(detail);
                        iterator.remove();
                    }
                }
            }
        }


        //校验表是否存在
        List<TableSyncSave> newSaveList = new ArrayList<>(8);
        // Groups by source route, so each source database's table list is fetched once however
        // many entries use it.
        for (Map.Entry<String, List<TableSyncSave>> sourceTables : saveList.stream().collect(Collectors.groupingBy(TableSyncSave::getSourceRoute)).entrySet()) {
            String source = sourceTables.getKey();
            List<TableSyncSave> tableSaves = sourceTables.getValue();

            List<String> tablesInDB = DB.getTables(DBRoute.of(source));
            // Lower-cased to match the lower-cased requested name. Entries naming tables the
            // source lacks get 613; the rest go into newSaveList, which is the method's result.
            tablesInDB = tablesInDB.stream().map(String::toLowerCase).collect(Collectors.toList());

            for (TableSyncSave tableSyncSave : tableSaves) {
                if (!tablesInDB.contains(tableSyncSave.getTable().toLowerCase(Locale.ENGLISH))) {
                    ++failCount;
                    TableSyncSaveDetail detail = new TableSyncSaveDetail();
                    detail.setTable(tableSyncSave.getTable());
                    detail.setTargetRoute(tableSyncSave.getTargetRoute());
                    detail.setSourceRoute(tableSyncSave.getSourceRoute());
                    detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.TABLE_NOTEXISTS));
                    detail.setDetailErrorMsg(ResManager.loadKDString("表不存在。", "TableSyncController_6", "bos-cbs-plugin"));
                    detail.setResult(false);
                    detail.setIndex(tableSyncSave.getIndex());
                    details.add(detail);
                } else {
                    newSaveList.add(tableSyncSave);
                }
            }
        }


        // rows is set only when there are failures, so it can stay null; saveTableSync and
        // buildSaveResult both handle that.
        if (details.size() > 0) {
            syncSaveResult.setRows(details);
        }
        // failCount covers every failure found here; saveTableSync adds its own failures to it
        // later.
        syncSaveResult.setFailcount(failCount);

        return newSaveList;
    }


    /**
     * Builds "ftable IN (...) and ftargetroute = ?" with bound values. Each result takes its
     * target route from the argument, not the row, so the map keys in saveTableSync use the
     * caller's spelling.
     */
    private List<TableSync> getTablesFromDB(List<String> tables, String targetRoute) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL_PREFIX);
        sqlBuilder.appendIn("ftable", new ArrayList<>(tables));
        sqlBuilder.append(" and ");
        sqlBuilder.append("ftargetroute = ?", targetRoute);

        List<TableSync> rows = new ArrayList<>(8);
        try (DataSet dataSet = DB.queryDataSet("queryTableSyncStatus", DBRoute.basedata, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                TableSync tableSync = new TableSync();
                tableSync.setTable(row.getString("ftable"));
                tableSync.setSyncStatus(row.getString("fsyncstatus"));
                tableSync.setTargetRoute(targetRoute);
                tableSync.setId(row.getLong("fid"));
                tableSync.setSourceRoute(row.getString("fsourceroute"));
                tableSync.setErrorMsg(row.getString("ferrormsg"));
                tableSync.setRetryCount(row.getInteger("fretrycount"));

                rows.add(tableSync);
            }
        }



        return rows;

    }


    /**
     * Uses the same table-list and target-route filter as the query.
     */
    private void deleteTableSync(TableSyncParam param) {

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(DELETE_SQL_PREFIX);
        sqlBuilder.appendIn("ftable", new ArrayList<>(param.getTables()));
        sqlBuilder.append(" and ");
        sqlBuilder.append("ftargetroute = ?", param.getTargetroute());

        DB.execute(DBRoute.basedata, sqlBuilder);

    }

    /**
     * Handles entries one target route at a time. It loads the stored rows for that route and
     * sorts each entry into insert, re-arm or reject. It then runs the writes and route
     * registration in a new transaction. Rejections are appended to the result's rows and fail
     * count.
     */
    private void saveTableSync(List<TableSyncSave> tables, TableSyncSaveResult syncSaveResult) {

        List<TableSyncSaveDetail> rows = syncSaveResult.getRows();

        if (rows == null) {
            rows = new ArrayList<>(2);
            syncSaveResult.setRows(rows);
        }

        // The return comes after rows is created, so buildSaveResult always finds a non-null list.
        if (tables == null || tables.size() <= 0) {
            //此种情况表都不存在，不需要继续往下执行了
            return;
        }


        // Rejected entries are collected here and removed from tables after their group, so the
        // caller's list no longer holds them.
        Set<TableSyncSave> removeTable = new HashSet<>(2);

        Map<String, List<TableSyncSave>> targetMapTable = tables.stream().collect(Collectors.groupingBy(t -> t.getTargetRoute().trim()));

        Iterator<Map.Entry<String, List<TableSyncSave>>> iterator = targetMapTable.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<String, List<TableSyncSave>> next = iterator.next();
            String targetRoute = next.getKey();
            List<TableSyncSave> mapTableList = next.getValue();
            List<String> tableList = mapTableList.stream().map(TableSyncSave::getTable).collect(Collectors.toList());

            List<TableSync> tablesFromDB = getTablesFromDB(tableList, targetRoute);

            // The key is the lower-case table, target route and source route, as in the duplicate
            // check of checkParam. toMap throws on a duplicate key, so this relies on at most one
            // stored row per table, target and source route, ignoring case.
            Map<String, TableSync> tableMap = tablesFromDB.stream().collect(Collectors.toMap(obj -> obj.getTable().toLowerCase(Locale.ENGLISH) + "_" + obj.getTargetRoute().toLowerCase(Locale.ENGLISH) + "_" + obj.getSourceRoute().toLowerCase(Locale.ENGLISH), value -> value));

            List<TableSyncSave> addList = new ArrayList<>(2);
            List<TableSyncSave> updateList = new ArrayList<>(2);
            Set<String> sourceRoutes = new HashSet<>(2);

            for (TableSyncSave tableSave : mapTableList) {

                TableSync tableSync = tableMap.get(tableSave.getTable().toLowerCase(Locale.ENGLISH) + "_" + targetRoute.toLowerCase(Locale.ENGLISH) + "_" + tableSave.getSourceRoute().trim().toLowerCase(Locale.ENGLISH));
                // With no stored row the entry is inserted, and its source route is kept for route
                // and scheme registration.
                if (tableSync == null) {
                    addList.add(tableSave);
                    sourceRoutes.add(tableSave.getSourceRoute().trim());
                    continue;
                }

                //失败数据，允许重新配置
                if ((SyncStatusEnum.FAILED.getStatus().equals(tableSync.getSyncStatus()) && tableSync.getRetryCount() >= 5) || SyncStatusEnum.UNCONFIG.getStatus().equals(tableSync.getSyncStatus())) {
                    // A FAILED row with at least five retries, or an UNCONFIG row, is re-armed;
                    // the stored id is copied onto the entry so the update hits that row. A FAILED
                    // row with fewer than five retries matches neither this branch nor the next
                    // and is left unchanged.
                    tableSave.setId(tableSync.getId());
                    updateList.add(tableSave);
                    continue;
                }


                //已经被监听或被监听完成的表，不允许重复配置
                if (SyncStatusEnum.RUNNING.getStatus().equals(tableSync.getSyncStatus()) || SyncStatusEnum.FINISHED.getStatus().equals(tableSync.getSyncStatus()) || SyncStatusEnum.PREPARE.getStatus().equals(tableSync.getSyncStatus())) {
                    // RUNNING, FINISHED and PREPARE rows reject the entry with 614, and the status
                    // description goes into the message.
                    SyncStatusEnum syncStatusEnum = SyncStatusEnum.valueOfStatus(tableSync.getSyncStatus());
                    TableSyncSaveDetail detail = new TableSyncSaveDetail();
                    detail.setTable(tableSave.getTable());
                    detail.setTargetRoute(tableSave.getTargetRoute());
                    detail.setSourceRoute(tableSave.getSourceRoute());
                    detail.setDetailErrorCode(String.valueOf(EntitySyncConfigConstant.TABLE_EXISTS));
                    detail.setDetailErrorMsg(ResManager.loadKDString("表为\"%1$s\"、目标库为\"%2$s\"、源库为\"%3$s\"的记录已经存在，状态为\"%4$s\"。", "TableSyncController_7", "bos-cbs-plugin", tableSave.getTable(), tableSave.getTargetRoute(), tableSave.getSourceRoute(), syncStatusEnum.getDesc()));
                    detail.setResult(false);
                    detail.setIndex(tableSave.getIndex());
                    rows.add(detail);
                    syncSaveResult.setFailcount(syncSaveResult.getFailcount() + 1);

                    // 将表从tables中移除
                    removeTable.add(tableSave);
                }
            }

            // Each target route group gets its own new transaction. On any exception it is marked
            // for rollback, logged and rethrown, which ends the whole save call.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {

                    if (addList.size() > 0) {
                        List<Object[]> paramList = new ArrayList<>(2);
                        for (TableSyncSave tableSave : addList) {
                            Date date = new Date();
                            // Create and update times share one Date. Status starts at PREPARE
                            // with retry count 0, target type "DB" and data source "OPENAPI".
                            // Names are trimmed.
                            Object[] param = new Object[]{ID.genLongId(), tableSave.getTable().trim(),
                                    SyncStatusEnum.PREPARE.getStatus(), tableSave.getTargetRoute().trim(),
                                    tableSave.getSourceRoute().trim(), "DB", "OPENAPI", date, date, 0};
                            paramList.add(param);
                        }

                        DB.executeBatch(DBRoute.basedata, INSERT_SQL, paramList);
                    }

                    if (updateList.size() > 0) {
                        List<Object[]> paramList = new ArrayList<>(2);

                        for (TableSyncSave tableSave : updateList) {
                            Date date = new Date();
                            Object[] param = new Object[]{SyncStatusEnum.PREPARE.getStatus(), date, tableSave.getId()};
                            paramList.add(param);

                        }
                        DB.executeBatch(DBRoute.basedata, UPDATE_SQL, paramList);
                    }


                    // Registers the target route and the source routes of newly inserted entries;
                    // re-armed entries add only their target route.
                    Set<String> targetRouteSet = new HashSet<>(2);
                    targetRouteSet.add(targetRoute);
                    targetRouteSet.addAll(sourceRoutes);
                    //更新路由信息，同步时用
                    EntitySyncServiceHelper.addConn(targetRouteSet);
                    //更新表信息，同步时用
                    EntitySyncServiceHelper.addScheme(sourceRoutes);


                } catch (Exception ex) {
                    txHandle.markRollback();
                    logger.error(ex.getMessage(), ex);
                    throw ex;
                }
            }

            // Removal runs after the transaction, so rejected entries are left out of the list
            // that buildSaveResult walks.
            if (removeTable.size() > 0) {
                for (TableSyncSave t : removeTable) {
                    tables.remove(t);
                }
            }
        }

    }


    /**
     * Failure details are keyed by entry index. toMap relies on each index having at most one
     * detail, which checkParam and saveTableSync keep. Every entry in data without a failure gets
     * a success detail appended.
     */
    private CustomApiResult buildSaveResult(TableSyncSaveResult syncSaveResult, List<TableSyncSave> data) {
        List<TableSyncSaveDetail> datas = syncSaveResult.getRows();
        Map<Integer, TableSyncSaveDetail> mapDetail = new HashMap<>(2);

        if (datas != null && datas.size() > 0) {

            mapDetail = datas.stream().collect(Collectors.toMap(TableSyncSaveDetail::getIndex, obj -> obj));

        } else {
            datas = new ArrayList<>(2);
            syncSaveResult.setRows(datas);
        }



        List<TableSyncSaveDetail> addDetails = new ArrayList<>(2);
        for (TableSyncSave tableSave : data) {
            TableSyncSaveDetail tableSyncSaveDetail = mapDetail.get(tableSave.getIndex());
            if (tableSyncSaveDetail == null) {
                TableSyncSaveDetail detail = new TableSyncSaveDetail();
                detail.setTable(tableSave.getTable());
                detail.setTargetRoute(tableSave.getTargetRoute());
                detail.setSourceRoute(tableSave.getSourceRoute());
                detail.setResult(true);
                addDetails.add(detail);
            }
        }

        datas.addAll(addDetails);


        //有一个失败，total就是false，其他详细信息单独通过各条数据的实际情况展示
        for (TableSyncSaveDetail detail : syncSaveResult.getRows()) {
            if (detail.getDetailErrorCode() != null && detail.getDetailErrorCode().trim().length() > 0) {
                CustomApiResult result = new CustomApiResult();
                result.setStatus(false);
                result.setErrorCode(detail.getDetailErrorCode());
                result.setData(syncSaveResult);
                return result;
            }
        }
        // Reached only when no detail carries an error code.
        return CustomApiResult.success(syncSaveResult);
    }
}
