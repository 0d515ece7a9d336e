// Stand-in for the absent platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
