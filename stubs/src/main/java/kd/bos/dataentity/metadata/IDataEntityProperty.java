/*
 * Stand-in for the host platform's entity property: its name, column alias, table group and type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    String getTableGroup();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
