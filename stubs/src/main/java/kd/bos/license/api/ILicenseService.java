// Stand-in for the absent platform: the licence service.
package kd.bos.license.api;

import java.util.List;
import java.util.Set;

public interface ILicenseService {

    void disposeDisableUserLic(Set<Long> userIds);

    void addUserAllUserLicGroup(List<Long> userIds);
}
