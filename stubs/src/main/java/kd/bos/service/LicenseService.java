// Stand-in for the absent platform: the licence service; it records each call and refuses it (grants nothing).
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.license.api.ILicenseService;

public final class LicenseService implements ILicenseService {

    /** One recorded call: the method name and the user ids it was given. */
    public record Call(String method, List<Long> userIds) {
    }

    private static final List<Call> CALLS = new CopyOnWriteArrayList<>();

    /** Stand-in setting: the calls made so far, oldest first (live: tests read and clear it). */
    public static List<Call> calls() {
        return CALLS;
    }

    static void refuse(String method, Collection<Long> userIds) {
        CALLS.add(new Call(method, new ArrayList<>(userIds)));
    }

    @Override
    public void disposeDisableUserLic(Set<Long> userIds) {
        refuse("disposeDisableUserLic", userIds);
    }

    @Override
    public void addUserAllUserLicGroup(List<Long> userIds) {
        refuse("addUserAllUserLicGroup", userIds);
    }
}
