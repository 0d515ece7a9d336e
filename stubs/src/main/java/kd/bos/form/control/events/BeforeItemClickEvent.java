// Stand-in for the absent platform: the before-item-click event.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
    private final String itemKey;
    private boolean cancel;

    public BeforeItemClickEvent(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
