// Stand-in for the absent platform: the bill form's status.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW;

    public int getValue() {
        return ordinal();
    }
}
