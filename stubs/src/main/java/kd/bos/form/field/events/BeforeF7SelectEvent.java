// Stand-in for the absent platform: the before-select event of a reference field.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
    private final DynamicProperty property;
    private final FormShowParameter formShowParameter;
    private final Object originalValue;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(DynamicProperty property, FormShowParameter formShowParameter, Object originalValue, int row) {
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.originalValue = originalValue;
        this.row = row;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
