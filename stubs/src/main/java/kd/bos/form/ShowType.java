// Stand-in for the absent platform: the ways a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal
}
