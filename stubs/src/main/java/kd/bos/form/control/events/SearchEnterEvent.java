// Stand-in for the absent platform: the search-box event.
package kd.bos.form.control.events;

public class SearchEnterEvent {
    private final String text;

    public SearchEnterEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
