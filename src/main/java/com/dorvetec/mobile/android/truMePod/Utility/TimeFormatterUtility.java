package com.dorvetec.mobile.android.truMePod.Utility;

import java.util.Locale;

public class TimeFormatterUtility {

    /**
     * Zero-padded 24-hour "HH:mm", e.g. 9,5 gives "09:05". DateAndTimeUtility.getStartEndTimestamp
     * reads the hours at 0-1 and the minutes at 3-4, so the layout must not change.
     */
    public static String getFormattedTime(int hourOfDay, int minute) {
        return String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    }
}
