// Stand-in for the absent platform: a reference to another entity (single, or multi-select rows).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private final String refEntity;

    public BasedataProp(String name, String kind, String alias, LocaleString displayName, String refEntity,
            DynamicObjectType itemType) {
        super(name, kind, alias, false, displayName, itemType);
        this.refEntity = refEntity;
    }

    /** The referenced entity's type. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    /** Internal: the referenced entity's number. */
    public String getRefEntity() {
        return refEntity;
    }
}
