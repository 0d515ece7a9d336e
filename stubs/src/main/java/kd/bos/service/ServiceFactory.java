// Stand-in for the absent platform: a registry of platform services by interface.
package kd.bos.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.license.api.ILicenseService;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILicenseService.class, new LicenseService());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    private static final class LicenseService implements ILicenseService {

        private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

        @Override
        public void disposeDisableUserLic(Set<Long> userIds) {
            throw new UnsupportedOperationException(PENDING);
        }

        @Override
        public void addUserAllUserLicGroup(List<Long> userIds) {
            throw new UnsupportedOperationException(PENDING);
        }
    }
}
