// Stand-in for the absent platform: an entity type, i.e. its name and properties (looked up ignoring case).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    /** Internal: adds a property while the type is built; its ordinal is its position. */
    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
        byName.put(property.getName().toLowerCase(), property);
    }
}
