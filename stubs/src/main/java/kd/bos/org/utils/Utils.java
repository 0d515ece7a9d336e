// Stand-in for the absent platform: date and list helpers of the org module.
package kd.bos.org.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class Utils {

    /** The start of today plus dayOffset days. */
    public static Date getDate(int dayOffset) {
        return Date.from(LocalDate.now().plusDays(dayOffset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The default far-future end date, 2999-12-31 00:00. */
    public static Date getEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
