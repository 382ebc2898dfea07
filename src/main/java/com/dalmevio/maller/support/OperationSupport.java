/*
 * Converts a Unix timestamp in seconds, passed as a decimal string, into a "dd/MM/yyyy" string in
 * the device's default time zone, padding day and month through a helper.
 */
package com.dalmevio.maller.support;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class OperationSupport {

    public static String unixTimeToDate(String unixTime) {

        // Non-numeric input makes parseLong throw NumberFormatException; the seconds are
        // multiplied by 1000 because Date takes milliseconds.
        long lDate = Long.parseLong(unixTime);
        Date cDate = new Date(lDate * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(cDate);

        // Calendar.MONTH is zero-based
        return createRightDate(cal.get(Calendar.DAY_OF_MONTH)) + "/"
                + createRightDate(cal.get(Calendar.MONTH) + 1) + "/"
                + cal.get(Calendar.YEAR);
    }

    /**
     * Pads a single-digit value with a leading zero, so 5 gives "05" and 12 stays "12".
     */
    private static String createRightDate(int date) {
        String d;
        if (date < 10) {
            d = "0" + date;
        } else {
            d = "" + date;
        }

        return d;
    }
}
