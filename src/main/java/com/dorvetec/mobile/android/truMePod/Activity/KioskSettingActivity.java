/*
 * Kiosk settings screen that shows the signed-in user and two face switches, refetches the kiosk
 * configuration, starts record sync, opens the store page and logs out. Configuration and logout
 * both go through ServerCall with a request tag ("GET_CONFIG_RESPONSE" or "LOGOUT"). The listener
 * callbacks switch on that tag and hand off to the matching handler, doing nothing once the
 * activity is finishing. Nearly all state lives in shared preferences: the config handler writes
 * many keys, mostly in "TruMe_Access_Point", which this screen's liveliness switch and
 * LocationBaseActivity read back. Logout has two steps: a dialog's type string comes back to
 * alertReceiveListener, which either calls the server first (global location) or wipes local data
 * at once.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.JavaClasses.SyncClass;
import com.dorvetec.mobile.android.truMePod.LocationSuspendedActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ClearAppCacheUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServerCall.ServerCallListener to receive the config and logout results, and
 * MyUtility.AlertDialogListener to receive the logout dialog's type string.
 */
public class KioskSettingActivity extends AppCompatActivity implements ServerCall.ServerCallListener, MyUtility.AlertDialogListener {

    private Toolbar toolbar;
    private Switch accuracySwitch, resolutionSwitch;
    private LinearLayout mainLayout;
    /**
     * Only one snackbar is kept at a time. showSnackbar replaces it, and the server callbacks
     * dismiss it, which the indefinite "Fetching Configuration.." message needs because it never
     * times out.
     */
    private Snackbar snackbar;
    private TextView username;
    /**
     * True for a global location, read once in onCreate from LOCATION_TYPE. It picks the logout
     * dialog type and decides whether handleLogoutResponse checks the server's answer before
     * wiping data.
     */
    private boolean isGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before the layout is inflated: full screen, with the display
        // kept on while this screen is shown.
        hideHeader();
        setContentView(R.layout.activity_kiosk_setting);

        // The views must be found first, because the toolbar, listener and switch setup below all
        // use them.
        initView();
        setToolbar();
        // The resolution listener is attached before setFaceLivelinessSwitch runs. A setChecked
        // there that changes the state also fires the listener, which writes the same
        // HIGH_RESOLUTION value.
        initListener();
        setFaceLivelinessSwitch();
        isGlobal = PreferenceUtility.getBooleanValues(KioskSettingActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar_setting);
        accuracySwitch = findViewById(R.id.switch_face_accuracy);
        resolutionSwitch = findViewById(R.id.switch_face_resolution);
        mainLayout = findViewById(R.id.container_layout);
        username = findViewById(R.id.tv_logged_in_user);
        username.setText(PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows the stored settings on the two switches; a missing key counts as off.
     */
    private void setFaceLivelinessSwitch() {
        // The liveliness switch is display-only. Its value comes from the server's faceLiveliness
        // field, saved by handleGetConfigResponse.
        accuracySwitch.setEnabled(false);
        if (PreferenceUtility.containkey(KioskSettingActivity.this, ConstantValues.FACE_LIVELINESS_LOCATION, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(KioskSettingActivity.this, "TruMe_Access_Point", ConstantValues.FACE_LIVELINESS_LOCATION)) {
                accuracySwitch.setChecked(true);
            } else {
                accuracySwitch.setChecked(false);
            }
        } else {
            accuracySwitch.setChecked(false);
        }

        if (PreferenceUtility.containkey(KioskSettingActivity.this, ConstantValues.HIGH_RESOLUTION, "My_Shared_Preference")) {
            if (PreferenceUtility.getBooleanValues(KioskSettingActivity.this, "My_Shared_Preference", ConstantValues.HIGH_RESOLUTION)) {
                resolutionSwitch.setChecked(true);
            } else {
                resolutionSwitch.setChecked(false);
            }
        } else {
            resolutionSwitch.setChecked(false);
        }
        // Writes the shown state back, so HIGH_RESOLUTION exists once this screen has opened; a
        // missing key gets stored as false.
        if (resolutionSwitch.isChecked()) {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.HIGH_RESOLUTION, true, "My_Shared_Preference");
        } else {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.HIGH_RESOLUTION, false, "My_Shared_Preference");
        }
    }

    /**
     * Each toggle is saved at once to HIGH_RESOLUTION in My_Shared_Preference, so there is no
     * separate save step.
     */
    private void initListener() {
        resolutionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.HIGH_RESOLUTION, true, "My_Shared_Preference");
                } else {
                    PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.HIGH_RESOLUTION, false, "My_Shared_Preference");
                }
            }
        });
    }

    private void setToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The back icon is tinted with backgroundColor before use. The up indicator is only set
        // when an action bar exists, and the navigation click just runs onBackPressed.
        Drawable upArrow = ContextCompat.getDrawable(KioskSettingActivity.this, R.drawable.back);
        upArrow.setColorFilter(ContextCompat.getColor(KioskSettingActivity.this, R.color.backgroundColor), PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Dismisses any snackbar still showing before making the new one, so only the latest message
     * is visible. time is passed to Snackbar.make as its duration, e.g. LENGTH_LONG or
     * LENGTH_INDEFINITE.
     */
    private void showSnackbar(String msg, int time) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(mainLayout, msg, time);
        snackbar.show();
    }

    /**
     * The public method with a single View parameter matches the android:onClick handler form.
     * Nothing in this class calls these handlers.
     */
    public void onClickGetConfig(View view) {
        makeSeverCallToGetConfiguration();
    }

    /**
     * Starts two syncs, each on its own SyncClass built from the application context. The snackbar
     * only announces the start, because no result comes back to this screen.
     */
    public void onClickGetRecords(View v) {
        showSnackbar("Fetching records..", Snackbar.LENGTH_LONG);
        new SyncClass(getApplicationContext()).getLocOffice();
        new SyncClass(getApplicationContext()).getOutPassType();
    }

    public void onClickUpdateApp(View v) {
        appPlayStoreLink();
    }

    /**
     * The type string chosen here is what alertReceiveListener later receives. Only "LogoutGlobal"
     * leads to a server call.
     */
    public void onClickLogout(View v) {
        if (isGlobal) {
            MyUtility.alertDialogWithCancel(KioskSettingActivity.this, "LogoutGlobal", KioskSettingActivity.this, "Alert!", "Do you want to logout?");
        } else {
            MyUtility.alertDialogWithCancel(KioskSettingActivity.this, "Logout", KioskSettingActivity.this, "Alert!", "Do you want to logout?");
        }
    }

    /**
     * If no app can handle the store URL, the ActivityNotFoundException is only logged and the
     * user sees nothing.
     */
    private void appPlayStoreLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorvetec.mobile.android.truMePod"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Log.d("playstore", anfe.toString());
        }
    }

    /*****************************************************************************************************
     * Get Configuration from serverCall
     ***********************************************************************************************/
    private void makeSeverCallToGetConfiguration() {
        // This indefinite snackbar stays until serverCallResponse or serverCallError dismisses it
        // for this tag.
        showSnackbar("Fetching Configuration..", Snackbar.LENGTH_INDEFINITE);
        JSONObject jsonObject = new JSONObject();
        ServerCall serverRequest = new ServerCall();
        // Sends an empty JSON body. The tag GET_CONFIG_RESPONSE routes the answer back through the
        // listener callbacks below.
        serverRequest.makeServerCall(KioskSettingActivity.this, "GET_CONFIG_RESPONSE", jsonObject, "/api/AppConfigs/getConfig");
    }

    @Override
    public void serverCallResponse(String response, String requestType) {

        // Callbacks can arrive after the screen has closed. Results for a finishing activity are
        // dropped, so no dialog or navigation starts from it.
        if (!KioskSettingActivity.this.isFinishing()) {
            // requestType is the tag that was passed to makeServerCall; any unknown tag falls to
            // default and is ignored.
            switch (requestType) {
                case "GET_CONFIG_RESPONSE":
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    handleGetConfigResponse(response);
                    break;

                case "LOGOUT":
                    handleLogoutResponse(response);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestType) {
        // Both tags share handleGetUserError. The logout path also closes the progress dialog
        // opened in alertReceiveListener.
        if (!KioskSettingActivity.this.isFinishing()) {
            switch (requestType) {
                case "GET_CONFIG_RESPONSE":
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    handleGetUserError(error);
                    break;
                case "LOGOUT":
                    ProgressDialogUtility.dismiss();
                    handleGetUserError(error);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleLogoutResponse(String response) {
        // The progress dialog is closed first, whatever the outcome.
        ProgressDialogUtility.dismiss();
        // For a global location the reply must confirm the logout before anything is deleted;
        // otherwise local data is wiped without reading the reply.
        if (isGlobal) {

            int statusCode = 0;
            JSONObject jsonObject = null;
            boolean isParsed = false;
            try {
                jsonObject = new JSONObject(response);
                statusCode = jsonObject.getInt("status");
                isParsed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An unparseable response is ignored
            if (isParsed) {
                // Status 1 means success. For example, {"status":1,"response":{"status":"OK"}}
                // wipes data, because the match ignores case, while any other inner status does
                // nothing. Any other top-level status shows an error dialog:
                // {"status":0,"error":{"code":12},"message":"m"} shows "Error 12" with "m".
                switch (statusCode) {

                    case 1:
                        try {
                            JSONObject resJsonObject = jsonObject.getJSONObject("response");
                            String res = resJsonObject.getString("status");
                            if (res.equalsIgnoreCase("Ok")) {
                                deleteAllAppData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        try {
                            // The code comes from the nested error object but the text comes from
                            // the top-level message. If either is missing, no dialog appears and
                            // only the stack trace is printed.
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int errorCode = errorObject.getInt("code");
                            String errorDescription = jsonObject.getString("message");
                            MyUtility.alertDialogForAgcId(KioskSettingActivity.this, "Error " + errorCode, errorDescription);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }


        } else {
            deleteAllAppData();
        }

    }

    /**
     * Wipes local state but keeps six location and login values, then restarts at
     * LoginSelfRegistration.
     */
    private void deleteAllAppData() {
        // Clean up the login pref
        MyDbHelper.getInstance(KioskSettingActivity.this).deleteValues();
        ClearAppCacheUtility.deleteCache(KioskSettingActivity.this);

        // These six values must be read before the clears below; read afterwards, they would
        // already be gone and the location setup would be lost.
        String locationUrl = PreferenceUtility.getValues(KioskSettingActivity.this, "TruMe_Access_Point", "locationURL");
        String orgName = PreferenceUtility.getValues(KioskSettingActivity.this, "TruMe_Access_Point", "ORG_NAME");
        String locName = PreferenceUtility.getValues(KioskSettingActivity.this, "TruMe_Access_Point", "LOC_NAME");
        String loginUsername = PreferenceUtility.getValues(KioskSettingActivity.this, "TruMe_Access_Point", "LoginUsername");
        boolean locType = PreferenceUtility.getBooleanValues(KioskSettingActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        String locationRefId = PreferenceUtility.getValues(KioskSettingActivity.this, "TruMe_Access_Point", "LOCATION_ID");

        // Four preference files are emptied in full, including HIGH_RESOLUTION and the config keys
        // that handleGetConfigResponse wrote to these files.
        PreferenceUtility.clearPreferences(KioskSettingActivity.this, "TruMe_Access_Point");
        PreferenceUtility.clearPreferences(KioskSettingActivity.this, "My_Shared_Preference");
        PreferenceUtility.clearPreferences(KioskSettingActivity.this, "CREATE_USER_INFO");
        PreferenceUtility.clearPreferences(KioskSettingActivity.this, "FACE_PREFERENCE");
        // finishAffinity closes this task's activities but does not stop this method, so the
        // restores and startActivity below still run.
        finishAffinity();

        // Puts the snapshot back into the freshly cleared TruMe_Access_Point file.
        PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LOCATION_ID", locationRefId, "TruMe_Access_Point");
        PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.LOCATION_TYPE, locType, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(KioskSettingActivity.this, "locationURL", locationUrl, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(KioskSettingActivity.this, "ORG_NAME", orgName, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LOC_NAME", locName, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LoginUsername", loginUsername, "TruMe_Access_Point");

        Intent i = new Intent(KioskSettingActivity.this, LoginSelfRegistration.class);
        startActivity(i);
    }

    /**
     * Each field is read in its own try block so a missing or mistyped field only skips or
     * defaults that one setting. If the response itself cannot be parsed, jsonObject stays null.
     * Every block then fails into its catch and stores its fallback, and navigation still happens
     * with the stored LOCATION_ID kept.
     */
    private void handleGetConfigResponse(String response) {
        ProgressDialogUtility.dismiss();
        JSONObject jsonObject = null;
        boolean isOtpRequired = false;
        boolean isGenerateOTP = false;
        try {
            jsonObject = new JSONObject(response);
            // Both OTP flags default to false. otpReq is read first, so if it is missing,
            // otpService and passConfig are never read and PassType is not written.
            isOtpRequired = jsonObject.getBoolean("otpReq");
            isGenerateOTP = jsonObject.getBoolean("otpService");
            String passType = "0";
            //TO save passType
            try {
                // When this block is reached, PassType is always written. An empty or failing
                // passConfig stores "0", for example a response without passConfig goes through
                // the catch with "0".
                passType = jsonObject.getString("passConfig");
                if (passType.equals("")) {
                    passType = "0"; //if passConfig not get from api, default passconfig is shown
                }
                PreferenceUtility.setPrefValue(KioskSettingActivity.this, "PassType", passType, "TruMe_Access_Point");
            } catch (Exception e) {
                PreferenceUtility.setPrefValue(KioskSettingActivity.this, "PassType", passType, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Only the text "1" turns AutoLogAccess on. "0", any other value, a missing key or a
            // null jsonObject all store false.
            String logAccessStatus = jsonObject.getString("logAccess");
            if (logAccessStatus.equals("1")) {
                PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "AutoLogAccess", true, "My_Shared_Preference");
            } else if (logAccessStatus.equals("0")) {
                PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "AutoLogAccess", false, "My_Shared_Preference");
            } else {
                PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "AutoLogAccess", false, "My_Shared_Preference");
            }
        } catch (Exception e) {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "AutoLogAccess", false, "My_Shared_Preference");
            e.printStackTrace();
        }

        try {
            // useFrs and eventDuration are stored only when present; otherwise the values saved
            // earlier stay as they were.
            boolean isFrsActive = jsonObject.getBoolean("useFrs");
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.USE_FRS, isFrsActive, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int eventDuration = jsonObject.getInt("eventDuration");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, ConstantValues.EVENT_DURATION, String.valueOf(eventDuration), "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both reads share one block. A missing defCountryIsoCode also skips subDir, while a
            // missing subDir still leaves the ISO code stored.
            String defaultIsoCode = jsonObject.getString("defCountryIsoCode");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "DefaultIsoCode", defaultIsoCode, "My_Shared_Preference");
            String subDirectory = jsonObject.getString("subDir");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "SUB_DIRECTORY", subDirectory, "My_Shared_Preference");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String locationId = "";
        try {
            // locationId keeps its value even if locationIp then fails. It is saved as LOCATION_ID
            // only at the end, and only when non-empty.
            locationId = jsonObject.getString("locationId");
            String locationIp = jsonObject.getString("locationIp");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "GetConfigLocationIp", locationIp, "TruMe_Access_Point");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both values are read before either is written, so if one is missing neither is
            // stored.
            String orgName = jsonObject.getString("orgName");
            String locAddress = jsonObject.getString("locAddress");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "OrgName", orgName, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LocAddress", locAddress, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String locType = jsonObject.getString("locType");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LocType", locType, "TruMe_Access_Point");
            // OVERRIDE_HOST is set to true whenever locType is present.
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "OVERRIDE_HOST", true, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing locTrackingDuration is stored as "0" through putKeyValue, not
            // setPrefValue.
            int locationTrackingDuration = jsonObject.getInt("locTrackingDuration");
            PreferenceUtility.putKeyValue(KioskSettingActivity.this, "LocTrackingDuration", String.valueOf(locationTrackingDuration));
        } catch (Exception e) {
            int locationTrackingDuration = 0;
            PreferenceUtility.putKeyValue(KioskSettingActivity.this, "LocTrackingDuration", String.valueOf(locationTrackingDuration));
            e.printStackTrace();
        }

        try {
            // LocationBaseActivity reads LocationTracking through getValue and tracks only for
            // "2". A missing field is stored as "0" here, which stops location updates there.
            int locationTracking = jsonObject.getInt("locationTracking");
            PreferenceUtility.putKeyValue(KioskSettingActivity.this, "LocationTracking", String.valueOf(locationTracking));
        } catch (Exception e) {
            int locationTracking = 0;
            PreferenceUtility.putKeyValue(KioskSettingActivity.this, "LocationTracking", String.valueOf(locationTracking));
            e.printStackTrace();
        }

        try {
            // GEO_RANGE is stored as text, with "0" when it is absent.
            int geoRange = jsonObject.getInt("geoRange");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "GEO_RANGE", String.valueOf(geoRange), "TruMe_Access_Point");
        } catch (Exception e) {
            int geoRange = 0;
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "GEO_RANGE", String.valueOf(geoRange), "TruMe_Access_Point");
            e.printStackTrace();
        }

        try {
            String locType = jsonObject.getString("locType");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LocType", locType, "TruMe_Access_Point");
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "OVERRIDE_HOST", true, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A suspended location (isSuspended 1) leaves at once for LocationSuspendedActivity.
            // Settings written above stay, but everything below is skipped, including LOCATION_ID,
            // LastLogin and GenerateOTP. A missing flag or a null jsonObject carries on normally.
            int isSendSuspended = jsonObject.getInt("isSuspended");
            if (isSendSuspended == 1) {
                Intent i = new Intent(KioskSettingActivity.this, LocationSuspendedActivity.class);
                startActivity(i);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Latitude and longitude are saved together, as text, or not at all.
            String latitude = jsonObject.getString("latitude");
            String longitude = jsonObject.getString("longitude");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LocLatitude", latitude, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LocLongitude", longitude, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray profileTypeArray = jsonObject.getJSONArray("profileTypeArray");
            // An empty array leaves any earlier ProfileType untouched; a non-empty one is saved as
            // its JSON text.
            if (profileTypeArray.length() > 0) {
                PreferenceUtility.setPrefValue(KioskSettingActivity.this, "ProfileType", profileTypeArray.toString(), "TruMe_Access_Point");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isShowCovid19Form = false;
        try {
            // Only exactly 1 turns the COVID-19 form on; 0, 2 or a missing key all store false.
            int isCovid19Flag = jsonObject.getInt("covid19");
            if (isCovid19Flag == 1) {
                isShowCovid19Form = true;
            } else {
                isShowCovid19Form = false;
            }

        } catch (Exception e) {
            isShowCovid19Form = false;
            e.printStackTrace();
        }

        if (isShowCovid19Form) {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.FILL_COVID19_FORM, true, "TruMe_Access_Point");
        } else {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.FILL_COVID19_FORM, false, "TruMe_Access_Point");
        }

        boolean isShowFaceLiveliness = false;
        try {
            // This test is the reverse of covid19: any non-zero value (1, 2, -1) turns liveliness
            // on, and only 0 or a missing key turn it off. This stored value is what the disabled
            // accuracy switch later shows.
            int isFaceLivelinessFlag = jsonObject.getInt("faceLiveliness");
            if (isFaceLivelinessFlag == 0) {
                isShowFaceLiveliness = false;
            } else {
                isShowFaceLiveliness = true;
            }
        } catch (Exception e) {
            isShowFaceLiveliness = false;
            e.printStackTrace();
        }

        if (isShowFaceLiveliness) {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.FACE_LIVELINESS_LOCATION, true, "TruMe_Access_Point");
        } else {
            PreferenceUtility.setBooleanValue(KioskSettingActivity.this, ConstantValues.FACE_LIVELINESS_LOCATION, false, "TruMe_Access_Point");
        }

        int isMobileMandatory;
        try {
            // A missing mobNoCheckin counts as 0. The value is always saved as text, so 1 becomes
            // "1".
            isMobileMandatory = jsonObject.getInt("mobNoCheckin");
        } catch (Exception e) {
            isMobileMandatory = 0;
            e.printStackTrace();
        }
        PreferenceUtility.setPrefValue(KioskSettingActivity.this, ConstantValues.CHECKIN_WITH_MOBILE, String.valueOf(isMobileMandatory), "TruMe_Access_Point");

        try {
            // An empty locationId, from a missing key or an unparseable response, keeps the
            // earlier LOCATION_ID instead of blanking it.
            if (!locationId.isEmpty())
                PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LOCATION_ID", locationId, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LastLogin", String.valueOf(System.currentTimeMillis()), "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(KioskSettingActivity.this, "LoginSelfRegistration", "YES", "TruMe_Access_Point");

            // GenerateOTP needs both flags true; for example, otpReq true with otpService false
            // stores false. Either way the next screen is SelectKioskTypeActivity, and this one
            // closes.
            if (isOtpRequired && isGenerateOTP) {
                PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "GenerateOTP", true, "TruMe_Access_Point");
                Intent i = new Intent(KioskSettingActivity.this, SelectKioskTypeActivity.class);
                startActivity(i);
                finish();

            } else {
                PreferenceUtility.setBooleanValue(KioskSettingActivity.this, "GenerateOTP", false, "TruMe_Access_Point");
                Intent i = new Intent(KioskSettingActivity.this, SelectKioskTypeActivity.class);
                startActivity(i);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles both config and logout failures. With no network response (e.g. no connection) a
     * generic message is shown. HTTP 401 shows nothing, and any other status shows its code, e.g.
     * a 500 gives "Error 500".
     */
    private void handleGetUserError(VolleyError error) {
        if (error.networkResponse == null || error.networkResponse.data == null) {
            MyUtility.alertDialogForAgcId(KioskSettingActivity.this, "Error", "Something went wrong. Please try again.");
            return;
        }

        NetworkResponse response = error.networkResponse;
        if (response.statusCode == 401) {
            // Unauthorized responses show no dialog
        } else {
            if (!KioskSettingActivity.this.isFinishing()) {
                MyUtility.alertDialogForAgcId(KioskSettingActivity.this, "Error " + response.statusCode, "Server is not responding");
            }
        }
    }

    @Override
    public void alertReceiveListener(String type) {
        // A global logout sends the stored ACCESS_TOKEN to the logout endpoint under the tag
        // LOGOUT, behind a progress dialog that both LOGOUT callbacks close. Any other type, such
        // as "Logout", wipes data straight away.
        if (type.equalsIgnoreCase("LogoutGlobal")) {
            JSONObject jsonObject = new JSONObject();
            try {
                String accessToken = PreferenceUtility.getValues(KioskSettingActivity.this, "TruMe_Access_Point", "ACCESS_TOKEN");
                jsonObject.put("accessToken", accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ProgressDialogUtility.show(KioskSettingActivity.this, "Please wait..");
            ServerCall serverCall = new ServerCall();
            serverCall.makeServerCall(KioskSettingActivity.this, "LOGOUT", jsonObject, "/api/MobicoOrgUsers/logout");
        } else {
            deleteAllAppData();
        }
    }
}
