/*
 * Runs the kiosk login step of self-registration for a location that has already been chosen. When
 * preferences show that registration is finished, onCreate hands off to the kiosk-type or PIN
 * screen; otherwise it asks for permissions, fills the header from preferences and shows a logo,
 * either from a database cache or server for a global location, or through Glide from the location
 * URL. Tapping Next validates the fields and posts the credentials through Volley. A successful
 * login response is written to preferences and the database, then a configuration request runs
 * through ServerCall, and its response stores location settings, marks registration complete and
 * opens the PIN screen. Callbacks are routed by request-type strings, and the username and
 * password fields captured at login time are reused when a 409 leads to a remove-session call and
 * a retried login.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.LocationSuspendedActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.LocationUtilityNew;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, Volley, ServerCall and dialog listener, so every network result and
 * dialog answer comes back to a method here, where a switch on the tag string picks the handler.
 */
public class LoginSelfRegistration extends AppCompatActivity implements View.OnClickListener, VolleyRequestUtility.VolleyRequestListener, ServerCall.ServerCallListener, MyUtility.AlertDialogListener, MyUtility.MultiSessionAlertDialogListener {
    private Toolbar toolbar;
    private ImageView locLogo;
    private TextView orgName, locName, versionNo;
    /**
     * Input fields whose text is read on each login attempt, including the retry after a removed
     * session.
     */
    private EditText mUsername, mPassword;
    private Button done;
    /**
     * The username and password are captured from the fields in makeServerCallForLogin, stored
     * after a successful login and reused as the remove-session body. They stay null until the
     * first login request is built; appVersion is set in setValues on every resume.
     */
    private String username, password, appVersion;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Read once in onCreate from the LOCATION_TYPE flag; setLocLogo uses it to pick the
     * database-or-server logo path or the Glide URL path.
     */
    private boolean isGlobal;
    /**
     * Tag passed to the Volley request; the response and error callbacks match it against the same
     * literal text.
     */
    private static String LOGIN_SELF_REGISTRATION = "LOGIN_SELF_REGISTRATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set around setContentView so the screen opens full-screen and stays
        // awake while the kiosk waits for input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_self_registration);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only checks that the key exists, not its value; handleGetConfigResponse writes it as
        // "YES" as its last step before the PIN screen.
        boolean isSelfRegistrationComplete = PreferenceUtility.containkey(this, "LoginSelfRegistration", "TruMe_Access_Point");

        if (isSelfRegistrationComplete) {
            // A stored PIN means setup is fully done, so the kiosk-type screen opens; without one,
            // the PIN screen opens next.
            boolean isPinCreated = PreferenceUtility.containkey(this, "AccessPointPin", "TruMe_Access_Point");
            if (isPinCreated) {
                startActivity(new Intent(LoginSelfRegistration.this, SelectKioskTypeActivity.class));
                // finish() only marks the activity to close, so the setup below still runs for
                // this instance before it goes away.
                finish();
            } else {
                startActivity(new Intent(LoginSelfRegistration.this, SetPinActivity.class));
                finish();
            }

        }
        // The returned flag is ignored here; the call only raises the permission prompt early, and
        // onCLickNext checks again before any login.
        checkLocationPermission();
        initView();
        initListeners();
        setUpToolbar();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must be set before onResume, which runs after onCreate and calls setLocLogo, which reads
        // this flag.
        isGlobal = PreferenceUtility.getBooleanValues(LoginSelfRegistration.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);

        // Stops location updates only when the singleton already exists; getInstance may return
        // null, hence the guard.
        LocationUtilityNew locationUtility = LocationUtilityNew.getInstance();
        if (locationUtility != null) {
            locationUtility.stopLocationUpdatesWithoutCounter();
        }
    }

    /**
     * Collects each of coarse location, fine location and camera that is not yet granted and
     * requests them together with request code 1. It returns true only when none are missing, so a
     * false result means a prompt was just shown and the caller must not continue.
     */
    private boolean checkLocationPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        int cameraPermisison = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermisison != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The list is turned into a String array sized to the missing count, for example two
            // entries when only camera and fine location are denied.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        } else {
            return true;
        }
    }

    private void initView() {
        locLogo = findViewById(R.id.iv_lsr_logo);
        orgName = findViewById(R.id.tv_lsr_orgName);
        locName = findViewById(R.id.tv_lsr_locAdd);
        versionNo = findViewById(R.id.tv_app_version);
        mUsername = findViewById(R.id.et_username_sr);
        mPassword = findViewById(R.id.et_password_sr);
        done = findViewById(R.id.btn_sr_next);
        toolbar = findViewById(R.id.toolbar_self_registration);

        // The label is fixed text and is not read from the package info.
        String version = "ver 3.0.4";
        versionNo.setText(version);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the logo, header text and session-expired alert
        // are refreshed each time, not only at creation.
        setLocLogo();
        setValues();
        getIntentValue();
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            // Set by whichever screen sends the user back here after a session lapse; without the
            // extra the default false keeps the dialog hidden.
            boolean isSessionExpired = intent.getBooleanExtra("SessionExpired", false);
            if (isSessionExpired) {
                AlertDialogBuilderUtility.createAlertDialog(LoginSelfRegistration.this, "Alert!", "Your session has been expired. Please login again to continue");
            }
        }
    }

    private void setValues() {
        appVersion = "ver 3.0.4";
        // Keeps the single character at index 4, after the four-character "ver " prefix: "ver
        // 3.0.4" becomes "3". A change to the label's prefix or length changes what is saved as
        // APP_VERSION at login.
        appVersion = appVersion.substring(4, 5);
        String orgNameText = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ORG_NAME");
        String locNameText = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOC_NAME");
        String usernameText = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");

        // Prefills the username saved by a previous successful login so that only the password has
        // to be typed again.
        if (usernameText != null && !usernameText.equals("")) {
            mUsername.setText(usernameText);
        }
        // Empty or missing organisation or location names hide their views instead of showing
        // blank lines.
        if (orgNameText != null && !orgNameText.equals("")) {
            orgName.setText(orgNameText);
        } else {
            orgName.setVisibility(View.GONE);
        }
        if (locNameText != null && !locNameText.equals("")) {
            locName.setText(locNameText);
        } else {
            locName.setVisibility(View.GONE);
        }
    }

    private void setUpToolbar() {
        // The title is cleared before the toolbar becomes the action bar so the default activity
        // label is not shown.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void initListeners() {
        done.setOnClickListener(LoginSelfRegistration.this);
    }

    /**
     * A global location reads the logo text from the database and converts it to a bitmap, or
     * fetches it from the server when none is cached. Any other location lets Glide load an image
     * from the stored location URL, with the app logo as placeholder and fallback.
     */
    private void setLocLogo() {
        if (isGlobal) {
            MyDbHelper myObj = MyDbHelper.getInstance(LoginSelfRegistration.this);
            Cursor cursor = myObj.getCompanyLogo();
            String encodedImage = null;
            // When several rows come back, the loop keeps column 0 of the last row; an empty
            // cursor leaves encodedImage null and triggers the server fetch.
            while (cursor.moveToNext()) {
                encodedImage = cursor.getString(0);
            }
            // The cursor is closed before any bitmap work or server call starts.
            cursor.close();

            if (encodedImage != null && !encodedImage.equals("")) {
                locLogo.setImageBitmap(MyUtility.stringToBitmap(encodedImage));
            } else {
                // handleGetLogoResponse saves the fetched image to the database, so later resumes
                // use the cache and skip this call.
                makeServerCallToGetLogo();
            }
        } else {
            String locationURL = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL");
            // With no stored locationURL, concatenation produces the text "null" followed by the
            // path, the load fails and Glide shows the error drawable.
            String url = locationURL + "/img/company-logo.png";
            // DiskCacheStrategy.ALL lets Glide reuse the downloaded logo on later resumes without
            // another download.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(LoginSelfRegistration.this).load(url).apply(options).into(locLogo);
        }
    }

    private void makeServerCallToGetLogo() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The location id comes from preferences; a JSONException from put is only logged, and
            // the request is still sent.
            jsonObject.put("locationId", PreferenceUtility.getValues(LoginSelfRegistration.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This progress dialog is dismissed in handleGetLogoResponse on success, or in
        // serverCallError under the GET_COMPANY_LOGO tag on failure.
        ProgressDialogUtility.show(LoginSelfRegistration.this, "Please wait..");
        ServerCall serverCall = new ServerCall();
        // Only a path is passed here, while the login request builds a full URL from locationURL
        // itself.
        String url = "/api/AppConfigs/getImage";
        serverCall.makeServerCall(LoginSelfRegistration.this, "GET_COMPANY_LOGO", jsonObject, url);
    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler. It clears the
     * whole TruMe_Access_Point preference file, including the registration markers onCreate
     * checks, then returns to entering a location code.
     */
    public void onClickNotMyLocation(View view) {
        PreferenceUtility.clearPreferences(LoginSelfRegistration.this, "TruMe_Access_Point");
        startActivity(new Intent(LoginSelfRegistration.this, EnterLocationCodeActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        // Any exception thrown while handling the click is caught here and turns into a short
        // toast, so it never crashes the activity.
        try {
            switch (v.getId()) {
                case R.id.btn_sr_next:
                    MyUtility.hideKeyboard(LoginSelfRegistration.this);
                    // Connectivity is checked here and again in validationForLogin and
                    // makeServerCallForLogin, so a lost connection stops the flow at whichever
                    // check comes first.
                    if (MyUtility.checkConnection(LoginSelfRegistration.this)) {
                        onCLickNext();
                    } else {
                        MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Internet Error", "No internet connection");
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(LoginSelfRegistration.this, "Something went wrong", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Login only proceeds when all three permissions are already granted; otherwise a prompt is
     * raised and the user must tap Next again after answering it.
     */
    private void onCLickNext() {
        boolean permissionGranted = checkLocationPermission();
        if (permissionGranted) {
            MyUtility.hideKeyboard(LoginSelfRegistration.this);
            // Validation runs after the permission check, so field errors only appear once
            // permissions are settled.
            if (validationForLogin()) {
                makeServerCallForLogin();
            }
        } else {
            checkLocationPermission();
        }
    }

    private void makeServerCallForLogin() {
        // Values are trimmed before sending and saved into the fields so the stored credentials
        // and the remove-session body match what was sent.
        username = mUsername.getText().toString().trim();
        password = mPassword.getText().toString().trim();
        String locationUrl = PreferenceUtility.getValues(LoginSelfRegistration.this, "TruMe_Access_Point", "locationURL");
        // The login endpoint is built on the location's own base URL, unlike the ServerCall
        // requests, which pass only a path.
        String URL = locationUrl + "/api/MobicoOrgUsers/login";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("ttl", 7776000);
            jsonObject.put("src", "kiosk");
            // LOCATION_ID ties the login to the registered location and is read fresh from
            // preferences on each attempt.
            jsonObject.put("locationId", PreferenceUtility.getValues(LoginSelfRegistration.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (MyUtility.checkConnection(LoginSelfRegistration.this)) {
            // The dialog stays up through a successful login and the following configuration call;
            // an error path or handleGetConfigResponse dismisses it.
            ProgressDialogUtility.show(LoginSelfRegistration.this, "Processing");
            // The result arrives in volleyRequestResponse or volleyRequestError, tagged with
            // LOGIN_SELF_REGISTRATION.
            new VolleyRequestUtility().volleyRequest(LoginSelfRegistration.this, Request.Method.POST, URL, jsonObject,
                    LOGIN_SELF_REGISTRATION);
        } else {
            MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Internet Error", "No internet connection");
        }
    }

    @Override
    public void volleyRequestResponse(JSONObject response, String REQUEST_TYPE) {
        // Results that arrive while the activity is finishing are dropped, so no dialogs or
        // preference writes happen for a closing screen.
        if (!LoginSelfRegistration.this.isFinishing()) {
            switch (REQUEST_TYPE) {
                case "LOGIN_SELF_REGISTRATION":
                    // The parsed object is turned back into text because handleLoginResponse
                    // parses its own copy.
                    handleLoginResponse(response.toString());
                    break;
            }
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String REQUEST_TYPE) {
        if (!LoginSelfRegistration.this.isFinishing()) {
            switch (REQUEST_TYPE) {
                case "LOGIN_SELF_REGISTRATION":
                    if (!LoginSelfRegistration.this.isFinishing()) {
                        // The progress dialog is dismissed here and again inside the handler;
                        // dismissing twice is harmless to the flow.
                        ProgressDialogUtility.dismiss();
                        handleLoginServerResponseError(error);
                    }
                    break;
            }
        }
    }

    /**
     * Maps the HTTP status of a failed login to a dialog. For example, 401 and 425 both give
     * "Invalid username or password." 409 opens the multi-session dialog tagged "RemoveSession",
     * whose answer returns through alertReceiveListener, and other codes report that the server is
     * not responding.
     */
    private void handleLoginServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        // Volley leaves networkResponse null for errors with no HTTP reply, such as a timeout or
        // no connection, so those get the generic retry message.
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 409:
                    MyUtility.multiSessionAlertDialog(LoginSelfRegistration.this, "RemoveSession", LoginSelfRegistration.this, "Error", "Please delete previous session to continue.");
                    break;
                case 401:
                case 425:
                    MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + networkResponse.statusCode, "Invalid username or password.");
                    break;
                case 423:
                    MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + networkResponse.statusCode, "Max number of wrong password attempts. This user is blocked for next 1 hour.");
                    break;
                case 429:
                    MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + networkResponse.statusCode, "This location is suspended. Please contact admin.");
                    break;
                default:
                    if (!LoginSelfRegistration.this.isFinishing()) {
                        MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if (!LoginSelfRegistration.this.isFinishing()) {
                MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Same mapping, used for remove-session failures. Here 401 is reported as an expired session
     * through a dialog tagged "LoginFailure", and the login-specific codes 423, 425 and 429 fall
     * to the default message.
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 409:
                    MyUtility.multiSessionAlertDialog(LoginSelfRegistration.this, "RemoveSession", LoginSelfRegistration.this, "Error", "Please delete previous session to continue.");
                    break;
                case 401:
                    MyUtility.alertDialog(LoginSelfRegistration.this, "LoginFailure", LoginSelfRegistration.this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!LoginSelfRegistration.this.isFinishing()) {
                        MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if (!LoginSelfRegistration.this.isFinishing()) {
                MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Accepts two reply shapes. One has an integer status: status 1 carries the token and user
     * type inside "response", with versionNo at the top level, and status 0 carries a message. The
     * other has no status and is a flat session object with the token, ttl, feature switches and
     * access points at the top level. isSuccess only records whether a status could be read, not
     * whether the login worked.
     */
    private void handleLoginResponse(String response) {
        try {
            final JSONObject jsonObject = new JSONObject(response);
            boolean isSuccess = false;
            int status = -1;
            try {
                // getInt throws when the key is missing or not numeric, which sends the reply down
                // the flat-session branch below.
                status = jsonObject.getInt("status");
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            if (isSuccess) {
                // Any status other than 1 or 0 matches no case, and nothing further happens here.
                switch (status) {
                    case 1:
                        String versionNo = "";
                        String userTypeText = "";
                        // A missing "response" object throws, and the outer catch shows the
                        // generic error dialog.
                        JSONObject jsonObjectResponse = jsonObject.getJSONObject("response");
                        try {
                            // versionNo and usertype are optional and default to empty strings
                            // when absent.
                            versionNo = jsonObject.getString("versionNo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            userTypeText = jsonObjectResponse.getString("usertype");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The token "id" is required; an empty token stores nothing and skips the
                        // configuration request.
                        String accessToken = jsonObjectResponse.getString("id");
                        if (!accessToken.equals("")) {
                            // With this pattern and Locale.US, a login at 15:07:45 is stored as
                            // "03:07:45 PM", with no date part.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                            String timeStamp = dateFormat.format(new Date(System.currentTimeMillis()));
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "TimeStamp", timeStamp, "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LoginUsername", username, "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LoginPassword", password, "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "ACCESS_TOKEN", accessToken, "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "SERVER_VERSION", versionNo, "TruMe_Access_Point");
                            // appVersion holds the digit extracted in setValues, for example "3".
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "APP_VERSION", appVersion, "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "USERTYPE", userTypeText, "TruMe_Access_Point");

                            // The configuration request only runs once the session values are
                            // saved, since that call relies on the stored login state.
                            if (MyUtility.checkConnection(LoginSelfRegistration.this)) {
                                makeSeverCallToGetConfiguration();
                            } else {
                                MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Internet Error", "No internet connection");
                            }
                        }
                        break;
                    case 0:
                        ProgressDialogUtility.dismiss();
                        MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", jsonObject.getString("message"));
                        break;
                }
            } else {
                // Without a status field the session data comes at the top level
                String accessTokenText = "";

                // Both stay 0 when ttl is absent, so SESSION_EXPIRED_TTL is then saved as "0".
                long milliTimeStamp = 0;
                int ttl = 0;
                try {
                    // This read sits outside any inner try, so a reply without "id" goes straight
                    // to the catch near the end of this branch and shows the generic error.
                    accessTokenText = jsonObject.getString("id");
                    try {
                        ttl = jsonObject.getInt("ttl");
                        // The expiry is the current epoch milliseconds plus the returned ttl as
                        // given. For example, a ttl of 7776000 read at time T stores T + 7776000.
                        milliTimeStamp = System.currentTimeMillis() + ttl;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String versionNo = "";
                    try {
                        versionNo = jsonObject.getString("versionNo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing checkInOut or inOutPass stays 0, which later saves the matching
                    // flag as false.
                    int checkInOut = 0;
                    try {
                        checkInOut = jsonObject.getInt("checkInOut");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int inOutPass = 0;
                    try {
                        inOutPass = jsonObject.getInt("inOutPass");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The comparison ignores case, and a matching loginType sets only its own
                        // flag to true, leaving the other five flags at their earlier values. An
                        // unrecognised value sets all six to false, while a missing key sets only
                        // the attendance flag to false.
                        String loginType = jsonObject.getString("loginType");
                        if (loginType.equalsIgnoreCase("attendance")) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ATTENDANCE_TYPE_USER, true, "TruMe_Access_Point");
                        } else if (loginType.equalsIgnoreCase("employee")) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.EMPLOYEE_TYPE_USER, true, "TruMe_Access_Point");
                        } else if (loginType.equalsIgnoreCase("locker")) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.LOCKER_TYPE_USER, true, "TruMe_Access_Point");
                        } else if (loginType.equalsIgnoreCase("workStation")) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.WORK_STATION_TYPE_USER, true, "TruMe_Access_Point");
                        } else if (loginType.equalsIgnoreCase("accomodation")) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCOMODATION_TYPE_USER, true, "TruMe_Access_Point");
                        } else if (loginType.equalsIgnoreCase("vehicleParking")) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.VEHICLE_PARKING_TYPE_USER, true, "TruMe_Access_Point");
                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.EMPLOYEE_TYPE_USER, false, "TruMe_Access_Point");
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ATTENDANCE_TYPE_USER, false, "TruMe_Access_Point");
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.LOCKER_TYPE_USER, false, "TruMe_Access_Point");
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCOMODATION_TYPE_USER, false, "TruMe_Access_Point");
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.WORK_STATION_TYPE_USER, false, "TruMe_Access_Point");
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.VEHICLE_PARKING_TYPE_USER, false, "TruMe_Access_Point");
                        }
                    } catch (Exception e) {
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ATTENDANCE_TYPE_USER, false, "TruMe_Access_Point");
                    }
                    try {
                        // The visitor, employee and face registration switches share one rule: 1
                        // turns the feature on, any other integer turns it off, and a missing or
                        // non-numeric key turns it on.
                        int intVisitorReg = jsonObject.getInt("visitorReg");
                        if (intVisitorReg == 1) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, false, "TruMe_Access_Point");
                        }
                    } catch (Exception e) {
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.VISITIOR_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                    }
                    try {
                        int intEmployeeReg = jsonObject.getInt("employeeReg");
                        if (intEmployeeReg == 1) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.EMPLOYEE_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.EMPLOYEE_REGISTRATION_FEATURE, false, "TruMe_Access_Point");
                        }
                    } catch (Exception e) {
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.EMPLOYEE_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                    }

                    try {
                        int intFaceReg = jsonObject.getInt("faceReg");
                        if (intFaceReg == 1) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FACE_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FACE_REGISTRATION_FEATURE, false, "TruMe_Access_Point");
                        }
                    } catch (Exception e) {
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FACE_REGISTRATION_FEATURE, true, "TruMe_Access_Point");
                    }

                    try {
                        MyDbHelper myDbHelper = MyDbHelper.getInstance(LoginSelfRegistration.this);
                        // A missing accessPoints key throws here, before the KEY_EXIST flag is
                        // set, and the catch records it as absent.
                        JSONArray jsonArray = jsonObject.getJSONArray("accessPoints");

                        // Records that the reply carried an access-point list, even an empty one.
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCESS_POINT_KEY_EXIST, true, "TruMe_Access_Point");

                        // An empty list clears ACCESS_LEVEL_FEATURE but leaves the stored
                        // access-level rows as they are, since the delete below only runs for a
                        // non-empty list.
                        if (jsonArray.length() > 0) {

                            Gson gson = new Gson();
                            String jsonResponse = String.valueOf(jsonArray);
                            // Gson maps the JSON array straight onto the model array; it is copied
                            // into an ArrayList before the loop reads it.
                            List<AccessPointModel.Response> accessPointsList = Arrays.asList(gson.fromJson(jsonResponse, AccessPointModel.Response[].class));
                            List<AccessPointModel.Response> tempAPList = new ArrayList<>(accessPointsList);

                            int size = tempAPList.size();
                            // Existing rows are deleted before insert so the table holds only this
                            // reply's access points. An exception part way through the loop leaves
                            // it partly filled and lands in the catch.
                            myDbHelper.deleteAccessLevelValues();
                            for (int i = 0; i < size; i++) {
                                AccessPointModel.Response storedData = tempAPList.get(i);
                                List<String> tempList = storedData.getAccess();
                                String result = "";
                                if (tempList != null) {
                                    // The access names are joined with ", ", so ["Gate", "Lift"]
                                    // is stored as "Gate, Lift", and a null list is stored as an
                                    // empty string.
                                    result = TextUtils.join(", ", tempList);
                                }
                                // Arguments are passed by position, so their order must match the
                                // parameter order of addingAccessLevelInDB.
                                myDbHelper.addingAccessLevelInDB(storedData.getAccessNo(), storedData.getName(), storedData.getAgcId(), storedData.getBeaconMajorId(), storedData.getBeaconMinorId(), storedData.getAgcMode(), storedData.getStatus(), storedData.getSerialNo(), storedData.getEntryType(), storedData.getIsConference(), storedData.getSubLocId(), storedData.getVehicleType(), storedData.getType(), storedData.getAppQrOnly(), result, storedData.getIsCovid(), storedData.getDynamicCoord());
                            }

                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCESS_LEVEL_FEATURE, true, "TruMe_Access_Point");

                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCESS_LEVEL_FEATURE, false, "TruMe_Access_Point");
                        }
                    } catch (Exception e) {
                        // On failure the key is marked absent but ACCESS_LEVEL_FEATURE is set to
                        // true.
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCESS_POINT_KEY_EXIST, false, "TruMe_Access_Point");
                        PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.ACCESS_LEVEL_FEATURE, true, "TruMe_Access_Point");
                        e.printStackTrace();
                    }

                    // Credentials, session values and the configuration request all depend on a
                    // non-empty token; without one, the feature flags above stay saved but nothing
                    // else happens.
                    if (!accessTokenText.equals("")) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                        String timeStamp = dateFormat.format(new Date(System.currentTimeMillis()));
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "TimeStamp", timeStamp, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LoginUsername", username, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LoginPassword", password, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "ACCESS_TOKEN", accessTokenText, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "SERVER_VERSION", versionNo, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "APP_VERSION", appVersion, "TruMe_Access_Point");
                        // The expiry computed above is stored as decimal text in milliseconds.
                        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, ConstantValues.SESSION_EXPIRED_TTL, String.valueOf(milliTimeStamp), "TruMe_Access_Point");

                        // Any non-zero value counts as enabled for both checkInOut and inOutPass.
                        if (checkInOut == 0) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.CHECKINOUT, false, "TruMe_Access_Point");
                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.CHECKINOUT, true, "TruMe_Access_Point");
                        }

                        if (inOutPass == 0) {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.INOUTPASS, false, "TruMe_Access_Point");
                        } else {
                            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.INOUTPASS, true, "TruMe_Access_Point");
                        }

                        if (MyUtility.checkConnection(LoginSelfRegistration.this)) {
                            makeSeverCallToGetConfiguration();
                        } else {
                            MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Internet Error", "No internet connection");
                        }
                    }
                } catch (JSONException e) {
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Something went wrong. Please try later.");
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Something went wrong. Please try later.");
            e.printStackTrace();
        }
    }


    /**
     * Sends an empty body, so the configuration call relies on the session stored just before; the
     * reply is tagged GET_CONFIG_RESPONSE.
     */
    private void makeSeverCallToGetConfiguration() {
        ServerCall serverCall = new ServerCall();
        String url = "/api/AppConfigs/getConfig";
        JSONObject jsonObject = new JSONObject();
        serverCall.makeServerCall(LoginSelfRegistration.this, "GET_CONFIG_RESPONSE", jsonObject, url);
    }

    /**
     * Dispatches ServerCall results for the configuration, remove-session and logo requests; other
     * tags are ignored, and nothing runs while finishing.
     */
    @Override
    public void serverCallResponse(String response, String requestType) {
        if (!LoginSelfRegistration.this.isFinishing()) {
            switch (requestType) {
                case "GET_CONFIG_RESPONSE":
                    handleGetConfigResponse(response);
                    break;
                case "REMOVE_SESSION":
                    handleRemoveSessionResponse(response);
                    break;
                case "GET_COMPANY_LOGO":
                    handleGetLogoResponse(response);
                    break;
            }
        }
    }

    /**
     * On status 1 the returned image text is cached in the database and turned into the displayed
     * bitmap. Otherwise the error code and message are shown, and a malformed reply is only
     * logged, after the dialog has already been dismissed.
     */
    private void handleGetLogoResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 1) {
                String encodedImage = jsonObject.getString("response");
                MyDbHelper myDbHelper = MyDbHelper.getInstance(LoginSelfRegistration.this);
                myDbHelper.addComapanyImage(encodedImage);
                locLogo.setImageBitmap(MyUtility.stringToBitmap(encodedImage));
            } else {
                JSONObject jsonObjectError = jsonObject.getJSONObject("error");
                int statusCode = jsonObjectError.getInt("code");
                String message = jsonObject.getString("message");
                MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + statusCode, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a status of 1 with an inner status of "Ok", in any case, retries the login. The retry
     * re-runs validation and re-reads the field text, so edits made while the dialog was open are
     * used.
     */
    private void handleRemoveSessionResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 1) {
                JSONObject jsonObjectResponse = jsonObject.getJSONObject("response");
                String status = jsonObjectResponse.getString("status");
                if (status.equalsIgnoreCase("Ok")) {
                    if (validationForLogin()) {
                        makeServerCallForLogin();
                    }
                }
            } else {
                JSONObject jsonObjectError = jsonObject.getJSONObject("error");
                int statusCode = jsonObjectError.getInt("code");
                String message = jsonObject.getString("message");
                MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error " + statusCode, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A configuration failure shows a generic dialog, remove-session failures go through the
     * status mapping, and a logo failure only dismisses the dialog, keeping whatever image is
     * already shown.
     */
    @Override
    public void serverCallError(VolleyError error, String requestType) {
        if (!LoginSelfRegistration.this.isFinishing()) {
            switch (requestType) {
                case "GET_CONFIG_RESPONSE":
                    handleGetConfigError();
                    break;
                case "REMOVE_SESSION":
                    handleServerResponseError(error);
                    break;
                case "GET_COMPANY_LOGO":
                    ProgressDialogUtility.dismiss();
                    break;
            }
        }
    }

    /**
     * Dismisses the login-time progress dialog, then reads each setting in its own try block, so a
     * missing field only skips that one setting. If the reply is not JSON, jsonObject stays null
     * and each later read throws into its catch. The final block still marks registration complete
     * and opens the PIN screen, unless isSuspended is 1.
     */
    private void handleGetConfigResponse(String response) {
        ProgressDialogUtility.dismiss();
        JSONObject jsonObject = null;
        String locationId = "";
        boolean otpRequired = false;
        boolean otpService = false;
        try {
            jsonObject = new JSONObject(response);
            // otpReq is read before otpService; if otpService is missing, otpRequired keeps its
            // value, otpService stays false and passConfig is skipped because both sit in the same
            // try block.
            otpRequired = jsonObject.getBoolean("otpReq");
            otpService = jsonObject.getBoolean("otpService");

            // An empty or missing passConfig is saved as "0".
            String isoCode = "0";
            try {
                isoCode = jsonObject.getString("passConfig");
                if (isoCode.equals("")) {
                    isoCode = "0";
                }
                PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "PassType", isoCode, "TruMe_Access_Point");
            } catch (Exception e) {
                PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "PassType", isoCode, "TruMe_Access_Point");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // logAccess is compared as text: only "1" enables it, and "0", any other value or a
            // missing key disables it. It is written to My_Shared_Preference, not the access-point
            // file.
            String logAccess = jsonObject.getString("logAccess");
            if (logAccess.equals("1")) {
                PreferenceUtility.setBooleanValue(this, "AutoLogAccess", true, "My_Shared_Preference");
            } else if (logAccess.equals("0")) {
                PreferenceUtility.setBooleanValue(this, "AutoLogAccess", false, "My_Shared_Preference");
            } else {
                PreferenceUtility.setBooleanValue(this, "AutoLogAccess", false, "My_Shared_Preference");
            }
        } catch (Exception e) {
            PreferenceUtility.setBooleanValue(this, "AutoLogAccess", false, "My_Shared_Preference");
            e.printStackTrace();
        }

        try {
            // useFrs is left unchanged when the key is missing.
            boolean useFrs = jsonObject.getBoolean("useFrs");
            PreferenceUtility.setBooleanValue(this, ConstantValues.USE_FRS, useFrs, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int eventDuration = jsonObject.getInt("eventDuration");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, ConstantValues.EVENT_DURATION, String.valueOf(eventDuration), "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The country code and sub-directory share one try block, so a missing
            // defCountryIsoCode also skips saving subDir.
            String isoCode = jsonObject.getString("defCountryIsoCode");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "DefaultIsoCode", isoCode, "My_Shared_Preference");
            String subDirText = jsonObject.getString("subDir");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "SUB_DIRECTORY", subDirText, "My_Shared_Preference");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // locationId is kept for the final block; if locationIp is missing, locationId is
            // already set but no IP is saved.
            locationId = jsonObject.getString("locationId");
            String locationIp = jsonObject.getString("locationIp");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "GetConfigLocationIp", locationIp, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String orgNameText = jsonObject.getString("orgName");
            String locNameText = jsonObject.getString("locAddress");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "OrgName", orgNameText, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LocAddress", locNameText, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // OVERRIDE_HOST is set to true only when the reply carries locType.
            String locType = jsonObject.getString("locType");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LocType", locType, "TruMe_Access_Point");
            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, "OVERRIDE_HOST", true, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Tracking duration and the tracking switch use putKeyValue without a file name and
            // are saved as text, defaulting to "0" when missing.
            PreferenceUtility.putKeyValue(LoginSelfRegistration.this, "LocTrackingDuration", String.valueOf(jsonObject.getInt("locTrackingDuration")));
        } catch (Exception e) {
            PreferenceUtility.putKeyValue(LoginSelfRegistration.this, "LocTrackingDuration", String.valueOf(0));
            e.printStackTrace();
        }

        try {
            PreferenceUtility.putKeyValue(LoginSelfRegistration.this, "LocationTracking", String.valueOf(jsonObject.getInt("locationTracking")));
        } catch (Exception e) {
            PreferenceUtility.putKeyValue(LoginSelfRegistration.this, "LocationTracking", String.valueOf(0));
            e.printStackTrace();
        }

        try {
            // A missing or non-numeric geoRange is saved as "0".
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "GEO_RANGE", String.valueOf(jsonObject.getInt("geoRange")), "TruMe_Access_Point");
        } catch (Exception e) {
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "GEO_RANGE", String.valueOf(0), "TruMe_Access_Point");
            e.printStackTrace();
        }

        try {
            String locType = jsonObject.getString("locType");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LocType", locType, "TruMe_Access_Point");
            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, "OVERRIDE_HOST", true, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A suspended location opens the suspended screen and returns before
            // LoginSelfRegistration is written, so the next launch shows this login again.
            int isSuspended = jsonObject.getInt("isSuspended");
            if (isSuspended == 1) {
                startActivity(new Intent(LoginSelfRegistration.this, LocationSuspendedActivity.class));
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Coordinates are saved as text exactly as returned, and both are skipped if either is
            // missing.
            String latValues = jsonObject.getString("latitude");
            String lngValues = jsonObject.getString("longitude");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LocLatitude", latValues, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LocLongitude", lngValues, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The profile types are saved as JSON text only when the array is non-empty; an empty
            // array keeps any earlier value.
            JSONArray profileArray = jsonObject.getJSONArray("profileTypeArray");
            if (profileArray.length() > 0) {
                PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "ProfileType", profileArray.toString(), "TruMe_Access_Point");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // covid19 set to 1 turns the form on, and any other value or a missing key turns it off.
        int checkCovid = 0;
        try {
            checkCovid = jsonObject.getInt("covid19");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (checkCovid == 1) {
            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FILL_COVID19_FORM, true, "TruMe_Access_Point");
        } else {
            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FILL_COVID19_FORM, false, "TruMe_Access_Point");
        }

        int checkValue = 0;
        try {
            checkValue = jsonObject.getInt("faceLiveliness");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For faceLiveliness, any non-zero value enables the check, and a missing key counts as 0.
        if (checkValue == 0) {
            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FACE_LIVELINESS_LOCATION, false, "TruMe_Access_Point");
        } else {
            PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, ConstantValues.FACE_LIVELINESS_LOCATION, true, "TruMe_Access_Point");
        }

        int checkMobileValue = 0;
        try {
            checkMobileValue = jsonObject.getInt("mobNoCheckin");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mobNoCheckin is saved as text whatever its value, "0" when missing.
        PreferenceUtility.setPrefValue(LoginSelfRegistration.this, ConstantValues.CHECKIN_WITH_MOBILE, String.valueOf(checkMobileValue), "TruMe_Access_Point");

        try {
            // An empty locationId, from a missing key, keeps the LOCATION_ID already stored.
            if (!locationId.isEmpty())
                PreferenceUtility.setPrefValue(this, "LOCATION_ID", locationId, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(this, "LastLogin", String.valueOf(System.currentTimeMillis()), "TruMe_Access_Point");
            // This is the marker onCreate checks, so from now on launches skip straight to the PIN
            // or kiosk-type screen.
            PreferenceUtility.setPrefValue(LoginSelfRegistration.this, "LoginSelfRegistration", "YES", "TruMe_Access_Point");
            // GenerateOTP is true only when both otpReq and otpService are true; both branches
            // open the PIN screen.
            if (otpRequired && otpService) {
                PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, "GenerateOTP", true, "TruMe_Access_Point");
                startActivity(new Intent(LoginSelfRegistration.this, SetPinActivity.class));
                finish();
            } else {
                PreferenceUtility.setBooleanValue(LoginSelfRegistration.this, "GenerateOTP", false, "TruMe_Access_Point");
                startActivity(new Intent(LoginSelfRegistration.this, SetPinActivity.class));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only dismisses the progress dialog and reports the failure; registration is not marked
     * complete, so the user can log in again.
     */
    private void handleGetConfigError() {
        ProgressDialogUtility.dismiss();
        MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Something went wrong while fetching configuration.");

    }

    /**
     * Checks connectivity, username and password in that order and stops at the first failure with
     * a dialog. The field checks use untrimmed text, so input made only of spaces passes here and
     * is sent empty after trimming.
     */
    public boolean validationForLogin() {

        if (!MyUtility.checkConnection(LoginSelfRegistration.this)) {
            MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Please check Internet Connection.");
            return false;
        }
        if (TextUtils.isEmpty(mUsername.getText().toString())) {
            MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Please enter username");
            return false;
        }
        if (TextUtils.isEmpty(mPassword.getText().toString())) {
            MyUtility.alertDialogForAgcId(LoginSelfRegistration.this, "Error", "Please enter password");
            return false;
        }
        return true;
    }


    /**
     * Answer from the multi-session dialog opened on a 409. Confirming sends remove-session with
     * the username and password captured in the last login request, and its reply goes to
     * handleRemoveSessionResponse. Cancelling, or any other tag, does nothing.
     */
    @Override
    public void alertReceiveListener(String REQUEST_TYPE, boolean cancel) {
        switch (REQUEST_TYPE) {
            case "RemoveSession":
                if (!cancel) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("username", username);
                        jsonObject.put("password", password);
                        jsonObject.put("src", "kiosk");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ProgressDialogUtility.show(LoginSelfRegistration.this, "Please wait..");
                    ServerCall serverCall = new ServerCall();
                    String url = "/api/MobicoOrgUsers/removeSession";
                    serverCall.makeServerCall(LoginSelfRegistration.this, "REMOVE_SESSION", jsonObject, url);
                }
                break;
        }
    }

    @Override
    public void alertReceiveListener(String REQUEST_TYPE) {

    }

    /**
     * Public with a View parameter so the layout can bind it; opens the terms page through an
     * ACTION_VIEW intent in whatever app handles web links.
     */
    public void onClickTermsAndCondition(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/terms-and-conditions/")));
    }

    /**
     * Opens the privacy policy in the same way, through an ACTION_VIEW intent.
     */
    public void onClickPrivacyPolicy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/data-protection-and-privacy-policy/")));
    }
}
