package app.tornelor.fastalk;

import android.text.format.DateUtils;

import java.util.Date;

public class Utils {
    public static boolean isToday(Date date) {
        return DateUtils.isToday(date.getTime());
    }
}
