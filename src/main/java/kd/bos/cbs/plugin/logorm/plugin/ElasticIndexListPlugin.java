/*
 * List plugin of the log index page (the logorm_monitor_index list). It hands the list an
 * ElasticIndexListDataProvider over every index of the configured log cluster, reached through a
 * data source of that cluster's addresses and user, for the current request's tenant and account.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import kd.bos.cbs.plugin.logorm.ElasticDisposableDataSource;
import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logorm.LogORMContext;
import kd.bos.logorm.datasource.es.ESConfig;

public class ElasticIndexListPlugin extends AbstractListPlugin {
    private static final String ALL_INDICES = "*";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        ESConfig config = ESConfig.get(ESConfig.ESCluster.LOG);
        ElasticDisposableDataSource dataSource = new ElasticDisposableDataSource(config.getHosts(), config.getUser(),
                config.getPassword(), config.getUrl(), ESConfig.ESCluster.LOG);
        ElasticMonitorQueryBuilder queryBuilder = new ElasticMonitorQueryBuilder(new LogORMContext(), dataSource,
                RequestContext.get());
        args.setListDataProvider(new ElasticIndexListDataProvider(queryBuilder, ALL_INDICES));
    }
}
