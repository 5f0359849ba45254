/*
 * Lists the backup tables recorded for one archive task and lets the user drop the selected ones.
 * When the list is built, beforeCreateListDataProvider looks up the task's uncleaned cross-info
 * record, resolves the database route and the map table, stores routeKey, queryTable and taskId in
 * the page cache, and installs ShowBakTableListProvider, which reads rows with cleanstatus '0'
 * straight from that table. A delete or drop operation asks for confirmation, and on Yes
 * deleteBakTable reads the cached values back, so it depends on the provider setup having run
 * first. The drops run in parallel under a distributed lock, and the task's cross-info record is
 * marked cleaned once no uncleaned rows remain.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.thread.ArchiveDropBakTableCallable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 删除中间表列表
 */
public class ArchiveBakTableListPlugin extends AbstractListPlugin implements ArchiveConstant {

    private static Log logger = LogFactory.getLog("ArchiveBakTableListPlugin");

    /**
     * Format template in which %s is filled with the map table name taken from the page cache and
     * the single parameter is the row id; it returns that row's fmap_name, which names the table
     * handed to the drop callable.
     */
    private static final String queryMapNameSql = "select fmap_name from %s where fid = ?";


    @Override
    public void registerListener(EventObject e) {
        // Registers clicks on the toolbar keyed _toolbar_, but itemClick below has an empty body,
        // so delete and drop are handled as form operations in beforeDoOperation.
        this.addItemClickListeners(new String[]{"_toolbar_"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    /**
     * 操作执行前，删除中间表时弹出确认
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        //获取点击的按钮
        String operateKey = formOperate.getOperateKey();
        // Both the toolbar delete and the drop operation lead to the same confirmation. The
        // operation is not cancelled here, and the tables are dropped only from confirmCallBack.
        if ("bar_delete".equals(operateKey) || "do_drop".equals(operateKey)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selected rows the user gets an error and no confirm dialog, so this path
            // never reaches deleteBakTable with an empty selection.
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要删除的中间表。", "ArchiveBakTableListPlugin_5", "bos-cbs-plugin", new Object[0]));
                return;
            }
            String confirmTip = ResManager.loadKDString("删除所选中间表，是否确认？", "ArchiveBakTableListPlugin_0", "bos-cbs-plugin", new Object[0]);
            // The callback id deleteBakTable is the value confirmCallBack matches on, so the two
            // strings must change together.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteBakTable");
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer on the deleteBakTable dialog triggers the drop; any other answer or
        // dialog gets the base handling only.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (messageBoxClosedEvent.getCallBackId().equals("deleteBakTable")) {
                deleteBakTable();
            }
        }
    }

    /**
     * 中间表删除
     */
    private void deleteBakTable() {
        // The lock name is fixed, so it serialises table drops across all users and tasks, not per
        // task. tryLock does not wait, and a second caller gets the tip in the else branch.
        // try-with-resources closes both the lock and the pool when the work ends.
        try (DLock dLock = DLock.create("archive-drop-bak-table")) {
            IFormView view = getView();
            if (dLock.tryLock()) {
                try (ThreadPool threadPool = ThreadPools.newCachedThreadPool("archive-drop-bak-table")) {
                    IPageCache pageCache = getPageCache();
                    String routeKey = pageCache.get("routeKey");
                    String queryTable = pageCache.get("queryTable");
                    // Needs the cache entries written by beforeCreateListDataProvider; if taskId
                    // was never stored, Long.parseLong throws NumberFormatException.
                    long taskId = Long.parseLong(pageCache.get("taskId"));
                    DBRoute dbRoute = DBRoute.of(routeKey);
                    BillList billList = this.getView().getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    List<Future<Boolean>> results = new ArrayList<>(selectedRows.size());
                    List<Long> ids = new ArrayList<>(selectedRows.size());
                    // The primary keys of the selected rows are the fid values of the map table,
                    // because the provider fills the id column from fid.
                    selectedRows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
                    ids.forEach(id -> {
                        // Each id is looked up synchronously on the calling thread to get its map
                        // name; only the drop itself goes to the pool.
                        String mapTableName = DB.query(dbRoute, String.format(queryMapNameSql, queryTable), new Object[]{id}, (rs) -> {
                            if (rs.next()) {
                                return rs.getString(1);
                            }
                            return null;
                        });
                        // Ids with no matching row in the map table are skipped silently and add
                        // nothing to the results.
                        if (mapTableName != null) {
                            // The callable is wrapped by ThreadLifeCycleManager before it is
                            // submitted, and its Boolean result feeds the overall flag below.
                            results.add(threadPool.submit(ThreadLifeCycleManager.wrapCallable(new ArchiveDropBakTableCallable(dbRoute, queryTable, id, mapTableName))));
                        }
                    });
                    boolean flag = true;
                    // Waits for every future in submission order. flag ends true only if every
                    // completed callable returned true, so results true, false, true give false. A
                    // future that throws is logged and shown to the user and clears flag too.
                    for (Future<Boolean> result : results) {
                        try {
                            flag &= result.get();
                        } catch (Exception e) {
                            flag = false;
                            logger.error("Archive drop table fail:" + e.getMessage(), e);
                            view.showMessage(String.format(ResManager.loadKDString("删除失败, 错误信息：%s。", "ArchiveBakTableListPlugin_1", "bos-cbs-plugin", new Object[0]), e.getMessage()));
                        }
                    }
                    // The count of rows still at status '0' covers the whole task, not just the
                    // selected rows.
                    if (flag) {
                        long unCleanCount = DB.query(dbRoute, "select count(fid) from "
                                + queryTable + " where ftaskid = ? and fcleanstatus = '0'",
                            new Object[]{taskId}, (rs) -> {
                                if (rs.next()) {
                                    return rs.getLong(1);
                                }
                                return 0L;
                            });
                        //0 未删除， 2 已删除
                        if (unCleanCount == 0L) {
                            // The cross-info record in the base route is set to '2' only when the
                            // task has no uncleaned rows left. That also stops
                            // beforeCreateListDataProvider from finding it, because that method
                            // loads only cleanstatus '0'.
                            DB.update(DBRoute.base, " update  t_cbs_archi_cross_info set fcleanstatus = ? , fupdatetime = ? where ftaskid = ?", new Object[]{"2", new Date(), taskId});
                        }
                        view.showSuccessNotification(ResManager.loadKDString("删除成功。", "ArchiveBakTableListPlugin_2", "bos-cbs-plugin", new Object[0]));
                        // refresh reloads the list through the provider, so rows no longer at
                        // status '0' drop out.
                        view.invokeOperation("refresh");
                    } else {
                        view.showErrorNotification(ResManager.loadKDString("删除失败。", "ArchiveBakTableListPlugin_3", "bos-cbs-plugin", new Object[0]));
                    }
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("已存在删除中间表操作，请等待后刷新。", "ArchiveBakTableListPlugin_4", "bos-cbs-plugin", new Object[0]));
            }
        }
    }

    /**
     * Runs before the list loads: it takes taskid from the form's custom parameters and loads that
     * task's cross-info record with cleanstatus '0'. If no record exists, the default provider
     * stays and nothing is cached.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // 获取任务ID
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskid");
        // 查询 cross_info
        DynamicObject crossInfoDyo = BusinessDataServiceHelper.loadSingle("bos_cbs_archi_cross_info",
            "taskid,entitynumber,archiveroute,tasktype",
            new QFilter("taskid", "=", taskId)
                .and("cleanstatus", "=", "0")
                .toArray());
        // 设置查询条件
        if (crossInfoDyo != null) {
            String entityNumber = crossInfoDyo.getString("entitynumber");
            IDataEntityType dataEntityType = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
            // dbRoute 数据库路由
            DBRoute dbRoute;
            // For an ARCHIVE task the tables are on the entity's own route. Otherwise the logical
            // archive route decides: its current archive uses the entity's route, and any other
            // archive uses the real archive key.
            if (ArchiveTaskTypeEnum.ARCHIVE.getKey().equals(crossInfoDyo.getString("tasktype"))) {
                String dbRouteKey = dataEntityType.getDBRouteKey();
                dbRoute = DBRoute.of(dbRouteKey);
            } else {
                LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(crossInfoDyo.getString("archiveroute"));
                String realArchiveKey = logicArchiveRoute.getRealArchiveKey();
                dbRoute = logicArchiveRoute.isCurrentArchive() ? DBRoute.of(dataEntityType.getDBRouteKey()) :
                    DBRoute.of(realArchiveKey);
            }
            String table = dataEntityType.getAlias();
            // ArchiveName derives the map table name from the entity's table alias, and that table
            // holds one row per backup table.
            String queryTable = ArchiveName.of(table).getArchiveMapTable();
            this.getPageCache().put("routeKey", dbRoute.getRouteKey());
            this.getPageCache().put("queryTable", queryTable);
            this.getPageCache().put("taskId", String.valueOf(taskId));
            // The cast requires taskid to arrive as a Long; the value is then unboxed into the
            // provider's long field.
            beforeCreateListDataProviderArgs.setListDataProvider(new ShowBakTableListProvider(dbRoute, queryTable, (Long) taskId));
        }
    }

    /**
     * Replaces the default list query with direct SQL on the map table, reading only one task's
     * rows whose fcleanstatus is '0'.
     */
    static class ShowBakTableListProvider extends ListDataProvider {
        private DBRoute dbRoute;
        private String queryTable;
        private long taskId;

        public ShowBakTableListProvider(DBRoute dbRoute, String queryTable, long taskId) {
            this.dbRoute = dbRoute;
            this.queryTable = queryTable;
            this.taskId = taskId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // An empty bos_cbs_archi_tbbak object is created only to borrow its type, so the
            // returned rows carry the fields the list columns bind to.
            DynamicObject temp = ORM.create().newDynamicObject("bos_cbs_archi_tbbak");
            DynamicObjectCollection collection = new DynamicObjectCollection(temp.getDynamicObjectType(), null);
            // Paging goes into the SQL text as top limit,start, so start 20 with limit 10 reads
            // "select top 10,20 ...". The five columns are copied in order into id, taskid,
            // table_name, map_name and cleanstatus.
            DB.query(dbRoute, "select top " + limit + ','
                    + start
                    + " fid, ftaskid, ftable_name, fmap_name, fcleanstatus from "
                    + queryTable
                    + " where ftaskid = ? and fcleanstatus = '0'",
                new Object[]{taskId}, (rs) -> {
                    while (rs.next()) {
                        DynamicObject dynamicObject = collection.addNew();
                        dynamicObject.set("id", rs.getObject(1));
                        dynamicObject.set("taskid", rs.getObject(2));
                        dynamicObject.set("table_name", rs.getObject(3));
                        dynamicObject.set("map_name", rs.getObject(4));
                        dynamicObject.set("cleanstatus", rs.getObject(5));
                    }
                    return null;
                });
            return collection;
        }

        /**
         * Gives the total row count for paging, with the same task and status filter as getData so
         * the pager matches the rows shown; it returns 0 when the query yields no row.
         */
        public int getRealCount() {
            return DB.query(dbRoute,
                "select count(1) from "
                    + queryTable
                    + " where ftaskid = ? and fcleanstatus = '0'",
                new Object[]{taskId},
                (rs) -> {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return 0;
                });
        }
    }
}
