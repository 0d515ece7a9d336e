// Stand-in for the absent platform: named string variables passed along with an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.containsKey(key) ? variables.get(key) : defaultValue;
    }
}
