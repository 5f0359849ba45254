/*
 * Stand-in for the host platform's business app service: the tree of business clouds and their
 * apps, built from the registered clouds (bos_devportal_bizcloud) and apps (bos_devportal_bizapp,
 * each with its cloud), ordered by number. A cloud node's data is "cloud", an app node's "app".
 */
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    private static final String ROOT_ID = "root";

    private BizAppServiceHelp() {
    }

    /**
     * The subsystem tree under a root node: clouds, and when the last level is "app" their apps.
     * The cloud and app id lists pick the nodes (null: all); the root id, and the options of
     * the host's own tree pages that follow the level, are not rebuilt.
     */
    public static Object getSubsysTree(String[] cloudIds, String[] appIds, String rootId, String level,
        boolean withRoot, boolean onlyDeployed, boolean withUnits) {
        TreeNode root = new TreeNode(null, ROOT_ID, null);
        for (DynamicObject cloud : sorted("bos_devportal_bizcloud", cloudIds)) {
            TreeNode cloudNode = node(root, cloud, "cloud");
            if ("app".equals(level)) {
                for (DynamicObject app : sorted("bos_devportal_bizapp", appIds)) {
                    if (cloudNode.getId().equals(String.valueOf(app.get("bizcloud_id")))) {
                        node(cloudNode, app, "app");
                    }
                }
            }
        }
        return root;
    }

    private static List<DynamicObject> sorted(String entity, String[] ids) {
        QFilter[] filters = ids == null ? null : new QFilter[] {new QFilter("id", "in", List.of(ids))};
        List<DynamicObject> objects = new ArrayList<>(List.of(EntityStore.load(entity, filters)));
        objects.sort(Comparator.comparing(o -> o.getString("number")));
        return objects;
    }

    private static TreeNode node(TreeNode parent, DynamicObject object, String type) {
        ILocaleString name = object.getLocaleString("name");
        TreeNode node = new TreeNode(parent.getId(), String.valueOf(object.getPkValue()),
            name == null ? null : name.getLocaleValue());
        node.setData(type);
        parent.addChild(node);
        return node;
    }
}
