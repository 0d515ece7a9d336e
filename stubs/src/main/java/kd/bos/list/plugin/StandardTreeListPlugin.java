// Stand-in for the absent platform: the base class of tree list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;

public class StandardTreeListPlugin extends AbstractFormPlugin {
    protected TreeListView treeListView;

    /** Internal: the list engine attaches the tree part of the list view. */
    public void setTreeListView(TreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initialize() {
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** By default the node expands. */
    public void expendTreeNode(TreeNodeEvent e) {
        treeListView.getTreeView().expand(String.valueOf(e.getNodeId()));
    }

    /** By default the node's children load and the list shows its rows. */
    public void treeNodeClick(TreeNodeEvent e) {
        treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()), String.valueOf(e.getNodeId()));
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
