// Stand-in for the absent platform: bill parameters, a settable map per entity.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public final class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> BILL_PARAMETERS = new HashMap<>();

    private SystemParamServiceHelper() {
    }

    public static synchronized Object getBillParameter(String entityNumber, String key) {
        Map<String, Object> params = BILL_PARAMETERS.get(entityNumber);
        return params == null ? null : params.get(key);
    }

    /** Setting: one bill parameter of an entity (null removes it). */
    public static synchronized void setBillParameter(String entityNumber, String key, Object value) {
        Map<String, Object> params = BILL_PARAMETERS.computeIfAbsent(entityNumber, k -> new HashMap<>());
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }
}
