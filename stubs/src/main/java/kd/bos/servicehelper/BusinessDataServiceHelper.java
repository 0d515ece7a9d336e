// Stand-in for the absent platform: loads whole entities from the in-memory store (selected fields are not narrowed).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryQuery;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return MemoryQuery.load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    /** The stored objects with these pks, in the given order (unknown pks are left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = MemoryStore.find(type.getName(), pk);
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, selectFields, filters, null);
    }

    /** Keyed by the Long pk, in orderBy order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : MemoryQuery.load(entity, filters, orderBy)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return MemoryStore.find(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = MemoryQuery.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }
}
