// Stand-in for the absent platform: hands out the Yzj user service.
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;

public final class YzjServiceFactory {

    private static final String PENDING = "stand-in: filled by the issue \"Operations on users\"";

    private YzjServiceFactory() {
    }

    public static IYzjUserService getUserService() {
        throw new UnsupportedOperationException(PENDING);
    }

    public static IYzjUserService getUserService(YzjConfig config) {
        throw new UnsupportedOperationException(PENDING);
    }
}
