// Stand-in for the absent platform: the org unit service, computed from the stored admin orgs (bos_adminorg).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The admin org structure (view "01") is the orgs' "parent" references. A range (OrgTreeParam's org range list)
 * shows the orgs in it and the orgs above them; a root built in the range is its single topmost org.
 */
public class OrgUnitServiceHelper {
    /** The separator of org full names is "_". */
    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation("_");
    }

    public static boolean isRootOrg(long viewType, long orgId) {
        DynamicObject org = orgs().get(orgId);
        return org != null && org.getLong("parent") == 0L;
    }

    /** The node of param's org (id 0: the single top org, in the range when built in range); null when there is none. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Map<Long, DynamicObject> orgs = orgs();
        List<Long> range = param.isBuildRootNodeInRange() ? param.getOrgRangeList() : null;
        long id = param.getId();
        if (id == 0L) {
            List<Long> tops = children(orgs, 0L, range);
            return tops.size() == 1 ? node(orgs, tops.get(0), "") : null;
        }
        return orgs.containsKey(id) && (range == null || range.contains(id)) ? node(orgs, id, "") : null;
    }

    /** The child nodes of param's org (id 0: the top orgs) seen in the range, in number order. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, DynamicObject> orgs = orgs();
        List<TreeNode> nodes = new ArrayList<>();
        for (long id : children(orgs, param.getId(), param.getOrgRangeList())) {
            nodes.add(node(orgs, id, String.valueOf(param.getId())));
        }
        return nodes;
    }

    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        return new ArrayList<>(subordinates(orgs(), orgIds, includeSelf));
    }

    /** Stored orgs by id, in number order. */
    private static Map<Long, DynamicObject> orgs() {
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_adminorg", "id,parent,name,longnumber", null, "number")) {
            orgs.put(row.getLong("id"), row);
        }
        return orgs;
    }

    private static Set<Long> subordinates(Map<Long, DynamicObject> orgs, Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>(includeSelf ? orgIds : List.of());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : orgs.values()) {
                if (level.contains(org.getLong("parent")) && result.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return result;
    }

    /** Children of an org (0: the tops; with a range, the topmost orgs in it) that are in the range or above it. */
    private static List<Long> children(Map<Long, DynamicObject> orgs, long parentId, List<Long> range) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : orgs.values()) {
            long id = org.getLong("id");
            long parent = org.getLong("parent");
            boolean top = parentId == 0L && range != null;
            if (top ? range.contains(id) && !range.contains(parent) : parent == parentId
                    && (range == null || range.contains(id) || subordinates(orgs, List.of(id), false).stream().anyMatch(range::contains))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static TreeNode node(Map<Long, DynamicObject> orgs, long id, String parentId) {
        boolean hasChildren = orgs.values().stream().anyMatch(o -> o.getLong("parent") == id);
        TreeNode node = new TreeNode(parentId, String.valueOf(id), orgs.get(id).getString("name"), hasChildren);
        node.setLongNumber(orgs.get(id).getString("longnumber"));
        return node;
    }
}
