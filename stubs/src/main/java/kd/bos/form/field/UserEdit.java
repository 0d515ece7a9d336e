// Stand-in for the absent platform: a user reference field control.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {

    public UserEdit(String key) {
        super(key);
    }
}
