package time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds as local time text that core.Clock.parseMillis reads back.
 */
public class TimeFormat {
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String format(long millis) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(millis));
    }
}
