// Stand-in for the absent platform: the properties of a type, in ordinal order, also looked up by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

public class DynamicPropertyCollection extends ArrayList<DynamicProperty> {

    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
