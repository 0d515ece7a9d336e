// Stand-in for the absent platform: the org tree helpers of list views.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/** Works on a list view's tree through its TreeView (expand, focus, click) and its tree model. */
public class OrgTreeUtils {
    private static final String ROW_CLICK_CACHE = "orgTree_listRowClick";

    public static TreeNode getNode(TreeNode root, String nodeId) {
        if (root == null || nodeId == null || nodeId.equals(root.getId())) {
            return root;
        }
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                TreeNode found = getNode(child, nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The root node of param's org (see OrgUnitServiceHelper.getTreeRootNodeById), or null. */
    public static TreeNode initOrgRoot(OrgTreeParam param, TreeView treeView, TreeListModel treeModel) {
        return OrgUnitServiceHelper.getTreeRootNodeById(param);
    }

    /** A node whose children are a single node opens that child. */
    public static void expandSingleRoot(String nodeId, TreeView treeView, List<TreeNode> children) {
        if (children != null && children.size() == 1) {
            children.get(0).setIsOpened(true);
        }
    }

    /** Once, after the tree has loaded: focuses and clicks the org the page cache names as "initOrgId". */
    public static void focusInitOrgTreeNode(ListView view, String viewNumber) {
        String initOrgId = view.getPageCache().get("initOrgId");
        if (initOrgId == null) {
            return;
        }
        view.getPageCache().remove("initOrgId");
        OrgTreeSearchParam param = new OrgTreeSearchParam(initOrgId, view, viewNumber);
        param.setSearchById(true);
        param.setClickNode(true);
        searchFromLazyOrgTree(param);
    }

    /** True when the org is the only top org of the view. */
    public static boolean isSingleRoot(long viewType, long orgId) {
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(new OrgTreeParam());
        return root != null && root.getId().equals(String.valueOf(orgId));
    }

    public static void removeListRowClickCache(IPageCache pageCache) {
        pageCache.remove(ROW_CLICK_CACHE);
    }

    /** The tree follows a clicked row unless the same row was the last one clicked. */
    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        String key = row.getPrimaryKeyValue() + "#" + row.getEntryPrimaryKeyValue();
        if (key.equals(pageCache.get(ROW_CLICK_CACHE))) {
            return false;
        }
        pageCache.put(ROW_CLICK_CACHE, key);
        return true;
    }

    /** Rebuilds the tree from param's org (the single top org when there is none), then clicks its root. */
    public static void fireClickShowAllOrgCheckBox(ListView view, OrgTreeParam param) {
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (root == null) {
            param.setId(0);
            root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        }
        view.resetTree(root == null ? new TreeNode("", "0", "", true) : root);
    }

    /**
     * Finds the node (by id, or the first org in number order whose number or name holds the text, in the range),
     * loads the tree down to it, focuses it and, when asked, clicks it. Nothing happens when it is not found.
     */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        String nodeId = param.isSearchById() ? param.getText() : findOrg(param.getText(), param.getOrgRangeList());
        TreeView treeView = param.getView().getTreeListView().getTreeView();
        TreeListModel model = param.getView().getTreeListView().getTreeModel();
        if (nodeId == null || model.getRoot() == null) {
            return;
        }
        List<String> path = new ArrayList<>(); // an org's ancestors, top first
        for (String id = nodeId; id != null && id.matches("\\d+"); ) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_adminorg", "parent", new QFilter[] {new QFilter("id", "=", Long.valueOf(id))});
            id = org == null || org.getLong("parent") == 0L ? null : String.valueOf(org.getLong("parent"));
            if (id != null) {
                path.add(0, id);
            }
        }
        for (String id : path) {
            if (getNode(model.getRoot(), id) != null) {
                treeView.expand(id);
            }
        }
        TreeNode node = getNode(model.getRoot(), nodeId);
        // a node still not loaded may hang below a loaded node whose children were never loaded
        List<TreeNode> unloaded = new ArrayList<>();
        collectUnloaded(model.getRoot(), unloaded);
        for (int i = 0; node == null && i < unloaded.size(); i++) {
            treeView.expand(unloaded.get(i).getId());
            node = getNode(model.getRoot(), nodeId);
        }
        if (node == null) {
            return;
        }
        treeView.focusNode(node);
        if (param.isClickNode()) {
            treeView.treeNodeClick(node.getParentId(), node.getId());
        }
    }

    private static void collectUnloaded(TreeNode node, List<TreeNode> out) {
        if (node.getChildren() != null) {
            if (node.getChildren().isEmpty()) {
                out.add(node);
            }
            node.getChildren().forEach(child -> collectUnloaded(child, out));
        }
    }

    private static String findOrg(String text, List<Long> range) {
        String lower = text.toLowerCase();
        for (DynamicObject org : QueryServiceHelper.query("bos_adminorg", "id,number,name", null, "number")) {
            if ((range == null || range.contains(org.getLong("id")))
                    && (String.valueOf(org.getString("number")).toLowerCase().contains(lower)
                    || String.valueOf(org.getString("name")).toLowerCase().contains(lower))) {
                return String.valueOf(org.getLong("id"));
            }
        }
        return null;
    }
}
