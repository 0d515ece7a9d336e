// Stand-in for the absent platform: a custom event sent to a form.
package kd.bos.form.events;

public class CustomEventArgs {
    private final String key;
    private final String eventName;

    public CustomEventArgs(String key, String eventName) {
        this.key = key;
        this.eventName = eventName;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }
}
