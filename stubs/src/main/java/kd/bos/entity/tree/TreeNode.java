// Stand-in for the absent platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;
    private String longNumber;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode(String parentId, String id, String text) {
        this(parentId, id, text, false);
    }

    /** hasChildren: the node can be expanded (it starts with an empty child list). */
    public TreeNode(String parentId, String id, String text, boolean hasChildren) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.children = hasChildren ? new ArrayList<>() : null;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
