/*
 * Collects a mobile number and country for self-registration, asks the server to send a one-time
 * code, and on success opens VerifyOtpActivity with the returned request id. Typing the tenth
 * digit or tapping Next runs the same path: connectivity check, phone validation, then the
 * GENERATE_OTP server call whose reply comes back through serverCallResponse or serverCallError. A
 * 401 on that call triggers a login with stored credentials that refreshes the access token and
 * timestamp in the "TruMe_Access_Point" preferences. While the screen is active, a repeating
 * handler task re-logs in when that timestamp drifts too far from the current time. Dialog results
 * come back by tag through alertReceiveListener.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Activity.ScanQrCodeActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.rilixtech.CountryCodePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateOtpActivity extends AppCompatActivity
        implements View.OnClickListener,
                    MyUtility.AlertDialogListener,
                    VolleyRequestUtility.VolleyRequestListener,
                    ServerCall.ServerCallListener {

    private CountryCodePicker countryCodePicker;
    private EditText mNumber;
    /**
     * Besides Next, the buttons lead to other entry modes; the Self Registration button only shows
     * a notice because this screen already serves that mode.
     */
    private Button done,scanQR,selfRegistration,accessPoint;
    private TextView fullMode;
    /**
     * Both are set during an OTP request: mobNumber in generateOTP, requestId from a successful
     * reply, and both are forwarded to VerifyOtpActivity.
     */
    private String requestId,mobNumber;
    /**
     * Holds the mode-switch buttons; onResume hides it only when the FullMode preference exists
     * and is true.
     */
    private RelativeLayout buttonLayout;
    private Toolbar toolbar;
    /**
     * Main-thread handler for the login-freshness task; onDestroy removes every callback posted to
     * it.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so the task can post itself again after each run.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_generate_otp);
        // Views and listeners are wired before the redirect checks, so they exist even when this
        // activity finishes at once.
        initView();
        initListener();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // containkey takes the key before the preference file name, while getBooleanValues takes
        // the file name first. Without a stored self-registration login the user is sent to
        // LoginSelfRegistration, and the early return skips the later checks.
        if (!PreferenceUtility.containkey(this, "LoginSelfRegistration", "TruMe_Access_Point")){
            startActivity(new Intent(this, LoginSelfRegistration.class));
            finish();
            return;
        }

        // The ScanQr and AccessPoint flags are checked one after the other with no return between
        // them.
        if (PreferenceUtility.containkey(this,"OpenScanQrActivity","TruMe_Access_Point") &&
                PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point","OpenScanQrActivity")){
            startActivity(new Intent(this, ScanQrCodeActivity.class));
            finish();
        }

        if (PreferenceUtility.containkey(this,"OpenAccessPointActivity","TruMe_Access_Point") &&
                PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point","OpenAccessPointActivity"))
        {
            startActivity(new Intent(this, LoginAccessPoint.class).putExtra("ActivityToOpen","AccessPoint"));
            finish();
        }
        // Cached user data from an earlier session is dropped every time this screen is created.
        PreferenceUtility.removeKey(this,"GET_USER_DATA","TruMe_Access_Point");
    }

    private void initView() {
        countryCodePicker = findViewById(R.id.et_country_code);
        mNumber = findViewById(R.id.et_mobile_number);
        done = findViewById(R.id.btn_g_otp_next);
        fullMode = findViewById(R.id.tv_full_mode_gotp);
        scanQR = findViewById(R.id.btn_scan_qr_gotp);
        selfRegistration = findViewById(R.id.btn_self_registration_gotp);
        accessPoint = findViewById(R.id.btn_access_point_gotp);
        buttonLayout = findViewById(R.id.rl_button_layout_otp);
        toolbar = (Toolbar)findViewById(R.id.toolbar_gotp);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Auto-submits: any change that leaves exactly 10 characters in the field starts an OTP
        // request, so typing the tenth digit submits without tapping Next.
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mNumber.getText().toString().length() == 10)
                {
                    if(MyUtility.checkConnection(GenerateOtpActivity.this))
                        generateOTP();
                    else
                        MyUtility.alertDialogForAgcId(GenerateOtpActivity.this, "Internet Error", "No internet connection");
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears user data held over from an earlier registration attempt each time the screen
        // comes to the front.
        PreferenceUtility.clearPreferences(this,"CREATE_USER_INFO");
        MyUtility.setImageData(null);

        // If FullMode exists but is false, the layout keeps its current visibility; only a missing
        // key forces it visible.
        if (PreferenceUtility.containkey(this,"FullMode","TruMe_Access_Point")){
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "FullMode"))
                buttonLayout.setVisibility(View.GONE);
        }else{
            buttonLayout.setVisibility(View.VISIBLE);
        }
        try {
            // Starts the periodic login-freshness task. onResume runs on every return to this
            // screen, and the task is posted each time.
            validationForLogin();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs last, so any version prompt appears after the other resume steps.
        clearAllAppData();
    }


    private void clearAllAppData() {
        try {
            // substring(4, 5) takes one character of "ver 3.0.4", the "3", so appVersion is 3.
            // Only that single digit is compared.
            int appVersion = Integer.parseInt("ver 3.0.4".substring(4, 5));
            // If APP_VERSION is missing or not a number, the parse throws, the catch logs it, and
            // no prompt is shown.
            int appVersionDb = Integer.parseInt(PreferenceUtility.getValues(this, "TruMe_Access_Point", "APP_VERSION"));
            if (appVersion>appVersionDb)
            {
                // With a stored value of 2, 3 > 2 shows this dialog. Its CLEAR_DATA tag is handled
                // in alertReceiveListener, which wipes stored data.
                MyUtility.alertDialog(this,"CLEAR_DATA",this,"Test","Please login again");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initListener() {
        done.setOnClickListener(this);
        fullMode.setOnClickListener(this);
        scanQR.setOnClickListener(this);
        selfRegistration.setOnClickListener(this);
        accessPoint.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_g_otp_next:
                onClickNext();
                break;
            case R.id.tv_full_mode_gotp:
                onClickFullMode();
                break;
            case R.id.btn_scan_qr_gotp:
                onClickScanQR();
                break;
            case R.id.btn_self_registration_gotp:
                MyUtility.alertDialogForAgcId(this,"","You are already on Self Registration");
                break;
            case R.id.btn_access_point_gotp:
                onClickAccessPoint();
                break;
        }
    }

    private void onClickScanQR() {
        // FLAG_ACTIVITY_CLEAR_TOP with the "ActivityToOpen" extra tells LoginAccessPoint which
        // flow to open. onClickAccessPoint uses the same pattern with a different extra value.
        startActivity(new Intent(this, LoginAccessPoint.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("ActivityToOpen","ScanQR"));
    }

    private void onClickNext() {
        if(MyUtility.checkConnection(this))
            generateOTP();
        else
            MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
    }

    private void onClickFullMode() {
        // Passes the link's visible text as "ActivityName" together with a FullMode flag, so
        // EnterPinActivity can ask for a PIN before switching modes.
        startActivity(new Intent(this, EnterPinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("ActivityName",fullMode.getText().toString()).putExtra("FullMode", true));
    }

    private void onClickAccessPoint() {
        startActivity(new Intent(this, LoginAccessPoint.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("ActivityToOpen","AccessPoint"));
    }


    private void generateOTP(){
        // The keyboard is hidden first so any error dialog is not covered.
        MyUtility.hideKeyboard(this);
        mobNumber = mNumber.getText().toString();
        if (mobNumber.equals("")){
            MyUtility.alertDialogForAgcId(this,"Error","Please enter mobile number.");
        } else {
            // Validation uses the picker's country name code, while the request built later uses
            // the dialling code.
            Phonenumber.PhoneNumber phoneNumber = getValidPhone(mobNumber,countryCodePicker.getSelectedCountryNameCode());
            if (phoneNumber == null){
                 MyUtility.alertDialogForAgcId(this,"Error","Please enter a valid number.");
            }
            else {
                // mobNumber, already saved above, is read again by the request builder and the
                // response handler.
                makeSeverCallToGenerateOTP();
            }
        }
    }

    private void makeSeverCallToGenerateOTP(){
        // The progress dialog opened here is dismissed by whichever handler receives the reply.
        ProgressDialogUtility.show(this,"Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            // The server number is plain string concatenation: dialling code 44 and number
            // 7700900123 give "447700900123".
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode()+ mobNumber);
            // If building the JSON fails, the error is only logged and the request is still sent
            // with whatever fields were added.
            jsonObject.put("locationId", PreferenceUtility.getValues(this,"TruMe_Access_Point","LOCATION_ID"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        // The reply is routed back by the "GENERATE_OTP" tag through serverCallResponse or
        // serverCallError.
        serverCall.makeServerCall(this,"GENERATE_OTP",jsonObject,"/api/AppUsers/genOtp");
    }

    @Override
    public void serverCallResponse(String response, String serverCallTag) {
        switch (serverCallTag){
            case "GENERATE_OTP":
                handleGenerateOTPResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError serverCallError, String serverCallTag) {
        switch (serverCallTag){
            case "GENERATE_OTP":
                handleGenerateOtpError(serverCallError);
                break;
        }
    }

    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            // Status 0 shows the server's "error" text. Status 1 continues to navigation. Any
            // other status does nothing beyond closing the progress dialog.
            int status = jsonObject.getInt("status");
            switch (status){
                case 0:
                    MyUtility.alertDialogForAgcId(this,"Error",jsonObject.getString("error"));
                    break;

                case 1:
                    requestId = jsonObject.getJSONObject("response").getString("requestId");
                    // Stays 0 when "versionNo" is absent, so no stored version can be lower and no
                    // update prompt appears.
                    int serverVersion = 0;
                    try {
                        serverVersion = jsonObject.getInt("versionNo");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // If SERVER_VERSION is missing or not a number, the catch below logs it
                        // and the flow goes on to VerifyOtpActivity.
                        int presentVersion = Integer.parseInt(PreferenceUtility.getValues(this,"TruMe_Access_Point","SERVER_VERSION"));
                        if (presentVersion<serverVersion){
                            MyUtility.alertDialog(this,"OPEN_PLAY_STORE",this,"New update available","Update App");
                            // This break leaves the switch, so when an update is offered the user
                            // stays here and no verification screen opens.
                            break;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // VerifyOtpActivity receives the full number, the bare number and the dialling
                    // code separately. This screen then finishes, so VerifyOtpActivity replaces
                    // it.
                    startActivity(new Intent(this, VerifyOtpActivity.class).putExtra("requestId",requestId).
                            putExtra("mobileNo", countryCodePicker.getSelectedCountryCode()+mobNumber)
                            .putExtra("mobNoOnly", mobNumber)
                            .putExtra("countryCode", countryCodePicker.getSelectedCountryCode()));
                    finish();
                    break;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void handleGenerateOtpError(VolleyError serverCallError) {
        ProgressDialogUtility.dismiss();
        NetworkResponse errorResponse = serverCallError.networkResponse;
        // An error with no response body, such as a timeout or no connection, is treated as the
        // server not responding.
        if (errorResponse != null && errorResponse.data != null) {
            switch (errorResponse.statusCode) {
                case 401:
                    // A 401 only refreshes the stored access token. The OTP request is not resent
                    // here, so the user has to submit again.
                    makeServerCallForLogin();
                    break;

                default:
                    MyUtility.alertDialogForAgcId(this,"Error","Something went wrong. Please try again later.");
                    break;
            }
        }else {
            // Skipped while the activity is finishing, so no dialog is shown for a window that is
            // closing.
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this,"Error","Server is not responding");
        }
    }

    private void makeServerCallForLogin()
    {
        ProgressDialogUtility.show(this,"Please wait..");
        //Check Login Id and password in preference
        String url = PreferenceUtility.getValues(this,"TruMe_Access_Point","locationURL") + "/api/MobicoOrgUsers/login";
        String username = PreferenceUtility.getValues(this,"TruMe_Access_Point","LoginUsername");
        String password = PreferenceUtility.getValues(this,"TruMe_Access_Point","LoginPassword");

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("username",username);
            jsonObject.put("password",password);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
        volleyRequestUtility.volleyRequest(this, Request.Method.POST,url,jsonObject,"LoginFromGenerateOTP");
    }

    @Override
    public void volleyRequestResponse(JSONObject response, String volleyRequestTag) {
        switch (volleyRequestTag){
            case "LoginFromGenerateOTP":
                // This is the only tag handled; any other tag is ignored.
                handleLoginResponse(response.toString());
        }
    }

    @Override
    public void volleyRequestError(VolleyError volleyRequestError, String volleyRequestTag) {
        // Any failure of the login request, including the one from the periodic check, ends with
        // this single message.
        ProgressDialogUtility.dismiss();
        MyUtility.alertDialogForAgcId(this,"Error","Server is not responding. Please contact admin.");
    }

    private void handleLoginResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            String currentTime = MyUtility.getCurrentTime();
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when "id" is absent. The catch below then leaves the stored token
            // and timestamp unchanged.
            String accessToken = jsonObject.getString("id");
            if (!accessToken.equals("")){
                PreferenceUtility.setPrefValue(this,"ACCESS_TOKEN",accessToken,"TruMe_Access_Point");
                // This timestamp is what the periodic task in validationForLogin compares against
                // the current time.
                PreferenceUtility.setPrefValue(this,"TimeStamp", currentTime, "TruMe_Access_Point");
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the store listing for this app after the user accepts the update dialog. If no
     * activity can handle the intent, the failure is only logged.
     */
    private void appPlayStoreLink()
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.dorvetec.mobile.android.truMePod")));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.dorvetec.mobile.android.truMePod")));
            } catch (ActivityNotFoundException ex) {
                Log.d("playstore", ex.toString());
            }
            Log.d("playstore", e.toString());
        }
    }

    private void validationForLogin(){
        // The first run starts after 1 ms, then the task re-posts itself every 5 minutes (5 ×
        // 60000 = 300000 ms) until onDestroy removes it.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                String timeStamp = PreferenceUtility.getValues(GenerateOtpActivity.this, "TruMe_Access_Point", "TimeStamp");
                // An empty timestamp means no token refresh has been recorded yet, and that run
                // ends. Because this return comes before the re-post, the cycle also stops until
                // the next onResume.
                if (timeStamp.equals("")){
                    return;
                }
                // Only the time of day is parsed, so both values fall on the same default date and
                // the gap can be negative.
                String format = "hh:mm:ss aa";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                String ct = (sdf.format(new Date(System.currentTimeMillis())));
                Date d1 = null ,d2 = null;
                try {
                    d1 = sdf.parse(timeStamp);
                    d2 = sdf.parse(ct);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // difference in seconds, then total minutes (hours folded in)
                long difference = (d2.getTime() - d1.getTime()) / 1000L;
                // For a 3700 s gap, hours = 3700 / 3600 = 1 and min = 100 / 60 + 60 = 61. For an
                // 1800 s gap, min = 30.
                long hours = difference % 86400L / 3600L;
                long min = difference % 3600L / 60L + hours * 60L;
                // Java % keeps the sign, so a stamp later in the day than now gives a negative
                // minute count. Either way, a gap of more than 24 minutes triggers a fresh login.
                if (min>24||min< -24){
                    makeServerCallForLogin();
                }
                handler.postDelayed(runnable, 5 * 60000);
            }
        }, 1);
    }

    @Override
    public void alertReceiveListener(String alertTag) {
        switch (alertTag){
            case "OPEN_PLAY_STORE":
                appPlayStoreLink();
                break;

            case "CLEAR_DATA":
                // Three preference files are cleared before the system call that wipes all of this
                // app's user data.
                PreferenceUtility.clearPreferences(this,"TruMe_Access_Point");
                PreferenceUtility.clearPreferences(this,"CREATE_USER_INFO");
                PreferenceUtility.clearPreferences(this,"My_Shared_Preference");
                ((ActivityManager)Objects.requireNonNull(getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
                break;

            case "LoginFailure":
                // Removing this key makes onCreate redirect to LoginSelfRegistration the next time
                // this screen is created.
                PreferenceUtility.removeKey(this,"LoginSelfRegistration",    "TruMe_Access_Point");
                startActivity(new Intent(this,LoginSelfRegistration.class));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {

    }

    private Phonenumber.PhoneNumber getValidPhone(String phone,String countryCode){
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        // A null result means the number is invalid for the chosen country, and generateOTP
        // reports it to the user.
        return phoneNumberUtility.getValidPhoneNumber(phone,countryCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, which stops the periodic login task whose
        // handler outlives this activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trume_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_logout:
                // Logout goes through EnterPinActivity with a "Logout" flag. This activity is not
                // finished here.
                startActivity(new Intent(this,EnterPinActivity.class).putExtra("Logout",true));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
