// Stand-in for the absent platform: a text kept behind a resource id (description, id, system type).
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceKey;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceKey, String systemType) {
        this.description = description;
        this.resourceKey = resourceKey;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getSystemType() {
        return systemType;
    }

}
