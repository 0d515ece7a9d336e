// Stand-in for the absent platform: runs an entity operation with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** idsOrEntities holds primary keys or DynamicObjects. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] idsOrEntities,
            OperateOption option) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Operations on users\"");
    }
}
