/*
 * Stand-in for the host platform's Elasticsearch log storage settings of the data centre: the
 * setting "es.log.enable" (true or false) turns log storage in ES on, and "es.servers" maps each
 * ES store's key to its address ("key=http://127.0.0.1:9200,..."). The current account's own
 * store is keyed by its account number, which here is the account id.
 */
package kd.bos.archive.task.service.elasticsearch.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ESConfig {

    private ESConfig() {
    }

    public static ESConfig getDcESServer() {
        return new ESConfig();
    }

    public boolean isEslogEnable() {
        return Boolean.getBoolean("es.log.enable");
    }

    public Map<String, String> getEsServerUriMap() {
        Map<String, String> uris = new LinkedHashMap<>();
        for (String entry : System.getProperty("es.servers", "").split(",")) {
            String[] keyAndUri = entry.split("=", 2);
            if (keyAndUri.length == 2) {
                uris.put(keyAndUri[0].trim(), keyAndUri[1].trim());
            }
        }
        return uris;
    }

    public String getAccountNumber() {
        return RequestContext.get().getAccountId();
    }
}
