/*
 * Part of the host stand-in: where a host engine that is not rebuilt (the sync engine, archiving,
 * sharding, the scheduler, node restarts) records what the project asked of it, one row of
 * t_host_request on the system route, with the request as JSON.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HostRequests {

    private HostRequests() {
    }

    public static void record(String service, String action, Object request) {
        DB.execute(DBRoute.base, "insert into t_host_request(fservice, faction, fdata) values (?, ?, ?)",
            new Object[] {service, action, JSON.toJSONString(request)});
    }
}
