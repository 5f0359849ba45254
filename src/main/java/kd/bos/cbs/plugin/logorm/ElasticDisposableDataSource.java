/*
 * Hands out Elasticsearch data sources that share REST clients. Clients are cached in a static map
 * keyed by the sorted host list plus the user name, so every data source built for the same hosts
 * and user reuses one client, across all instances of this class. The key is computed once per
 * object. Each createDisposableDataSource call either finds the cached client or builds one with
 * credentials, node selection and timeouts from LogORMConfig, then wraps it in a new ESDataSource.
 */
package kd.bos.cbs.plugin.logorm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.ESRestClient;
import kd.bos.logorm.datasource.es.ESRestClientImpl;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ElasticDisposableDataSource {
    /**
     * Shared by all instances; computeIfAbsent builds at most one client per key even when callers
     * race, and entries are not removed here.
     */
    private static final ConcurrentHashMap<String, ESRestClient> CLIENT_FACTORY = new ConcurrentHashMap<>();
    private final HttpHost[] hosts;
    private final String name;
    private final String password;
    private String shardingKey;
    private final String esConfigSchema;
    private final ESConfig.ESCluster esCluster;

    public ElasticDisposableDataSource(HttpHost[] hosts, String name, String password, String esConfigSchema, ESConfig.ESCluster esCluster) {
        this.hosts = hosts;
        this.name = name;
        this.password = password;
        this.esConfigSchema = esConfigSchema;
        this.esCluster = esCluster;
    }

    private String getShardingKey() {
        if (shardingKey == null) {
            List<String> hostKeys = new ArrayList<>(hosts.length);
            for (HttpHost host : hosts) {
                hostKeys.add(host.getSchemeName() + "://" + host.getHostName() + ':' + host.getPort());
            }
            // Sorting makes the key independent of the order the hosts were passed in.
            hostKeys.sort(String::compareTo);
            final String hostKey = String.join(",", hostKeys);
            shardingKey = hostKey + '#' + name;
        }
        return shardingKey;
    }

    public ESDataSource createDisposableDataSource() {

        // 按主机名与用户名称分片
        final String clientShardingKey = getShardingKey();
        ESRestClient restClient = CLIENT_FACTORY.computeIfAbsent(clientShardingKey, k -> {
                RestClientBuilder builder = RestClient.builder(hosts);
                // Credentials and the connection pool limits are applied only when a user name is
                // given; without one the HTTP client keeps the builder's defaults.
                if (name != null) {
                    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(name, password));
                    builder.setHttpClientConfigCallback(rcc -> {
                        rcc.setDefaultCredentialsProvider(credentialsProvider);
                        // Each cached client is limited to two connections per route and two in
                        // total.
                        rcc.setMaxConnPerRoute(2);
                        rcc.setMaxConnTotal(2);
                        return rcc;
                    });
                }
                // Requests skip nodes that act only as dedicated masters.
                builder.setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS);
                builder.setRequestConfigCallback(rcc -> {
                    rcc.setConnectTimeout(LogORMConfig.getConnectionTimeout());
                    rcc.setSocketTimeout(LogORMConfig.getQueryTimeout());
                    rcc.setConnectionRequestTimeout(LogORMConfig.getConnectionTimeout());
                    return rcc;
                });
                return new ESRestClientImpl(builder.build());
            }
        );

        // A new data source is created on every call, but it wraps the shared cached client.
        return new ESDataSource(restClient, null, false, esCluster);
    }

    public String getEsConfigSchema() {
        return esConfigSchema;
    }

}
