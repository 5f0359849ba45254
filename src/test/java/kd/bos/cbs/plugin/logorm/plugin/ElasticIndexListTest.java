/*
 * Tests of the log index page: the list of the log cluster's indices with their document counts
 * and sizes, its pages, and the clients shared per host list and user, against the Elasticsearch
 * replacement server.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.logorm.ElasticDisposableDataSource;
import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.context.RequestContext;
import kd.bos.host.FormHost;
import kd.bos.logorm.LogORMContext;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESRestClient;
import kd.bos.logorm.server.ElasticServer;
import kd.bos.mvc.list.ListView;

/**
 * Each test runs against a fresh ElasticServer that requires a user name and password. System
 * properties point the index page at that server, and they are cleared again afterwards.
 */
class ElasticIndexListTest {

    /**
     * Created anew for each test and stopped in tearDown.
     */
    private ElasticServer server;
    private HttpHost host;

    @BeforeEach
    void setUp() throws IOException {
        server = new ElasticServer("elastic", "secret");
        // Port 0 lets the system pick a free port. start returns the port actually bound, and that
        // port is used in the host.
        host = new HttpHost("127.0.0.1", server.start(0), "http");
        // These properties give the page the server's URL and credentials. tearDown clears them so
        // that other tests do not pick them up.
        System.setProperty("logorm.es.url", host.toURI());
        System.setProperty("logorm.es.user", "elastic");
        System.setProperty("logorm.es.password", "secret");
    }

    @AfterEach
    void tearDown() {
        server.stop();
        System.clearProperty("logorm.es.url");
        System.clearProperty("logorm.es.user");
        System.clearProperty("logorm.es.password");
    }

    /**
     * Builds a data source for the LOG cluster with the password "secret" and an empty fourth
     * argument. Only the user and the host list vary between calls.
     */
    private static ElasticDisposableDataSource dataSource(String user, HttpHost... hosts) {
        return new ElasticDisposableDataSource(hosts, user, "secret", "", ESConfig.ESCluster.LOG);
    }

    /**
     * A null json sends no body. For example, PUT /log_b with null creates the empty index log_b.
     */
    private void send(String method, String endpoint, String json) throws IOException {
        Request request = new Request(method, endpoint);
        if (json != null) {
            request.setJsonEntity(json);
        }
        // Sends the request through a client obtained from the same data source class that the
        // provider below uses.
        dataSource("elastic", host).createDisposableDataSource().getClient().performRequest(request);
    }

    @Test
    void listShowsEachIndexWithItsDocumentsAndSize() throws IOException {
        // Indexes two documents into log_a, one with a generated id by POST and one with id 2 by
        // PUT.
        send("POST", "/log_a/_doc", "{\"msg\":\"hello\"}");
        send("PUT", "/log_a/_doc/2", "{\"msg\":\"hi\"}");
        send("PUT", "/log_b", null);
        ListView list = FormHost.openList("logorm_monitor_index");
        // The list shows one row per index, sorted by name, with its document count and its size.
        // The empty log_b shows 0 documents and 0 B.
        assertEquals(List.of("log_a 2 27 B", "log_b 0 0 B"), list.getBillList().getRows().stream()
            .map(r -> r.getString("index_name") + " " + r.get("row_count") + " " + r.get("data_size"))
            .collect(Collectors.toList()));

        // Builds the page's provider directly for the pattern log_*, to test paging without the
        // list view.
        ElasticIndexListDataProvider provider = new ElasticIndexListDataProvider(new ElasticMonitorQueryBuilder(
            new LogORMContext(), dataSource("elastic", host), RequestContext.get()), "log_*");
        // getData(1, 5) returns only log_b. The first argument skips log_a as an offset, and the
        // limit of 5 is more than the rows that remain.
        assertEquals(List.of("log_b"), provider.getData(1, 5).stream().map(r -> r.getString("index_name"))
            .collect(Collectors.toList()));
        // log_c is created after the provider has read the indices, yet getRealCount is expected
        // to stay at 2, not 3.
        send("PUT", "/log_c", null);
        assertEquals(2, provider.getRealCount());
        // A limit of 1 returns a single row.
        assertEquals(1, provider.getData(0, 1).size());
    }

    @Test
    void clientsAreSharedPerHostListAndUser() {
        // The second host is never contacted, because the test only compares the client objects.
        HttpHost other = new HttpHost("127.0.0.1", 1, "http");
        ESRestClient client = dataSource("elastic", host, other).createDisposableDataSource().getClient();
        // The same user with the same hosts in the other order gets the very same client, so host
        // order does not matter when clients are shared.
        assertSame(client, dataSource("elastic", other, host).createDisposableDataSource().getClient());
        // A different user or a different host list gets a separate client.
        assertNotSame(client, dataSource("reader", host, other).createDisposableDataSource().getClient());
        assertNotSame(client, dataSource("elastic", host).createDisposableDataSource().getClient());
    }
}
