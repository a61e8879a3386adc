/*
 * Tells whether a date falls on the current calendar day by comparing year and day of year in the
 * default time zone.
 */
package app.tornelor.fastalk;

import java.util.Calendar;
import java.util.Date;

public class Utils {
    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }
}
