// Stand-in for the absent platform: the org view (structure) helpers.
package kd.bos.org.utils;

import java.util.Date;
import java.util.List;

public class OrgViewUtils {

    public static List<Long> getSubOrgIdIncludeGrand(String viewNumber, List<Long> orgIds, boolean includeSelf, Date date) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
    }
}
