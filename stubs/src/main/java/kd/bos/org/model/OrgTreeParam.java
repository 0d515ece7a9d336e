// Stand-in for the absent platform: the parameter of an org tree.
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {
    private long id;
    private String longNumber;
    private List<Long> orgRangeList;
    private boolean buildRootNodeInRange;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }
}
