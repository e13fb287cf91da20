/*
 * Formats epoch milliseconds as either a time-only or a date-and-time string, using DateFormat's
 * default style, locale and time zone.
 */
package com.braterel.travelsense.util;

import java.text.DateFormat;
import java.util.Date;

public class TimeUtil {

    public static String msSinceEpochToString(long msSinceEpochUTC) {
        Date d = new Date(msSinceEpochUTC);
        return DateFormat.getTimeInstance().format(d);
    }

    public static String msSinceEpochToDateTimeString(long msSinceEpochUTC) {
        Date d = new Date(msSinceEpochUTC);
        return DateFormat.getDateTimeInstance().format(d);
    }
}
