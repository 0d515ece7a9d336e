// Stand-in for the absent platform: whether an object came from the store, and its dirty / biz-changed properties.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState {

    private final DynamicObjectType type;
    private final BitSet dirty = new BitSet();
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;

    DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int propertyOrdinal, boolean changed) {
        bizChanged.set(propertyOrdinal, changed);
    }

    /** The dirty properties, plus the biz-changed ones when asked; toString() lists their column aliases. */
    public List<DynamicProperty> GetDirtyProperties(boolean includeBizChanged) {
        BitSet set = (BitSet) dirty.clone();
        if (includeBizChanged) {
            set.or(bizChanged);
        }
        List<DynamicProperty> result = new ArrayList<>();
        set.stream().forEach(i -> result.add(type.getProperties().get(i)));
        return result;
    }

    void setDirty(int ordinal) {
        dirty.set(ordinal);
    }

    /** Clears the dirty and biz-changed flags (after a save). */
    void clear() {
        dirty.clear();
        bizChanged.clear();
    }
}
