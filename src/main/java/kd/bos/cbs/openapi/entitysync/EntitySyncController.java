/*
 * Serves the open API query for entity synchronization config. The POST body is validated, and
 * each requested entity is expanded with the base data entities it references. One SQL query then
 * fetches the matching config rows for the target route, and the reply lists every requested
 * entity followed by its base data entities. An entity with no matching row gets a FAILED entry
 * with a localized message instead of being dropped. Validation failures travel as
 * EntitySyncOpenApiException and become a fail result carrying the thrown code; other exceptions
 * are not caught here.
 */
package kd.bos.cbs.openapi.entitysync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigConstant;
import kd.bos.cbs.plugin.entitysync.EntitySyncConfigUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entitysync.common.SyncStatusEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "cbs", desc = "EntitySync interface")
@ApiMapping("/cbs_entitysync_config")
public class EntitySyncController implements Serializable {

    /**
     * SELECT and QUERY_SQL_PREFIX are joined around the paging numbers in getEntitySyncFromDB, so
     * the prefix must start with a space and end with where.
     */
    private static String SELECT = "select top ";
    private static String QUERY_SQL_PREFIX = " fid,fentitynumber,fsyncstatus,ferrormsg from t_cbs_entitysyncconfig where ";

    private static final Log logger = LogFactory.getLog(EntitySyncController.class);

    @ApiPostMapping(value = "entitysyncQuery", desc = "实体同步配置查询API")
    public CustomApiResult<EntitySyncListResult> queryEntitySyncStatus(@ApiRequestBody EntitySyncParam param) {
        try {
            checkParam(param);
            EntitySyncListResult result = new EntitySyncListResult();
            setStatus(param, result);
            return CustomApiResult.success(result);
        } catch (EntitySyncOpenApiException e) {
            logger.warn("query entitysyn error" + e.getMessage(), e);
            return CustomApiResult.fail(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * parameters validation.
     *
     * @param param
     * @throws EntitySyncOpenApiException
     */
    private void checkParam(EntitySyncParam param) throws EntitySyncOpenApiException {
        // Checks run in a fixed order and stop at the first failure, so a request missing both
        // data and pageNo reports only 607. Data must be checked first because the later checks
        // read its fields.
        RequestData data = param.getData();
        if (data == null) {
            throw new EntitySyncOpenApiException(String.valueOf(EntitySyncConfigConstant.DATA_EMPTY),
                    "Request Data is Empty");
        }

        if (param.getPageNo() == null) {
            throw new EntitySyncOpenApiException(String.valueOf(EntitySyncConfigConstant.PAGE_NO_EMPTY),
                    "PageNo is Empty");
        }
        if (param.getPageSize() == null) {
            throw new EntitySyncOpenApiException(String.valueOf(EntitySyncConfigConstant.PAGE_SIZE_EMPTY),
                    "PageSize is Empty");
        }
        if (data.getEntitynumber() == null || data.getEntitynumber().size() == 0) {
            throw new EntitySyncOpenApiException(String.valueOf(EntitySyncConfigConstant.ENTITY_EMPTY),
                    "EntityNumber is Empty");
        }
        // A route made only of spaces counts as empty and gives 601.
        if (data.getTargetroute() == null || data.getTargetroute().trim().length() == 0) {
            throw new EntitySyncOpenApiException(String.valueOf(EntitySyncConfigConstant.TARGETROUTE_EMPTY),
                    "TargetRoute is Empty");
        }
    }

    /**
     * Obtain basic data entities included in some data entities.
     *
     * @param numbers
     * @param queryParams
     * @return
     */
    private Map<String, Set<String>> getDataBaseDataNumbers(List<String> numbers, Set<String> queryParams) {
        // Builds two results at once. The returned map links each requested number to its
        // non-empty set of base data numbers. queryParams gains every requested number plus all
        // those base data numbers, so one query can cover them all.
        Map<String, Set<String>> billNoMapBaseDataNumbers = new HashMap<>(2);
        // All numbers are added before the blank check below, so null or blank entries still reach
        // queryParams even though they are never expanded.
        queryParams.addAll(numbers);
        for (String number : numbers) {
            if (number == null || number.trim().length() == 0) {
                continue;
            }
            Set<String> baseDataNumbers = EntitySyncConfigUtil.parseBaseDataOfBill(number);
            if (baseDataNumbers.size() > 0) {
                billNoMapBaseDataNumbers.put(number, baseDataNumbers);
                queryParams.addAll(baseDataNumbers);
            }
        }
        return billNoMapBaseDataNumbers;
    }

    /**
     * Query synchronization entity status.
     *
     * @param param
     * @param result
     */
    private void setStatus(EntitySyncParam param, EntitySyncListResult result) {
        RequestData data = param.getData();
        List<String> numbers = data.getEntitynumber();

        // Because queryParams is a set, each number goes to the query once, even when it is
        // requested twice or shared by several bills.
        Set<String> queryParams = new HashSet<>(2);
        //Obtain basic data entities included in some data entities.
        Map<String, Set<String>> billNoMapBaseDataNumbers = getDataBaseDataNumbers(numbers, queryParams);

        //Obtain entity status from database.
        Map<String, EntitySync> numberMapStatus = getEntitySyncFromDB(param, queryParams);

        //Convert the data stored in the database into an openapi data.
        List<EntitySync> rows = new ArrayList<>(2);
        setStatus(numbers, numberMapStatus, rows, billNoMapBaseDataNumbers, data.getTargetroute());
        result.setRows(rows);
    }

    /**
     * Convert the data stored in the database into an openapi data.
     *
     * @param numbers
     * @param numberMapStatus
     * @param rows
     * @param billNoMapBaseDataNumbers
     * @param targetRoute
     */
    private void setStatus(List<String> numbers, Map<String, EntitySync> numberMapStatus, List<EntitySync> rows, Map<String, Set<String>> billNoMapBaseDataNumbers, String targetRoute) {
        // Rows keep request order, with each number's base data entries right after it. Duplicates
        // are not removed: if bills A and B both reference base data C, the reply holds A, C, B,
        // C, and a number requested twice appears twice.
        for (String number : numbers) {
            EntitySync sync = numberMapStatus.get(number);
            // A number with no config row for the route still yields an entry, marked FAILED with
            // a message naming the number and route, so every requested number gets exactly one
            // entry of its own.
            if (sync == null) {
                sync = new EntitySync();
                sync.setSyncStatus(SyncStatusEnum.FAILED.getStatus());
                sync.setEntityNumber(number);
                sync.setTargetRoute(targetRoute);
                sync.setMessage(ResManager.loadKDString("实体标识为\"%1$s\"，目标库为\"%2$s\"的同步配置在表中不存在。",
                        "EntitySyncController_1", "bos-cbs-plugin", number, targetRoute));
            }
            rows.add(sync);

            Set<String> baseDataNumbers = billNoMapBaseDataNumbers.get(number);
            if (baseDataNumbers == null || baseDataNumbers.size() == 0) {
                continue;
            }
            for (String baseDataNumber : baseDataNumbers) {
                EntitySync baseDataSync = numberMapStatus.get(baseDataNumber);
                if (baseDataSync == null) {
                    baseDataSync = new EntitySync();
                    baseDataSync.setSyncStatus(SyncStatusEnum.FAILED.getStatus());
                    baseDataSync.setEntityNumber(baseDataNumber);
                    baseDataSync.setTargetRoute(targetRoute);
                    baseDataSync.setMessage(ResManager.loadKDString("实体标识为\"%1$s\"，目标库为\"%2$s\"的同步配置在表中不存在。",
                            "EntitySyncController_1", "bos-cbs-plugin", baseDataNumber, targetRoute));
                }
                rows.add(baseDataSync);
            }
        }
    }

    /**
     * Obtain entity status from database.
     *
     * @param param
     * @param queryParams
     * @return
     */
    private Map<String, EntitySync> getEntitySyncFromDB(EntitySyncParam param, Set<String> queryParams) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The offset is (pageNo - 1) * pageSize, so pageNo 3 with pageSize 20 gives 40, and the
        // statement starts with select top 20,40 followed by the column list.
        String start = String.valueOf((param.getPageNo() - 1) * param.getPageSize());
        sqlBuilder.append(SELECT).append(String.valueOf(param.getPageSize())).append(",").append(start);
        sqlBuilder.append(QUERY_SQL_PREFIX);
        // The IN list comes from queryParams, so each entity number is matched once. The route is
        // bound as a parameter rather than joined into the text.
        sqlBuilder.appendIn("fentitynumber", new ArrayList<>(queryParams));
        sqlBuilder.append(" and ");
        sqlBuilder.append("ftargetroute = ?", param.getData().getTargetroute());
        Map<String, EntitySync> numberMapStatus = new HashMap<>(8);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet("queryEntitySyncStatus", DBRoute.basedata, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                EntitySync sync = new EntitySync();
                String entityNumber = row.getString("fentitynumber");
                sync.setEntityNumber(row.getString("fentitynumber"));
                sync.setSyncStatus(row.getString("fsyncstatus"));
                // ferrormsg is copied only when the trimmed status equals the FAILED status, so
                // other rows carry no message even if the column holds one.
                if (sync.getSyncStatus() != null && sync.getSyncStatus().trim().length() > 0 &&
                        SyncStatusEnum.FAILED.getStatus().equals(sync.getSyncStatus().trim())) {
                    sync.setMessage(row.getString("ferrormsg"));
                }
                // The route comes from the request, not from the row; it matches the ftargetroute
                // filter either way.
                sync.setTargetRoute(param.getData().getTargetroute());
                sync.setId(row.getLong("fid"));
                // The map is keyed by fentitynumber, so if several rows share a number for this
                // route, the last one read wins.
                numberMapStatus.put(entityNumber, sync);
            }
        }
        return numberMapStatus;
    }
}
