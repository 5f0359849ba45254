/*
 * Stand-in for the host platform's Elasticsearch client of the log ORM: performs one request.
 */
package kd.bos.logorm.datasource.es;

import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

public interface ESRestClient {

    Response performRequest(Request request) throws IOException;
}
