// Stand-in for the absent platform: the after-select event of a reference field.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final List<Object> inputValues;
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, List<Object> inputValues, int currentRowIndex) {
        super(source);
        this.listSelectedRowCollection = rows;
        this.inputValues = inputValues;
        this.currentRowIndex = currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
