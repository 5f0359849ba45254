/*
 * Stand-in for the host platform's options of a sharded table; here only its per-index routes.
 */
package kd.bos.xdb.sharding.config;

public class TableOptions {

    private final IndexRoute indexRoute;

    TableOptions(IndexRoute indexRoute) {
        this.indexRoute = indexRoute;
    }

    public IndexRoute getIndexRoute() {
        return indexRoute;
    }
}
