// Stand-in for the absent platform: the event that asks for a tree node's children.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent {
    private final Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object nodeId) {
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
