// Stand-in for the absent platform: a scalar field property (text, number, boolean, date, multi-language text).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp(String name, String kind, String alias, boolean encrypt, LocaleString displayName) {
        super(name, kind, alias, encrypt, displayName, null);
    }

    public boolean isEncrypt() {
        return encrypt();
    }

    public String getAlias() {
        return alias();
    }
}
