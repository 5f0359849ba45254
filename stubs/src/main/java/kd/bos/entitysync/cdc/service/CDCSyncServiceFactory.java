/*
 * Stand-in for the host platform's change-data-capture factory: whether the sync engine can
 * capture changes from a database type. It reads MySQL's binlog and PostgreSQL's replication
 * slots; other types are not supported.
 */
package kd.bos.entitysync.cdc.service;

import kd.bos.db.datasource.DBType;

public class CDCSyncServiceFactory {

    private CDCSyncServiceFactory() {
    }

    public static boolean checkSupport(String dbType) {
        return DBType.MySQL.getValue().equals(dbType) || DBType.PostgreSQL.getValue().equals(dbType);
    }
}
