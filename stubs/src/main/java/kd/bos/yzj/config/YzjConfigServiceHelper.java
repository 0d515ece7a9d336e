// Stand-in for the absent platform: the current Yzj configuration, a setting.
package kd.bos.yzj.config;

import kd.bos.yzj.model.YzjConfig;

public final class YzjConfigServiceHelper {

    private static volatile YzjConfig config = new YzjConfig();

    private YzjConfigServiceHelper() {
    }

    public static YzjConfig getConfig() {
        return config;
    }

    /** Setting: replaces the Yzj configuration. */
    public static void setConfig(YzjConfig yzjConfig) {
        config = yzjConfig;
    }
}
