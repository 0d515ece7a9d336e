// Stand-in for the absent platform: the list row click event.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent {
    private final ListSelectedRow currentListSelectedRow;
    private boolean cancel;

    public ListRowClickEvent(ListSelectedRow currentListSelectedRow) {
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
