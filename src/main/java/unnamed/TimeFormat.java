package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats millisecond times in the device's time zone.
 */
public final class TimeFormat {
    private static final String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return c;
    }

    private static String pad(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /** Time of day, "14:05" (24-hour) or "2:05 PM". */
    public static String format(long time, boolean twentyFourHour) {
        Calendar c = calendar(time);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (twentyFourHour) {
            return pad(hour) + ":" + pad(c.get(Calendar.MINUTE));
        }
        return ((hour + 11) % 12 + 1) + ":" + pad(c.get(Calendar.MINUTE)) + (hour < 12 ? " AM" : " PM");
    }

    /** Date, "2024-05-01" (numeric) or "1 May 2024". */
    public static String formatAlt(long time, boolean numeric) {
        Calendar c = calendar(time);
        if (numeric) {
            return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH) + 1) + "-" + pad(c.get(Calendar.DAY_OF_MONTH));
        }
        return c.get(Calendar.DAY_OF_MONTH) + " " + months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    /** Date and time. */
    public static String formatFull(long time, boolean numeric, boolean twentyFourHour) {
        return formatAlt(time, numeric) + " " + format(time, twentyFourHour);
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
