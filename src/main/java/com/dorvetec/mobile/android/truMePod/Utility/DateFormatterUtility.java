/*
 * Joins day, month and year strings in "dd-MM-yyyy" order, left-padding a one-character day and
 * month with a zero.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

public class DateFormatterUtility {

    public static String formatDate(String d, String m, String y) {
        String day, month, year;
        day = d.length() < 2 ? "0" + d : d;
        month = m.length() < 2 ? "0" + m : m;
        year = y;
        return (day + "-" + month + "-" + year);
    }
}
