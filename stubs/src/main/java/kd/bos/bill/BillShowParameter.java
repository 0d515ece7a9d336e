// Stand-in for the absent platform: the show parameter of a bill form.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public Integer getBillStatusValue() {
        return billStatus == null ? null : billStatus.getValue();
    }
}
