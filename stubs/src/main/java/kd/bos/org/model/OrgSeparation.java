// Stand-in for the absent platform: the separators of org full names.
package kd.bos.org.model;

public class OrgSeparation {
    private final String fullNameSep;

    public OrgSeparation(String fullNameSep) {
        this.fullNameSep = fullNameSep;
    }

    public String getFullNameSep() {
        return fullNameSep;
    }
}
