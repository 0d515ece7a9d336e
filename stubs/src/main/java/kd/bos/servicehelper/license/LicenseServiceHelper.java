// Stand-in for the absent platform: licence group helpers.
package kd.bos.servicehelper.license;

import java.util.Set;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static void addUsers2LicGroupDif(Set<Long> userIds) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Operations on users\"");
    }
}
