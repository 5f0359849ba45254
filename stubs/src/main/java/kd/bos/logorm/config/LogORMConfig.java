/*
 * Stand-in for the host platform's log ORM settings: the Elasticsearch timeouts in milliseconds,
 * read from the settings "logorm.es.queryTimeout" and "logorm.es.connectionTimeout".
 */
package kd.bos.logorm.config;

public class LogORMConfig {

    private LogORMConfig() {
    }

    public static int getQueryTimeout() {
        return Integer.getInteger("logorm.es.queryTimeout", 30000);
    }

    public static int getConnectionTimeout() {
        return Integer.getInteger("logorm.es.connectionTimeout", 5000);
    }
}
