/*
 * Mirrors quick-search configurations into data_sync_config records during the save and delete
 * operations, linking the two through t_ft_qs_dts rows (fid, fsearchid, fdtsid).
 * onPreparePropertys requests the needed fields, onAddValidators adds QuickSearchValidator, and
 * beginOperationTransaction dispatches to operateSave or operateDelete inside the operation's
 * transaction. Both paths use querySearchDts to find the existing link; a dtsId of 0 there means
 * none exists. Any KDException is logged, the operation is cancelled and the exception is
 * rethrown.
 */
package kd.bos.cbs.plugin.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SearchOperationServicePlugIn extends AbstractOperationServicePlugIn {
  private static final Log logger = LogFactory.getLog(SearchOperationServicePlugIn.class);
  private static final String ENTITY_NUMBER = "entitynumber";
  private static final String REGION = "region";
  private static final String SYNC_FIELDS = "entityfields";
  private static final String TIMING_FIELD = "timingsequence";
  private static final String OPERATE_SAVE = "save";
  private static final String OPERATE_DELETE = "delete";
  private static final String FIELD_ENABLE = "enable";
  private static final String FIELD_NUMBER = "number";

  /**
   * Requests every field that the save and delete paths read from the data entities, including id,
   * which is used to find the link rows.
   */
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("entitynumber");
    e.getFieldKeys().add("region");
    e.getFieldKeys().add("timingsequence");
    e.getFieldKeys().add("entityfields");
    e.getFieldKeys().add("enable");
    e.getFieldKeys().add("id");
  }

  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new QuickSearchValidator());
  }

  /**
   * Operation keys other than save and delete do nothing here.
   */
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    try {
      String operationKey = e.getOperationKey();
      if (operationKey.equals("save")) {
        operateSave(e);
      } else if (operationKey.equals("delete"))
        operateDelete(e);
    }
    catch (KDException exception)
    {
      throw exception;
    }
  }

  /**
   * Each entity of the operation is mirrored. count is 1 when a link row already points at a sync
   * config and 0 otherwise, and it chooses between creating a config and updating one.
   */
  private void operateSave(BeginOperationTransactionArgs e) throws KDException {
    try {
      DynamicObject[] dynamicObjects = e.getDataEntities();
      for (DynamicObject dataEntity : dynamicObjects) {
        long fidSearch = ((Long)dataEntity.getPkValue()).longValue();
        ORM orm = ORM.create();
        IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
        int count = 0;
        SearchDts searchDts = querySearchDts(fidSearch);
        long dtsId = searchDts.getDtsId();
        if (dtsId > 0L) count++;
        DynamicObject entity = (DynamicObject)dataEntity.get("entitynumber");
        String entityNumber = entity.getString("number");
        String region = dataEntity.getString("region");
        String timingField = dataEntity.getString("timingsequence");
        String syncFields = dataEntity.getString("entityfields");
        boolean enable = dataEntity.getBoolean("enable");
        // The new config copies the values from the search config, with a fixed business type of
        // quicksearch and a fixed destination of fulltext. The id of the saved record then goes into
        // a new link row keyed by a fresh global id.
        if (count == 0)
        {
          DynamicObject dataSyncConfigObject = orm.newDynamicObject("data_sync_config");
          dataSyncConfigObject.set("businesstype", "quicksearch");
          dataSyncConfigObject.set("entitynumber", entityNumber);
          dataSyncConfigObject.set("destinationtype", "fulltext");
          dataSyncConfigObject.set("region", region);
          dataSyncConfigObject.set("timingsequence", timingField);
          dataSyncConfigObject.set("entityfields", syncFields);
          dataSyncConfigObject.set("enable", Boolean.valueOf(enable));
          Object[] data = BusinessDataWriter.save(dataSyncConfigType, new Object[] { dataSyncConfigObject });
          // An empty result from the writer is turned into a KDException, so the catch below cancels
          // the operation.
          if ((data == null) || (data.length <= 0)) {
            throw new KDException(BosErrorCode.otherUnknow, new Object[] { "save dataSyncConfig error" });
          }
          dtsId = ((DynamicObject)data[0]).getLong("id");

          String insertSql = "insert into t_ft_qs_dts(fid, fsearchid,fdtsid) values(?,?,?)";
          List<Object[]> insertParamsList = new ArrayList<>();
          insertParamsList.add(new Object[] { Long.valueOf(DB.genGlobalLongId()), Long.valueOf(fidSearch), Long.valueOf(dtsId) });
          DB.executeBatch(DBRoute.basedata, insertSql, insertParamsList);
        } else if (count > 0) {
          QFilter q = new QFilter("id", "=", Long.valueOf(dtsId));
          QFilter[] filters = { q };
          // If the linked config no longer exists, nothing is updated and no new config is created.
          DynamicObject dynamicObject = orm.queryOne("data_sync_config", filters);
          if (dynamicObject != null) {
            dynamicObject.set("businesstype", "quicksearch");
            dynamicObject.set("entitynumber", entityNumber);
            dynamicObject.set("destinationtype", "fulltext");
            dynamicObject.set("region", region);
            dynamicObject.set("timingsequence", timingField);
            dynamicObject.set("entityfields", syncFields);
            dynamicObject.set("enable", Boolean.valueOf(enable));
            BusinessDataWriter.update(dataSyncConfigType, new Object[] { dynamicObject });
          }
        }
      }
    } catch (KDException saveEx) {
      logger.error("quick search save error. ", saveEx);
      e.setCancelOperation(true);
      throw saveEx;
    }
  }

  /**
   * For each deleted configuration that has a link, the sync config is removed right away. The
   * link rows are collected and deleted in one batch after the loop.
   */
  private void operateDelete(BeginOperationTransactionArgs e) throws KDException {
    try {
      DynamicObject[] dynamicObjects = e.getDataEntities();
      ORM orm = ORM.create();
      IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
      String deleteSql = "delete from t_ft_qs_dts where fid = ?";
      List<Object[]> deleteParamsList = new ArrayList<>();
      for (DynamicObject dynamicObject : dynamicObjects) {
        long fidSearch = dynamicObject.getLong("id");
        SearchDts searchDts = querySearchDts(fidSearch);
        long dtsId = searchDts.getDtsId();
        if (dtsId > 0L) {
          BusinessDataWriter.delete(dataSyncConfigType, new Object[] { Long.valueOf(searchDts.getDtsId()) });
          // The link row's own fid, not the search id, is the delete key, so only the row returned
          // by querySearchDts is removed.
          deleteParamsList.add(new Object[] { Long.valueOf(searchDts.getId()) });
        }
      }

      DB.executeBatch(DBRoute.basedata, deleteSql, deleteParamsList);
    } catch (KDException deleteEx) {
      logger.error("quick search delete error. ", deleteEx);
      e.setCancelOperation(true);
      throw deleteEx;
    }
  }

  // Takes the first mapping row that references a sync config.
  private SearchDts querySearchDts(long fidSearch) {
    // The fields stay 0 when no row has a non-null fdtsid, which callers read as no link.
    SearchDts searchDts = new SearchDts();
    String querySearchDtsSql = "select fid, fsearchid, fdtsid from t_ft_qs_dts where fsearchid = ?";
    try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, querySearchDtsSql, new Object[] { Long.valueOf(fidSearch) })) {
      Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        if (row.getLong("fdtsid") != null) {
          searchDts.setId(row.getLong("fid").longValue());
          searchDts.setSearchId(row.getLong("fsearchid").longValue());
          searchDts.setDtsId(row.getLong("fdtsid").longValue());
          break;
        }
      }
    }
    return searchDts;
  }

  /**
   * Holds one t_ft_qs_dts row: id is fid, searchId is fsearchid and dtsId is fdtsid.
   */
  private static class SearchDts
  {
    private long id;
    private long searchId;
    private long dtsId;

    public long getId()
    {
      return this.id;
    }

    public void setId(long id) {
      this.id = id;
    }

    public long getSearchId() {
      return this.searchId;
    }

    public void setSearchId(long searchId) {
      this.searchId = searchId;
    }

    public long getDtsId() {
      return this.dtsId;
    }

    public void setDtsId(long dtsId) {
      this.dtsId = dtsId;
    }
  }
}
