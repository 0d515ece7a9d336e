// Stand-in for the absent platform: the tree model of a tree list.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private TreeNode root;
    private Object currentNodeId;
    private boolean gobackToRoot;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }
}
