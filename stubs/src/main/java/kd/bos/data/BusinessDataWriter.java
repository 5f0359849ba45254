/*
 * Stand-in for the host platform's business data writer: saves, updates and deletes objects in
 * the entity store, as the save and delete services do.
 */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        SaveServiceHelper.update(type, dataEntities);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }

    public static void delete(String entityName, QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }
}
