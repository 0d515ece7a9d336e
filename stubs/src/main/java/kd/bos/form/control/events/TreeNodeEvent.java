// Stand-in for the absent platform: a tree node click or expansion event.
package kd.bos.form.control.events;

public class TreeNodeEvent {
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object parentNodeId, Object nodeId) {
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
