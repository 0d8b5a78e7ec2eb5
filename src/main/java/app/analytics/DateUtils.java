/*
 * Formats and parses UTC timestamps with millisecond precision; for example, new Date(0) formats
 * as "1970-01-01T00:00:00.000Z".
 */
package app.analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Event timestamps in ISO 8601, UTC, to the millisecond.
 */
public class DateUtils {
    public static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Each call builds a new format, so no two threads ever share a SimpleDateFormat instance.
     */
    public static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static class Formatter {
        public static String format(Date date) {
            return newFormat().format(date);
        }
    }

    public static class DateParser {
        public static Date parse(String text) throws ParseException {
            return newFormat().parse(text);
        }
    }
}
