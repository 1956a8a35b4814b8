/*
 * Returns the current time truncated to the minute, so 10:15:42.731 becomes 10:15:00.000.
 */
package com.belrorio.proximitysensoralarm.util;

import java.util.Calendar;

public class DateHelper {

    public static long getCurrentDate() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }
}
