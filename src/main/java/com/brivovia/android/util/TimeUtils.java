/*
 * Maps calendar days to zero-based integer positions counted from FIRST_DAY_OF_TIME, maps
 * positions back to days, and formats timestamps as dates. getDayForPosition and getPositionForDay
 * are inverses over whole days, and both are anchored on the same first day.
 */
package com.brivovia.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.brivovia.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    // January 1, 1900
    public static final Calendar FIRST_DAY_OF_TIME = Calendar.getInstance();

    // December 31, 2100
    public static final Calendar LAST_DAY_OF_TIME = Calendar.getInstance();
    public static final int DAYS_OF_TIME;

    static {
        // set(year, month, day) changes only the date fields, so the time of day stays at the
        // moment the class was loaded.
        FIRST_DAY_OF_TIME.set(1900, Calendar.JANUARY, 1);
        LAST_DAY_OF_TIME.set(2100, Calendar.DECEMBER, 31);
        DAYS_OF_TIME = 73413;
    }

    public static Calendar getDayForPosition(int pos){
        if (pos < 0){
            throw new IllegalArgumentException("position cannot be negative");
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(FIRST_DAY_OF_TIME.getTimeInMillis());
        // Adds whole days, so position 0 is the first day itself and 31 is February 1, 1900.
        cal.add(Calendar.DAY_OF_YEAR, pos);
        return cal;
    }

    /**
     * Null gives 0, the same as the first day itself.
     */
    public static int getPositionForDay(Calendar cal){
        if (cal != null)
            return (int) (toLocalDay(cal) - toLocalDay(FIRST_DAY_OF_TIME));
        else
            return 0;
    }

    /**
     * The zone and DST offsets shift the instant to local time, and the quotient is then floored.
     * Dates before 1970 are negative and Java division truncates toward zero, so -1 ms would give
     * day 0 without the decrement; with it, the result is day -1.
     */
    private static long toLocalDay(Calendar c){
        long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        long day = local / DateUtils.DAY_IN_MILLIS;
        if (local % DateUtils.DAY_IN_MILLIS < 0)
            day--;
        return day;
    }
    public static String getFormattedDate(Context context, long timeInMillis){
        String format = context != null ? context.getString(R.string.date_format) : null;
        SimpleDateFormat dateFormat;
        try{
            // Uses yyyy-MM-dd when there is no context, and the catch does the same when
            // SimpleDateFormat rejects the resource pattern.
            dateFormat = new SimpleDateFormat(format == null ? "yyyy-MM-dd" : format);
        }
        catch(IllegalArgumentException ex){
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormat.format(new Date(timeInMillis));
    }
}
