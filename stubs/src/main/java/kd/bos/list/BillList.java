// Stand-in for the absent platform: the list control of a list form.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /** The row the person last clicked or selected (null when none). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** Internal: the list view records the rows a person selected; the last one becomes the current row. */
    public void select(List<ListSelectedRow> rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
        currentRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
