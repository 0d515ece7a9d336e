// Stand-in for the absent platform: saves entities into the in-memory store (new ones get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }
}
