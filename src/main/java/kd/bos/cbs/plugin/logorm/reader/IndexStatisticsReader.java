/*
 * Reads per-index statistics for the given index name from Elasticsearch and turns them into pages
 * of logorm_monitor_index objects. The first call to read or count runs one cat-indices request
 * and caches every index as a row of name, document count and formatted store size; later calls
 * reuse those rows without asking the cluster again. read pages the cached rows through an
 * in-memory data set and copies each row into a new object.
 */
package kd.bos.cbs.plugin.logorm.reader;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.cbs.plugin.logorm.utils.FormatUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.logorm.client.es.monitor.CatIndicesAction;
import kd.bos.logorm.client.es.monitor.IndexInfoResponse;

public class IndexStatisticsReader {
    private final ElasticMonitorQueryBuilder queryBuilder;
    private final String indexName;
    /**
     * Filled together with rows in init; rows being null means nothing has been fetched yet.
     */
    private int count;
    private List<Object[]> rows;

    public IndexStatisticsReader(ElasticMonitorQueryBuilder queryBuilder, String indexName) {
        this.queryBuilder = queryBuilder;
        this.indexName = indexName;
    }

    public DynamicObjectCollection read(int start, int limit) {
        init();

        // limit(start, limit) skips start rows and takes up to limit; with 25 indices, start 20
        // and limit 10 give the last 5.
        final DataSet dataSet = Algo.create("ElasticIndexStatisticsReader").createDataSet(rows, createRowMeta()).limit(start, limit);

        final DynamicObjectType dynamicObjectType = queryBuilder.getContext().getDataEntityMetaProvider()
                .getDynamicObjectType("logorm_monitor_index");

        final DynamicObjectCollection result = new DynamicObjectCollection(dynamicObjectType, null);

        final ISimpleProperty primaryKey = dynamicObjectType.getPrimaryKey();

        while (dataSet.hasNext()) {
            final Row row = dataSet.next();
            final DynamicObject object = new DynamicObject(dynamicObjectType);

            // The primary key is generated anew on each read, so the same index gets a different
            // id every time a page is loaded.
            primaryKey.setValueFast(object, ID.genLongId());
            object.set("index_name", row.getString("index_name"));
            object.set("row_count", row.getInteger("row_count"));
            object.set("data_size", row.getString("data_size"));

            result.add(object);
        }
        dataSet.close();
        return result;
    }

    public int count() {
        init();

        return count;
    }

    private void init() {
        if (rows == null) {
            final CatIndicesAction action = new CatIndicesAction(
                    indexName,
                    queryBuilder.getContext(),
                    queryBuilder.getDataSource().createDisposableDataSource(),
                    queryBuilder.getRc().getTenantId(),
                    queryBuilder.getRc().getAccountId());
            final IndexInfoResponse response = action.execute();

            // The count is the number of indices returned, not the number of documents.
            count = response.getIndices().size();
            rows = new ArrayList<>(count);

            for (IndexInfoResponse.Index index : response.getIndices()) {
                // Field order must match createRowMeta: name, document count, size.
                Object[] row = new Object[3];
                row[0] = index.getIndexName();
                row[1] = index.getDocsCount();
                // The store size is parsed to an integer and then formatted as a readable byte
                // size string.
                row[2] = FormatUtils.formatByteSize(FormatUtils.safeParseInteger(index.getStoreSize()));

                rows.add(row);
            }
        }
    }

    private RowMeta createRowMeta() {
        return new RowMeta(new Field("index_name", DataType.StringType),
                new Field("row_count", DataType.IntegerType),
                new Field("data_size", DataType.StringType));
    }
}
