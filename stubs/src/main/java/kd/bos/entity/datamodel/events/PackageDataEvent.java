// Stand-in for the absent platform: the event that packs one list row's data.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {
    private final DynamicObject rowData;

    public PackageDataEvent(DynamicObject rowData) {
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
