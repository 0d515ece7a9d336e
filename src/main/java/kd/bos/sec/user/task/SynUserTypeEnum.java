/*
 * The third-party app a SynThirdAppTask synchronizes users to. The lower-case name is the app's id
 * in its directory and the prefix of its app parameters ("<app>appkey", "<app>appsecret").
 */
package kd.bos.sec.user.task;

public enum SynUserTypeEnum {
    /** 钉钉 */
    DINGDING,
    /** 企业微信 */
    WXQYH,
    /** WeLink */
    WELINK
}
