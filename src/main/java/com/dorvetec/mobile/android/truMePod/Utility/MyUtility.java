package com.dorvetec.mobile.android.truMePod.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dorvetec.mobile.android.truMePod.JavaClasses.SyncClass;
import com.dorvetec.mobile.android.truMePod.model.CreateMeetingModel;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: dialogs, keyboard, images, device and time values,
 * feature flags, and in-memory holders that carry data from one screen to the next.
 */
public class MyUtility {

    private static final String PREF_NAME = "TruMe_Access_Point";

    // In-memory holders. They live as long as the process and are cleared by the screens that
    // start a new flow (they set null).
    private static byte[] imageData;
    private static byte[] documentImageData;
    private static String docBase64;
    private static String userImageBase64;
    private static String appUserData;
    private static CreateMeetingModel createMeetingModel;
    private static List<HostDetailModel.HostData> hostDataList;
    private static JSONArray employeeAppUserObject;
    private static JSONObject employeeObject;
    private static boolean employeeVerificationStatus;
    private static SubLocationModel subLocationModel;

    public interface AlertDialogListener {
        void alertReceiveListener(String tag);
    }

    public interface MultiSessionAlertDialogListener {
        void alertReceiveListener(String tag, boolean cancel);
    }

    public static boolean checkConnection(Context context) {
        return ConnectivityStatusUtility.isConnected(context);
    }

    /**
     * A plain alert with one Ok button that only closes it.
     */
    public static void alertDialogForAgcId(Context context, String title, String message) {
        AlertDialogBuilderUtility.createAlertDialog(context, title, message);
    }

    /**
     * Ok closes the alert and calls the listener back with the tag.
     */
    public static void alertDialog(Context context, final String tag, final AlertDialogListener listener, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.alertReceiveListener(tag);
                    }
                }).show();
    }

    /**
     * Yes closes the alert and calls the listener back with the tag; Cancel only closes it.
     */
    public static void alertDialogWithCancel(Context context, final String tag, final AlertDialogListener listener, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.alertReceiveListener(tag);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Delete Session calls back (tag, false); Cancel calls back (tag, true).
     */
    public static void multiSessionAlertDialog(Context context, final String tag, final MultiSessionAlertDialogListener listener, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Delete Session", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.alertReceiveListener(tag, false);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.alertReceiveListener(tag, true);
                    }
                }).show();
    }

    /**
     * Ok closes the dialog and calls the listener back with the tag.
     */
    public static void showCustomSuccessDialog(Context context, final String tag, final AlertDialogListener listener, String title, String message) {
        alertDialog(context, tag, listener, title, message);
    }

    public static void showCustomErrorDialog(Context context, String title, String message) {
        alertDialogForAgcId(context, title, message);
    }

    public static void showCustomParkingAlertDialog(Context context, String message) {
        alertDialogForAgcId(context, "Alert!", message);
    }

    /**
     * An empty vehicle number leaves the number line out.
     */
    public static void showCustomParkingSuccessDialog(Context context, String vehicleNo) {
        String message = "Access granted.";
        if (vehicleNo != null && !vehicleNo.isEmpty()) {
            message = message + "\nVehicle No: " + vehicleNo;
        }
        alertDialogForAgcId(context, "Success", message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void toggleShow(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Null when the text is null, not Base64 or not an image.
     */
    public static Bitmap stringToBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * JPEG at quality 90, Base64 without line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return compressToBase64(bitmap, 90);
    }

    /**
     * JPEG at quality 80, Base64 without line breaks.
     */
    public static String bitmapToBase64ForDocument(Bitmap bitmap) {
        return compressToBase64(bitmap, 80);
    }

    private static String compressToBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A user photo: shrunk so that its longer side is at most 640 px.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        return scaleToMaxSide(bitmap, 640, false);
    }

    /**
     * A document photo: shrunk so that its longer side is at most 1024 px.
     */
    public static Bitmap resizeBitmapForDocument(Bitmap bitmap) {
        return scaleToMaxSide(bitmap, 1024, false);
    }

    /**
     * A face crop: scaled so that its longer side is exactly size px.
     */
    public static Bitmap resizeBitmapForFace(Bitmap bitmap, int size) {
        return scaleToMaxSide(bitmap, size, true);
    }

    private static Bitmap scaleToMaxSide(Bitmap bitmap, int maxSide, boolean allowUpscale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer == maxSide || (longer < maxSide && !allowUpscale)) {
            return bitmap;
        }
        float ratio = (float) maxSide / longer;
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The centre square of the bitmap cut to a circle, transparent outside. A null bitmap gives
     * null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Settings.Secure.ANDROID_ID, or "" when the device has none.
     */
    public static String getDevId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The location's own latitude, stored from getConfig as LocLatitude; "0.0" when not stored.
     */
    public static String getLocLatitude(Context context) {
        String latitude = PreferenceUtility.getValues(context, PREF_NAME, "LocLatitude");
        return latitude.isEmpty() ? "0.0" : latitude;
    }

    /**
     * The location's own longitude, stored from getConfig as LocLongitude; "0.0" when not stored.
     */
    public static String getLocLongitude(Context context) {
        String longitude = PreferenceUtility.getValues(context, PREF_NAME, "LocLongitude");
        return longitude.isEmpty() ? "0.0" : longitude;
    }

    /**
     * Local time as "hh:mm:ss aa" (Locale.US), e.g. "09:05:07 PM". Stored as TimeStamp and parsed
     * back with the same pattern.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date());
    }

    /**
     * Now as UTC ISO "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    public static String getStamp() {
        return DateAndTimeUtility.millisToGmtDate(System.currentTimeMillis());
    }

    /**
     * End of a pass that starts now. eventDuration is the stored EVENT_DURATION in minutes; when
     * it is empty or not a positive number the pass runs to the end of today (local time).
     */
    public static String getStampWithoutTime(String eventDuration) {
        int minutes = parseMinutes(eventDuration);
        if (minutes > 0) {
            return DateAndTimeUtility.millisToGmtDate(System.currentTimeMillis() + minutes * 60000L);
        }
        return DateAndTimeUtility.millisToGmtDate(getEndOfToday());
    }

    /**
     * Duration in minutes of a pass that starts now, matching getStampWithoutTime: the stored
     * EVENT_DURATION, or the minutes left until the end of today when none is stored.
     */
    public static long diffTime(String eventDuration) {
        int minutes = parseMinutes(eventDuration);
        if (minutes > 0) {
            return minutes;
        }
        return (getEndOfToday() - System.currentTimeMillis()) / 60000L;
    }

    /**
     * Whole minutes from the start to the end (UTC ISO); 0 if either does not parse.
     */
    public static int eventDuration(String startDate, String endDate) {
        return (int) timeDiffForUpcomingEvent(startDate, endDate);
    }

    /**
     * Whole minutes from the start to the end (UTC ISO); 0 if either does not parse.
     */
    public static long timeDiffForUpcomingEvent(String startDate, String endDate) {
        Date start = parseIso(startDate);
        Date end = parseIso(endDate);
        if (start == null || end == null) return 0;
        return (end.getTime() - start.getTime()) / 60000L;
    }

    /**
     * True when the UTC ISO date is not earlier than the current minute, so a start time picked
     * as "now" is still valid. False if it does not parse.
     */
    public static boolean isValidStartDate(String date) {
        Date d = parseIso(date);
        if (d == null) return false;
        long currentMinute = System.currentTimeMillis() / 60000L * 60000L;
        return d.getTime() >= currentMinute;
    }

    /**
     * True when the end is strictly after the start (both UTC ISO).
     */
    public static boolean isEndDateGtStartDate(String startDate, String endDate) {
        Date start = parseIso(startDate);
        Date end = parseIso(endDate);
        if (start == null || end == null) return false;
        return end.getTime() > start.getTime();
    }

    /**
     * The device's time-zone id, e.g. "Asia/Kolkata".
     */
    public static String getZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getLocalDate(String gmt) {
        return DateAndTimeUtility.getLocalDate(gmt);
    }

    public static String getLocalTime(String gmt) {
        return DateAndTimeUtility.getLocalTime(gmt);
    }

    /**
     * "hh:mm aa" to "HH:mm", e.g. "02:15 PM" gives "14:15". Text that does not parse is returned
     * unchanged.
     */
    public static String get24HourFormat(String time) {
        try {
            Date d = new SimpleDateFormat("hh:mm aa", Locale.US).parse(time);
            return new SimpleDateFormat("HH:mm", Locale.US).format(d);
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * All three are "HH:mm". True when start <= time < end. An end at or before the start runs
     * past midnight (e.g. "23:00" to "00:00"). False if any does not parse.
     */
    public static boolean isTimeBetweenTwoTime(String startTime, String endTime, String time) {
        try {
            int start = toMinutes(startTime);
            int end = toMinutes(endTime);
            int t = toMinutes(time);
            if (end <= start) {
                end += 24 * 60;
                if (t < start) t += 24 * 60;
            }
            return t >= start && t < end;
        } catch (Exception e) {
            return false;
        }
    }

    private static int toMinutes(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static int parseMinutes(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long getEndOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * UTC ISO with or without milliseconds, read as DateAndTimeUtility reads it; null if it does
     * not parse.
     */
    private static Date parseIso(String date) {
        try {
            Calendar calendar = DateAndTimeUtility.localTimeStamp(date);
            return calendar == null ? null : calendar.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Masks all but the first two and last two characters, e.g. "919876543210" gives
     * "91********10". Four characters or fewer are returned unchanged; null gives "".
     */
    public static String getNumberInStar(String number) {
        if (number == null) return "";
        if (number.length() <= 4) return number;
        StringBuilder sb = new StringBuilder(number.substring(0, 2));
        for (int i = 2; i < number.length() - 2; i++) {
            sb.append('*');
        }
        sb.append(number.substring(number.length() - 2));
        return sb.toString();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * With an empty date, returns the stored sync date ("SyncDate"), or SyncClass.FIRST_SYNC_DATE
     * when none is stored. Otherwise stores the date and returns it.
     */
    public static String getSyncDate(Context context, String date) {
        if (date == null || date.isEmpty()) {
            String syncDate = PreferenceUtility.getValues(context, PREF_NAME, "SyncDate");
            return syncDate.isEmpty() ? SyncClass.FIRST_SYNC_DATE : syncDate;
        }
        PreferenceUtility.setPrefValue(context, "SyncDate", date, PREF_NAME);
        return date;
    }

    /**
     * The CHECK_IN_OUT flag from login; false until login has stored it.
     */
    public static boolean showCheckInCheckOut(Context context) {
        return getFlag(context, ConstantValues.CHECKINOUT);
    }

    /**
     * The IN_OUT_PASS flag from login; false until login has stored it.
     */
    public static boolean showInOutPass(Context context) {
        return getFlag(context, ConstantValues.INOUTPASS);
    }

    /**
     * The FILL_COVID19_FORM flag from getConfig; false until getConfig has stored it.
     */
    public static boolean isFillCOVIDForm(Context context) {
        return getFlag(context, ConstantValues.FILL_COVID19_FORM);
    }

    private static boolean getFlag(Context context, String key) {
        // getBooleanValues reads an absent key as true, so presence is checked first.
        return PreferenceUtility.containkey(context, key, PREF_NAME)
                && PreferenceUtility.getBooleanValues(context, PREF_NAME, key);
    }

    public static void setImageData(byte[] data) {
        imageData = data;
    }

    public static byte[] getImageData() {
        return imageData;
    }

    public static void setDocumentImageData(byte[] data) {
        documentImageData = data;
    }

    /**
     * The getter keeps the callers' spelling; it reads what setDocumentImageData stored.
     */
    public static byte[] getDocumnetImageData() {
        return documentImageData;
    }

    public static void setDocBase64(String base64) {
        docBase64 = base64;
    }

    public static String getDocBase64() {
        return docBase64;
    }

    public static void setUserImageBase64(String base64) {
        userImageBase64 = base64;
    }

    public static String getUserImageBase64() {
        return userImageBase64;
    }

    public static void setAppUserData(String data) {
        appUserData = data;
    }

    public static String getAppUserData() {
        return appUserData;
    }

    public static void setCreateMeetingModel(CreateMeetingModel model) {
        createMeetingModel = model;
    }

    public static CreateMeetingModel getCreateMeetingModel() {
        return createMeetingModel;
    }

    public static void setHostDataList(List<HostDetailModel.HostData> list) {
        hostDataList = list;
    }

    public static List<HostDetailModel.HostData> getHostDataList() {
        return hostDataList;
    }

    public static void setEmployeeAppUserObject(JSONArray array) {
        employeeAppUserObject = array;
    }

    public static JSONArray getEmployeeAppUserObject() {
        return employeeAppUserObject;
    }

    public static void setEmployeeObject(JSONObject object) {
        employeeObject = object;
    }

    public static JSONObject getEmployeeObject() {
        return employeeObject;
    }

    public static void setEmployeeVerificationStatus(boolean status) {
        employeeVerificationStatus = status;
    }

    public static boolean isEmployeeVerificationStatus() {
        return employeeVerificationStatus;
    }

    public static void setSubLocationModel(SubLocationModel model) {
        subLocationModel = model;
    }

    public static SubLocationModel getSubLocationModel() {
        return subLocationModel;
    }
}
