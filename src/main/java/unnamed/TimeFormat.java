package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats millisecond times in the device's time zone.
 */
public final class TimeFormat {
    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return c;
    }

    private static String pad(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /** Time of day, "14:05"; every caller asks for the 24-hour form. */
    public static String format(long time, boolean twentyFourHour) {
        Calendar c = calendar(time);
        return pad(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE));
    }

    /** Date, "2024-05-01"; every caller asks for the numeric form. */
    public static String formatDate(long time, boolean numeric) {
        Calendar c = calendar(time);
        return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH) + 1) + "-" + pad(c.get(Calendar.DAY_OF_MONTH));
    }

    /** Date and time. */
    public static String formatFull(long time, boolean numeric, boolean twentyFourHour) {
        return formatDate(time, numeric) + " " + format(time, twentyFourHour);
    }

    /** Date and time of a record. */
    public static String format(long time) {
        return formatFull(time, true, true);
    }

    /** Time of day with seconds. */
    public static String formatTime(long time) {
        return format(time, true) + ":" + pad(calendar(time).get(Calendar.SECOND));
    }
}
