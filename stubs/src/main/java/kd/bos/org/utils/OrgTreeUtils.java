// Stand-in for the absent platform: the org tree helpers of list views.
package kd.bos.org.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;

public class OrgTreeUtils {
    private static final String UNFILLED = "stand-in: filled by the issue \"... the user list with its org tree ...\"";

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

    public static TreeNode initOrgRoot(OrgTreeParam param, TreeView treeView, TreeListModel treeModel) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static void expandSingleRoot(String nodeId, TreeView treeView, List<TreeNode> children) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static void focusInitOrgTreeNode(ListView view, String viewNumber) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static boolean isSingleRoot(long viewType, long orgId) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static void removeListRowClickCache(IPageCache pageCache) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static void fireClickShowAllOrgCheckBox(ListView view, OrgTreeParam param) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        throw new UnsupportedOperationException(UNFILLED);
    }
}
