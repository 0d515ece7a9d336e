// Stand-in for the absent platform: the list row click listener.
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
