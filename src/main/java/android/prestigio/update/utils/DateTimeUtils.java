/*
 * Holds one shared formatter for day-month-year dates with 24-hour time to the minute.
 */
package android.prestigio.update.utils;

import java.text.SimpleDateFormat;

public class DateTimeUtils {
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm");
}
