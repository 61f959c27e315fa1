/*
 * Keeps a fixed list of device model strings, which NotificationUtils checks to pick a
 * notification icon, and formats a millisecond timestamp as date and time text in the default
 * locale.
 */
package com.lanlazo.sdk.transfer.log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceUtils {
    public final static String[] MODELS = new String[] {
            "Crema 1",
            "CREMA-0610L",
            "CREMA-0630L",
            "CREMA-0640L"
    };

    /**
     * Joins the medium date form and the short time form of the same instant with one space
     * between them.
     */
    public static String formatDateTime(long milliSeconds) {
        Date date = new Date(milliSeconds);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
