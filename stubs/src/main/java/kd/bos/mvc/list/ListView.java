// Stand-in for the absent platform: the view of a list form with a tree on its left.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The "list" section of the entity's metadata names the list's plug-ins, its controls (one "tree", one
 * "billlist"), its toolbar "items" (item key -> the operation the item runs, "" for none), its own model "fields"
 * (the checkboxes above the list) and the "select" of its rows. The list shows the entity's rows that match the
 * preset filters, the focused tree node's filters (buildTreeListFilter) and what setFilter adds; "new" opens the
 * entity's page, any other operation runs on the selected rows.
 */
public class ListView extends FormView {
    private final JSONObject list;
    private final TreeListView treeListView;
    private final BillList billList;
    private List<QFilter> treeFilters = new ArrayList<>();

    protected ListView(ListShowParameter parameter) {
        super(parameter, "list");
        list = meta.getJSONObject("list");
        JSONObject kinds = list.getJSONObject("controls");
        TreeView treeView = null;
        BillList bills = null;
        for (String key : kinds.keySet()) {
            treeView = "tree".equals(kinds.getString(key)) ? (TreeView) getControl(key) : treeView;
            bills = "billlist".equals(kinds.getString(key)) ? (BillList) getControl(key) : bills;
        }
        billList = bills;
        treeListView = new TreeListView(treeView, new TreeListModel());
        treeView.setActions(new TreeView.Actions() {
            @Override
            public void expand(String nodeId) {
                TreeNode node = node(nodeId, false);
                if (node != null) {
                    if (node.getChildren() == null || node.getChildren().isEmpty()) {
                        refreshNode(nodeId);
                    }
                    node.setIsOpened(true);
                }
            }

            @Override
            public void queryTreeNodeChildren(String parentId, String nodeId) {
                TreeNode node = node(nodeId, false);
                if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
                    refreshNode(nodeId);
                }
                treeListView.getTreeModel().setCurrentNodeId(nodeId);
                buildTreeFilter(nodeId);
            }

            @Override
            public void treeNodeClick(String parentId, String nodeId) {
                treeListView.getTreeView().focusNode(node(nodeId, true));
                TreeNodeEvent e = new TreeNodeEvent(parentId, nodeId);
                treeFire(p -> p.treeNodeClick(e));
            }
        });
    }

    /** The tree list plug-ins get the tree part of the view, then initialize. */
    @Override
    protected void attach() {
        treeFire(p -> p.setTreeListView(treeListView));
        treeFire(StandardTreeListPlugin::initialize);
    }

    /** Opens the list: initializeTree, then the page's events (afterCreateNewData ...); it shows the focused node's rows. */
    public static ListView open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        view.request(() -> {
            view.treeFire(p -> p.initializeTree(new EventObject(view)));
            view.start();
            TreeNode root = view.treeListView.getTreeModel().getRoot();
            String focus = view.treeListView.getTreeView().getTreeState().getFocusNodeId();
            if (focus != null || root != null) {
                view.buildTreeFilter(focus != null ? focus : root.getId());
            }
        });
        return view;
    }

    private void treeFire(Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    private TreeNode node(String nodeId, boolean required) {
        TreeNode node = OrgTreeUtils.getNode(treeListView.getTreeModel().getRoot(), nodeId);
        if (node == null && required) {
            throw new IllegalArgumentException("no tree node " + nodeId + " is shown");
        }
        return node;
    }

    private void buildTreeFilter(String nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(nodeId);
        treeFire(p -> p.buildTreeListFilter(e));
        treeFilters = new ArrayList<>(e.getQFilters());
    }

    // ---- a person's actions (internal, for the example and tests) ----

    /** Clicks a shown tree node. */
    public void clickNode(String nodeId) {
        request(() -> treeListView.getTreeView().treeNodeClick(node(nodeId, true).getParentId(), nodeId));
    }

    /** Expands a shown tree node (expendTreeNode). */
    public void expandNode(String nodeId) {
        request(() -> {
            TreeNodeEvent e = new TreeNodeEvent(node(nodeId, true).getParentId(), nodeId);
            treeFire(p -> p.expendTreeNode(e));
        });
    }

    /** Asks for a shown node's children again (refreshNode); they replace the node's children when given. */
    public List<TreeNode> refreshNode(String nodeId) {
        return request(() -> {
            TreeNode node = node(nodeId, true);
            RefreshNodeEvent e = new RefreshNodeEvent(nodeId);
            treeFire(p -> p.refreshNode(e));
            if (e.getChildNodes() != null) {
                node.setChildren(e.getChildNodes());
            }
            return e.getChildNodes();
        });
    }

    /** Types in the search box above the tree and presses enter. */
    public void search(String text) {
        request(() -> {
            SearchEnterEvent e = new SearchEnterEvent(text);
            treeFire(p -> p.search(e));
        });
    }

    /** Clicks the search button of the filter panel above the list: the list's filters are built again. */
    public void filterSearch() {
        request(() -> {
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs();
            treeFire(p -> p.filterContainerSearchClick(args));
            Object current = treeListView.getTreeModel().getCurrentNodeId();
            if (current != null) {
                buildTreeFilter(current.toString());
            }
        });
    }

    /** Ticks rows by primary key (the last one becomes the current row). */
    public void selectRows(Object... pks) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        billList.select(rows);
    }

    /** Clicks a row (a user's position row: the user's and the entry row's keys); the row becomes the current one. */
    public void clickRow(Object pk, Object entryPk) {
        request(() -> {
            ListSelectedRow row = new ListSelectedRow(pk, entryPk);
            billList.select(List.of(row));
            ListRowClickEvent e = new ListRowClickEvent(row);
            fire(p -> {
                if (p instanceof ListRowClickListener) {
                    ((ListRowClickListener) p).listRowClick(e);
                }
            });
        });
    }

    /** Clicks a toolbar item: beforeItemClick, itemClick and the item's operation, unless cancelled. False when cancelled. */
    @Override
    public boolean itemClick(String itemKey) {
        return request(() -> {
            JSONObject items = list.getJSONObject("items");
            if (items == null || !items.containsKey(itemKey)) {
                throw new IllegalArgumentException("no item " + itemKey + " on the list of " + parameter.getFormId());
            }
            BeforeItemClickEvent before = new BeforeItemClickEvent(itemKey);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return false;
            }
            ItemClickEvent e = new ItemClickEvent(itemKey);
            fire(p -> p.itemClick(e));
            if (!items.getString(itemKey).isEmpty()) {
                invokeOperation(items.getString(itemKey));
            }
            return true;
        });
    }

    /** The rows the list shows now: preset and tree filters, then setFilter, then the query. */
    @Override
    public DynamicObjectCollection listRows() {
        return request(() -> {
            List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            filters.addAll(treeFilters);
            SetFilterEvent e = new SetFilterEvent(filters);
            treeFire(p -> p.setFilter(e));
            return QueryServiceHelper.query(parameter.getFormId(), list.getString("select"), filters.toArray(new QFilter[0]),
                    list.getString("orderBy"));
        });
    }

    /** Internal: the tree part of the view (its TreeView and tree model). */
    public TreeListView getTreeListView() {
        return treeListView;
    }

    /** Internal: a new root (its children loaded through refreshNode), which is then clicked. */
    public void resetTree(TreeNode root) {
        treeListView.getTreeModel().setRoot(root);
        treeListView.getTreeModel().setCurrentNodeId(root.getId());
        refreshNode(root.getId());
        root.setIsOpened(true);
        clickNode(root.getId());
    }

    /** "new" opens the entity's page for a new object (beforeShowBill first); other operations run on the selected rows. */
    @Override
    protected OperationResult runOperation(String opKey, boolean registered, boolean save, OperateOption option) {
        if ("new".equals(opKey)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(parameter.getFormId());
            bill.setBillStatus(BillOperationStatus.ADDNEW);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(bill);
            treeFire(p -> p.beforeShowBill(e));
            showForm(bill);
            return null;
        }
        return !registered ? null : OperationServiceHelper.executeOperate(opKey, parameter.getFormId(),
                billList.getSelectedRows().getPrimaryKeyValues(), option);
    }
}
