/*
 * Reads stored shard metric records from the basedata database route. One query lists every
 * distinct bill number that has metrics. The other loads the bill number and stack of one bill's
 * records whose metrics type is '0', newest first by creation time. Each result-set handler copies
 * rows into a fresh list, so no matching rows yields an empty list.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.MetricInfoEntity;
import kd.bos.cbs.plugin.statistics.service.MetricInfoEntityService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * MetricInfoEntityService 实现类
 */
public class MetricInfoEntityServiceImpl implements MetricInfoEntityService {

	/**
	 * Shared instance; the class keeps no state besides its constants.
	 */
	public static final MetricInfoEntityServiceImpl instance = new MetricInfoEntityServiceImpl();

	private static final String SQL = "select distinct fbillnumber from t_cbs_shard_metric group by fbillnumber";

	@Override
	public List<String> queryDistinctMetricBillNumber() {
		return DB.query(DBRoute.basedata, SQL, rs -> {
			List<String> ret = new ArrayList<>(8);
			String billno;
			while (rs.next()) {
				billno = rs.getString(1);
				ret.add(billno);
			}
			return ret;

		});
	}

	@Override
	public List<MetricInfoEntity> queryMetricInfoByBillNumber(String billNumber) {
		String sql = "select fbillnumber,fstack from t_cbs_shard_metric where fbillnumber = ? and fmetricstype = '0' order by fcreatetime desc";
		return DB.query(DBRoute.basedata, sql, new Object[] { billNumber }, rs -> {
			List<MetricInfoEntity> ret = new ArrayList<>(8);
			while (rs.next()) {
				MetricInfoEntity metricInfoEntity = new MetricInfoEntity(rs.getString("fbillnumber"),
						rs.getString("fstack"));
				ret.add(metricInfoEntity);
			}
			return ret;
		});
	}

}
