// Stand-in for the absent platform: the base app's parameters, a settable map.
package kd.bos.common;

import java.util.HashMap;
import java.util.Map;

public final class BaseAppParameterServiceHelper {

    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    private BaseAppParameterServiceHelper() {
    }

    public static synchronized Map<String, Object> getParameterFromCache() {
        return new HashMap<>(PARAMETERS);
    }

    /** Setting: one app parameter (null removes it). */
    public static synchronized void setParameter(String key, Object value) {
        if (value == null) {
            PARAMETERS.remove(key);
        } else {
            PARAMETERS.put(key, value);
        }
    }
}
