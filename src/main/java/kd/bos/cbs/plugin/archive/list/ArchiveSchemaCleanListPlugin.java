/*
 * Lists the clean-type archive schedule plans and, after a successful gen_sql operation, exports
 * the selected plans as a downloadable SQL script. For each selected primary key,
 * genCleanPlanTplSql reads the plan's own rows, its schedule entries and the linked
 * config rows, then calls genFormScheduleJobTplSql for the platform schedule and job rows found by
 * the plan number. Every row read through getValues becomes a DELETE by id followed by an INSERT
 * of the literal values, so running the script replaces those rows. All parts are concatenated and
 * stored as a temporary UTF-8 file that the view opens.
 */
package kd.bos.cbs.plugin.archive.list;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cbs.plugin.sharding.common.util.SqlFormatUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p> 清理调度计划
 */
public class ArchiveSchemaCleanListPlugin extends ArchiveSchemaBaseListPlugin{

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds a filter so the list only shows rows whose movingtype is "1".
		e.getQFilters().add(new QFilter("movingtype", "=", "1"));
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String operateKey = e.getOperateKey();
		// The export only runs for gen_sql, and only when the operation result exists and reports
		// success.
		if("gen_sql".equals(operateKey)) {
			if(e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
				IFormView view = this.getView();
				BillList billList = view.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				// With nothing selected, no file is produced and no message is shown.
				if(selectedRows.isEmpty()) {
					return;
				}
				Object[] pkIds = selectedRows.getPrimaryKeyValues();

				Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pkIds, "bos_cbs_archi_schema_clr");
				// Initial capacity allows about 1024 characters per plan plus one spare block,
				// e.g. 3 selected rows give 4096.
				StringBuilder sqlScript = new StringBuilder((pkIds.length + 1) * 1024);

				dynamicObjectMap.forEach((k, v) -> {
					sqlScript.append(genCleanPlanTplSql(v));
				});

				// The whole script is stored in the temporary file cache as UTF-8 bytes, and the
				// returned URL is opened so the browser downloads it.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_biz_xx_form_archive_clean_tpl.sql",
						sqlScript.toString().getBytes(StandardCharsets.UTF_8), 500);
				view.openUrl(url);
				view.showMessage(ResManager.loadKDString("导出成功。", "ArchiveSchemaCleanListPlugin_1", "bos-cbs-plugin"));

			}
		}
	}


	/**
	 * Builds the script for one plan in a fixed order: plan row, plan multilingual rows, schedule
	 * entries, the configs those entries point to, and finally the platform schedule and job. Each
	 * table section writes its DELETE even when the SELECT finds no rows, so the script always
	 * clears that id.
	 */
	private String genCleanPlanTplSql(DynamicObject plan) {
		StringBuilder ret = new StringBuilder(1024);
		ret.append("\r\n");

		// The primary key is cast to Long, so the entity must use a long id; it is appended
		// unquoted into the DELETE statements.
		long pk = (Long) plan.getPkValue();
		ret.append("-- ").append(ResManager.loadKDString("清理调度计划表", "ArchiveSchemaCleanListPlugin_2", "bos-cbs-plugin")).append("\r\n");

		ret.append("DELETE FROM T_CBS_ARCHI_SCHEMA WHERE FID=").append(pk).append(";\r\n");
		StringBuilder archiSchemaFieldSql = new StringBuilder();
		archiSchemaFieldSql.append("FID,FSCHEDULEPLANID,FEXECUTORID,FMASTERID,FSTATUS,FNUMBER,FNAME,FCREATETIME,FMODIFIERID,FENABLE,FMODIFYTIME,FPRESET,FMOVINGTYPE,FCREATORID,FENDTIME,FEXECPLAN");
		String archiSchemaSql = "SELECT " + archiSchemaFieldSql + " FROM T_CBS_ARCHI_SCHEMA WHERE FID = ?";
		// The column count passed to getValues must equal the number of selected columns, here 16.
		List<List<String>> archiSchemaValuesList = getValues(archiSchemaSql,  16,new Object[]{pk});
		String number = null;
		if(archiSchemaValuesList.size() > 0) {
			List<String> archiSchemaValues = archiSchemaValuesList.get(0);
			// Index 5 is FNUMBER in its quoted SQL-literal form, e.g. 'abc'; it is unwrapped later
			// to look up the platform schedule.
			number = archiSchemaValues.get(5);
			ret.append("INSERT INTO T_CBS_ARCHI_SCHEMA ("  + archiSchemaFieldSql + ") VALUES(")
					.append(String.join(", ", archiSchemaValues)).append(");\r\n");
		}

		ret.append("DELETE FROM T_CBS_ARCHI_SCHEMA_L WHERE FID=").append(pk).append(";\r\n");
		StringBuilder archiSchemaMultiLFieldSql = new StringBuilder();
		archiSchemaMultiLFieldSql.append("FID,FPKID,FLOCALEID,FNAME");
		String archiSchemaMultiLSql = "SELECT " + archiSchemaMultiLFieldSql + " FROM T_CBS_ARCHI_SCHEMA_L WHERE FID = ?";
		List<List<String>> archiSchemaMultiLValuesList = getValues(archiSchemaMultiLSql, 4, new Object[]{pk});
		for(List<String> archiSchemaMultiLValues : archiSchemaMultiLValuesList) {
			ret.append("INSERT INTO T_CBS_ARCHI_SCHEMA_L (" + archiSchemaMultiLFieldSql + ") VALUES(")
					.append(String.join(", ", archiSchemaMultiLValues)).append(");\r\n");
		}

		ret.append("\r\n");
		ret.append("\r\n");


		ret.append("-- ").append(ResManager.loadKDString("调度与规则绑定", "ArchiveSchemaCleanListPlugin_3", "bos-cbs-plugin")).append("\r\n");
		ret.append("DELETE FROM T_CBS_ARCHI_SCHEDULEENTRY WHERE FID=").append(pk).append(";\r\n");
		StringBuilder archiScheduleentryFieldSql = new StringBuilder();
		archiScheduleentryFieldSql.append("FID, FENTRYID, FSEQ, FCONFIGID");
		String archiScheduleentrySql = "SELECT " + archiScheduleentryFieldSql + " FROM T_CBS_ARCHI_SCHEDULEENTRY WHERE FID = ?";
		List<List<String>> archiScheduleentryValuesList = getValues(archiScheduleentrySql, 4, new Object[]{pk});
		// Collects the FCONFIGID values so the config section below can export exactly the configs
		// bound to this plan.
		List<Long> configIds = new ArrayList<>(archiScheduleentryValuesList.size());
		for(List<String> archiScheduleentryValues : archiScheduleentryValuesList) {
			// FCONFIGID arrives as an unquoted number string; a NULL value would come back as
			// "NULL" and make parseLong throw.
			configIds.add(Long.parseLong(archiScheduleentryValues.get(3)));
			ret.append("INSERT INTO T_CBS_ARCHI_SCHEDULEENTRY ("  + archiScheduleentryFieldSql + ") VALUES(")
					.append(String.join(", ", archiScheduleentryValues)).append(");\r\n");
		}
		ret.append("\r\n");
		ret.append("\r\n");


		ret.append("-- ").append(ResManager.loadKDString("单据清理规则", "ArchiveSchemaCleanListPlugin_4", "bos-cbs-plugin")).append("\r\n");
		// One DELETE/INSERT group per bound config id, in the order the entries were read; an id
		// bound twice is exported twice.
		for(Long configId : configIds) {
			ret.append("DELETE FROM T_CBS_ARCHI_CONFIG WHERE FID=").append(configId).append(";\r\n");
			StringBuilder archiConfigFieldSql = new StringBuilder();
			archiConfigFieldSql.append("FID,FCONDITION,FMASTERID,FENTITYNUMBER,FARCHIVEPLUGIN,FSTATUS,FCONDITIONTYPE,FNUMBER,FGROUPID,FCREATETIME,FMODIFIERID,FENABLE,");
			archiConfigFieldSql.append("FSYNCBASEDATA,FREMARK,FFILTERTYPE,FMODIFYTIME,FPRESET,FMOVINGTYPE,FBILLSETID,FCREATORID,FCONDITIONDESC,FREGION,FTARGET_TYPE");
			String archiConfigSql = "SELECT " + archiConfigFieldSql + " FROM T_CBS_ARCHI_CONFIG WHERE FID = ?";
			List<List<String>> archiConfigValuesList = getValues(archiConfigSql, 23, new Object[]{configId});
			for(List<String> archiConfigValues : archiConfigValuesList) {
				ret.append("INSERT INTO T_CBS_ARCHI_CONFIG ("  + archiConfigFieldSql + ") VALUES(")
						.append(String.join(", ", archiConfigValues)).append(");\r\n");
			}

			ret.append("DELETE FROM T_CBS_ARCHI_CONFIG_L WHERE FID=").append(configId).append(";\r\n");
			StringBuilder archiConfigMultiLFieldSql = new StringBuilder();
			archiConfigMultiLFieldSql.append("FID,FPKID,FLOCALEID,FNAME");
			String archiConfigMultiLSql = "SELECT " + archiConfigMultiLFieldSql + " FROM T_CBS_ARCHI_CONFIG_L WHERE FID = ?";
			List<List<String>> archiConfigMultiLValuesList = getValues(archiConfigMultiLSql, 4, new Object[]{configId});
			for(List<String> archiConfigMultiLValues : archiConfigMultiLValuesList) {
				ret.append("INSERT INTO T_CBS_ARCHI_CONFIG_L (" + archiSchemaMultiLFieldSql + ") VALUES(")
						.append(String.join(", ", archiConfigMultiLValues)).append(");\r\n");
			}
		}

		ret.append("\r\n");
		ret.append("\r\n");

		// The platform schedule section is only added when the plan row was found and its
		// unwrapped number is non-empty.
		if(number != null && number.length() > 0) {
			ret.append(genFormScheduleJobTplSql(unwrapStrValue(number)));
			ret.append("\r\n");
		}
		return ret.toString();
	}


	/**
	 * Expects the schedule number without quotes, since it is passed as a bind parameter; looks up
	 * the schedule row by FNUMBER and uses its FID and FJOBID to export the schedule, its
	 * multilingual rows, the job and the job's multilingual rows.
	 */
	private String genFormScheduleJobTplSql(String schNumber) {
		StringBuilder ret = new StringBuilder(1024);
		ret.append("-- ").append(ResManager.loadKDString("平台调度计划相关表", "ArchiveSchemaCleanListPlugin_5", "bos-cbs-plugin")).append("\r\n");
		StringBuilder schScheduleFieldSql = new StringBuilder();
		schScheduleFieldSql.append("FID,FJOBID,FSTARTTIME,FENDTIME,FPLAN,FNUMBER,FSTATUS,FCYCLENUM,FHOST,FSUN,FSAT,FFRI,FTHUR,FWED,FTUES,FMON,FONE,FTWO,FTHIRTYONE,FTHIRTY,FTWENTYNINE,");
		schScheduleFieldSql.append("FTWENTYEIGHT,FTWENTYSEVEN,FTWENTYSIX,FTWENTYFIVE,FTWENTYFOUR,FTWENTYTHREE,FTWENTYTWO,FTWENTYONE,FTWENTY,FNINETEEN,FEIGHTEEN,FSEVENTEEN,FSIXTEEN,");
		schScheduleFieldSql.append("FFIFTEEN,FFOURTEEN,FTHIRTEEN,FTWELVE,FELEVEN,FTEN,FNINE,FEIGHT,FSEVEN,FSIX,FFIVE,FFOUR,FTHREE,FNO,FNOWEEK,FJAN,FDEC,FNOV,FOCT,FSEP,FAUG,FJUL,FJUN,");
		schScheduleFieldSql.append("FMAY,FAPR,FMAR,FFEB,FBYWEEK,FBYDAYORWEEK,FDESC,FREPEATMODE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FTIMEZONEID,FISV,FISVCONTROL");
		String schScheduleSql = "SELECT " + schScheduleFieldSql + " FROM T_SCH_SCHEDULE WHERE FNUMBER = ? ";
		// Only the first matching schedule row is used if several share the number.
		List<List<String>> schScheduleValuesList = getValues(schScheduleSql, 72, new Object[]{schNumber});
		if(schScheduleValuesList.size() > 0) {
			List<String> schScheduleValues = schScheduleValuesList.get(0);
			// Index 0 and 1 are FID and FJOBID in literal form, so they can be written straight
			// into the DELETE statements.
			String schSchedulePk = schScheduleValues.get(0);
			String schJobPk = schScheduleValues.get(1);

			ret.append("DELETE FROM T_SCH_SCHEDULE WHERE FID=").append(schSchedulePk).append(";\r\n");
			ret.append("INSERT INTO T_SCH_SCHEDULE ("  + schScheduleFieldSql + ") VALUES(")
					.append(String.join(", ", schScheduleValues)).append(");\r\n");

			ret.append("DELETE FROM T_SCH_SCHEDULE_L WHERE FID=").append(schSchedulePk).append(";\r\n");
			StringBuilder schScheduleMultiLFieldSql = new StringBuilder();
			schScheduleMultiLFieldSql.append("FID,FPKID,FLOCALEID,FNAME");
			String schScheduleMultiLSql = "SELECT " + schScheduleMultiLFieldSql + " FROM T_SCH_SCHEDULE_L WHERE FID = ?";
			// The literal form is unwrapped again so it can be bound as a query parameter.
			String realSchSchedulePk = unwrapStrValue(schSchedulePk);
			List<List<String>> schScheduleMultiLValuesList = getValues(schScheduleMultiLSql, 4, new Object[]{realSchSchedulePk});
			for(List<String> schScheduleMultiLValues : schScheduleMultiLValuesList) {
				ret.append("INSERT INTO T_SCH_SCHEDULE_L (" + schScheduleMultiLFieldSql + ") VALUES(")
						.append(String.join(", ", schScheduleMultiLValues)).append(");\r\n");
			}
			ret.append("\r\n");
			ret.append("\r\n");

			ret.append("DELETE FROM T_SCH_JOB WHERE FID=").append(schJobPk).append(";\r\n");

			StringBuilder schJobFieldSql = new StringBuilder();
			schJobFieldSql.append("FID,FJOBTYPE,FTASKCLASSNAME,FRUNBYUSERID,FNUMBER,FTASKDEFINEID,FSTATUS,FPARAMS,FTIMEOUT,FRUNBYORGID,FRUNBYLANG,");
			schJobFieldSql.append("FCONCURRENT,FRUNMODE,FSTRATEGY,FRETRYTIME,FCANSTOP,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FTASKTRACE,FISV");
			String schJobSql = "SELECT " + schJobFieldSql + " FROM T_SCH_JOB WHERE FID = ?";
			String realSchJobPk = unwrapStrValue(schJobPk);
			// Job rows are only queried when the unwrapped job id is non-empty; unwrapStrValue
			// returns null for values of two characters or fewer.
			if(!StringUtils.isEmpty(realSchJobPk)) {
				List<List<String>> schJobValuesList = getValues(schJobSql, 22, new Object[]{realSchJobPk});
				for(List<String> schJobValues : schJobValuesList) {
					ret.append("INSERT INTO T_SCH_JOB ("  + schJobFieldSql + ") VALUES(")
							.append(String.join(", ", schJobValues)).append(");\r\n");
				}

				ret.append("DELETE FROM T_SCH_JOB_L WHERE FID=").append(schJobPk).append(";\r\n");
				StringBuilder schJobMultiLFieldSql = new StringBuilder();
				schJobMultiLFieldSql.append("FID,FPKID,FLOCALEID,FNAME");
				String schJobMultiLSql = "SELECT " + schJobMultiLFieldSql + " FROM T_SCH_JOB_L WHERE FID = ?";
				List<List<String>> schJobMultiLValuesList = getValues(schJobMultiLSql, 4, new Object[]{realSchJobPk});
				for(List<String> schJobMultiLValues : schJobMultiLValuesList) {
					ret.append("INSERT INTO T_SCH_JOB_L (" + schScheduleMultiLFieldSql + ") VALUES(")
							.append(String.join(", ", schJobMultiLValues)).append(");\r\n");
				}
			}
		}
		ret.append("\r\n");
		return ret.toString();
	}


	/**
	 * Runs the query on DBRoute.base and turns every row into colCount SQL literal strings: null
	 * becomes NULL, strings are single-quoted after SqlFormatUtils.formatSqlString, dates go through
	 * SqlFormatUtils.formatSqlTimestamp, other values use toString. Returns an empty list when no
	 * row matches.
	 */
	private List<List<String>> getValues(String sql, final int colCount, final Object[] params){
		List<List<String>> ret = new ArrayList<>();
		DB.query(DBRoute.base, sql, params, rs -> {
			while(rs.next()) {
				List<String> values =new ArrayList<>();
				// JDBC columns are 1-based, so columns 1 to colCount are read; colCount must not
				// exceed the number of selected columns.
				for(int i = 1; i <= colCount; i++) {
					Object value = rs.getObject(i);
					if(value == null) {
						values.add("NULL");
					} else 	if(value instanceof String) {
						values.add("'" + SqlFormatUtils.formatSqlString(value.toString()) + "'");
					} else 	if(value instanceof Date) {
						values.add(SqlFormatUtils.formatSqlTimestamp((Date) value));
					} else {
						values.add(value.toString());
					}
				}
				ret.add(values);
			}
			// The callback's result is unused; rows are gathered into ret instead.
			return null;
		});

		return ret;
	}


	/**
	 * Strips the first and last character, turning a quoted literal from getValues back into the
	 * raw value, e.g. 'abc' becomes abc; null or anything of two characters or fewer, such as an
	 * empty literal '', gives null.
	 */
	private String unwrapStrValue(String valueStr) {
		if(valueStr == null || valueStr.length() <= 2) {
			return null;
		}
		return valueStr.substring(1, valueStr.length() - 1);
	}
}
