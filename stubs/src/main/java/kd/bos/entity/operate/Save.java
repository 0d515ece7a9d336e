// Stand-in for the absent platform: the save operation source.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {

    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
