// Stand-in for the absent platform: licence group helpers; each call is recorded and refused (see LicenseService.calls()).
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.service.LicenseService;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static void addUsers2LicGroupDif(Set<Long> userIds) {
        LicenseService.calls().add(new LicenseService.Call("addUsers2LicGroupDif", new ArrayList<>(userIds)));
    }
}
