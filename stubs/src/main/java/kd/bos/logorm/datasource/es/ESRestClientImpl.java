/*
 * Stand-in for the host platform's Elasticsearch client of the log ORM over the low-level REST
 * client.
 */
package kd.bos.logorm.datasource.es;

import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ESRestClientImpl implements ESRestClient {

    private final RestClient client;

    public ESRestClientImpl(RestClient client) {
        this.client = client;
    }

    @Override
    public Response performRequest(Request request) throws IOException {
        return client.performRequest(request);
    }
}
