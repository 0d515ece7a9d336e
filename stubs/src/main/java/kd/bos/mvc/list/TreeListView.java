// Stand-in for the absent platform: the tree part of a tree list view.
package kd.bos.mvc.list;

import kd.bos.form.control.TreeView;

public class TreeListView {
    private final TreeView treeView;
    private final TreeListModel treeModel;

    public TreeListView(TreeView treeView, TreeListModel treeModel) {
        this.treeView = treeView;
        this.treeModel = treeModel;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }
}
