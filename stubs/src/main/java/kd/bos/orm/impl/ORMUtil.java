/*
 * Stand-in for the host platform's ORM helpers: whether a property is a reference that has no
 * column of its own (its data comes through another property, so it is not stored).
 */
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ORMUtil {

    private ORMUtil() {
    }

    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty property) {
        return property instanceof IComplexProperty
            && (property.getAlias() == null || property.getAlias().isBlank());
    }
}
