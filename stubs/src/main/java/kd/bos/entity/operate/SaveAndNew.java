// Stand-in for the absent platform: the save-and-new operation source.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class SaveAndNew extends Save {
    private final String oriOperateKey;

    public SaveAndNew(String operateKey, OperateOption option, String oriOperateKey) {
        super(operateKey, option);
        this.oriOperateKey = oriOperateKey;
    }

    public String getOriOperateKey() {
        return oriOperateKey;
    }
}
