// Stand-in for the absent platform: the show parameter of a bill form.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private Object pkId;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public Integer getBillStatusValue() {
        return billStatus == null ? null : billStatus.getValue();
    }

    /** The primary key of the stored object the form shows (null: a new object). */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
