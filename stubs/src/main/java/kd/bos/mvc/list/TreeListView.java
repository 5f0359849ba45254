/*
 * Stand-in for the host platform's view of a tree list: a list with a tree of groups ("treeview")
 * beside it. The tree comes from the list's "tree" spec in its form file: {"entity": "<group
 * entity>", "parent": "<parent property>", "text": "<text property>", "group": "<the listed
 * entity's group property>", "rootId": "...", "rootText": "..."}, built when the view is created.
 * Tree list plug-ins hear initializeTree when the view binds; treeNodeClick (what the user does) makes the node current,
 * fires treeNodeClick and buildTreeListFilter and reloads the list with the node's filters;
 * refreshNode and treeToolbarClick fire their events; editGroup is the host's own handling of the
 * group toolbar for grouped base data.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TreeListView extends ListView {

    private final TreeModel treeModel = new TreeModel();

    public TreeListView(ListShowParameter formShowParameter, FormConfig config, FormView parentView) {
        super(formShowParameter, config, parentView);
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    protected String defaultControlType(String key) {
        return "treeview".equals(key) ? "TreeView" : super.defaultControlType(key);
    }

    private JSONObject treeSpec() {
        JSONObject spec = getConfig().getTree();
        return spec == null ? new JSONObject() : spec;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> plugins = new ArrayList<>();
        getPlugins().stream().filter(StandardTreeListPlugin.class::isInstance)
            .forEach(p -> plugins.add((StandardTreeListPlugin) p));
        return plugins;
    }

    @Override
    protected void pluginsCreated() {
        super.pluginsCreated();
        buildTree();
    }

    @Override
    protected void bindControls() {
        EventObject event = new EventObject(this);
        treePlugins().forEach(p -> p.initializeTree(event));
        super.bindControls();
    }

    /** Builds the tree of the group entity's objects under a root. */
    public void buildTree() {
        JSONObject spec = treeSpec();
        String rootId = spec.getString("rootId") != null ? spec.getString("rootId") : "0";
        TreeNode root = new TreeNode(null, rootId, spec.getString("rootText"));
        Map<String, TreeNode> nodes = new HashMap<>();
        List<DynamicObject> groups = spec.getString("entity") == null ? List.of()
            : List.of(EntityStore.load(spec.getString("entity"), null));
        String text = spec.getString("text") != null ? spec.getString("text") : "name";
        String parent = spec.getString("parent") != null ? spec.getString("parent") : "parent";
        for (DynamicObject group : groups) {
            nodes.put(String.valueOf(group.getPkValue()), new TreeNode(null, String.valueOf(group.getPkValue()),
                group.getString(text)));
        }
        for (DynamicObject group : groups) {
            TreeNode node = nodes.get(String.valueOf(group.getPkValue()));
            Object parentId = group.get(parent + "_id");
            TreeNode parentNode = parentId == null ? null : nodes.get(String.valueOf(parentId));
            node.setParentid(parentNode == null ? rootId : parentNode.getId());
            (parentNode == null ? root : parentNode).addChild(node);
        }
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(rootId);
    }

    /** Keeps the rows whose group is the node or below it; the root keeps all. */
    public void buildGroupFilter(BuildTreeListFilterEvent e) {
        TreeNode root = treeModel.getRoot();
        String group = treeSpec().getString("group");
        if (group == null || root == null || root.getId().equals(String.valueOf(e.getNodeId()))) {
            return;
        }
        TreeNode node = root.getTreeNode(String.valueOf(e.getNodeId()), Integer.MAX_VALUE);
        List<Object> ids = new ArrayList<>();
        collect(node, ids);
        e.addQFilter(new QFilter(group, "in", ids));
    }

    private static void collect(TreeNode node, List<Object> ids) {
        if (node != null) {
            ids.add(node.getId());
            if (node.getChildren() != null) {
                node.getChildren().forEach(child -> collect(child, ids));
            }
        }
    }

    private void focus(TreeNode node) {
        if (node == null) {
            return;
        }
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("text", node.getText());
        focus.put("parentid", node.getParentid());
        focus.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        focus.put("children", node.getChildren());
        getTreeView().getTreeState().setFocusNode(focus);
    }

    /** The user clicks a tree node. */
    public void treeNodeClick(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        treeModel.setCurrentNodeId(nodeId);
        focus(node);
        TreeNodeEvent event = new TreeNodeEvent(getTreeView(), node == null ? null : node.getParentid(), nodeId);
        treePlugins().forEach(p -> p.treeNodeClick(event));
        BuildTreeListFilterEvent filter = new BuildTreeListFilterEvent(this, nodeId);
        treePlugins().forEach(p -> p.buildTreeListFilter(filter));
        getBillList().getTreeFilters().clear();
        getBillList().getTreeFilters().addAll(filter.getQFilters());
        refresh();
    }

    /** The user expands a node whose children are to be loaded; the node gets the children given. */
    public void refreshNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(getTreeView(), nodeId);
        treePlugins().forEach(p -> p.refreshNode(event));
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node != null && event.getChildNodes() != null) {
            node.setChildren(event.getChildNodes());
        }
    }

    /** The user clicks a button of the tree's toolbar. */
    public void treeToolbarClick(String key) {
        EventObject event = new EventObject(getControl(key));
        treePlugins().forEach(p -> p.treeToolbarClick(event));
    }

    /**
     * The host's own handling of a grouped base data's tree toolbar: btnnew shows the group form
     * for a new group, btnedit shows the current group's form, btndel deletes the current group
     * (its entity's delete operation) and rebuilds the tree. The root is neither edited nor deleted.
     */
    public void editGroup(String key) {
        String entity = treeSpec().getString("entity");
        String nodeId = String.valueOf(treeModel.getCurrentNodeId());
        boolean root = treeModel.getRoot().getId().equals(nodeId);
        if (entity == null || root && !"btnnew".equals(key)) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        switch (key) {
            case "btnnew":
                parameter.setStatus(OperationStatus.ADDNEW);
                showForm(parameter);
                break;
            case "btnedit":
                parameter.setPkId(nodeId);
                parameter.setStatus(OperationStatus.EDIT);
                showForm(parameter);
                break;
            case "btndel":
                DynamicObject group = EntityStore.loadSingle(entity, nodeId);
                if (group != null && OperationServiceHelper.executeOperate("delete", entity, new DynamicObject[] {group},
                    OperateOption.create()).isSuccess()) {
                    buildTree();
                    treeNodeClick(treeModel.getRoot().getId());
                }
                break;
            default:
                break;
        }
    }

    /** The tree's root and current node. */
    private static class TreeModel implements ITreeModel {

        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object currentNodeId) {
            this.currentNodeId = currentNodeId;
        }
    }
}
