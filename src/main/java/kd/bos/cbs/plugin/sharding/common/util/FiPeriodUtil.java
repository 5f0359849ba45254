/*
 * Maps a date range to the primary keys of fiscal period base data, so that a sharding field
 * referencing fiscal periods can be matched to period records. isFiPeriodProperty recognises such
 * fields by their base entity id, and getFiPeriod queries that entity for the ids of the matching
 * periods.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class FiPeriodUtil {

	/**
	 * Entity number of the fiscal period base data. It can be overridden by a system property and
	 * is read once, when the class loads.
	 */
	static String FI_PERIOD = System.getProperty("xdbmanager.fi.period", "bd_period");

	static String FI_PERIOD_BEGIN_PROPERTY = System.getProperty("xdbmanager.fi.period.begin", "begindate");
	static String FI_PERIOD_END_PROPERTY = System.getProperty("xdbmanager.fi.period.end", "enddate");


	public static boolean isFiPeriodProperty(IDataEntityProperty dp ){
		if(dp instanceof BasedataProp){

			if(((BasedataProp) dp).getBaseEntityId().equalsIgnoreCase(FI_PERIOD)){
				return  true;
			}
		}
		return false;
	}


	public static List<Long>   getFiPeriod(ComboDate comboDate ) {

		List<QFilter> qFilterList  =  new ArrayList<>(10);

		// Only combo type "1" adds a lower bound on the period begin date. Any other type filters
		// on the end date alone, so every period ending before the end date matches.
		if(comboDate.getComboType().equals("1")){
			QFilter qFilter = new QFilter(FI_PERIOD_BEGIN_PROPERTY,">=",comboDate.getStartDate());
			qFilterList.add(qFilter);
		}

		QFilter qFilter = new QFilter(FI_PERIOD_END_PROPERTY,"<",comboDate.getEndDate());
		qFilterList.add(qFilter);
		IDataEntityType fiPeriodDt = ORM.create().getDataEntityType(FI_PERIOD);
		String fiPeriodPk = fiPeriodDt.getPrimaryKey().getName() ;
		List<Long> periodPkList =  new ArrayList<>(10) ;
		// query the ids of the periods matching the date range
		try (DataSet ds = ORM.create().queryDataSet("getFiPeriodShardingTableName",
				FI_PERIOD, fiPeriodPk,
				qFilterList.toArray(new QFilter[0]))) {
			while (ds.hasNext()) {
				Row nextRow = ds.next();
				long periodPk = nextRow.getLong(fiPeriodPk);
				periodPkList.add(periodPk);
			}
		}
		return  periodPkList;

	}
}
