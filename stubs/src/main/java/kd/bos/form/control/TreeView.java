// Stand-in for the absent platform: a tree control and its state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private Actions actions;

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentId());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
        treeState.selectedNodeId.clear();
        treeState.selectedNodeId.add(node.getId());
    }

    /** Expands a node: its children load when they have not yet. */
    public void expand(String nodeId) {
        actions.expand(nodeId);
    }

    /** Loads the node's children when needed and shows the node's rows in the list. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        actions.queryTreeNodeChildren(parentId, nodeId);
    }

    /** Clicks the node as a person does. */
    public void treeNodeClick(String parentId, String nodeId) {
        actions.treeNodeClick(parentId, nodeId);
    }

    /** Internal: the view that owns the tree does what the tree is asked to do. */
    public void setActions(Actions actions) {
        this.actions = actions;
    }

    /** Internal: what the owning view does for the tree. */
    public interface Actions {
        void expand(String nodeId);

        void queryTreeNodeChildren(String parentId, String nodeId);

        void treeNodeClick(String parentId, String nodeId);
    }

    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();
        private Map<String, Object> focusNode;

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }
}
