/*
 * Collects a four-character PIN from an on-screen keypad and compares it with the PIN stored under
 * "AccessPointPin" in the "TruMe_Access_Point" preferences. On a match it either logs the kiosk
 * out or opens another screen. The keypad reports each change through onKeyboardClick, which feeds
 * setOTPValues. That method masks the entry and, once a fourth character arrives, passes the
 * string through checkPin to matchPin. The intent extras read once in onCreate (Logout, FullMode,
 * ActivityName) decide which branch runs after a match: Logout is tested first, and ActivityName
 * picks the target screen. A mismatch clears the boxes and the keypad buffer and shows an error in
 * red.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.HomeActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ClearAppCacheUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.CustomPinKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

/**
 * Asks for the access point PIN and, when it matches, opens the requested screen.
 */
public class EnterPinActivity extends AppCompatActivity implements MyCustomKeyboard.KeyboardInterationListener, CustomPinKeyboard.KeyboardInterationListener {
    /**
     * TITLE_1 and TITLE_3 are used with String.matches, so they act as regular expressions; the
     * trailing dot in TITLE_3 matches any one character.
     */
    private static final String TITLE_1 = "Enter PIN";
    private static final String TITLE_2 = "Confirm PIN.";
    private static final String TITLE_3 = "Set New PIN.";
    /**
     * Replaces the prompt in pinText, in red, each time wrongPin runs.
     */
    private static final String TEXT_3 = "PIN not matched, Try again.";
    /**
     * The four boxes only ever hold "*" or "", so the entered characters are never shown.
     */
    private TextView editText1;
    private TextView editText2;
    private TextView editText3;
    private TextView editText4;
    TextView tv_title, cancel;
    TextView pinText;
    RelativeLayout pinHolder;
    /**
     * pin1 keeps the last entry passed through checkPin to matchPin.
     */
    String pin, pin1;
    /**
     * Default prompt, written back into pinText by setOriginalPinText.
     */
    private String text = "Enter your pin";
    /**
     * isLogout, isFullMode and activityName are filled by getIntentValue; without the extras they
     * stay false, false and null.
     */
    private boolean isLogout = false;
    private boolean isFullMode = false;
    private String activityName;
    String className, modeType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
        SHOW FULL SCREEN CHANGES
        */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before initialiseViews, since every findViewById there searches
        // this content view.
        setContentView(R.layout.activity_enter_pin);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Asks the system to keep its soft keyboard hidden whenever this window gains focus; PIN
        // entry arrives through the keypad callbacks below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initialiseViews();
        // The extras are read before any key can be pressed, so matchPin always sees the routing
        // flags of the launching intent.
        getIntentValue();
        makeCustomKeyBoard();
    }

    private void initialiseViews() {
        /*
         * Main layout
         */
        pinHolder = findViewById(R.id.set_pin_pinHolder1);
        /*
         * Title
         */
        tv_title = findViewById(R.id.set_pin_title1);
        /*
         * PIN Text
         */
        pinText = findViewById(R.id.set_pin_text1);
        /*
         *1st Pin Textview
         */
        editText1 = findViewById(R.id.et_otp1);
        /*
         *2nd Pin Textview
         */
        editText2 = findViewById(R.id.et_otp2);
        /*
         *3rd Pin Textview
         */
        editText3 = findViewById(R.id.et_otp3);
        /*
         *4th Pin Textview
         */
        editText4 = findViewById(R.id.et_otp4);
        cancel = findViewById(R.id.tv_cancel_ep);

    }

    /**
     * Set custom pin keyboard
     */
    private void makeCustomKeyBoard() {
        CustomPinKeyboard customKeyboard = new CustomPinKeyboard(EnterPinActivity.this);
        CustomPinKeyboard mCustomKeyboard = findViewById(R.id.keyboard_view);
    }

    /**
     * Hides the keyboard and closes only this activity, returning to the screen below it in the
     * task; the back key does nothing here because onBackPressed is empty.
     */
    public void onClickCancel_EPA(View view) {
        MyUtility.hideKeyboard(EnterPinActivity.this);
        finish();
    }



    /**
     * Get Intent Value
     */
    private void getIntentValue() {
        // Missing extras fall back to false for both flags and to null for ActivityName.
        Intent intent = getIntent();
        if (intent != null) {
            try {
                isFullMode = intent.getBooleanExtra("FullMode", false);
                activityName = intent.getStringExtra("ActivityName");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Kept in its own try block, so an exception while reading FullMode or ActivityName
            // still lets Logout be read.
            try {
                isLogout = intent.getBooleanExtra("Logout", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param textEnteredby entered pin
     */
    private void checkPin(String textEnteredby) {
        // Only a title matching TITLE_1 or TITLE_3 leads to a check; with any other title the
        // entry is ignored and the filled boxes stay as they are.
        if (tv_title.getText().toString().matches(TITLE_1)) {
            pin1 = textEnteredby;
            matchPin(pin1);
        } else if (tv_title.getText().toString().matches(TITLE_3)) {
            pin1 = textEnteredby;
            matchPin(pin1);
        }
    }

    /**
     * Match Pin
     *
     * @param otp string value
     */
    private void matchPin(String otp) {
        /*
         * Check with previous pin
         */
        String check_pin_value = PreferenceUtility.getValues(EnterPinActivity.this, "TruMe_Access_Point", "AccessPointPin");
        // String.equals(null) is false, so when no PIN is stored every entry is treated as wrong.
        if (otp.equals(check_pin_value)) {
            MyUtility.hideKeyboard(EnterPinActivity.this);
            // Logout is tested before FullMode, so an intent carrying both performs a logout and
            // ignores ActivityName.
            if (isLogout) {
                //Delete values from table
                MyDbHelper myDbHelper = MyDbHelper.getInstance(EnterPinActivity.this);
                // Deletes the local database values before the cache and preferences are cleared.
                myDbHelper.deleteValues();
                //Clear App Cache
                ClearAppCacheUtility.deleteCache(EnterPinActivity.this);
                //Get Location URL
                String url = PreferenceUtility.getValues(EnterPinActivity.this, "TruMe_Access_Point", "locationURL");
                // The location URL, the organisation and location names, the location type and the
                // location id are read before the three preference files are cleared and written
                // back afterwards. The kiosk's location setup therefore survives logout, while
                // everything else in those files is dropped.
                String ORGNAME = PreferenceUtility.getValues(EnterPinActivity.this, "TruMe_Access_Point", "ORG_NAME");
                String LOCNAME = PreferenceUtility.getValues(EnterPinActivity.this, "TruMe_Access_Point", "LOC_NAME");
                boolean val = PreferenceUtility.getBooleanValues(EnterPinActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
                String locId = PreferenceUtility.getValues(EnterPinActivity.this, "TruMe_Access_Point", "LOCATION_ID");
                //Clear local values from base config file
                PreferenceUtility.clearPreferences(EnterPinActivity.this, "TruMe_Access_Point");
                //Clear local values from my shared preference
                PreferenceUtility.clearPreferences(EnterPinActivity.this, "My_Shared_Preference");
                //Clear user info
                PreferenceUtility.clearPreferences(EnterPinActivity.this, "CREATE_USER_INFO");
                //Finally finish all activities at once
                finishAffinity();
                // finishAffinity only schedules the activities to finish and returns, so these
                // writes and the startActivity below still run after it.
                PreferenceUtility.setBooleanValue(EnterPinActivity.this, ConstantValues.LOCATION_TYPE, val, "TruMe_Access_Point");
                PreferenceUtility.setPrefValue(EnterPinActivity.this, "locationURL", url, "TruMe_Access_Point");
                PreferenceUtility.setPrefValue(EnterPinActivity.this, "ORG_NAME", ORGNAME, "TruMe_Access_Point");
                PreferenceUtility.setPrefValue(EnterPinActivity.this, "LOC_NAME", LOCNAME, "TruMe_Access_Point");
                PreferenceUtility.setPrefValue(EnterPinActivity.this, "LOCATION_ID", locId, "TruMe_Access_Point");
                //Start login activity
                startActivity(new Intent(EnterPinActivity.this, LoginSelfRegistration.class));
            } else if (isFullMode) {
                //Set full mode flag is enabled.
                PreferenceUtility.setBooleanValue(EnterPinActivity.this, "FullMode", true, "TruMe_Access_Point");
                // In full mode, FullMode has just been stored as true, and each matched name calls
                // finishAffinity before launching its target. A name that matches none of these
                // opens nothing and leaves this screen showing the filled boxes.
                if (activityName.equalsIgnoreCase("Registration")) {
                    finishAffinity();
                    startActivity(new Intent(EnterPinActivity.this, EnterMobileActivity.class));
                } else if (activityName.equalsIgnoreCase("SCAN_QR")) {
                    finishAffinity();
                    startActivity(new Intent(EnterPinActivity.this, ScanQrCodeActivity.class));
                } else if (activityName.equalsIgnoreCase("LOCATION_QR")) {
                    finishAffinity();
                    startActivity(new Intent(EnterPinActivity.this, HomeActivity.class));
                } else if (activityName.equalsIgnoreCase("DualMode")) {
                    finishAffinity();
                    // Full-mode DualMode stores OpenDualModeActivity as true, while the
                    // non-full-mode DualMode branch below stores false.
                    PreferenceUtility.setBooleanValue(EnterPinActivity.this, "OpenDualModeActivity", true, "TruMe_Access_Point");
                    startActivity(new Intent(EnterPinActivity.this, DualModeActivity.class));
                } else if (activityName.equalsIgnoreCase("LocationQrActivity")) {
                    finishAffinity();
                    // Opens the same HomeActivity target as LOCATION_QR, but first removes
                    // FullMode and OpenDualModeActivity. Of the full-mode names, only
                    // LocationQrActivity, ScanQrActivity, EnterMobileActivity and ConferenceRoom
                    // undo the FullMode flag set above.
                    PreferenceUtility.removeKey(EnterPinActivity.this, "FullMode", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "OpenDualModeActivity", "TruMe_Access_Point");
                    startActivity(new Intent(EnterPinActivity.this, HomeActivity.class));
                } else if (activityName.equalsIgnoreCase("ScanQrActivity")) {
                    finishAffinity();
                    PreferenceUtility.removeKey(EnterPinActivity.this, "FullMode", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "OpenDualModeActivity", "TruMe_Access_Point");
                    startActivity(new Intent(EnterPinActivity.this, ScanQrCodeActivity.class));
                } else if (activityName.equalsIgnoreCase("EnterMobileActivity")) {
                    finishAffinity();
                    // Removes the conference, full-mode, dual-mode and scanner flags before
                    // reopening the registration screen, so it starts with none of those modes
                    // set.
                    PreferenceUtility.removeKey(EnterPinActivity.this, "ConferenceModeActivity", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "FullMode", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "OpenDualModeActivity", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.OPEN_COVID_SCANNER, "TruMe_Access_Point");
                    startActivity(new Intent(EnterPinActivity.this, EnterMobileActivity.class));
                } else if (activityName.equalsIgnoreCase("ConferenceRoom")) {
                    finishAffinity();
                    // ConferenceRoom sets IsBarcodeMode and removes FullMode before opening the
                    // conference screen.
                    PreferenceUtility.setBooleanValue(EnterPinActivity.this, "IsBarcodeMode", true, "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "FullMode", "TruMe_Access_Point");
                    startActivity(new Intent(EnterPinActivity.this, ConferenceRoomActivity.class));
                } else if (activityName.equalsIgnoreCase("LockerRoomActivity")) {
                    finishAffinity();
                    // Full-mode LockerRoomActivity stores OpenLockerRoomActivity as true; the
                    // non-full-mode branch stores false.
                    PreferenceUtility.setBooleanValue(EnterPinActivity.this, "OpenLockerRoomActivity", true, "TruMe_Access_Point");
                    startActivity(new Intent(EnterPinActivity.this, LockerRoomActivity.class));
                }
            } else {
                // Outside full mode, FaceEnterMobile and KioskSetting open on top and close only
                // this activity with finish(), so the screens below stay in the back stack. Every
                // other name uses finishAffinity instead.
                if (activityName.equalsIgnoreCase("FaceEnterMobile")) {
                    startActivity(new Intent(EnterPinActivity.this, FaceEnterMobile.class));
                    finish();
                } else if (activityName.equalsIgnoreCase("KioskSetting")) {
                    startActivity(new Intent(EnterPinActivity.this, KioskSettingActivity.class));
                    finish();
                } else if (activityName.equalsIgnoreCase("KioskType")) {
                    // KioskType resets the kiosk configuration: mode, login, registration, scanner
                    // and location-tracking keys are removed from both preference files before
                    // kiosk type selection is shown.
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.FACE_REGISTRATION, "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "ConferenceModeActivity", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "LOGIN_ACCESS_POINT", "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.LOGIN_ACCESS_POINT_PARKING, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.LOGIN_ACCESS_POINT_OUT_PARKING, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.OPEN_PARKING_ACTIVITY, "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.AGC_MODE_FACE, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.AGC_MODE_LOCKER_CHECK_OUT, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.AGC_MODE_LOCKER_CHECK_IN, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.AGC_MODE_CONFERENCE, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.AGC_MODE_CHECK_IN, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.DUAL_DYANMIC_COORDINATES, "My_Shared_Preference");
                    // These three calls pass no file name, so they go through PreferenceUtility's
                    // overload without one.
                    PreferenceUtility.removeKey(EnterPinActivity.this, "FIRST_LOCATION_TRACK");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "LAST_LOCATION_TRACK");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "LAST_LOCATION_TRACK_LATITUDE");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.AGC_MODE_CHECK_OUT, "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "LOGIN_ACCESS_POINT_CHECK_IN", "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "LOGIN_ACCESS_POINT_CHECK_OUT", "My_Shared_Preference");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "OpenLockerRoomActivity", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "OpenDualModeActivity", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, "OpenTwoFaModeActivity", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.OPEN_COVID_SCANNER, "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.VISITOR_REGISTRATION, "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.EMPLOYEE_REGISTRATION, "TruMe_Access_Point");
                    PreferenceUtility.removeKey(EnterPinActivity.this, ConstantValues.SHOW_CHECK_IN_OUT, "TruMe_Access_Point");
                    // Runs after all the removals, so the selection screen opens with those keys
                    // already gone.
                    finishAffinity();
                    startActivity(new Intent(EnterPinActivity.this, SelectKioskTypeActivity.class));
                } else {
                    //Clear full mode flag.
                    PreferenceUtility.removeKey(EnterPinActivity.this, "FullMode", "TruMe_Access_Point");
                    if (activityName.equalsIgnoreCase("Registration")) {
                        finishAffinity();
                        startActivity(new Intent(EnterPinActivity.this, EnterMobileActivity.class));
                    } else if (activityName.equalsIgnoreCase("SCAN_QR")) {
                        finishAffinity();
                        startActivity(new Intent(EnterPinActivity.this, ScanQrCodeActivity.class));
                    } else if (activityName.equalsIgnoreCase("LOCATION_QR")) {
                        finishAffinity();
                        startActivity(new Intent(EnterPinActivity.this, HomeActivity.class));
                    } else if (activityName.equalsIgnoreCase("DualMode")) {
                        finishAffinity();
                        // Non-full-mode DualMode stores OpenDualModeActivity as false, unlike the
                        // true stored in full mode.
                        PreferenceUtility.setBooleanValue(EnterPinActivity.this, "OpenDualModeActivity", false, "TruMe_Access_Point");
                        startActivity(new Intent(EnterPinActivity.this, DualModeActivity.class));
                    } else if (activityName.equalsIgnoreCase("LockerRoomActivity")) {
                        finishAffinity();
                        // Stores OpenLockerRoomActivity as false, the opposite of the full-mode
                        // LockerRoomActivity branch.
                        PreferenceUtility.setBooleanValue(EnterPinActivity.this, "OpenLockerRoomActivity", false, "TruMe_Access_Point");
                        startActivity(new Intent(EnterPinActivity.this, LockerRoomActivity.class));
                    }
                }
            }
        } else {
            // Any mismatch, including the case where no PIN is stored, goes to wrongPin; no
            // attempt limit is kept here.
            wrongPin();
        }
    }

    /**
     * Set original pin text
     */
    private void setOriginalPinText() {
        // Restores the default prompt and its normal colour, undoing what wrongPin writes.
        pinText.setText(text);
        pinText.setTextColor(ContextCompat.getColor(EnterPinActivity.this, R.color.textColor));
    }

    /**
     * Show wrong pin message
     */
    private void wrongPin() {
        // Passing "" empties all four boxes and, through setOTPValues, the keypad's stored
        // characters, so the next attempt starts from nothing.
        setOTPValues("");
        pinText.setText(TEXT_3);
        pinText.setTextColor(ContextCompat.getColor(EnterPinActivity.this, R.color.red));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any partly typed PIN held by the keypad whenever the screen is left; clearValues
        // is static, so no keypad reference is needed.
        CustomPinKeyboard.clearValues();
        MyUtility.hideKeyboard(EnterPinActivity.this);
    }

    /**
     * Left empty without calling super, so the back key neither closes this screen nor skips the
     * PIN.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onKeyboardClick(String textEnteredby, boolean isPasswordModeType) {
        // Input flagged as password mode is ignored. setOTPValues uses textEnteredby's length as
        // the count of characters typed so far.
        if (isPasswordModeType) return;
        setOTPValues(textEnteredby);
    }

    @Override
    public void onKeyboardNextClick() {

    }

    /**
     * Set 4 digits value to the pin
     */
    private void setOTPValues(String pin) {
        // An empty string also resets the keypad buffer, keeping it in step with the cleared
        // boxes; wrongPin relies on this.
        if (pin.isEmpty()) {
            CustomPinKeyboard.clearValues();
        }
        int textLength = pin.length();
        if (textLength == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
        } else {
            // Each pass overwrites all four boxes, so only the last pass counts. For "12", the
            // passes at i=0 and i=1 leave "*", "*", "", "". For a string longer than four,
            // checkPin still gets the whole string at i=3, and later indexes change nothing.
            for (int i = 0; i < textLength; i++) {
                if (i == 0) {
                    editText1.setText("*");
                    editText2.setText("");
                    editText3.setText("");
                    editText4.setText("");
                } else if (i == 1) {
                    editText1.setText("*");
                    editText2.setText("*");
                    editText3.setText("");
                    editText4.setText("");
                } else if (i == 2) {
                    editText1.setText("*");
                    editText2.setText("*");
                    editText3.setText("*");
                    editText4.setText("");
                } else if (i == 3) {
                    editText1.setText("*");
                    editText2.setText("*");
                    editText3.setText("*");
                    editText4.setText("*");
                    // Called at i=3, so all four boxes show "*" before matchPin can navigate away
                    // or clear them through wrongPin.
                    checkPin(pin);
                }
            }
        }
    }
}
