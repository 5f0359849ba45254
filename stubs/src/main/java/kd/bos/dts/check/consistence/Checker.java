/*
 * Stand-in for the host platform's data-sync consistency checker. The sync engine is not rebuilt:
 * each request is recorded as a host request, and the answer compares the entity's objects in the
 * entity store (the source) with the documents the engine wrote to the destination, kept in the
 * host table t_dts_destination_doc. A repair writes the missing documents and removes the extra
 * ones. Both need the destination to be available. "status" is "1" when source and destination
 * agree (or the repair was done) and "0" when they differ; "msg" says what was found.
 */
package kd.bos.dts.check.consistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.check.address.DestinationChecker;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostRequests;
import kd.bos.orm.EntityStore;

public class Checker {

    private static final String DOC_WHERE = " where fdestinationtype = ? and fregion = ? and fentitynumber = ?";

    private Checker() {
    }

    public static Map<String, String> check(DestinationRuleConfig config) {
        HostRequests.record("dts", "check", config);
        Set<String> missing = new LinkedHashSet<>();
        Set<String> extra = new LinkedHashSet<>();
        int source = compare(config, missing, extra);
        Map<String, String> ret = new HashMap<>(4);
        ret.put("status", missing.isEmpty() && extra.isEmpty() ? "1" : "0");
        ret.put("msg", config.getEntityNumber() + ": " + source + " in the source, " + missing.size() + " missing and " + extra.size() + " extra in the destination.");
        return ret;
    }

    public static Map<String, Object> checkAndRepair(DestinationRuleConfig config) {
        HostRequests.record("dts", "repair", config);
        Set<String> missing = new LinkedHashSet<>();
        Set<String> extra = new LinkedHashSet<>();
        compare(config, missing, extra);
        Object[] key = {config.getDestinationType(), config.getRegions(), config.getEntityNumber()};
        List<Object[]> inserts = new ArrayList<>();
        missing.forEach(pk -> inserts.add(new Object[] {key[0], key[1], key[2], pk}));
        List<Object[]> deletes = new ArrayList<>();
        extra.forEach(pk -> deletes.add(new Object[] {key[0], key[1], key[2], pk}));
        if (!inserts.isEmpty()) {
            DB.executeBatch(DBRoute.base, "insert into t_dts_destination_doc(fdestinationtype, fregion, fentitynumber, fpk) values (?, ?, ?, ?)", inserts);
        }
        if (!deletes.isEmpty()) {
            DB.executeBatch(DBRoute.base, "delete from t_dts_destination_doc" + DOC_WHERE + " and fpk = ?", deletes);
        }
        Map<String, Object> ret = new HashMap<>(4);
        ret.put("status", "1");
        ret.put("msg", config.getEntityNumber() + ": " + missing.size() + " written and " + extra.size() + " removed in the destination.");
        return ret;
    }

    /** Fills the keys missing from and extra in the destination; answers the source's size. */
    private static int compare(DestinationRuleConfig config, Set<String> missing, Set<String> extra) {
        DestinationChecker checker = DestinationCheckerFactory.getChecker(config.getDestinationType(), config.getRegions());
        if (!checker.isAvailable()) {
            throw new KDException(BosErrorCode.bOS, checker.getLastCheckInfo());
        }
        EntityStore.all(config.getEntityNumber()).forEach(o -> missing.add(String.valueOf(o.getPkValue())));
        int source = missing.size();
        List<String> docs = DB.query(DBRoute.base, "select fpk from t_dts_destination_doc" + DOC_WHERE,
            new Object[] {config.getDestinationType(), config.getRegions(), config.getEntityNumber()}, rs -> {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getString(1));
                }
                return list;
            });
        for (String pk : docs) {
            if (!missing.remove(pk)) {
                extra.add(pk);
            }
        }
        return source;
    }
}
