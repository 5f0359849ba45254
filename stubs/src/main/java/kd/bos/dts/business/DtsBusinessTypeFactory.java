/*
 * Stand-in for the host platform's registry of data-sync business types (such as quick search).
 * Here the registered types are those that the sync configs in T_DTS_DATASYNCCONFIG use; the
 * engine's handlers are not rebuilt, so each type maps to its own code.
 */
package kd.bos.dts.business;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DtsBusinessTypeFactory {

    private DtsBusinessTypeFactory() {
    }

    public static Map<String, String> getAll() {
        return DB.query(DBRoute.basedata, "select distinct fbusinesstype from T_DTS_DATASYNCCONFIG", rs -> {
            Map<String, String> types = new TreeMap<>();
            while (rs.next()) {
                types.put(rs.getString(1), rs.getString(1));
            }
            return types;
        });
    }
}
