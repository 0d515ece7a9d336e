// Stand-in for the absent platform: a form operation source.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate {
    private final String operateKey;
    private final OperateOption option;

    public EntityOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
