// Stand-in for the absent platform: the org view (structure) helpers, over the stored admin orgs.
package kd.bos.org.utils;

import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewUtils {

    /** The orgs below these in the view (only the admin view "01" exists here), with them when includeSelf. */
    public static List<Long> getSubOrgIdIncludeGrand(String viewNumber, List<Long> orgIds, boolean includeSelf, Date date) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, includeSelf);
    }
}
