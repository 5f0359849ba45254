/*
 * Drives a tree-plus-list console for read/write split configuration rows. The left tree holds
 * clouds and apps loaded from the app subsystem service, and selecting a node filters the
 * rw_split_config list by its group. Toolbar do-nothing operations arrive through
 * beforeDoOperation and either open the config form, rewrite current_config on the selected rows,
 * or ask for confirmation before release. Edits only touch current_config; release then applies
 * them in one new transaction on the sys route, copies current to released config, and finally
 * invalidates the RWManager config cache. Every path that changes data ends by refreshing the
 * billlistap list.
 */
package kd.bos.cbs.plugin.readwritesplit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.RWManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 读写分离管控台插件。
 */
public class ReadWriteSplitTreeListPlugin extends StandardTreeListPlugin {


    /**
     * 新增按钮ID
     */
    private static final String BTN_NEW = "btn_new";

    /**
     * 另存为按钮id。
     */
    private static final String BTN_SAVE_AS = "btn_saveas";

    /**
     * 删除按钮id。
     */
    private static final String BTN_DELETE = "btn_delete";

    /**
     * 发布配置按钮id。
     */
    private static final String BTN_RELEASE = "btn_release";

    /**
     * 另存为：主库优先。
     */
    private static final String BTN_SAVE_AS_MASTER_FIRST = "save_as_master_first";

    /**
     * 另存为：从库优先。
     */
    private static final String BTN_SAVE_AS_SLAVE_FIRST = "save_as_slave_first";


    /**
     * 发布配置确认窗对应的callbackId。
     */
    private static final String CONFIRM_RELEASE_CALL_BACK_ID = "btn_release";

    /**
     * 索引情况检查按钮id。
     */
    private static final String BTN_CHECK_TOOL = "btnchecktool";


    /**
     * 最大树控件的层级数。
     */
    private static final int MAX_TREE_LEVEL = 3;


    /**
     * Builds the full subsystem tree down to app nodes; it is called for the initial tree and
     * again when refreshNode finds a node with no loaded children.
     */
    private static TreeNode loadAllAppNodes() {
        return (TreeNode) BizAppServiceHelp.getSubsysTree((String[]) null, (String[]) null, (String) null, "app", true, false, false);
    }


    /**
     * The platform's own new, edit and delete buttons are hidden because rows are created and
     * marked through the do-nothing operations handled in beforeDoOperation.
     */
    @Override
    public void initialize() {
        super.initialize();
        //隐藏系统默认的"新增"，"修改"，"删除"按钮
        this.getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void initializeTree(EventObject e) {
        // 绘制树节点
        TreeNode root = loadAllAppNodes();
        getTreeModel().setRoot(root);
        // Starting on the root makes the first list filter come from the root node.
        getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * 绑定平台预定义的dononthing按钮单击事件，需要在表单设计器中添加，标识分别为 btn_new,save_as_master_first,save_as_slave_first,btn_delete,btn_release
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        //捕获平台预定义的dononthing按钮单击事件
        if (source instanceof Donothing) {
            Donothing btn = (Donothing) args.getSource();
            // The operate key, not the button id, selects the branch; any key other than the four
            // handled here falls through with no action.
            String itemKey = btn.getOperateKey();
            //新增
            if (BTN_NEW.equals(itemKey)) {
                onNewBtnClick();
            }
            // 另存为 主库优先或从库优先
            else if (BTN_SAVE_AS_MASTER_FIRST.equals(itemKey) || BTN_SAVE_AS_SLAVE_FIRST.equals(itemKey)) {
                onSaveAsClick(itemKey);
            }
            // 删除
            else if (BTN_DELETE.equals(itemKey)) {
                onDeleteClick();
            }
            // 发布配置
            else if (BTN_RELEASE.equals(itemKey)) {
                onReleaseClick();
            }
        }
    }


    /**
     * Registers the index check button in addition to whatever keys the caller passes, so
     * itemClick receives its clicks.
     */
    @Override
    public void addItemClickListeners(String... itemKeys) {
        super.addItemClickListeners(itemKeys);
        super.addItemClickListeners(BTN_CHECK_TOOL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_CHECK_TOOL.equals(evt.getItemKey())) {
            onCheckToolClick();
        }
    }

    /**
     * Reuses the cached tree when the requested node already has children or is an app node; any
     * other childless node is looked up again in a freshly loaded tree before its children are
     * handed to the event.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.getRoot();
        // The search goes at most MAX_TREE_LEVEL (3) levels below the root.
        TreeNode current = root.getTreeNode(e.getNodeId().toString(), MAX_TREE_LEVEL);
        if ((current.getChildren() == null || current.getChildren().isEmpty())
                && !"app".equals(current.getData())) {
            root = loadAllAppNodes();
            current = root.getTreeNode(e.getNodeId().toString(), MAX_TREE_LEVEL);
        }
        e.setChildNodes(current.getChildren());
        super.refreshNode(e);
    }

    /**
     * Maps the selected node to a filter on the list's group field: a cloud node yields "group in"
     * the ids of its child apps, an app node yields "group =" its own id, and any other node type
     * adds no filter here.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // 查询条件组装
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // Searches to MAX_TREE_LEVEL + 2, that is 5 levels, deeper than refreshNode does.
        TreeNode current = root.getTreeNode(nodeId, MAX_TREE_LEVEL + 2);
        String nodeType = (String) current.getData();
        if ("cloud".equals(nodeType)) {
            List<String> groupIds = new ArrayList<>(4);
            // For example, a cloud whose children are apps A and B gives the filter group in (A,
            // B).
            for (TreeNode app : current.getChildren()) {
                groupIds.add(app.getId());
            }
            e.addQFilter(new QFilter("group", "in", groupIds));
        }
        //应用
        else if ("app".equals(nodeType)) {
            e.addQFilter(new QFilter("group", "=", current.getId()));
        }
    }

    /**
     * 弹出【索引情况检查工具】表单。
     */
    private void onCheckToolClick() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rw_split_checktools");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //获取列表控件
        BillList billList = this.getControl("billlistap");
        // Only the first selected row is passed on; with no selection the check form opens without
        // the scenes and billno parameters.
        ListSelectedRowCollection selected = billList.getSelectedRows();
        if (selected != null && !selected.isEmpty()) {
            ListSelectedRow row = selected.get(0);
            // Loads the config row by primary key so the form receives its scenes and billno
            // values.
            DynamicObject rowData = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(), "rw_split_config");
            parameter.setCustomParam("scenes", rowData.getString("scenes"));
            parameter.setCustomParam("billno", rowData.getString("billno"));
        }
        getView().showForm(parameter);
    }


    /**
     * Only a Yes answer on the release confirmation runs release; other results and other callback
     * ids go straight to the superclass.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        //发布
        if (CONFIRM_RELEASE_CALL_BACK_ID.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                release();
            }
        }
        super.confirmCallBack(event);
    }

    /**
     * Applies pending edits with three ordered statements: physical delete of marked rows, copy of
     * current to released config, then blanking of the released config on rows still marked
     * Delete.
     */
    private void release() {
        // 删除当前配置为“删除”的非预置配置行
        String deleteSQL = "DELETE t_rw_split_config WHERE fcurrent_config=? and fpreset=0";
        // 把当前配置发布到已发布配置字段
        String releaseSQL = "UPDATE t_rw_split_config SET frelease_config=fcurrent_config";
        // 当前配置为“删除”的剩余配置行，已发布配置置空
        String blankReleaseSQL = "UPDATE t_rw_split_config SET frelease_config=' ' WHERE fcurrent_config = ?";


        //获取列表控件
        BillList billList = this.getControl("billlistap");

        // The three statements and the list refresh run inside one new transaction on the sys
        // route.
        try (TXHandle txHandle = TX.requiresNew("kd.bos.cbs.readwritesplit")) {
            DBRoute route = DBRoute.of("sys");
            // Deleting first removes the rows marked Delete whose fpreset is 0, so the copy below
            // never publishes them.
            DB.execute(route, deleteSQL, new Object[]{ReadWriteSplitConfigEnum.Delete.getValue()});
            // The copy covers every remaining row, so a remaining row marked Delete briefly gets
            // the Delete value as its released config.
            DB.execute(route, releaseSQL);
            // Rows still marked Delete here are only those the delete skipped because fpreset is
            // not 0; their released config becomes a single space while their current config stays
            // Delete.
            DB.execute(route, blankReleaseSQL, new Object[]{ReadWriteSplitConfigEnum.Delete.getValue()});
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                    "ReleaseSuccess", "bos-cbs-plugin"));
            // Selection is cleared before the refresh so rows removed by the release do not stay
            // selected.
            if (this.getView() instanceof IListView) {
                // 清除单据列表原选中数据行
                ((IListView) this.getView()).clearSelection();
            }
            billList.refreshData();

        }
        //使缓存失效
        RWManager manager = RWManager.getInstance();
        manager.invalidConfigCache();

    }

    /**
     * Only opens the confirmation; the actual release happens in confirmCallBack when the user
     * answers Yes.
     */
    private void onReleaseClick() {
        // 弹窗后，会回调 confirmCallBack 方法
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(CONFIRM_RELEASE_CALL_BACK_ID, this);
        String title = ResManager.loadKDString("变更配置会导致查询切换到主库或从库执行，是否确认发布配置？",
                "ConfirmReleaseConfig", "bos-cbs-plugin");
        this.getView().showConfirm(title, MessageBoxOptions.YesNo, confirmListener);

    }


    /**
     * 【删除】按钮单击事件
     */
    private void onDeleteClick() {
        // 将配置置为删除
        updateSelectedRowConfig(ReadWriteSplitConfigEnum.Delete);
    }


    private void showSelectRowsTip() {
        this.getView().showTipNotification(ResManager.loadKDString("未选中数据行。", "NoneSelectedRows", "bos-cbs-plugin"));
    }

    /**
     * Marks the selected rows by saving a fresh rw_split_config object that holds just the primary
     * key and the new current_config value; delete and both save-as buttons share this path, so
     * none of them changes the released config.
     */
    private void updateSelectedRowConfig(ReadWriteSplitConfigEnum configEnum) {
        //获取列表控件
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
        // An empty selection only shows a tip and saves nothing.
        if (selectedRowCollection.isEmpty()) {
            showSelectRowsTip();
            return;
        }
        String value = configEnum.getValue();
        // 要更新的实体
        List<DynamicObject> updateObjects = new ArrayList<>(selectedRowCollection.size());
        for (ListSelectedRow row : selectedRowCollection) {
            Object primary = row.getPrimaryKeyValue();
            // Rows without a primary key are skipped, so the saved batch can be smaller than the
            // selection.
            if (primary != null) {
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("rw_split_config");
                data.set("id", primary);
                data.set("current_config", value);
                updateObjects.add(data);
            }
        }

        // 批量更新到数据库
        try (TXHandle txHandle = TX.requiresNew("kd.bos.cbs.readwritesplit")) {
            SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[0]));
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "SaveSuccess", "bos-cbs-plugin"));
        billList.refreshData();
    }


    /**
     * 另存为【主库优先】或【从库优先】单击事件
     *
     * @param itemKey 触发事件的按钮编号，save_as_master_first 或 save_as_slave_first
     */
    private void onSaveAsClick(String itemKey) {
        // 将选中配置置为[主库优先]或[从库优先]
        ReadWriteSplitConfigEnum configEnum = BTN_SAVE_AS_MASTER_FIRST.equalsIgnoreCase(itemKey)
                ? ReadWriteSplitConfigEnum.MasterFirst : ReadWriteSplitConfigEnum.SlaveFirst;
        // For example, save_as_master_first gives MasterFirst; any other key, including
        // save_as_slave_first, gives SlaveFirst.
        updateSelectedRowConfig(configEnum);
    }


    /**
     * Opens an empty rw_split_config form modally; when the current tree node is an app its id is
     * passed as the group custom parameter, and on close the create_callback action refreshes the
     * list.
     */
    private void onNewBtnClick() {
        String nodeId = getTreeModel().getCurrentNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // Uses the same search depth as buildTreeListFilter, so any node that can filter the list
        // can also be found here.
        TreeNode current = root.getTreeNode(nodeId, MAX_TREE_LEVEL + 2);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("rw_split_config");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        // 子表单关闭回调时，刷新列表
        parameter.setCloseCallBack(new CloseCallBack(this, "create_callback"));
        if ("app".equals(current.getData())) {
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("group", nodeId);
            parameter.setCustomParams(customParams);
        }
        this.getView().showForm(parameter);
    }


    /**
     * Refreshes the list only for the create_callback action set in onNewBtnClick, so other forms
     * closing leave it as is.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 小窗关闭回调，新增
        if ("create_callback".equals(closedCallBackEvent.getActionId())) {
            BillList billList = this.getControl("billlistap");
            //刷新界面
            billList.refreshData();
        }
        super.closedCallBack(closedCallBackEvent);

    }
}
