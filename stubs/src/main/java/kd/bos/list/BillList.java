// Stand-in for the absent platform: the list control of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"... the user list with its org tree ...\"");
    }
}
