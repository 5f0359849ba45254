/*
 * Stand-in for the host platform's database configuration of a route: the route key and its
 * database type, from the setting db.route.<key>.type (mysql, postgresql, oracle, sqlserver or dm;
 * MySQL when unset, the mode the stand-in's route databases run in).
 */
package kd.bos.db.datasource;

public class DBConfig {

    private final String routeKey;
    private final DBType dbType;

    public DBConfig(String routeKey) {
        this.routeKey = routeKey;
        DBType configured = DBType.of(System.getProperty("db.route." + routeKey + ".type", ""));
        this.dbType = configured == null ? DBType.MySQL : configured;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBType getDBType() {
        return dbType;
    }
}
