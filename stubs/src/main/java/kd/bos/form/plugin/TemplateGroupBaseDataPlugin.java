/*
 * Stand-in for the host platform's tree list plug-in of grouped base data: a tree list plug-in
 * whose tree is the base data's group entity. It keeps its view as a tree list view, and its tree
 * toolbar click does the host's group handling (new, edit, delete: see TreeListView.editGroup).
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListView;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {

    protected TreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = (TreeListView) view;
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        treeListView.editGroup(((Control) e.getSource()).getKey());
    }
}
