/*
 * Drives the main kiosk screen. It reads stored preferences to decide which options are shown,
 * loads a location logo, and sends taps to the check-in, check-out, registration, pass and
 * PIN-protected settings screens. onCreate binds the views first, then reads the launch intent and
 * sets the logo. onResume re-applies the attendance label and the registration visibility held in
 * the static hideVR flag, and restarts a repeating location-duration display that onPause cancels.
 * Settings come from the "TruMe_Access_Point" and "My_Shared_Preference" stores.
 */
package com.dorvetec.mobile.android.truMePod;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckInLoginActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckOutLoginActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeSearchActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.JavaClasses.SyncClass;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.DateAndTimeUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MatchLocationUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

public class HomeCheckInOutActivity extends BaseActivity {
    private TextView kioskType;
    private ImageView locLogo;
    private LinearLayout registrationLayout;
    private LinearLayout chckInOutLayout;
    /**
     * Static, so the value read from the launching intent is shared by every instance of this
     * screen; each onCreate overwrites it, with false when the extra is absent.
     */
    private static boolean hideVR = false;
    private LinearLayout chckInCard, chckOutCard;
    private boolean isGlobal;
    private Toolbar toolbar;

    /**
     * Created while the activity is built on the main thread, so the posted runnable updates views
     * on that thread.
     */
    private Handler locTrackHandler = new Handler();
    /**
     * Holds the current refresh task so it can repost itself; setLocationDuration replaces it on
     * each resume.
     */
    private Runnable locTrackRunnable;

    private TextView locTrackDuration;
    private TextView locAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //show the activity in full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_home_check_in_out);
        // Views must be bound before getIntentValue and setLocLogo, which change the pass layout
        // and the logo view.
        initView();
        getIntentValue();
        setLocLogo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only at creation, so the label and the duration
        // display are rebuilt each time.
        setKioskType();
        // This only hides the area; nothing here shows it again, so once hidden it stays gone for
        // this instance.
        if (hideVR) registrationLayout.setVisibility(View.GONE);
        setLocationDuration();
    }


    private void getIntentValue() {
        Intent i = getIntent();
        if (i != null) {
            hideVR = i.getBooleanExtra("HideVR", false);
        }
        // When the pass feature is on, the pass buttons are shown and the pass types are fetched
        // through SyncClass on the application context; otherwise the buttons are hidden.
        if (MyUtility.showInOutPass(this)) {
            chckInOutLayout.setVisibility(View.VISIBLE);
            SyncClass syncClass = new SyncClass(getApplicationContext());
            syncClass.getOutPassType();
        } else {
            chckInOutLayout.setVisibility(View.GONE);
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar_hcio);
        registrationLayout = (LinearLayout) findViewById(R.id.ll_visitor_registration);
        kioskType = (TextView) findViewById(R.id.tv_kiosk_type);
        toolbar.setTitle("");
        locTrackDuration = findViewById(R.id.tv_loc_track_duration);
        setSupportActionBar(toolbar);
        locLogo = findViewById(R.id.iv_loc_logo);
        chckInOutLayout = (LinearLayout) findViewById(R.id.ll_button_layout1);
        chckInCard = (LinearLayout) findViewById(R.id.check_in_card);
        chckOutCard = (LinearLayout) findViewById(R.id.check_out_card);
        locAddress = findViewById(R.id.tv_loc_track_address);
    }

    private void setKioskType() {
        // Nothing changes when the key was never stored, so the label keeps whatever the layout
        // defines; a stored false clears the text but leaves its visibility as it is.
        if (PreferenceUtility.containkey(this, ConstantValues.ATTENDANCE_TYPE_USER, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.ATTENDANCE_TYPE_USER)) {
                kioskType.setText("Attendance");
                kioskType.setVisibility(View.VISIBLE);
            } else {
                kioskType.setText("");
            }
        }
    }

    private void setLocLogo() {
        // The location type flag picks the logo source: the company logo stored in the local
        // database, or an image fetched from the location's server.
        isGlobal = PreferenceUtility.getBooleanValues(HomeCheckInOutActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            Cursor cursor = MyDbHelper.getInstance(HomeCheckInOutActivity.this).getCompanyLogo();
            String logoString = null;
            // Each row overwrites logoString, so the first column of the last row wins; an empty
            // cursor leaves it null and the view keeps its current image.
            while (cursor.moveToNext()) {
                logoString = cursor.getString(0);
            }
            cursor.close();
            if (logoString != null && !logoString.equals("")) {
                locLogo.setImageBitmap(MyUtility.stringToBitmap(logoString));
            }
        } else {
            // For example, a locationURL ending in /site gives .../site/img/company-logo.png;
            // Glide caches it on disk and shows the bundled logo while loading or on failure.
            String logoString = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL") + "/img/company-logo.png";
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.trume_logo).error(R.drawable.trume_logo);
            Glide.with(this).load(logoString).apply(requestOptions).into(locLogo);
        }
    }


    public void onClickCheckIn(View view) {
        // Both check-in and check-out pass IsShowFromDB, computed at tap time, with
        // FLAG_ACTIVITY_CLEAR_TOP, so if the target is already in the task the screens above it
        // are closed instead of another copy being stacked.
        boolean isShowFromDb = showAccessPointFromDb();
        startActivity(new Intent(HomeCheckInOutActivity.this, CheckInLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(ConstantValues.CHECK_IN, true).putExtra("IsShowFromDB", isShowFromDb));
    }

    public void onClickCheckOut(View view) {

        boolean isShowFromDb = showAccessPointFromDb();
        startActivity(new Intent(HomeCheckInOutActivity.this, CheckOutLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(ConstantValues.CHECK_IN, true).putExtra("IsShowFromDB", isShowFromDb));
    }

    /**
     * True only when the access-point key is recorded and set true and the access-level feature is
     * also true; a missing key yields false.
     */
    private boolean showAccessPointFromDb() {
        return (PreferenceUtility.containkey(this, ConstantValues.ACCESS_POINT_KEY_EXIST, "TruMe_Access_Point")
                && PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.ACCESS_POINT_KEY_EXIST)
                && PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.ACCESS_LEVEL_FEATURE));
    }

    @Override
    public void onBackPressed() {
    }

    public void onClickRegistration(View view) {
        // A missing feature key lets registration through; only a stored false blocks it with an
        // alert. On success this screen finishes, so it is removed from the back stack.
        if (PreferenceUtility.containkey(this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.VISITIOR_REGISTRATION_FEATURE)) {
                startActivity(new Intent(HomeCheckInOutActivity.this, EnterMobileActivity.class).putExtra("IsCheckIn", true));
                finish();
            } else {
                String title = "Alert!";
                String message = "This feature is not active. Please contact us to upgrade.";
                MyUtility.alertDialogForAgcId(HomeCheckInOutActivity.this, title, message);
            }
        } else {
            startActivity(new Intent(HomeCheckInOutActivity.this, EnterMobileActivity.class).putExtra("IsCheckIn", true));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        // Icons in the overflow menu are hidden by default; MenuBuilder is the appcompat menu type
        // that can turn them on.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        // Two items are hidden on this screen, and the username item shows the stored login name
        // as its title.
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        menu.findItem(R.id.main_menu_username).setTitle(PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three items open the PIN screen first and pass the destination in ActivityName; the
        // settings and username items both ask for KioskSetting.
        switch (item.getItemId()) {
            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(HomeCheckInOutActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskType"));
                return true;
            case R.id.main_menu_settings:
                startActivity(new Intent(HomeCheckInOutActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
            case R.id.main_menu_username:
                startActivity(new Intent(HomeCheckInOutActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLocationDuration() {
        // The display runs only when dual dynamic coordinates are "1" and location tracking is
        // "2"; any other pair hides the duration text.
        String enabled = PreferenceUtility.getValues(this, "My_Shared_Preference", ConstantValues.DUAL_DYANMIC_COORDINATES);
        String locTracking = PreferenceUtility.getValue(this, "LocationTracking");
        if (enabled.equals("1") && locTracking.equals("2")) {
            // Clears any pending run first, so repeated resumes never leave two refresh loops
            // posting in parallel.
            locTrackHandler.removeCallbacksAndMessages(null);
            locTrackRunnable = new Runnable() {
                public void run() {
                    locTrackDuration.setVisibility(View.VISIBLE);
                    locAddress.setVisibility(View.VISIBLE);
                    // Both the first and last track times are required; without them, or with an
                    // empty difference, the labels are made visible but keep their previous text.
                    if (PreferenceUtility.checkKey(HomeCheckInOutActivity.this, "FIRST_LOCATION_TRACK") && PreferenceUtility.checkKey(HomeCheckInOutActivity.this, "LAST_LOCATION_TRACK")) {
                        String diffString = DateAndTimeUtility.diffTime(PreferenceUtility.getValue(HomeCheckInOutActivity.this, "FIRST_LOCATION_TRACK"), PreferenceUtility.getValue(HomeCheckInOutActivity.this, "LAST_LOCATION_TRACK"), HomeCheckInOutActivity.this);
                        if (!diffString.equals("")) {
                            String lastLat = PreferenceUtility.getValue(HomeCheckInOutActivity.this, "LAST_LOCATION_TRACK_LATITUDE");
                            String lastLng = PreferenceUtility.getValue(HomeCheckInOutActivity.this, "LAST_LOCATION_TRACK_LONGITUDE");
                            // Falls back to 0 when GEO_RANGE does not parse as an integer; for
                            // example "50" gives 50, but "" throws and leaves 0.
                            int geoRange = 0;
                            try {
                                geoRange = Integer.parseInt(PreferenceUtility.getValues(HomeCheckInOutActivity.this, "TruMe_Access_Point", "GEO_RANGE"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Compares the coordinates from MyUtility with the last tracked point
                            // using geoRange; a match adds the (Within Premise) suffix to the
                            // duration.
                            boolean isGeoMatched = MatchLocationUtility.isGeoRangeMatched(MyUtility.getLocLatitude(HomeCheckInOutActivity.this), MyUtility.getLocLongitude(HomeCheckInOutActivity.this), lastLat, lastLng, geoRange);
                            if (isGeoMatched) {
                                locTrackDuration.setText("Duration : " + diffString + " (Within Premise)");
                                locTrackDuration.setVisibility(View.VISIBLE);
                            } else {
                                locTrackDuration.setText("Duration : " + diffString);
                                locTrackDuration.setVisibility(View.VISIBLE);
                            }
                            if (PreferenceUtility.checkKey(HomeCheckInOutActivity.this, "LOCATION_ADDRESS")) {
                                String address = PreferenceUtility.getValue(HomeCheckInOutActivity.this, "LOCATION_ADDRESS");
                                locAddress.setText(address);
                                locAddress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Reposts itself every 30 seconds whatever the outcome above, until onPause or
                    // the next setLocationDuration removes it.
                    locTrackHandler.postDelayed(locTrackRunnable, 30000);
                }
            };
            // The first refresh comes after one second; later ones follow the 30-second repost.
            locTrackHandler.postDelayed(locTrackRunnable, 1 * 1000);
        } else {
            locTrackDuration.setVisibility(View.GONE);
        }
    }

    public void onClickInOutPass(View view) {
        startActivity(new Intent(HomeCheckInOutActivity.this, EmployeeSearchActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is not in front; onResume starts it again.
        if (locTrackHandler != null) {
            locTrackHandler.removeCallbacksAndMessages(null);
        }
    }
}
