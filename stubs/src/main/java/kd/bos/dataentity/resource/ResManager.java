// Stand-in for the absent platform: resource texts; returns the resource id itself plus any arguments.
package kd.bos.dataentity.resource;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ResManager {

    public static String getKDString(String key, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return key;
        }
        return key + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
