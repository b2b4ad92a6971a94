/*
 * Builds configured DatePickerDialogs for three cases: a birth date, a date from today onward, and
 * an unrestricted date. Each dialog's date-set callback casts the supplied Context to
 * DatePickerListener and stores it in the static field. It then calls onReceiveDate with day,
 * one-based month and year, and clears the field. The Context must therefore implement
 * DatePickerListener, or the cast fails when a date is picked.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.dorvetec.mobile.android.truMePod.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePickerUtility {

    /**
     * Static; it holds the Context only while a picked date is being delivered.
     */
    private static DatePickerListener datePickerListener;

    /**
     * Receives unpadded decimal strings, e.g. "5", "3", "2021" for 5 March 2021, with the month
     * already one-based.
     */
    public interface DatePickerListener {
        void onReceiveDate(String d, String m, String y);
    }

    /**
     * Opens at the "dd-MM-yyyy" date in dob, or at 1 Jan 1970 if it does not parse. Selection runs
     * from 1 Jan 1900 to one second before now, shown as spinners without the calendar view.
     */
    public static DatePickerDialog getDobDatePickerDialog(final Context context, String dob) {
        DatePickerDialog.OnDateSetListener datePickerListener;
        // Calendar months are zero-based, so 0 here is January.
        int mYear = 1970, mMonth = 0, mDay = 1;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        try {
            Date dt = sdf.parse(dob);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(dt);
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                DatePickerUtility.datePickerListener = (DatePickerListener) context;
                // DatePicker reports a zero-based month; the +1 hands listeners 1–12.
                DatePickerUtility.datePickerListener.onReceiveDate(String.valueOf(day), String.valueOf(month + 1), String.valueOf((year)));
                DatePickerUtility.datePickerListener = null;
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerTheme, datePickerListener, mYear, mMonth, mDay);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // The upper bound is fixed when the dialog is built and does not advance while it stays
        // open.
        datePicker.setMaxDate(System.currentTimeMillis() - 1000);
        datePickerDialog.getDatePicker().setSpinnersShown(true);
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        try {
            // Parsed in the default zone, so the bound is local midnight of 1 Jan 1900.
            long minDate = sdf.parse("01-01-1900").getTime();
            datePickerDialog.getDatePicker().setMinDate(minDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datePickerDialog;
    }


    /**
     * An empty date opens at today; any other value is parsed as "dd-MM-yyyy".
     */
    public static DatePickerDialog getDatePickerDialog(final Context context, String date) {

        if (date.isEmpty()) {
            return getDatePickerDialog(context, date, true);
        } else {
            return getDatePickerDialog(context, date, false);
        }
    }

    /**
     * Opens at today when isCurrentDate is true or when date fails to parse, because the fields
     * are reassigned only after a successful parse. The minimum is one second before now, so
     * earlier days cannot be picked.
     */
    private static DatePickerDialog getDatePickerDialog(final Context context, String date, boolean isCurrentDate) {
        int year, month, day;
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener;
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                DatePickerUtility.datePickerListener = (DatePickerListener) context;
                DatePickerUtility.datePickerListener.onReceiveDate(String.valueOf(day), String.valueOf(month + 1), String.valueOf((year)));
                DatePickerUtility.datePickerListener = null;
            }
        };
        if (!isCurrentDate) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            try {
                calendar.setTime(sdf.parse(date));
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerTheme, datePickerListener, year, month, day);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        return datePickerDialog;
    }

    /**
     * Opens at today with no minimum or maximum date and delivers the pick through the same
     * Context callback.
     */
    public static DatePickerDialog getDatePickerDialogForCOVID19(final Context context) {
        int year, month, day;
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener;
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                DatePickerUtility.datePickerListener = (DatePickerListener) context;
                DatePickerUtility.datePickerListener.onReceiveDate(String.valueOf(day), String.valueOf(month + 1), String.valueOf((year)));
                DatePickerUtility.datePickerListener = null;
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerTheme, datePickerListener, year, month, day);

        return datePickerDialog;
    }

}
