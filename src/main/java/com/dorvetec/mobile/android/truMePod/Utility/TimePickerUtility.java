package com.dorvetec.mobile.android.truMePod.Utility;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The picked time goes to the dialog's Activity, which must implement TimePickerListener or a
 * ClassCastException is thrown when a time is set.
 */
public class TimePickerUtility {

    public interface TimePickerListener {
        void onReceiveTime(int hourOfDay, int minute);
    }

    /**
     * A 24-hour picker that opens on the current time.
     */
    public static TimePickerDialog getTime(final Activity activity) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                ((TimePickerListener) activity).onReceiveTime(hourOfDay, minute);
            }
        };
        return new TimePickerDialog(activity, onTimeSetListener, hour, minute, true);
    }
}
