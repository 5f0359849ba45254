/*
 * Reads the stored shard metrics: the bill numbers that have any, and one bill's metrics.
 */
package kd.bos.cbs.plugin.statistics.service;

import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.MetricInfoEntity;

public interface MetricInfoEntityService {

	List<String> queryDistinctMetricBillNumber();

	List<MetricInfoEntity> queryMetricInfoByBillNumber(String billNumber);
}
