/*
 * Lets a user pick an entity for quick-search configuration, then choose which of its fields to
 * sync and one field to order by. Picking an entity in propertyChanged first rejects entities
 * already configured, or sharing a table with a configured one, then refills both field pickers
 * through setComboData. beforeBindData refills the pickers when a stored record is shown, keeping
 * its saved choices. beforeDoOperation checks a save in a fixed order: an entity is present, the
 * sync fields are non-empty, within the count limit and present on the entity, exactly one timing
 * field exists on the entity, and, when enabled, the data-transfer switches are on.
 */
package kd.bos.cbs.plugin.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;

public class SearchMappingPlugin extends AbstractFormPlugin {
  private static final String FULLTEXT = "fulltext";
  private static final String REGION = "region";
  private static final String ENTITY_NUMBER = "entitynumber";
  private static final String ENTITY_ID = "dentityid";
  private static final String TABLE_NAME = "tablename";
  private static final String NUMBER = "number";
  private static final String SYNC_FIELDS = "entityfields";
  private static final String TIMING_FIELD = "timingsequence";
  private static final String OPERATE_SAVE = "save";
  private static final String ENTITY_NAME = "bos_cbs_qs_config";

  public void initialize() {
    super.initialize();
  }

  /**
   * Only a change of the entity field does anything here; changes to other properties pass through
   * untouched.
   */
  public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
    String propertyName = propertyChangedArgs.getProperty().getName();
    IDataModel model = getModel();
    if ("entitynumber".equals(propertyName)) {
      Object value = model.getValue("entitynumber");
      // Clearing the entity empties both pickers and drops the chosen fields, since those fields
      // belonged to the previous entity.
      if (value == null) {
        setComboData(null, true);
        return;
      }
      String tableName = ((DynamicObject)value).getString("tablename");
      String entityNumber = ((DynamicObject)value).getString("number");
      List<String> entityNameList = new ArrayList<>();
      ORM orm = ORM.create();
      // Reads the entity column of every saved configuration, with no filter; index 1 in each row
      // is entitynumber because "id" is selected first.
      try (DataSet dataSet = orm.queryDataSet("quick search config", "bos_cbs_qs_config", "id,entitynumber", null, null, -1)) {
        while (dataSet.hasNext()) {
          Row row = dataSet.next();
          entityNameList.add((String)row.get(1));
        }
      }
      // Each configured entity is tested in turn, first for the same number and then for the same
      // table. The first hit shows a tip, clears the selection and returns, so the pickers are not
      // refilled for the rejected entity.
      for (String entityName : entityNameList) {
        if (entityNumber.equals(entityName)) {
          getView()
            .showTipNotification(
            ResManager.loadKDString("实体名称【%1$s】对应的实体已经配置快速搜索，无法重复配置。", "SearchMappingPlugin_3", "bos-cbs-plugin", new Object[] { entityName }));

          // Resetting to null leaves the form without an entity, so the save check later refuses
          // it until another entity is chosen.
          getModel().setValue("entitynumber", null);
          return;
        }

        // entities sharing the same table cannot both be configured
        String alias = EntityMetadataCache.getDataEntityType(entityName).getAlias();
        // The picked entity's table name is compared, ignoring case, with the alias of the
        // configured entity's metadata.
        if (!(tableName.equalsIgnoreCase(alias))) {
          continue;
        }
        getView()
          .showTipNotification(
          ResManager.loadKDString("实体名称【%1$s】对应的实体与实体名称【%2$s】对应的实体共用一张数据表，无法重复配置。只能从这两个实体中选择其中一个来配置快速搜索。", "SearchMappingPlugin_2", "bos-cbs-plugin", new Object[] { entityNumber, entityName }));

        getModel().setValue("entitynumber", null);
        return;
      }

      // Reached only when no configured entity matched. Metadata is looked up by the id stored on
      // the picked entity, and cleanCache true wipes fields chosen for a previous entity.
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(((DynamicObject)value)
        .getString("dentityid"));

      setComboData(mainEntityType, true);
    }
  }

  /**
   * When a stored record is bound, the picker lists are rebuilt for its entity; cleanCache false
   * keeps the saved sync and timing values.
   */
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    IDataModel model = getModel();
    Object value = model.getValue("entitynumber");
    if (value == null) return;
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(((DynamicObject)value)
      .getString("dentityid"));

    setComboData(mainEntityType, false);
  }

  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    IDataModel model = getModel();
    FormOperate operate = (FormOperate)args.getSource();
    String operateKey = operate.getOperateKey();
    // The checks below run in order, and the first failure shows a tip and cancels the save, so
    // each later check only sees input that passed the earlier ones.
    if ("save".equals(operateKey)) {
      DynamicObject entity = (DynamicObject)model.getValue("entitynumber");
      if (entity == null) {
        getView().showTipNotification(
          ResManager.loadKDString("实体名称不能为空!", "DtsMappingPlugin_11", "bos-cbs-plugin", new Object[0]));

        args.setCancel(true);
        return;
      }
      String entityNumber = entity.getString("number");
      // Entity metadata is looked up by number; its property keys are what every field-existence
      // check below matches against.
      IDataEntityType entityType = ORM.create().getDataEntityType(entityNumber);
      String value = (String)model.getValue("entityfields");
      if ((value == null) || (value.length() <= 0)) {
        getView().showTipNotification(
          ResManager.loadKDString("同步字段不能为空!", "DtsMappingPlugin_8", "bos-cbs-plugin", new Object[0]));

        args.setCancel(true);
        return;
      }
      // Java's split drops trailing empty parts, and the limit counts the parts minus one. For
      // example, 11 parts give 10 and pass, while 12 parts give 11 and are rejected.
      String[] fields = value.split(",");
      if (fields.length - 1 > 10) {
        getView().showTipNotification(
          ResManager.loadKDString("同步字段不能选择超过10个字段。", "DtsMappingPlugin_7", "bos-cbs-plugin", new Object[0]));

        args.setCancel(true);
        return;
      }
      // existsField records whether at least one non-blank name was seen. A value of "," splits
      // into no parts at all, so the loop never sets it and the save is cancelled with the
      // empty-fields tip.
      boolean existsField = false;
      for (String field : fields) {
        if ((field == null) || (field.length() <= 0))
          continue;
        if (!(entityType.getProperties().containsKey(field))) {
          getView()
            .showTipNotification(
            String.format(ResManager.loadKDString("同步字段【%1$s】在实体【%2$s】中不存在!", "DtsMappingPlugin_13", "bos-cbs-plugin", new Object[0]), new Object[] { field, entity.getString("number") }));

          args.setCancel(true);
          return;
        }
        existsField = true;
      }

      if (!existsField) {
        args.setCancel(true);
        getView().showTipNotification(
          ResManager.loadKDString("同步字段不能为空!", "DtsMappingPlugin_8", "bos-cbs-plugin", new Object[0]));

        return;
      }
      value = (String)model.getValue("timingsequence");
      if ((value == null) || (value.length() <= 0)) {
        getView().showTipNotification(
          ResManager.loadKDString("时序字段不能为空!", "DtsMappingPlugin_9", "bos-cbs-plugin", new Object[0]));

        args.setCancel(true);
        return;
      }
      String[] timingFields = value.split(",");
      if (timingFields.length > 1) {
        getView().showTipNotification(
          ResManager.loadKDString("只能配置一个时序字段!", "DtsMappingPlugin_10", "bos-cbs-plugin", new Object[0]));

        args.setCancel(true);
        return;
      }
      // The whole timing value is looked up as one property key. That matches a single field name
      // because the split above allowed only one part.
      if (!(entityType.getProperties().containsKey(value))) {
        getView()
          .showTipNotification(
          String.format(ResManager.loadKDString("时序字段【%1$s】在实体【%2$s】中不存在!", "DtsMappingPlugin_12", "bos-cbs-plugin", new Object[0]), new Object[] { value, entity.getString("number") }));

        args.setCancel(true);
        return;
      }
      boolean enable = ((Boolean)getModel().getValue("enable")).booleanValue();
      if (enable) {
        // An unset system property does not block the save; only a value other than "true" does.
        // The account's own data-transfer flag is still checked after it.
        String dtsEnable = System.getProperty("dts.sync.enable");
        if ((dtsEnable != null) && (!("true".equalsIgnoreCase(dtsEnable)))) {
          getView().showTipNotification(
            ResManager.loadKDString("请先在MC中配置参数dts.sync.enable=true。", "DtsMappingPlugin_5", "bos-cbs-plugin", new Object[0]));

          args.setCancel(true);
          return;
        }
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        if (!(account.isDtsEnable())) {
          getView().showTipNotification(
            ResManager.loadKDString("请先在MC的数据中心开启当前账套的数据传输功能。", "DtsMappingPlugin_4", "bos-cbs-plugin", new Object[0]));

          args.setCancel(true);
        }
      }
    }
  }

  /**
   * Fills the sync-field multi-select and the timing-field combo from the properties of entityType,
   * or empties both when entityType is null. cleanCache true also clears the chosen values in the
   * model; callers pass true when the entity has just changed.
   */
  private void setComboData(MainEntityType entityType, boolean cleanCache) {
    ComboEdit timingComboEdit = getControl("timingsequence");
    MulComboEdit syncMulComboEdit = getControl("entityfields");
    if (entityType == null) {
      timingComboEdit.setComboItems(Collections.emptyList());
      syncMulComboEdit.setComboItems(Collections.emptyList());
      if (cleanCache) {
        getModel().setValue("entityfields", null);
        getModel().setValue("timingsequence", null);
      }
      return;
    }
    DataEntityPropertyCollection properties = entityType.getProperties();
    List<ComboItem> timingItems = new ArrayList<>();
    List<ComboItem> syncItems = new ArrayList<>();
    for (IDataEntityProperty dp : properties) {
      String name = dp.getName();
      // Skips properties whose names end in "_id", those ORMUtil reports as ignored reference base
      // data, base data, multi base data and attachments, so none of them can be synced or ordered
      // by.
      if ((name.endsWith("_id")) || 
        (ORMUtil.isDbIgnoreRefBaseData(dp)) || 
        (dp instanceof BasedataProp) || 
        (dp instanceof MulBasedataProp) || 
        (dp instanceof AttachmentProp)) {
        continue;
      }
      // The primary key gets a fixed localized label instead of its display name. The item value
      // is always the property name, which is what the save checks later look up on the entity.
      ComboItem item = dp instanceof PKFieldProp ? new ComboItem(new LocaleString(ResManager.loadKDString("主键", "SearchMappingPlugin_1", "bos-cbs-plugin", new Object[0])), name) : new ComboItem(dp.getDisplayName(), name);

      syncItems.add(item);
      // only date and numeric fields can serve as the timing field
      if ((!(dp instanceof DateTimeProp)) && 
        (!(dp instanceof BigIntProp)) && 
        (!(dp instanceof IntegerProp)) && 
        (!(dp instanceof LongProp)) && 
        (!(dp instanceof DecimalProp)) && 
        (!(dp instanceof DateProp)))
        continue;
      // The same ComboItem object goes into both lists, so every timing choice is also offered as
      // a sync choice.
      timingItems.add(item);
    }

    syncMulComboEdit.setComboItems(syncItems);
    timingComboEdit.setComboItems(timingItems);
    if (cleanCache) {
      getModel().setValue("entityfields", null);
      getModel().setValue("timingsequence", null);
    }
  }
}
