// Stand-in for the absent platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel;

    public int getValue() {
        return ordinal();
    }
}
