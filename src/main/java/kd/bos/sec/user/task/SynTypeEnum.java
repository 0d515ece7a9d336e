/*
 * How a sync to the cloud platform was started. Its value is stored in the "type" field of the
 * bos_user_syntoyptfaillog records that UserSynToYptTask writes.
 */
package kd.bos.sec.user.task;

public enum SynTypeEnum {
    /** 定时任务自动同步 */
    AUTO("1");

    private final String value;

    SynTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
