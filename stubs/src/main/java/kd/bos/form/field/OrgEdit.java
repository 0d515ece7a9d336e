// Stand-in for the absent platform: an org reference field control.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean isOrgBaseAdmin;

    public OrgEdit(String key) {
        super(key);
    }

    public boolean isOrgBaseAdmin() {
        return isOrgBaseAdmin;
    }

    public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin) {
        this.isOrgBaseAdmin = isOrgBaseAdmin;
    }
}
