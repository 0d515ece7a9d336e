// Stand-in for the absent platform: the org unit service.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {
    private static final String UNFILLED = "stand-in: filled by the issue \"... the user list with its org tree ...\"";

    private static volatile String fullNameSep = "_";

    /** Stand-in setting: the separator of org full names (default "_"). */
    public static void setFullNameSep(String sep) {
        fullNameSep = sep;
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation(fullNameSep);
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
