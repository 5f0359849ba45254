/*
 * Manages the archive database group tree and the archive database list beside it. Choosing a node
 * enables the list's new button only on a non-root leaf group, and after binding, the tree's new
 * button is disabled when the chosen group already holds databases. Together these keep databases
 * in leaf groups and keep subgroups out of groups that hold data. Tree toolbar clicks are checked
 * for the archiving switch, the three-level depth limit and preset groups before the default
 * handling runs. List operations are gated on the archiving switch, and deletes are refused for
 * databases that hold archive data or are referenced.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveDatabaseUtils;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 归档库分组插件
 */
public class ArchiveDataBaseTreeListPlugin extends TemplateGroupBaseDataPlugin implements ArchiveConstant {

    /**
     * TBL_NEW is toggled whenever the tree selection changes, while BTN_NEW is checked in tree
     * toolbar clicks and reset in afterBindData.
     */
    private static final String TBL_NEW = "tblnew";
    private static final String BTN_NEW = "btnnew";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验许可分组
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The initial state disables TBL_NEW when there is no focus node, when the focus is a
        // parent, or when the focus is the root. "isParent" is read through String.valueOf, so a
        // missing key gives false.
        Map<String, Object> focusNode = treeListView.getTreeView().getTreeState().getFocusNode();
        TreeNode root = getTreeModel().getRoot();
        String rootId = root.getId();
        if (focusNode == null || Boolean.parseBoolean(String.valueOf(focusNode.get("isParent"))) || (rootId != null && rootId.equals(focusNode.get("id")))) {
            this.getView().setEnable(false, TBL_NEW);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Map<String, Object> focusNode = null;
        Object source = e.getSource();
        if (source instanceof TreeView) {
            focusNode = ((TreeView) e.getSource()).getTreeState().getFocusNode();
        } else {
            focusNode = ((TreeListView) e.getSource()).getTreeView().getTreeState().getFocusNode();
        }
        // A click also counts a node as a parent when its "children" entry is non-null. This is a
        // stricter test than the one in initialize.
        boolean isParent = Boolean.parseBoolean(String.valueOf(focusNode.get("isParent")))
                || focusNode.get("children") != null;
        // 获取根节点信息
        TreeNode root = getTreeModel().getRoot();
        // 根节点id
        String rootId = root.getId();
        // Example: clicking a leaf group "123" under root "0" enables the new button. Clicking the
        // root, or any node that has children, disables it.
        if (!isParent && (rootId == null || !(rootId.equals(focusNode.get("id"))))) {
            this.getView().setEnable(true, TBL_NEW);
        } else {
            this.getView().setEnable(false, TBL_NEW);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // Only the root's display text is replaced, after the default tree has been built.
        TreeNode root = getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("归档库分组", "ArchiveDataBaseTreeListPlugin_0", "bos-cbs-plugin"));
    }

    /**
     * 树表工具栏按钮点击事件
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        // 获取树模型
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        if (ctl.getKey().equals(BTN_NEW)) {
            if (!AccountEnable.isEnable()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
                return;
            }

            // 获取根节点
            TreeNode root = treeModel.getRoot();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            // More than two entries in the current node's child path refuses a new group, which
            // enforces the three-level limit named in the message.
            List<String> childPath = root.getChildPath(currentNodeId);
            // 分组最多三级
            if (childPath.size() > 2) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("归档库分组不能超过三级。", "ArchiveDataBaseTreeListPlugin_1", "bos-cbs-plugin"));
                return;
            }
            // The root has no stored group record, so the preset lookup is skipped for it. The
            // node id is passed as a string key to bos_cbs_archi_group_rule.
            if (!Objects.equals(root.getId(), currentNodeId)) {
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentNodeId, "bos_cbs_archi_group_rule");
                if (queryObj.getBoolean("preset")) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预置分组不能添加子级分组。", "ArchiveDataBaseTreeListPlugin_2", "bos-cbs-plugin"));
                    return;
                }
            }
        } else if (ctl.getKey().equals("btndel")) {
            // 获取根节点
            TreeNode root = treeModel.getRoot();
            String currentNodeId = (String) treeModel.getCurrentNodeId();

            if (!Objects.equals(root.getId(), currentNodeId)) {
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentNodeId, "bos_cbs_archi_group_rule");
                if (queryObj.getBoolean("preset")) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预置分组不能删除。", "ArchiveDataBaseTreeListPlugin_3", "bos-cbs-plugin"));
                    return;
                }
            }
        } else if (ctl.getKey().equals("btnedit") && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            return;
        }
        // Returning early from any branch above skips this call, and skipping it is how a click is
        // refused.
        super.treeToolbarClick(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前操作
        FormOperate formOperate = (FormOperate) args.getSource();

        if ("modify".equals(formOperate.getOperateKey()) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            args.setCancel(true);
            return;
        }

        // For each selected database, the archive data check runs first, then the check for
        // references from bos_cbs_archi_clean. The first failing row cancels the delete for the
        // whole selection.
        if ("delete".equalsIgnoreCase(formOperate.getOperateKey())) {
            // 当前页面选中的数据行。
            ListSelectedRowCollection selectedRowList = args.getListSelectedData();
            for (ListSelectedRow selectedRow : selectedRowList) {
                // 获取当前行主键值。
                Object pkValue = selectedRow.getPrimaryKeyValue();
                DynamicObject curBill = BusinessDataServiceHelper.loadSingle(pkValue, "bos_cbs_archi_database");
                // 获取归档库内部路由
                String archiveRoute = curBill.getString("archiveroute");
                // 获取归档库编码
                String number = curBill.getString("number");
                // 校验归档库是否可以删除
                boolean exist = ArchiveDatabaseUtils.hasArchiveData(archiveRoute);
                if (exist) {
                    this.getView().showMessage(String.format(
                            ResManager.loadKDString("%s已存在归档数据，不能删除。", "ArchiveDataBaseTreeListPlugin_4", "bos-cbs-plugin"),
                            number));
                    args.setCancel(true);
                    return;
                }
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_database",
                        new Object[]{pkValue}, Collections.singletonList("bos_cbs_archi_clean"), null);
                if (!CollectionUtils.isEmpty(errMsgList)) {
                    this.getView().showMessage(
                            ResManager.loadKDString("删除出错。", "ArchiveDataBaseTreeListPlugin_5", "bos-cbs-plugin"),
                            String.join("\n", errMsgList), MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }
            }
        } else if ("new".equalsIgnoreCase(formOperate.getOperateKey()) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The button is re-enabled on every bind before checking, so its state always reflects the
        // group currently selected.
        this.getView().setEnable(true, BTN_NEW);
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        QFilter qf;
        // The root maps to databases whose group is 0. Any other node id is parsed as a long group
        // id.
        if (currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            qf = new QFilter("group", "=", 0);
        } else {
            qf = new QFilter("group", "=", Long.parseLong(currentNodeId));
        }

        // Only the id field is loaded, because existence is all that matters. Any match disables
        // BTN_NEW for this group.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_cbs_archi_database", "id",
                qf.toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            this.getView().setEnable(false, BTN_NEW);
        }
        // Default binding runs after the button state has been set.
        super.afterBindData(e);
    }
}
