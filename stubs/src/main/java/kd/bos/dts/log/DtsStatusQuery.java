/*
 * Stand-in for the host platform's reader of the data-sync engine's status, exception and log
 * stores. The engine itself is not rebuilt: what it would have written lives in the host tables
 * t_dts_status, t_dts_exception and t_dts_log on the base route, and this answers from them,
 * giving times as UTC text as the engine's stores do.
 */
package kd.bos.dts.log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.log.query.PageInfo;

public class DtsStatusQuery {

    private static final DtsStatusQuery INSTANCE = new DtsStatusQuery();

    private DtsStatusQuery() {
    }

    public static DtsStatusQuery get() {
        return INSTANCE;
    }

    /** The last sync status of each config. */
    public List<Map<String, Object>> getConfigStatusList() {
        return DB.query(DBRoute.base, "select fentitynumber as entity_number, fdestinationtype as destination_type, fregion as region, ftime as dts_timestap, fbusinesstype as businesstype, fstatus as dts_status from t_dts_status order by fentitynumber", rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new LinkedHashMap<>(row(rs)));
            }
            return list;
        });
    }

    /** The sync log of an entity, a business type or both (an empty argument matches all). */
    public List<Map<String, String>> querySyncLog(String entityNumber, String businessType) {
        List<Object> params = new ArrayList<>();
        String where = where(params, null, entityNumber, businessType, null, null);
        return DB.query(DBRoute.base, "select fbusinesstype as businesstype, fdestinationtype as destination_type, fcount as dts_count, fexception as dts_exception, flogtype as dts_logtype, foptype as dts_optype, ftime as dts_timestap, fentitynumber as entity_number, fstatus as dts_status from t_dts_log" + where + " order by ftime desc", params.toArray(), DtsStatusQuery::rows);
    }

    /**
     * One page of an account's sync exceptions, newest first (rows of one time in the order they
     * were written, so that each comes on one page), with the number of all that match.
     */
    public PageInfo<Map<String, String>> queryStatusExceptionList(String accountId, String entityNumber, String businessType, Date begin, Date end, int offset, int size) {
        List<Object> params = new ArrayList<>();
        String where = where(params, accountId, entityNumber, businessType, begin, end);
        long total = DB.query(DBRoute.base, "select count(*) from t_dts_exception" + where, params.toArray(), rs -> rs.next() ? rs.getLong(1) : 0L);
        params.add(size);
        params.add(offset);
        List<Map<String, String>> list = DB.query(DBRoute.base, "select fentitynumber as entity_number, fdestinationtype as destination_type, fregion as region, ftime as dts_timestap, fbusinesstype as businesstype, fexception as dts_exception from t_dts_exception" + where + " order by ftime desc, _rowid_ limit ? offset ?", params.toArray(), DtsStatusQuery::rows);
        return new PageInfo<>(list, total);
    }

    private static String where(List<Object> params, String accountId, String entityNumber, String businessType, Date begin, Date end) {
        StringBuilder where = new StringBuilder(" where 1=1");
        condition(where, params, " and faccountid = ?", accountId);
        condition(where, params, " and fentitynumber = ?", entityNumber);
        condition(where, params, " and fbusinesstype = ?", businessType);
        condition(where, params, " and ftime >= ?", begin == null ? null : new Timestamp(begin.getTime()));
        condition(where, params, " and ftime <= ?", end == null ? null : new Timestamp(end.getTime()));
        return where.toString();
    }

    private static void condition(StringBuilder where, List<Object> params, String sql, Object value) {
        if (value != null && !"".equals(value)) {
            where.append(sql);
            params.add(value);
        }
    }

    private static List<Map<String, String>> rows(ResultSet rs) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        while (rs.next()) {
            list.add(row(rs));
        }
        return list;
    }

    private static Map<String, String> row(ResultSet rs) throws SQLException {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            Object value = rs.getObject(i);
            String text = value instanceof Timestamp ? ((Timestamp) value).toInstant().toString() : value == null ? null : value.toString();
            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), text);
        }
        return row;
    }
}
