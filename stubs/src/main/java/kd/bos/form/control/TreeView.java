/*
 * Stand-in for the host platform's tree control: its state holds the focused node (id, text,
 * parentid, isParent, children).
 */
package kd.bos.form.control;

import java.util.Map;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    /** The tree's client state. */
    public static class TreeState {

        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }
    }
}
