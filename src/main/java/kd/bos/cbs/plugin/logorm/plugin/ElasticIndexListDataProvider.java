/*
 * List data provider for the index list page. Paging requests go to one IndexStatisticsReader
 * created with the provider, and each returned page is also stored as the query result.
 * getRealCount asks the same reader, so the page and the total come from a single fetch of index
 * statistics.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.cbs.plugin.logorm.reader.IndexStatisticsReader;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

public class ElasticIndexListDataProvider extends ListDataProvider {
    private final IndexStatisticsReader reader;

    public ElasticIndexListDataProvider(ElasticMonitorQueryBuilder queryBuilder, String indexName) {
        reader = new IndexStatisticsReader(queryBuilder, indexName);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The first read triggers the remote fetch; later pages reuse the cached rows.
        DynamicObjectCollection dynamicObjects = reader.read(start, limit);
        this.getQueryResult().setCollection(dynamicObjects);
        return dynamicObjects;
    }


    public int getRealCount() {
        return reader.count();
    }
}
