/*
 * Stand-in for the host platform's tree list plug-in: a list plug-in of a tree list view, which
 * also hears the tree's events. By default initializeTree builds the tree from the list's group
 * entity, and buildTreeListFilter keeps the rows of the clicked group (see TreeListView).
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListView;

public class StandardTreeListPlugin extends AbstractListPlugin {

    public ITreeModel getTreeModel() {
        return ((TreeListView) getView()).getTreeModel();
    }

    public void initializeTree(EventObject e) {
        ((TreeListView) getView()).buildTree();
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        ((TreeListView) getView()).buildGroupFilter(e);
    }

    public void treeToolbarClick(EventObject e) {
    }
}
