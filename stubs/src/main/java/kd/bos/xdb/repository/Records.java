/*
 * Part of the host stand-in's sharding repositories: a guarded update of stored sharding records,
 * as the host's repositories do with "update ... where <status> in (...)".
 */
package kd.bos.xdb.repository;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class Records {

    private Records() {
    }

    /**
     * Writes the values onto each record that the filter keeps and whose check field holds one of
     * the expected values (any value when none is given); answers how many records changed.
     */
    static int update(String entity, QFilter filter, Map<String, Object> values, String checkField,
        String... expected) {
        int count = 0;
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", filter.toArray())) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), entity);
            if (expected.length > 0 && !Arrays.asList(expected).contains(stored.getString(checkField))) {
                continue;
            }
            values.forEach(stored::set);
            SaveServiceHelper.update(stored);
            count++;
        }
        return count;
    }

    static QFilter byId(long id) {
        return new QFilter("id", "=", id);
    }
}
