// Stand-in for the absent platform: the Yzj directory configuration (a plain bean).
package kd.bos.yzj.model;

import java.util.HashSet;
import java.util.Set;

public class YzjConfig {

    private int syncMode;
    private boolean enable;
    private String eid;
    private Set<String> userToYzjIgnoreOperations = new HashSet<>();
    private Set<String> userToYzjIgnoreProperties = new HashSet<>();

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public Set<String> getUserToYzjIgnoreOperations() {
        return userToYzjIgnoreOperations;
    }

    public void setUserToYzjIgnoreOperations(Set<String> operations) {
        this.userToYzjIgnoreOperations = operations;
    }

    public Set<String> getUserToYzjIgnoreProperties() {
        return userToYzjIgnoreProperties;
    }

    public void setUserToYzjIgnoreProperties(Set<String> properties) {
        this.userToYzjIgnoreProperties = properties;
    }
}
