// Stand-in for the absent platform: supported languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
