/*
 * Stand-in for the host platform's Elasticsearch data source of the log ORM: the client that its
 * actions send their requests through. The index prefix, the closing of the client and the cluster
 * serve the host's own pooling, which is not rebuilt.
 */
package kd.bos.logorm.datasource.es;

public class ESDataSource {

    private final ESRestClient client;

    public ESDataSource(ESRestClient client, String indexPrefix, boolean closeClient, ESConfig.ESCluster cluster) {
        this.client = client;
    }

    public ESRestClient getClient() {
        return client;
    }
}
