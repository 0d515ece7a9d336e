// Stand-in for the absent platform: base-data helpers (Yzj sync switch, enabled languages, pinyin).
package kd.bos.base.utils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public final class BaseUtils {

    private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

    private BaseUtils() {
    }

    public static boolean isSyncToYzj(boolean syncModeIs3, OperateOption option) {
        throw new UnsupportedOperationException(PENDING);
    }

    public static Map<String, String> getEnableLangMap() {
        throw new UnsupportedOperationException(PENDING);
    }

    public static Map<String, Map<String, String>> getSpell(Collection<String> names)
            throws UnsupportedEncodingException {
        throw new UnsupportedOperationException(PENDING);
    }
}
