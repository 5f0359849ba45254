/*
 * Serves the archive batch list: each row is a `bos_cbs_archi_entity` record naming an entity and
 * the archive route it was archived to. A click on the archive count opens the
 * `bos_cbs_archi_reverse` page for that record, and a click on the entity name opens that entity's
 * own list. The `column_sync` operation compares the entity's main table, and then its entry and
 * multi-basedata tables, with the matching archive tables on the archive route. It adds every
 * column the archive side lacks and reports the added column names. The two reflectively loaded
 * classes decide which child tables the sync walk visits.
 */
package kd.bos.cbs.plugin.archive.list;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.meta.Column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 归档批次列表处理
 */
public class ArchiveEntityRecordListPlugin extends AbstractListPlugin implements ArchiveConstant {
    private static Logger log = LoggerFactory.getLogger(ArchiveEntityRecordListPlugin.class);
    /**
     * Loaded by name in the static block and used only in the sync walk to leave link entries out
     * of the column comparison.
     */
    private static Class<?> linkEntryType;
    //mulBase basedata
    private static Class<?> mulBasedataPropType;

    static {
        // A missing class is only logged here, and the field it was meant for then stays null.
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
        } catch (ClassNotFoundException e) {
            log.error("class forname error: " + e.getMessage(), e);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Checks the license for the `CBS_ARCHIVE` group before the list opens.
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    //单据表 超链接点击
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
        // Handles the two link columns of the list, using the row currently selected in the
        // `billlistap` control; for any other field it only cancels the click.
        String fieldName = hyperLinkClickArgs.getFieldName();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        if ("archivecount".equals(fieldName)) {
            // The archive switch is checked first, so when archiving is off no lookup happens and
            // the click is cancelled.
            if (!AccountEnable.isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
                hyperLinkClickArgs.setCancel(true);
                return;
            }
            if (Objects.nonNull(currentSelectedRowInfo)) {
                //单据弹出归档批次页面
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                // The list row gives only the primary key, so the entity number and archive route
                // are read again from `bos_cbs_archi_entity` by `id`.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity", "entitynumber,archiveroute", new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                String archiveRoute = dynamicObject.getString("archiveroute");
                FormConfig formConfig = FormMetadataCache.getListFormConfig(entityNumber);
                //list
                Map<String, Object> meta = FormMetadataCache.getListMeta(entityNumber);
                // The reverse page needs a list for the entity: it is refused only when there is
                // no list form config and the list meta is absent or has no `BillList` key. For
                // example, a null config with meta holding only other keys shows the tip and
                // cancels.
                if (formConfig == null && (meta == null || !meta.containsKey(BillList.class.getSimpleName()))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s表单没有设计列表。", "ArchiveDataBaseTreeListPlugin_7", "bos-cbs-plugin"), entityNumber));
                    hyperLinkClickArgs.setCancel(true);
                    return;
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FormShowParameter fps = new FormShowParameter();
                // The reverse page receives the record id, the entity number, the entity's own DB
                // route key and the stored archive route string as custom parameters.
                fps.setFormId("bos_cbs_archi_reverse");
                fps.setCaption(dataEntityType.getDisplayName().toString());
                fps.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> customParams = fps.getCustomParams();
                customParams.put("id", primaryKeyValue);
                customParams.put("entityNumber", entityNumber);
                customParams.put("route", dataEntityType.getDBRouteKey());
                customParams.put("archiveRoute", archiveRoute);
                this.getView().showForm(fps);
            }
        } else if ("entitynumber_name".equals(fieldName)) {
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity", "entitynumber,archiveroute", new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                ListShowParameter lsp = new ListShowParameter();
                // Opens the standard list of the archived entity itself, without archive
                // parameters.
                lsp.setBillFormId(entityNumber);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(lsp);
            }
        }
        // Reached by every path that does not return early, so the platform's default link
        // handling never runs.
        hyperLinkClickArgs.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Only `column_sync` is guarded by the archive switch; it is cancelled when archiving is
        // off.
        if ("column_sync".equals(operateKey) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            args.setCancel(true);
            return;
        }
        // Without a current row there is no batch to sync, as with the link clicks.
        if ("column_sync".equals(operateKey) && Objects.nonNull(currentSelectedRowInfo)) {
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            // Reads `database_type` as well as the entity number and route, because only database
            // archives can have their columns altered.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity", "entitynumber,archiveroute,database_type", new QFilter("id", "=", primaryKeyValue).toArray());

            //归档库类型
            String dataBaseType = dynamicObject.getString("database_type");
            if (StringUtils.isEmpty(dataBaseType)) {
                this.getView().showTipNotification(ResManager.loadKDString("归档库类型为空，不能更新字段结构。", "ArchiveConfigEditPlugin_28", "bos-cbs-plugin"));
                return;
            }
            // Any type other than `db` is refused with a tip.
            if (!"db".equals(dataBaseType)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持对非数据库类型的表进行更新。", "ArchiveConfigEditPlugin_29", "bos-cbs-plugin"));
                return;
            }

            String entityNumber = dynamicObject.getString("entitynumber");
            IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
            // The source tables are read through the entity's own DB route.
            DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
            String archiveRouteStr = dynamicObject.getString("archiveroute");
            // The stored route string gives the logic suffix, which is appended to every table
            // alias to name the archive table, and tells whether the archive lives in the current
            // database.
            LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteStr);
            String logicSuffix = logicArchiveRoute.getLogicSuffix();
            String realArchiveKey = logicArchiveRoute.getRealArchiveKey();
            // For an archive in the current database, source and archive tables share one route;
            // otherwise the real archive key gives a separate route.
            DBRoute archiveRoute = logicArchiveRoute.isCurrentArchive() ? dbRoute : DBRoute.of(realArchiveKey);
            // Shared by the main-table check and the recursive walk, so the final message lists
            // added columns from every table in one list.
            ArrayList<String> updatedFields = new ArrayList<>();
            StringBuilder checkResult = new StringBuilder(ResManager.loadKDString("字段更新成功。", "ArchiveConfigEditPlugin_30", "bos-cbs-plugin"));
            try {
                // check列
                checkColumnSame(dt, logicSuffix, dbRoute, archiveRoute, updatedFields);
                // 遍历子表并check列
                traverseAndSyncColumn(dt, dbRoute, archiveRoute, logicSuffix, updatedFields);

                if (!updatedFields.isEmpty()) {
                    String updatedFieldDetailMsg = ResManager.loadKDString("更新的字段：", "ArchiveConfigEditPlugin_31", "bos-cbs-plugin");
                    // Added names are appended as a JSON array after the success text; with none
                    // added, only the success text is shown.
                    checkResult.append(String.format("%s %s", updatedFieldDetailMsg, JSONUtils.toString(updatedFields)));
                }
            } catch (SQLException | IOException e) {
                // On a SQL or IO failure the error dialog is shown and the method returns before
                // calling the parent handler.
                log.error("update field failed: " + e.getMessage(), e);
                this.getView().showErrMessage(ResManager.loadKDString("更新字段失败，column_sync error。", "ArchiveConfigEditPlugin_32", "bos-cbs-plugin"), e.getMessage());
                return;
            }
            this.getView().showSuccessNotification(checkResult.toString());
        }
        // Every other operation reaches the parent handler here, as does a sync that finished
        // without failure.
        super.beforeDoOperation(args);
    }

    /**
     * Walks one entity type's properties recursively and runs the column check on each child table
     * the walk visits.
     */
    private void traverseAndSyncColumn(IDataEntityType dt, DBRoute dbRoute, DBRoute archiveRoute, String logicSuffix,
                                       List<String> updatedFields) throws SQLException, IOException {
        // Only collection properties matter. Their item type is synced when it is an entry type
        // with a non-blank alias that is not a link entry, and then walked again for nested
        // entries. A multi-basedata property with a non-blank item alias is also checked, but not
        // walked further.
        DataEntityPropertyCollection dps = dt.getProperties();
        int n = dps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty dp = dps.get(i);
            if (dp instanceof ICollectionProperty) {
                IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
                if (IEntryType.class.isAssignableFrom(itemDT.getClass()) && itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
                    Class<?> cls = itemDT.getClass();
                    // Link entry types are skipped, together with everything nested under them.
                    if (!linkEntryType.isAssignableFrom(cls)) {
                        checkColumnSame(itemDT, logicSuffix, dbRoute, archiveRoute, updatedFields);
                        // Recursion goes one entry level at a time, so sub-entries inside entries
                        // are reached as well.
                        traverseAndSyncColumn(itemDT, dbRoute, archiveRoute, logicSuffix, updatedFields); // 递归
                    }
                }
                // mulBase basedata
                if (mulBasedataPropType.isAssignableFrom(dp.getClass())
                        && itemDT.getAlias() != null
                        && itemDT.getAlias().trim().length() > 0) {
                    // check column
                    checkColumnSame(itemDT, logicSuffix, dbRoute, archiveRoute, updatedFields);
                }
            }
        }
    }

    /**
     * Adds to the archive table any column that the source table has and the archive table lacks,
     * and records the added names in `updatedField`.
     */
    private void checkColumnSame(IDataEntityType dt, String logicSuffix, DBRoute route,
                                 DBRoute archiveRoute, List<String> updatedField)
            throws SQLException, IOException {
        String oriTable = dt.getAlias();
        String logicTable = oriTable + logicSuffix;
        // When the archive table named alias plus suffix does not exist on the archive route,
        // nothing is compared or added and no names are recorded.
        boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
        if (!logicTableExist) {
            return;
        }
        List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);
        List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
        // For example, source columns a, b, c against archive columns a, b would give c here,
        // which is then added to the archive table.
        List<Column> lackedColumns = TableManager.get().findLackedColumn(oriColumns, archiColumns);
        if (lackedColumns.size() > 0) {
            for (Column column : lackedColumns) {
                // Columns are added one at a time, each in its own call.
                TableManager.get().addColumn(archiveRoute, logicTable, column);
            }
        }
        // Names are recorded after all additions, so one failing add throws before any name from
        // this table is reported.
        lackedColumns.forEach(item -> updatedField.add(item.getColumnName()));
    }
}
