/*
 * Stand-in for the host platform's cat-indices action of the log ORM: one GET _cat/indices request
 * (in JSON, sizes in bytes) for the indices matching the index name, through the data source's
 * client, read into an IndexInfoResponse in the cluster's order.
 */
package kd.bos.logorm.client.es.monitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.LogORMContext;
import kd.bos.logorm.datasource.es.ESDataSource;

public class CatIndicesAction {

    private final String indexName;
    private final ESDataSource dataSource;

    public CatIndicesAction(String indexName, LogORMContext context, ESDataSource dataSource, String tenantId,
        String accountId) {
        this.indexName = indexName;
        this.dataSource = dataSource;
    }

    public IndexInfoResponse execute() {
        String endpoint = indexName == null || indexName.isEmpty() ? "/_cat/indices" : "/_cat/indices/" + indexName;
        Request request = new Request("GET", endpoint);
        request.addParameter("format", "json");
        request.addParameter("bytes", "b");
        try {
            Response response = dataSource.getClient().performRequest(request);
            JSONArray rows = JSON.parseArray(new String(response.getEntity().getContent().readAllBytes(),
                StandardCharsets.UTF_8));
            List<IndexInfoResponse.Index> indices = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                indices.add(new IndexInfoResponse.Index(row.getString("index"), row.getInteger("docs.count"),
                    row.getString("store.size")));
            }
            return new IndexInfoResponse(indices);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
