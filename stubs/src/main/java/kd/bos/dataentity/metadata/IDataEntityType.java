/*
 * Stand-in for the host platform's entity type: a name, the table alias, the database route and
 * the properties.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    LocaleString getDisplayName();
}
