/*
 * Stand-in for the host platform's tree node: id, parent id, text, data and children, with a
 * depth-limited search and the path of ids down to a node.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** The node with the id at most the given number of levels below this one, or null. */
    public TreeNode getTreeNode(String nodeId, int level) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (level <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, level - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ids from this node's child down to the node with the id; empty when not below. */
    public List<String> getChildPath(String nodeId) {
        List<String> path = new ArrayList<>();
        if (children != null && nodeId != null && !nodeId.equals(id)) {
            for (TreeNode child : children) {
                List<String> below = child.getChildPath(nodeId);
                if (nodeId.equals(child.getId()) || !below.isEmpty()) {
                    path.add(child.getId());
                    path.addAll(below);
                    break;
                }
            }
        }
        return path;
    }
}
