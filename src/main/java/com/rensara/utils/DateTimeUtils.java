package com.rensara.utils;

import java.util.Calendar;

public class DateTimeUtils {

    /**
     * @return the current time in seconds since 1970-01-01 UTC
     */
    public static long getCurrentUnixTimestamp() {
        // Integer division drops the milliseconds: 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * @return the start of today (00:00:00 local time) in seconds since 1970-01-01 UTC
     */
    public static long getCurrentYMDUnixTimestamp() {
        // Uses the device's default time zone, so devices in different zones get different values
        // for the same moment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }
}
