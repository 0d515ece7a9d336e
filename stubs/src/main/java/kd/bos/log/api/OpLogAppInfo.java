// Stand-in for the absent platform: an operation log record (operation name and description by resource id).
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String keyWord;
    private String opKey;
    private MultiLangEnumBridge opName;
    private MultiLangEnumBridge opDesc;
    private Object[] opDescArgs;

    public OpLogAppInfo() {
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getOpKey() {
        return opKey;
    }

    public MultiLangEnumBridge getOpName() {
        return opName;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }

    public Object[] getOpDescArgs() {
        return opDescArgs;
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, Object... args) {
        this.opDesc = opDesc;
        this.opDescArgs = args;
    }
}
