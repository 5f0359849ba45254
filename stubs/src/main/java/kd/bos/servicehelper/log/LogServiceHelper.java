/*
 * Stand-in for the host platform's operation-log service: each entry becomes a row of the host's
 * operation-log table t_log_operate on the log route.
 */
package kd.bos.servicehelper.log;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo log) {
        DB.execute(DBRoute.log, "insert into t_log_operate(fuserid, forgid, fformid, fentitynumber, fopname, fopdesc, "
            + "fbillno, fdescresid, fdescargs, foptime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            new Object[] {log.getUserID(), log.getOrgID(), log.getFormID(), log.getBizObjID(), log.getOpName(),
                log.getOpDescription(), log.getBillNo(), log.getDescResourceID(), JSON.toJSONString(log.getDescArgs()),
                new java.sql.Timestamp(log.getOpTime().getTime())});
    }
}
