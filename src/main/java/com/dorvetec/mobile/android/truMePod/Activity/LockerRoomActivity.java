/*
 * Shows a full-screen kiosk screen with the organization logo and check-in and check-out buttons,
 * and sends each button either to a login screen or straight to the next step, depending on
 * whether a stored login key exists. While the screen is in the foreground, a handler loop
 * compares the stored "TimeStamp" preference with the current clock time. When the two differ by
 * more than 24 minutes, it posts a login request, and the response refreshes the timestamp and the
 * stored access token. onResume starts the loop and onPause clears every pending callback, so the
 * check runs only while the screen is visible.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LockerRoomActivity extends BaseActivity implements VolleyRequestUtility.VolleyRequestListener {
    private ImageView orgLogo;
    private boolean isGlobal;
    private Toolbar toolbar;

    /**
     * Created when the activity is constructed on the main thread, so the login-check runnable
     * posted to it runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the current login-check task so that run() can post itself again.
     */
    private Runnable runnable;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();

        setContentView(R.layout.activity_locker_room);

        initView();
        setOrgLogo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        validationForLogin();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar_lr);
        orgLogo = findViewById(R.id.iv_loc_logo);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void setOrgLogo() {
        // The stored location type chooses the logo source: a true value reads an encoded logo
        // from the local database, and false downloads it from the location's server.
        isGlobal = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",
                ConstantValues.LOCATION_TYPE);

        if (isGlobal) {
            Cursor cr = MyDbHelper.getInstance(this).getCompanyLogo();
            String logo = null;

            // Only the last row's value is kept, so with several rows the last one wins, and an
            // empty cursor leaves logo null.
            while (cr.moveToNext()) {
                logo = cr.getString(0);
            }
            cr.close();

            // With no stored logo the view keeps whatever image the layout gives it.
            if (logo == null || logo.equals("")) {
                return;
            } else {
                orgLogo.setImageBitmap(MyUtility.stringToBitmap(logo));
            }
        } else {
            // The image address is the base URL stored under "locationURL" with the fixed logo
            // path appended.
            String imgUrl = PreferenceUtility.getValues(this,
                    "TruMe_Access_Point", "locationURL") +
                    "/img/company-logo.png";

            // Caches the download on disk and shows the bundled logo while loading and when the
            // request fails.
            RequestOptions myOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(this)
                    .load(imgUrl)
                    .apply(myOptions)
                    .into(orgLogo);
        }
    }

    /*
     *    CLICK FUNCTIONS - CHECK IN OR CHECK OUT
     * */
    public void onClickCheckIn(View v) {
        // Only the presence of the key is checked, not its value; without it the user goes to the
        // login screen, which is told it was opened from this screen.
        if (!PreferenceUtility.containkey(this, "LOGIN_ACCESS_POINT_CHECK_IN",
                "My_Shared_Preference")) {
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of the
            // target in the task.
            startActivity(new Intent(this, CheckInLoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("LockerRoom", true));
        } else {
            startActivity(new Intent(this, SelectPackagesActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("CheckIn", true));
        }
    }

    public void onClickCheckOut(View v) {

        // Same rule as check-in, keyed on the check-out login key; when logged in, the dual-mode
        // checkout screen opens with CheckIn set to false.
        if (!PreferenceUtility.containkey(this, "LOGIN_ACCESS_POINT_CHECK_OUT",
                "My_Shared_Preference")) {
            startActivity(new Intent(this, CheckOutLoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("LockerRoom", true));
        } else {
            startActivity(new Intent(this, CRCheckOutDualModeActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("CheckIn", false));
        }
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            //noinspection RestrictedApi
            m.setOptionalIconsVisible(true);
        }

        // These two entries from the shared kiosk menu do not apply on this screen.
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);

        String username = PreferenceUtility.getValues(this, "TruMe_Access_Point",
                "LoginUsername");
        // The username entry shows the stored login name and, like Settings, opens the PIN screen.
        menu.findItem(R.id.main_menu_username).setTitle(username);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Username and Settings both open the PIN screen with "KioskSetting", Kiosk Type opens it
        // with "KioskType", and any other item falls through to the superclass.
        switch (id) {
            case R.id.main_menu_username:
                startActivity(new Intent(this, EnterPinActivity.class)
                        .putExtra("ActivityName", "KioskSetting"));
                return true;

            case R.id.main_menu_settings:
                startActivity(new Intent(this, EnterPinActivity.class)
                        .putExtra("ActivityName", "KioskSetting"));
                return true;

            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(this, EnterPinActivity.class)
                        .putExtra("ActivityName", "KioskType"));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Logs in again when the stored token time is more than 24 minutes away from now
    private void validationForLogin() {
        // The 1 ms delay makes the first check run almost at once after resume; afterwards the
        // task reschedules itself every five minutes.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {

                String storedAppTime = PreferenceUtility.getValues(LockerRoomActivity.this,
                        "TruMe_Access_Point", "TimeStamp");

                String currentAppTime;

                // With no stored timestamp the task returns before rescheduling, so the loop stops
                // until the next onResume.
                if (storedAppTime.equals("")) {
                    return;
                }

                // The pattern holds only the time of day, so both values parse to times on the
                // same day and the difference ignores dates.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                currentAppTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                Date d1 = null;
                Date d2 = null;

                try {
                    d1 = simpleDateFormat.parse(storedAppTime);
                    d2 = simpleDateFormat.parse(currentAppTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Example: stored 10:00:00 AM and now 10:30:15 AM give 1815 seconds, 0 hours and
                // 30 minutes, which is more than 24, so a login is made. If the stored time is
                // later than the current time, for example across midnight, all values come out
                // negative.
                long diffSeconds = (d2.getTime() - d1.getTime()) / 1000;

                long secondsIntoDay = diffSeconds % (60 * 60 * 24);
                long diffHours = secondsIntoDay / (60 * 60);
                long diffMinutes = diffSeconds % (60 * 60) / 60;

                // Folds whole hours into the minute count, so diffMinutes becomes the total signed
                // minutes within the day.
                if (diffHours != 0) {
                    diffMinutes = diffMinutes + (diffHours * 60);
                }

                long totalTime = 24;

                // The 24-minute limit applies in both directions.
                if (diffMinutes > totalTime || diffMinutes < -totalTime) {
                    // When offline, only an alert is shown and the loop keeps rescheduling, so the
                    // login is tried again on a later check.
                    if (MyUtility.checkConnection(LockerRoomActivity.this)) {
                        makeServerCallForLogin();
                    } else {
                        MyUtility.alertDialogForAgcId(LockerRoomActivity.this,
                                "Internet Error",
                                "No internet connection");
                    }
                }

                // check again in five minutes
                handler.postDelayed(runnable, 60 * 1000 * 5);
            }
        }, 1);
    }

    /**
     * Logs in again with the stored username and password. The action tag "LoginFromGenerateOTP"
     * routes the reply back to volleyRequestResponse.
     */
    private void makeServerCallForLogin() {
        String orgFinalUrl = (PreferenceUtility.getValues(this, "TruMe_Access_Point",
                "locationURL") + "/api/MobicoOrgUsers/login");
        String password = PreferenceUtility.getValues(this, "TruMe_Access_Point",
                "LoginPassword");

        String username = PreferenceUtility.getValues(this, "TruMe_Access_Point",
                "LoginUsername");

        JSONObject body = new JSONObject();

        try {
            body.put("username", username);
            body.put("password", password);
            body.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new VolleyRequestUtility().volleyRequest(this, 1,
                orgFinalUrl,
                body,
                "LoginFromGenerateOTP");
    }

    //VolleyRequestListener functions
    @Override
    public void volleyRequestResponse(JSONObject response, String actionName) {
        // Only the login tag is handled; replies with other tags are ignored.
        switch (actionName) {
            case "LoginFromGenerateOTP":
                try {
                    String res = response.toString();
                    handleLoginResponse(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String action) {
        isFinishing();
    }

    private void handleLoginResponse(String res) {
        try {

            // The timestamp is reset before the reply is parsed, so even a reply without "id"
            // delays the next login by another 24 minutes.
            PreferenceUtility.setPrefValue(this, "TimeStamp",
                    MyUtility.getCurrentTime(), "TruMe_Access_Point");

            JSONObject jb = new JSONObject(res);

            // getString throws when "id" is missing, and that exception is caught below; an empty
            // token leaves the previously stored token in place.
            String accessToken = jb.getString("id");

            if (!accessToken.equals("")) {
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN",
                        accessToken, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing every callback stops the login-check loop while the screen is paused; onResume
        // starts it again.
        handler.removeCallbacksAndMessages(null);
    }
}
