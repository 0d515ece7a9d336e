// Stand-in for the absent platform: the filter-container search event.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
