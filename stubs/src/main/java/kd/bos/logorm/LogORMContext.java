/*
 * Stand-in for the host platform's log ORM context: where its actions find the entity types of the
 * log ORM's objects.
 */
package kd.bos.logorm;

import kd.bos.logorm.meta.DataEntityMetaProvider;

public class LogORMContext {

    private final DataEntityMetaProvider dataEntityMetaProvider = new DataEntityMetaProvider();

    public DataEntityMetaProvider getDataEntityMetaProvider() {
        return dataEntityMetaProvider;
    }
}
