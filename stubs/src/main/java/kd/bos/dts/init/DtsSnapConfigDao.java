/*
 * Stand-in for the host platform's data-sync snapshot config store: the entities that have a sync
 * config, read from T_DTS_DATASYNCCONFIG.
 */
package kd.bos.dts.init;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DtsSnapConfigDao {

    public static final DtsSnapConfigDao instance = new DtsSnapConfigDao();

    private DtsSnapConfigDao() {
    }

    public Set<String> getEntityNumberSet() {
        return DB.query(DBRoute.basedata, "select distinct fentitynumber from T_DTS_DATASYNCCONFIG", rs -> {
            Set<String> numbers = new TreeSet<>();
            while (rs.next()) {
                numbers.add(rs.getString(1));
            }
            return numbers;
        });
    }
}
