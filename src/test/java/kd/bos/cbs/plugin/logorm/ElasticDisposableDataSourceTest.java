/*
 * Tests the Elasticsearch data sources of the log index pages: clients shared per host list and
 * user, and the cat-indices request answered through them.
 */
package kd.bos.cbs.plugin.logorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.junit.jupiter.api.Test;

import kd.bos.logorm.LogORMContext;
import kd.bos.logorm.client.es.monitor.CatIndicesAction;
import kd.bos.logorm.client.es.monitor.IndexInfoResponse;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.server.ElasticServer;

class ElasticDisposableDataSourceTest {

    @Test
    void clientsAreSharedPerHostListAndUser() throws Exception {
        ElasticServer server = new ElasticServer("elastic", "secret");
        int port = server.start(0);
        try {
            HttpHost local = new HttpHost("127.0.0.1", port, "http");
            HttpHost other = new HttpHost("127.0.0.1", 1, "http");
            ESDataSource first = new ElasticDisposableDataSource(new HttpHost[]{local, other}, "elastic", "secret", "",
                    ESConfig.ESCluster.LOG).createDisposableDataSource();
            ESDataSource second = new ElasticDisposableDataSource(new HttpHost[]{other, local}, "elastic", "secret", "",
                    ESConfig.ESCluster.LOG).createDisposableDataSource();
            ESDataSource otherUser = new ElasticDisposableDataSource(new HttpHost[]{local, other}, "reader", "secret", "",
                    ESConfig.ESCluster.LOG).createDisposableDataSource();
            assertSame(first.getClient(), second.getClient());
            assertNotSame(first.getClient(), otherUser.getClient());

            ESDataSource source = new ElasticDisposableDataSource(new HttpHost[]{local}, "elastic", "secret", "",
                    ESConfig.ESCluster.LOG).createDisposableDataSource();
            Request doc = new Request("POST", "/log_a/_doc");
            doc.setJsonEntity("{\"msg\":\"hello\"}");
            source.getClient().performRequest(doc);
            source.getClient().performRequest(new Request("PUT", "/audit"));
            List<IndexInfoResponse.Index> indices = new CatIndicesAction("log_*", new LogORMContext(), source, "t", "a")
                    .execute().getIndices();
            assertEquals(1, indices.size());
            assertEquals("log_a", indices.get(0).getIndexName());
            assertEquals(1, indices.get(0).getDocsCount());
            assertEquals("15", indices.get(0).getStoreSize());
        } finally {
            server.stop();
        }
    }
}
