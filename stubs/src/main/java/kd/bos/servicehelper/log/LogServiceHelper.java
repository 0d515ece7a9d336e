// Stand-in for the absent platform: writes application log records.
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        throw new UnsupportedOperationException("stand-in: filled by the issue \"Operations on users\"");
    }
}
