// Stand-in for the absent platform: writes application log records to an in-memory list.
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

public final class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    private LogServiceHelper() {
    }

    /** Stand-in setting: the log records written so far, as given (live: tests read and clear it). */
    public static List<AppLogInfo> logs() {
        return LOGS;
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }
}
