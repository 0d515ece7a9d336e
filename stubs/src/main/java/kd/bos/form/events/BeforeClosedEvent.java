// Stand-in for the absent platform: the before-closed event of a form.
package kd.bos.form.events;

public class BeforeClosedEvent {
}
