// Stand-in for the absent platform: deletes the matching entities from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, filters);
    }
}
