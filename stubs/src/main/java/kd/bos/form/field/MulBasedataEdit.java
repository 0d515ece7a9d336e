// Stand-in for the absent platform: a multi-select reference field control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key) {
        super(key);
    }
}
