/*
 * Stand-in for the host platform's data-sync date helper: the sync stores keep their times as UTC
 * text in ISO-8601 form ("2024-05-01T08:30:00Z"), which this turns back into a Date.
 */
package kd.bos.dts.log;

import java.time.Instant;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    public static Date utcDateToDate(String utcDate) {
        return Date.from(Instant.parse(utcDate));
    }
}
