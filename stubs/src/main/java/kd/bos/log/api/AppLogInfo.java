// Stand-in for the absent platform: one application log record.
package kd.bos.log.api;

public class AppLogInfo {

    private String bizObjID;
    private String bizAppID;

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }
}
