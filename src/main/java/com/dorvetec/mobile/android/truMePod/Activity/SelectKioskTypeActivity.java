/*
 * Kiosk start screen that reads boolean flags from one named preference store and either forwards
 * straight to a previously chosen feature screen or offers one button per enabled feature. On
 * create, activityToOpen checks the stored "chosen feature" flags first, then the views are bound,
 * the kiosk label is set and the organisation logo is loaded. Each time the screen resumes,
 * showKioskType rebuilds button visibility from the feature flags and opens the only enabled
 * feature by itself. Button handlers store the chosen feature's flag before moving on, and
 * activityToOpen reads that same flag on the next launch to skip this screen.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.LoginParkingActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.HomeCheckInOutActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.LocationUtilityNew;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the alert-dialog callback so the dialog helper can report back which action was
 * confirmed through alertReceiveListener.
 */
public class SelectKioskTypeActivity extends BaseActivity implements MyUtility.AlertDialogListener{

    /**
     * Name of the preference store passed to every PreferenceUtility call here. Note the argument
     * order: containkey takes (context, key, store), getBooleanValues takes (context, store, key),
     * and setBooleanValue takes (context, key, value, store).
     */
    private static final String PREF_ACCESS_POINT = "TruMe_Access_Point";

    private ImageView orgLogo;
    private Button visitorRegistration;
    private Button employeeRegistration;
    private Button faceRegistration;
    private Button accessPoint;
    private Button checkInOut;
    private TextView kioskType;

    private Toolbar toolbar;

    /**
     * Set only by setLocLogo. When true the logo comes from the local database; otherwise it is
     * fetched from the configured location URL.
     */
    private boolean isGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the full-screen and keep-screen-on
        // window flags are in place before the layout is attached.
        hideHeader();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_kiosk_type);

        // May start another screen and call finish(). finish() only schedules the close, so the
        // view setup below still runs on this instance.
        activityToOpen();

        initView();
        setKioskType();
        setLocLogo();

    }

    /**
     * Builds the list of enabled features and sets each button's visibility. A feature is counted
     * only when its key exists and is true. An absent key leaves that button as the layout defines
     * it and adds nothing to the list.
     */
    private void showKioskType() {
        List<String> kioskTypes = new ArrayList<String>();

        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.VISITIOR_REGISTRATION_FEATURE,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.VISITIOR_REGISTRATION_FEATURE)) {
                visitorRegistration.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.VISITIOR_REGISTRATION_FEATURE);
            } else {
                visitorRegistration.setVisibility(View.GONE);
            }
        }

        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.EMPLOYEE_REGISTRATION_FEATURE,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.EMPLOYEE_REGISTRATION_FEATURE)) {
                employeeRegistration.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.EMPLOYEE_REGISTRATION_FEATURE);
            } else {
                employeeRegistration.setVisibility(View.GONE);
            }
        }

        // The check-in/out button is shared by five user types: attendance, locker, work station,
        // accommodation and vehicle parking. Each present key overwrites its visibility, so the
        // last present one decides. For example, attendance true and parking false ends with the
        // button GONE, yet the list still holds the attendance entry.
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.ATTENDANCE_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.ATTENDANCE_TYPE_USER)) {
                checkInOut.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.ATTENDANCE_TYPE_USER);
            } else {
                checkInOut.setVisibility(View.GONE);
            }
        }
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.LOCKER_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.LOCKER_TYPE_USER)) {
                checkInOut.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.LOCKER_TYPE_USER);
            } else {
                checkInOut.setVisibility(View.GONE);
            }
        }

        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.WORK_STATION_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.WORK_STATION_TYPE_USER)) {
                checkInOut.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.WORK_STATION_TYPE_USER);
            } else {
                checkInOut.setVisibility(View.GONE);
            }
        }
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.ACCOMODATION_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.ACCOMODATION_TYPE_USER)) {
                checkInOut.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.ACCOMODATION_TYPE_USER);
            } else {
                checkInOut.setVisibility(View.GONE);
            }
        }

        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.VEHICLE_PARKING_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.VEHICLE_PARKING_TYPE_USER)) {
                checkInOut.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.VEHICLE_PARKING_TYPE_USER);
            } else {
                checkInOut.setVisibility(View.GONE);
            }
        }

        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.FACE_REGISTRATION_FEATURE,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.FACE_REGISTRATION_FEATURE)) {
                faceRegistration.setVisibility(View.VISIBLE);
                kioskTypes.add(ConstantValues.FACE_REGISTRATION_FEATURE);
            } else {
                faceRegistration.setVisibility(View.GONE);
            }
        }

        // Access-point visibility depends on two keys. With ACCESS_POINT_KEY_EXIST absent, the
        // button is shown but not added to the list, so it never counts toward the single-feature
        // auto-open. With it present, the button follows ACCESS_LEVEL_FEATURE, and a missing
        // ACCESS_LEVEL_FEATURE hides it.
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.ACCESS_POINT_KEY_EXIST,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                    ConstantValues.ACCESS_LEVEL_FEATURE,
                    PREF_ACCESS_POINT)) {
                if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                        PREF_ACCESS_POINT,
                        ConstantValues.ACCESS_LEVEL_FEATURE)) {
                    accessPoint.setVisibility(View.VISIBLE);
                    kioskTypes.add(ConstantValues.ACCESS_LEVEL_FEATURE);
                } else {
                    accessPoint.setVisibility(View.GONE);
                }
            } else {
                accessPoint.setVisibility(View.GONE);
            }
        } else {
            accessPoint.setVisibility(View.VISIBLE);
        }

        // With a single enabled feature, open it directly.
        if (kioskTypes.size() == 1) {
            // The cases compare against literal strings, so they match only when the constant
            // values equal these labels. A lone entry that matches none of the four, such as a
            // check-in/out type, leaves this screen shown. Because this runs from onResume, the
            // auto-open fires again on every return to the screen.
            switch (kioskTypes.get(0)) {
                case "VISITOR_REGISTRATION_FEATURE":
                    PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                            ConstantValues.VISITOR_REGISTRATION, true, PREF_ACCESS_POINT);
                    if (MyUtility.showCheckInCheckOut(SelectKioskTypeActivity.this)) {
                        startActivity(new Intent(SelectKioskTypeActivity.this, HomeCheckInOutActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(SelectKioskTypeActivity.this, EnterMobileActivity.class));
                        finish();
                    }
                    break;
                case "FACE_REGISTRATION_FEATURE":
                    // Same rule as onClickFaceRegistration. An absent USE_FRS key counts as
                    // allowed, and only a stored false blocks the feature with an alert.
                    if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                            ConstantValues.USE_FRS,
                            PREF_ACCESS_POINT)) {
                        if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                                PREF_ACCESS_POINT, ConstantValues.USE_FRS)) {
                            PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                                    ConstantValues.FACE_REGISTRATION, true, PREF_ACCESS_POINT);
                            startActivity(new Intent(SelectKioskTypeActivity.this, FaceEnterMobile.class));
                            finish();
                        } else {
                            MyUtility.alertDialogForAgcId(SelectKioskTypeActivity.this, "Alert!",
                                    "This feature is not active. Please contact us to upgrade.");
                        }
                    } else {
                        PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                                ConstantValues.FACE_REGISTRATION, true, PREF_ACCESS_POINT);
                        startActivity(new Intent(SelectKioskTypeActivity.this, FaceEnterMobile.class));
                        finish();
                    }
                    break;
                case "ACCESS_LEVEL_FEATURE":
                    // Unlike the other cases this does not call finish(), so this screen stays
                    // underneath. "HideBack" is passed alongside "IsShowFromDB" for the login
                    // screen to read.
                    startActivity(new Intent(SelectKioskTypeActivity.this, LoginAccessPoint.class).putExtra("IsShowFromDB",true).putExtra("HideBack",true));
                    break;
                case "EMPLOYEE_REGISTRATION_FEATURE":
                    PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                            ConstantValues.EMPLOYEE_REGISTRATION, true, PREF_ACCESS_POINT);
                    startActivity(new Intent(SelectKioskTypeActivity.this, EmployeeEnterMobile.class));
                    finish();
                    break;
            }
        }
    }

    /**
     * Forwards to a previously chosen feature screen, based on flags stored by the click handlers.
     * The chain is else-if and tests key presence, not value. Only the first stored key in this
     * order is evaluated: visitor registration, check-in/out, dual mode, two-factor, COVID
     * scanner, conference, locker room, face registration, parking, employee registration. For
     * example, VISITOR_REGISTRATION stored as false stops the chain, and even a true
     * FACE_REGISTRATION is never reached; the kiosk then stays on this screen.
     */
    private void activityToOpen() {
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, ConstantValues.VISITOR_REGISTRATION, PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this ,PREF_ACCESS_POINT , ConstantValues.VISITOR_REGISTRATION)) {
                // Visitor registration goes to the check-in/out home when
                // MyUtility.showCheckInCheckOut allows it, and to mobile-number entry otherwise.
                if (MyUtility.showCheckInCheckOut(SelectKioskTypeActivity.this)) {
                    startActivity(new Intent(SelectKioskTypeActivity.this, HomeCheckInOutActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(SelectKioskTypeActivity.this, EnterMobileActivity.class));
                    finish();
                }
            }
        }else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, ConstantValues.SHOW_CHECK_IN_OUT, PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this ,PREF_ACCESS_POINT , ConstantValues.SHOW_CHECK_IN_OUT)) {
                // "HideVR" is the same extra onClickCheckInOut sends, so a relaunch opens the
                // check-in/out home in the same mode the user picked.
                startActivity(new Intent(SelectKioskTypeActivity.this, HomeCheckInOutActivity.class).putExtra("HideVR", true));
                finish();
            }
        } else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,  "OpenDualModeActivity", PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this ,PREF_ACCESS_POINT , "OpenDualModeActivity")) {
                startActivity(new Intent(SelectKioskTypeActivity.this, DualModeActivity.class));
                finish();
            }
        }else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, "OpenTwoFaModeActivity", PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this ,PREF_ACCESS_POINT , "OpenTwoFaModeActivity")) {
                startActivity(new Intent(SelectKioskTypeActivity.this, TwoFAActivity.class));
                finish();
            }
        }else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, ConstantValues.OPEN_COVID_SCANNER, PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,PREF_ACCESS_POINT, ConstantValues.OPEN_COVID_SCANNER)) {
                startActivity(new Intent(SelectKioskTypeActivity.this, CovidQRScannerActivity.class));
                finish();
            }
        }else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, "ConferenceModeActivity", PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this, PREF_ACCESS_POINT, "ConferenceModeActivity")) {
                startActivity(new Intent(SelectKioskTypeActivity.this, ConferenceRoomActivity.class));
                finish();
            }
        }else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, "OpenLockerRoomActivity", PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this ,PREF_ACCESS_POINT , "OpenLockerRoomActivity")) {
                startActivity(new Intent(SelectKioskTypeActivity.this, LockerRoomActivity.class));
                finish();
            }
        }else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, ConstantValues.FACE_REGISTRATION, PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,PREF_ACCESS_POINT,
                    ConstantValues.FACE_REGISTRATION)) {
                startActivity(new Intent(SelectKioskTypeActivity.this,FaceEnterMobile.class));
                finish();
            }
        } else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this, ConstantValues.OPEN_PARKING_ACTIVITY, PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,PREF_ACCESS_POINT,
                    ConstantValues.OPEN_PARKING_ACTIVITY)) {
                startActivity(new Intent(SelectKioskTypeActivity.this,LoginParkingActivity.class));
                finish();
            }
        } else if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.EMPLOYEE_REGISTRATION, PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.EMPLOYEE_REGISTRATION)) {
                startActivity(new Intent(SelectKioskTypeActivity.this, EmployeeEnterMobile.class));
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Visibility is recomputed here rather than in onCreate, so flags changed on other
        // screens, such as settings reached through the menu, apply when the user returns.
        showKioskType();

        // getInstance may return null here, so location updates are stopped only when an instance
        // exists.
        LocationUtilityNew locationUtility = LocationUtilityNew.getInstance();
        if (null != locationUtility) {
            locationUtility.stopLocationUpdatesWithoutCounter();
        }
    }

    private void initView() {
        orgLogo = findViewById(R.id.iv_skt_logo);
        visitorRegistration = findViewById(R.id.btn_visitor_registration);
        employeeRegistration = findViewById(R.id.btn_employee_registration);
        faceRegistration = findViewById(R.id.btn_face_registration);
        accessPoint = findViewById(R.id.btn_access_point);
        checkInOut = findViewById(R.id.btn_check_in_out);
        kioskType = findViewById(R.id.tv_kiosk_type);

        toolbar = findViewById(R.id.toolbar_self_registration);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Sets the kiosk label from the user-type flags. Each present key overwrites the text, so the
     * last present key in this order wins. For example, attendance true with vehicle parking false
     * shows "Visitor Kiosk", because the parking check runs later. With none of the keys stored,
     * the layout's text stays.
     */
    private void setKioskType() {
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.ATTENDANCE_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.ATTENDANCE_TYPE_USER)) {
                kioskType.setText("Attendance Kiosk");
            } else {
                kioskType.setText("Visitor Kiosk");
            }
        }
        // Unlike the other checks, a false locker flag leaves the label as the earlier checks set
        // it.
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.LOCKER_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.LOCKER_TYPE_USER)) {
                kioskType.setText("Locker Kiosk");
            }
        }
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.ACCOMODATION_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.ACCOMODATION_TYPE_USER)) {
                kioskType.setText("Accomodation Kiosk");
            } else {
                kioskType.setText("Visitor Kiosk");
            }
        }
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.WORK_STATION_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.WORK_STATION_TYPE_USER)) {
                kioskType.setText("Work Station Kiosk");
            } else {
                kioskType.setText("Visitor Kiosk");
            }
        }
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.VEHICLE_PARKING_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.VEHICLE_PARKING_TYPE_USER)) {
                kioskType.setText("Vehicle Parking Kiosk");
            } else {
                kioskType.setText("Visitor Kiosk");
            }
        }
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.EMPLOYEE_TYPE_USER,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.EMPLOYEE_TYPE_USER)) {
                kioskType.setText("Employee Registration Kiosk");
            } else {
                kioskType.setText("Visitor Kiosk");
            }
        }
    }

    /**
     * Picks the logo source from the LOCATION_TYPE flag. When it is true, the logo string is read
     * from the local company-logo query and turned into a bitmap. Otherwise an image at a fixed
     * path under the stored "locationURL" is loaded with Glide.
     */
    private void setLocLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this , PREF_ACCESS_POINT, ConstantValues.LOCATION_TYPE);
        if(isGlobal){
            MyDbHelper myDbHelper = MyDbHelper.getInstance(SelectKioskTypeActivity.this);
            Cursor cursor = myDbHelper.getCompanyLogo();

            String str_logoPath = null;
            // Reads every row and keeps the last non-advancing value, so with several rows the
            // final row's logo is used. With no rows the path stays null.
            while (cursor.moveToNext()){
                str_logoPath = cursor.getString(0);
            }
            cursor.close();
            // A null or empty string leaves the image view unchanged, so the layout's default
            // image remains.
            if(str_logoPath != null && !str_logoPath.equals("")){
                Bitmap bitmap = MyUtility.stringToBitmap(str_logoPath);
                orgLogo.setImageBitmap(bitmap);
            }
        }else{
            // The URL is the stored base plus "/img/company-logo.png". If "locationURL" was never
            // stored, the request simply fails and the error drawable is shown.
            String str_logoURL = PreferenceUtility.getValues(SelectKioskTypeActivity.this , PREF_ACCESS_POINT, "locationURL") + "/img/company-logo.png";
            // The bundled logo is shown as the placeholder while loading and on failure. Caching
            // ALL lets a previously fetched logo appear from disk on later launches.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(this)
                    .load(str_logoURL)
                    .apply(requestOptions)
                    .into(orgLogo);
        }
    }

    /**
     * Face registration is allowed when USE_FRS is absent or true, and only a stored false shows
     * the upgrade alert. Storing FACE_REGISTRATION lets activityToOpen reopen this screen
     * directly, but only when no key earlier in its chain is stored.
     */
    public void onClickFaceRegistration(View view) {
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.USE_FRS,
                PREF_ACCESS_POINT)) {
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT, ConstantValues.USE_FRS)) {
                PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                        ConstantValues.FACE_REGISTRATION, true, PREF_ACCESS_POINT);
                startActivity(new Intent(SelectKioskTypeActivity.this, FaceEnterMobile.class));
                finish();
            } else {
                MyUtility.alertDialogForAgcId(SelectKioskTypeActivity.this, "Alert!",
                        "This feature is not active. Please contact us to upgrade.");
            }
        } else {
            PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                    ConstantValues.FACE_REGISTRATION, true, PREF_ACCESS_POINT);
            startActivity(new Intent(SelectKioskTypeActivity.this, FaceEnterMobile.class));
            finish();
        }

    }

    /**
     * Goes to the access-point login only when both ACCESS_POINT_KEY_EXIST and
     * ACCESS_LEVEL_FEATURE are true. Otherwise it goes to access-point type selection. Neither
     * path finishes this screen, so back returns here.
     */
    public void onClickAccessPoint(View view) {
        if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                ConstantValues.ACCESS_POINT_KEY_EXIST,
                PREF_ACCESS_POINT)) {
            // ACCESS_LEVEL_FEATURE is read without a presence check. Only ACCESS_POINT_KEY_EXIST
            // is checked for presence.
            if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.ACCESS_POINT_KEY_EXIST)
                    && PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                    PREF_ACCESS_POINT,
                    ConstantValues.ACCESS_LEVEL_FEATURE)) {
                startActivity(new Intent(SelectKioskTypeActivity.this,
                        LoginAccessPoint.class).putExtra("IsShowFromDB",true));
            } else {
                startActivity(new Intent(SelectKioskTypeActivity.this, SelectAccessPointType.class));
            }
        } else {
            startActivity(new Intent(SelectKioskTypeActivity.this, SelectAccessPointType.class));
        }
    }

    /**
     * Stores VISITOR_REGISTRATION before leaving, which makes it the first branch activityToOpen
     * matches on later launches.
     */
    public void onClickVisitorRegistration(View view) {
        PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                ConstantValues.VISITOR_REGISTRATION, true, PREF_ACCESS_POINT);
        // This path also accepts MyUtility.showInOutPass, while the single-feature switch and
        // activityToOpen consult only showCheckInCheckOut.
        if (MyUtility.showCheckInCheckOut(SelectKioskTypeActivity.this) || MyUtility.showInOutPass(SelectKioskTypeActivity.this)) {
            startActivity(new Intent(SelectKioskTypeActivity.this, HomeCheckInOutActivity.class));
            finish();
        } else {
            startActivity(new Intent(SelectKioskTypeActivity.this, EnterMobileActivity.class));
            finish();
        }
    }

    /**
     * FLAG_FULLSCREEN hides the status bar, and FLAG_KEEP_SCREEN_ON stops the kiosk display from
     * sleeping while this window is visible.
     */
    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Left empty without calling super, so the back key neither finishes this screen nor leaves
     * the kiosk.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Receives the tag string of the confirmed alert and starts the matching screen. Any tag not
     * listed is ignored.
     */
    @Override
    public void alertReceiveListener(String from) {
        switch (from) {
            case "VisitorRegistration":
                PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                        ConstantValues.VISITOR_REGISTRATION,
                        true, PREF_ACCESS_POINT);
                startActivity(new Intent(SelectKioskTypeActivity.this, EnterMobileActivity.class));
                finish();
                break;
            case "FaceRegistration":
                PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                        ConstantValues.FACE_REGISTRATION, true, PREF_ACCESS_POINT);
                startActivity(new Intent(SelectKioskTypeActivity.this, FaceEnterMobile.class));
                finish();
                break;
            case "AccessPoint":
                // As in onClickAccessPoint, this screen is not finished here, so it stays on the
                // back stack.
                startActivity(new Intent(SelectKioskTypeActivity.this, SelectAccessPointType.class));
                break;
        }
    }

    /**
     * Stores SHOW_CHECK_IN_OUT so activityToOpen reopens the check-in/out home with the same
     * "HideVR" extra, as long as VISITOR_REGISTRATION is not stored, since that key is checked
     * first.
     */
    public void onClickCheckInOut(View view) {
        PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this, ConstantValues.SHOW_CHECK_IN_OUT, true, PREF_ACCESS_POINT);
        startActivity(new Intent(SelectKioskTypeActivity.this, HomeCheckInOutActivity.class).putExtra("HideVR", true));
        finish();
    }

    /**
     * Inflates the kiosk menu, hides the access-point and face-registration items, and titles the
     * username item with the stored "LoginUsername" value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        // MenuBuilder is the AppCompat menu type, and setOptionalIconsVisible makes icons appear
        // next to overflow items.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        menu.findItem(R.id.main_menu_username).setTitle(PreferenceUtility.getValues(this , PREF_ACCESS_POINT, "LoginUsername"));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each item opens EnterPinActivity and passes the destination name in "ActivityName", so the
     * target screen is reached only after a PIN step.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_face_registration:
                // Same USE_FRS rule as the click handler: an absent key allows the feature and a
                // stored false shows the upgrade alert. The item is hidden in onCreateOptionsMenu,
                // so this branch runs only if something shows it again.
                if (PreferenceUtility.containkey(SelectKioskTypeActivity.this,
                        ConstantValues.USE_FRS,
                        PREF_ACCESS_POINT)) {
                    if (PreferenceUtility.getBooleanValues(SelectKioskTypeActivity.this,
                            PREF_ACCESS_POINT,
                            ConstantValues.USE_FRS)) {
                        startActivity(new Intent(SelectKioskTypeActivity.this,
                                EnterPinActivity.class).putExtra("ActivityName", "FaceEnterMobile"));
                    } else {
                        MyUtility.alertDialogForAgcId(SelectKioskTypeActivity.this, "Alert!",
                                "This feature is not active. Please contact us to upgrade.");
                    }
                } else {
                    startActivity(new Intent(SelectKioskTypeActivity.this,
                            EnterPinActivity.class).putExtra("ActivityName", "FaceEnterMobile"));
                }
                return true;
            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(SelectKioskTypeActivity.this,
                        EnterPinActivity.class).putExtra("ActivityName", "KioskType"));
                return true;
            case R.id.main_menu_settings:
                startActivity(new Intent(SelectKioskTypeActivity.this,
                        EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
            // The username item leads to the same "KioskSetting" destination as the settings item.
            case R.id.main_menu_username:
                startActivity(new Intent(SelectKioskTypeActivity.this,
                        EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores EMPLOYEE_REGISTRATION, the last key in activityToOpen's chain, so the direct reopen
     * happens only when no earlier key is stored.
     */
    public void onClickEmployeeRegistration(View view) {
        PreferenceUtility.setBooleanValue(SelectKioskTypeActivity.this,
                ConstantValues.EMPLOYEE_REGISTRATION, true, PREF_ACCESS_POINT);
        startActivity(new Intent(SelectKioskTypeActivity.this, EmployeeEnterMobile.class));
        finish();
    }
}
