// Stand-in for the absent platform: the entity cache of a type; the stand-in caches nothing beyond its store.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    /** Clears the cache of the type: there is none, loads always read the store. */
    public void removeByDt() {
    }
}
