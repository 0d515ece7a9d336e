// Stand-in for the absent platform: kinds of background tasks run by the base-data thread pools.
package kd.bos.base.common.thread;

public enum BaseDataTaskType {
    USER_OPERATION, USER_USERNAME, USER_SYN_DINGDING, USER_SYN_WECHAT, USER_SYN_WELINK
}
