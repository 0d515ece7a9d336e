// Stand-in for the absent platform: the org unit service.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {
    private static final String UNFILLED = "stand-in: filled by the issue \"... the user list with its org tree ...\"";

    public static OrgSeparation getOrgSeparation() {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Forms ...\"");
    }

    public static boolean isRootOrg(long viewType, long orgId) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        throw new UnsupportedOperationException(UNFILLED);
    }

    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        throw new UnsupportedOperationException(UNFILLED);
    }
}
