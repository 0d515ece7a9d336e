// Stand-in for the absent platform: a tree control and its state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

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

    public void expand(String nodeId) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
    }

    public void treeNodeClick(String parentId, String nodeId) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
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
