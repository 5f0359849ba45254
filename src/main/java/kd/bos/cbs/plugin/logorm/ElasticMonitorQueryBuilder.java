/*
 * Bundles what the Elasticsearch monitor readers need for one query: the log ORM context (for the
 * entity types of the rows), the data source of the log cluster, and the request context whose
 * tenant and account the requests are made for.
 */
package kd.bos.cbs.plugin.logorm;

import kd.bos.context.RequestContext;
import kd.bos.logorm.LogORMContext;

public class ElasticMonitorQueryBuilder {
    private final LogORMContext context;
    private final ElasticDisposableDataSource dataSource;
    private final RequestContext rc;

    public ElasticMonitorQueryBuilder(LogORMContext context, ElasticDisposableDataSource dataSource, RequestContext rc) {
        this.context = context;
        this.dataSource = dataSource;
        this.rc = rc;
    }

    public LogORMContext getContext() {
        return context;
    }

    public ElasticDisposableDataSource getDataSource() {
        return dataSource;
    }

    public RequestContext getRc() {
        return rc;
    }
}
