// Stand-in for the absent platform: the do-nothing operation source.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Donothing extends EntityOperate {

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
