/*
 * Stand-in for the host platform's Elasticsearch cluster settings. The log cluster's addresses
 * are the setting "logorm.es.url" (a comma list such as "http://127.0.0.1:9200"), its user and
 * password "logorm.es.user" and "logorm.es.password" (no user: no credentials).
 */
package kd.bos.logorm.datasource.es;

import org.apache.http.HttpHost;

public class ESConfig {

    /** The clusters the log ORM reaches. */
    public enum ESCluster {
        LOG("logorm.es");

        private final String settingPrefix;

        ESCluster(String settingPrefix) {
            this.settingPrefix = settingPrefix;
        }
    }

    private final String url;
    private final String user;
    private final String password;

    private ESConfig(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public static ESConfig get(ESCluster cluster) {
        return new ESConfig(System.getProperty(cluster.settingPrefix + ".url", ""),
            System.getProperty(cluster.settingPrefix + ".user"), System.getProperty(cluster.settingPrefix + ".password"));
    }

    /** The configured address list as it is written. */
    public String getUrl() {
        return url;
    }

    public HttpHost[] getHosts() {
        String[] urls = url.isBlank() ? new String[0] : url.split(",");
        HttpHost[] hosts = new HttpHost[urls.length];
        for (int i = 0; i < urls.length; i++) {
            hosts[i] = HttpHost.create(urls[i].trim());
        }
        return hosts;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
