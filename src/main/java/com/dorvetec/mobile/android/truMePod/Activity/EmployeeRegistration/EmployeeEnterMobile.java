/*
 * Runs the kiosk screen where an employee types a mobile number to start registration by one-time
 * code. Digits come from the custom keypad into the number field; a text watcher submits an Indian
 * (91) number as soon as it reaches ten digits, and the keypad's Next key submits a number for any
 * country after validation. Submission shows a cancellable progress dialog, posts the number
 * through ServerCall, and on a status 1 reply opens EmployeeVerifyOTP with the request id and
 * finishes. A 401 reply triggers a kiosk re-login whose token is saved to preferences. A network
 * receiver, registered in onResume and unregistered in onPause, drives an online/offline banner.
 */
package com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmailGenerateOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HomeCheckInOutActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.JavaClasses.SyncClass;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.dorvetec.mobile.android.truMePod.receiver.NetworkStateChangeReceiver;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.rilixtech.CountryCodePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for ServerCall, VolleyRequestUtility, MyUtility alert dialogs, the custom
 * keypad and the network receiver, so every asynchronous result returns to one of the callbacks
 * below on this instance.
 */
public class EmployeeEnterMobile extends BaseActivity implements View.OnClickListener, VolleyRequestUtility.VolleyRequestListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener, MyCustomKeyboard.KeyboardInterationListener, NetworkStateChangeReceiver.NetworkChangeCallback, MyCustomKeyboard.KeyboardInteractionListener {

    private CountryCodePicker countryCodePicker;
    private EditText enterMobile;
    /**
     * Latest text of the number field, refreshed by the text watcher and by onClickNext; it holds
     * only the local part, without the dialling code.
     */
    private String mobNumber;
    private RelativeLayout buttonLayout;
    /**
     * Request id from a successful generate-OTP reply, forwarded to EmployeeVerifyOTP.
     */
    private String requestId;
    private Runnable runnable;
    private TextView networkState;
    private NetworkStateChangeReceiver networkStateChangeReceiver;
    private List<GetUserModel> getUserModelList;
    private List<SubLocationModel> subLocationList=new ArrayList<>();
    private boolean isGlobal, isCheckIn;
    private LinearLayout poweredByLayout;
    private ImageView locLogo;
    private Handler handler = new Handler();
    /**
     * Read from preferences in onCreate.
     */
    private boolean isGenerateOtp=false;
    /**
     * Set true when an OTP request is sent and false when the user presses Cancel on the progress
     * dialog; replies and errors for GENERATE_OTP are dropped while it is false, so a cancelled
     * request cannot open the next screen.
     */
    private boolean isTransactionActive = false;
    private Handler networkHandler = new Handler();
    /**
     * Starts true so that the first connected broadcast shows no banner; it turns false only after
     * a disconnect, which lets the next connected event show "Back Online".
     */
    private boolean isInternetConnected = true;
    private Toolbar toolbar;
    private TextView versionNo, versionNo1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, screen kept on and the system keyboard held hidden suit an unattended kiosk
        // where input comes only from the on-screen keypad.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_employee_enter_mobile);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Check Generate OTP
        isGenerateOtp = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "GenerateOTP");
        // initView must run first because every later setup call dereferences the views it looks
        // up.
        initView();
        initListener();
        setEdittextListener();
        setToolbar();
        setLocLogo();
        setDefaultCountryCode();

        //Sqlite database object creation
        MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
        // Opening a readable database and closing it again makes the helper create or upgrade the
        // schema up front.
        myDbHelper.getReadableDatabase();
        myDbHelper.close();

        // Uses the application context so the sync work is not bound to this activity's context.
        SyncClass syncClass = new SyncClass(getApplicationContext());
        syncClass.getLocOffice();//Get the Address list

        //Remove stored GetUser data
        PreferenceUtility.removeKey(this, "GET_USER_DATA", "TruMe_Access_Point");
        //Assign Custom keyboard
        makeCustomKeyBoard();

        //Network State change
        networkStateChangeReceiver = new NetworkStateChangeReceiver(this);
    }

    /**
     * Runs on every return to this screen and wipes any partly entered registration data, the
     * CREATE_USER_INFO preferences and the image, document and employee values held in MyUtility,
     * so each employee starts from an empty state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PreferenceUtility.clearPreferences(this, "CREATE_USER_INFO");
        MyUtility.setImageData(null);
        MyUtility.setDocBase64(null);
        MyUtility.setDocumentImageData(null);
        MyUtility.setUserImageBase64(null);
        MyUtility.setEmployeeObject(null);

        //SET VERSION NO.
        setVersionNo();

        //Hide soft keyboard from the main View
        MyUtility.hideKeyboard(this);

        //register here onResume()
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause, so the receiver is attached only while the
        // screen is in the foreground and each register has a matching unregister.
        this.registerReceiver(networkStateChangeReceiver, intentFilter);
    }

    /**
     * Takes characters 4 to 8 of the label: "ver 3.0.4" yields "3.0.4", dropping the "ver "
     * prefix; a label shorter than nine characters would make substring throw.
     */
    private void setVersionNo() {
        String versionName = "ver 3.0.4";
        String versionNo = versionName.substring(4, 9);
        this.versionNo.setText(versionNo);
    }

    /**
     * Creates a MyCustomKeyboard with this activity as its context and looks up the keyboard view
     * from the layout.
     */
    private void makeCustomKeyBoard() {
        //Create the keyboard instance
        MyCustomKeyboard keyboard = new MyCustomKeyboard(this);
        MyCustomKeyboard keyboardView = (MyCustomKeyboard) findViewById(R.id.keyboard_view);
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_ema);
        locLogo = findViewById(R.id.iv_loc_logo);
        poweredByLayout = findViewById(R.id.ll_show_powered);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.et_country_code_em);
        enterMobile = (EditText) findViewById(R.id.et_mobile_number_em);
        buttonLayout = (RelativeLayout) findViewById(R.id.rl_button_layout_em);
        versionNo = (TextView) findViewById(R.id.tv_version_home);
        versionNo1 = (TextView) findViewById(R.id.tv_version_home1);
        networkState = findViewById(R.id.tv_network_state);
    }

    //set Toolbar
    private void setToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The back arrow appears only when isCheckIn is true; tapping it clears this task's
        // activities with finishAffinity and opens HomeCheckInOutActivity.
        if (isCheckIn) {
            Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.back);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(backIcon);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishAffinity();
                    startActivity(new Intent(EmployeeEnterMobile.this, HomeCheckInOutActivity.class));
                }
            });
        }
    }

    private void setEdittextListener() {
        // Stops the system soft keyboard from opening when the field gains focus, so digits arrive
        // only through onKeyboardClick.
        enterMobile.setShowSoftInputOnFocus(false);
    }

    /**
     * Applies the ISO country code saved in My_Shared_Preference as the picker's default; when the
     * key is missing, null or empty, the picker keeps its own default.
     */
    private void setDefaultCountryCode() {
        if (PreferenceUtility.containkey(this, "DefaultIsoCode", "My_Shared_Preference")) {
            String countryNameCode = PreferenceUtility.getValues(this, "My_Shared_Preference", "DefaultIsoCode");

            if (countryNameCode != null && !countryNameCode.equals("")) {
                countryCodePicker.setDefaultCountryUsingNameCode(countryNameCode);
                countryCodePicker.resetToDefaultCountry();
            }
        }
    }

    /**
     * A global location reads the logo from the database as Base64, keeping the last row the
     * cursor returns; otherwise it loads company-logo.png from the location's base URL with Glide,
     * showing the bundled logo while loading and whenever the load fails.
     */
    private void setLocLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            String logoBase64 = null;
            Cursor cursor = MyDbHelper.getInstance(this).getCompanyLogo();
            while (cursor.moveToNext()) {
                logoBase64 = cursor.getString(0);
            }
            cursor.close();

            if (logoBase64 != null && !logoBase64.equals("")) {
                Bitmap logoBitmap = MyUtility.stringToBitmap(logoBase64);
                locLogo.setImageBitmap(logoBitmap);
            }
        } else {
            String baseurl = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL");
            String imagePath = baseurl + "/img/company-logo.png";

            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(this).load(imagePath).apply(requestOptions).into(locLogo);

        }
    }

    /**
     * Returns true only when the number passes the country's rules, and shows an alert for each
     * failure. For 91 it needs at least ten digits and a first digit of 6 to 9: "9876543210"
     * passes, "5876543210" fails on its first digit and "98765" fails on length. Other countries
     * rely on PhoneNumberUtility, where a null result means the number is invalid.
     */
    private boolean validationToGetUser() {

        if (TextUtils.isEmpty(mobNumber)) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter your mobile number.");
            return false;
        }
        if (countryCodePicker.getSelectedCountryCode().equals("91")) {

            if (mobNumber.length() < 10) {
                MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid 10 digit number.");
                return false;
            }
            if (mobNumber.startsWith("0") || mobNumber.startsWith("1") || mobNumber.startsWith("2") || mobNumber.startsWith("3") || mobNumber.startsWith("4") || mobNumber.startsWith("5")) {
                MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid mobile number.");
                return false;
            }
            return true;
        } else {
            Phonenumber.PhoneNumber phoneNumber = getValidPhone(mobNumber, countryCodePicker.getSelectedCountryNameCode());
            if (phoneNumber == null) {
                MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid mobile number.");
                return false;
            }
            return true;
        }
    }

    /**
     * Parses the number against the selected country's ISO name code and returns null when it is
     * not a valid phone number.
     */
    public Phonenumber.PhoneNumber getValidPhone(String phone, String countryCode) {
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        return phoneNumberUtility.getValidPhoneNumber(phone, countryCode);
    }

    @Override
    public void onClick(View view) {
    }

    private void initListener() {
        enterMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the whole field again on every change, so mobNumber always mirrors the
                // text, including after the programmatic setText calls elsewhere.
                mobNumber = enterMobile.getText().toString();
                // Keeps the cursor at the end, because onKeyboardClick replaces the whole text and
                // would otherwise move the caret.
                enterMobile.setSelection(enterMobile.getText().length());

                // Auto-submits only for 91 and only at exactly ten characters. Clearing the field
                // after an error or cancel gives length 0, so it does not fire a new request;
                // other countries must use the keypad's Next key.
                if (countryCodePicker.getSelectedCountryCode().equals("91") && mobNumber.length() == 10) {
                    if (MyUtility.checkConnection(EmployeeEnterMobile.this)) {
                        if (validationToGetUser()) {
                            generateOTP();
                        }
                    } else {
                        MyUtility.alertDialogForAgcId(EmployeeEnterMobile.this, "Internet Error", "No internet connection");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Marks the request active before sending it, so the reply is accepted unless Cancel is
     * pressed in between.
     */
    private void generateOTP() {
        MyUtility.hideKeyboard(this);
        isTransactionActive = true;
        //make server call to generate the OTP
        makeSeverCallToGenerateOTP();
    }

    //Generate OTP
    private void makeSeverCallToGenerateOTP() {
        // The progress dialog opens before the request is sent, and the reply and error handlers
        // dismiss it.
        show(this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            // The full number is the dialling code joined to the local digits, for example "91"
            // and "9876543210" give "919876543210"; countryCode is also sent on its own.
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + "" + mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtpForNewEmp");
    }

    //Get user
    private void makeServerCallToGetUser() {
        MyUtility.hideKeyboard(this);
        show(this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + "" + mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "GET_USER", jsonObject, "/api/AppUsers/getUser");
    }


    /**
     * The keypad buffer is cleared on every reply. A request name is mapped to 0 only if its
     * hashCode equals the case constant and the string equals "GENERATE_OTP"; any other name falls
     * to default and is ignored.
     */
    @Override
    public void serverCallResponse(String server_response, String requestName) {
        MyCustomKeyboard.clearValues();
        int i = -1;
        switch (requestName.hashCode()) {
            case -257907391:
                if (requestName.equals("GENERATE_OTP")) {
                    i = 0;
                    break;
                }
                break;
        }

        switch (i) {
            case 0:
                if (!isFinishing() && isTransactionActive) {
                    handleGenerateOTPResponse(server_response);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestName) {
        MyCustomKeyboard.clearValues();
        int i = -1;
        switch (requestName.hashCode()) {
            case -257907391:
                if (requestName.equals("GENERATE_OTP")) {
                    i = 0;
                    break;
                }
                break;
        }

        switch (i) {
            case 0:
                // Errors from GENERATE_OTP go to handleGenerateOTPError. As with a successful reply,
                // they are ignored once the activity is finishing or the request was cancelled.
                if (!isFinishing() && isTransactionActive) {
                    handleGenerateOTPError(error);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Generate OTP Error
     **/
    private void handleGenerateOTPError(VolleyError error) {
        // Clearing the field resets the entry after any failure; because the text becomes empty,
        // the text watcher does not resend.
        dismiss();
        enterMobile.setText("");
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {

                // On 401 the kiosk logs in again with its stored credentials to renew the access
                // token; the request itself is not sent again here.
                case 401:
                    makeServerCallForLogin();
                    break;
                default:

                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            // With no network response, as with a timeout or no connection, a generic message is
            // shown.
            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    /**
     * Status 0 shows the server's error text; status 1 reads response.requestId and moves to
     * verification. Any other status, or a JSON parse failure, only closes the progress dialog and
     * leaves the screen as it is.
     */
    private void handleGenerateOTPResponse(String server_response) {

        try {
            dismiss();
            JSONObject jsonObject = new JSONObject(server_response);
            int status = jsonObject.getInt("status");
            switch (status) {
                case 0:
                    String errorMessage = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(this, "Error", errorMessage);
                    break;
                case 1:
                    JSONObject responseObject = jsonObject.getJSONObject("response");
                    requestId = responseObject.getString("requestId");
                    // Passes the full number, the local digits and the dialling code separately,
                    // so the next screen can use either form.
                    startActivity(new Intent(this, EmployeeVerifyOTP.class)
                            .putExtra("requestId", requestId)
                            .putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber)
                            .putExtra("mobNoOnly", mobNumber)
                            .putExtra("countryCode", countryCodePicker.getSelectedCountryCode())
                    );

                    // Saves the dialling code into CREATE_USER_INFO for the later registration
                    // steps, then clears the field and finishes so Back cannot return to a
                    // half-finished entry.
                    PreferenceUtility.setPrefValue(this, "MemberCountryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");
                    enterMobile.setText("");
                    finish();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //If generate OTP returns 401 then make a server call for LOGIN
    private void makeServerCallForLogin() {
        show(this, "Please wait..");
        String locationUrl = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL");
        String url = locationUrl + "/api/MobicoOrgUsers/login";

        String userName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
        String password = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("username", userName);
            jsonObject.put("password", password);
            jsonObject.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
        volleyRequestUtility.volleyRequest(this, Request.Method.POST, url, jsonObject, "LoginFromGenerateOTP");
    }

    @Override
    public void volleyRequestResponse(JSONObject jsonObject, String tag_json_obj) {
        // Same two-step match as serverCallResponse: a tag is handled only when its hashCode
        // matches the case constant and it equals "LoginFromGenerateOTP".
        int i = -1;
        switch (tag_json_obj.hashCode()) {
            case 2054245603:
                if (tag_json_obj.equals("LoginFromGenerateOTP")) {
                    i = 0;
                    break;
                }
                break;
        }
        switch (i) {
            case 0:
                try {
                    handleLoginResponse(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handle Login Response
     **/
    private void handleLoginResponse(String server_response) {
        try {
            dismiss();
            PreferenceUtility.setPrefValue(this, "TimeStamp", MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject object = new JSONObject(server_response);
            String id = object.getString("id");
            if (!id.equals("")) {
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", id, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String tag_json_obj) {
        // Skipped entirely once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (!isFinishing()) {
            dismiss();
            handleServerResponseError(error);
        }
    }

    //For Server Call against volley library
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 401:
                    // Uses the alert variant that reports back with the LoginFailure tag, which
                    // alertReceiveListener turns into a return to the login screen.
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                case 409:
                    // 409 means the server reports another active session for these credentials.
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Multiple session detected. Please delete previous session by logout.");
                    }
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    @Override
    public void onKeyboardNextClick() {
        onClickNext();
    }

    /**
     * Unlike the text watcher, the Next key submits at any length and for every country, relying
     * on validationToGetUser to reject bad input before any request.
     */
    private void onClickNext() {
        mobNumber = enterMobile.getText().toString();

        if (MyUtility.checkConnection(EmployeeEnterMobile.this)) {
            if (validationToGetUser()) {
                generateOTP();
            }

        } else {
            MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
        }
    }

    @Override
    public void alertReceiveListener(String message) {
        switch (message) {
            case "LoginFailure":
                // Removes the saved login entry before opening LoginSelfRegistration, then
                // finishes this screen.
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                Intent intent = new Intent(this, LoginSelfRegistration.class);
                startActivity(intent);
                finish();
                break;
            case "OPEN_PLAY_STORE":
                break;

            case "CLEAR_DATA":
                //Delete SQLite database values if any
                MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
                // Wipes the database rows and all three preference files, then asks the system to
                // clear the app's user data, which also stops the app process.
                myDbHelper.deleteValues();

                PreferenceUtility.clearPreferences(this, "TruMe_Access_Point");
                PreferenceUtility.clearPreferences(this, "CREATE_USER_INFO");
                PreferenceUtility.clearPreferences(this, "My_Shared_Preference");
                ActivityManager am = (ActivityManager) Objects.requireNonNull(getSystemService(ACTIVITY_SERVICE));
                am.clearApplicationUserData();
                break;
        }
    }

    @Override
    public void onNetworkChanged(boolean networkState) {
        if (!networkState) {
            this.networkState.setText("No internet connection");
            this.networkState.setBackgroundColor(getResources().getColor(R.color.yellow));
            this.networkState.setVisibility(View.VISIBLE);
            isInternetConnected = networkState;
        } else if (networkState && !isInternetConnected) {
            this.networkState.setText("Back Online");
            this.networkState.setBackgroundColor(getResources().getColor(R.color.green));
            this.networkState.setVisibility(View.VISIBLE);
            isInternetConnected = networkState;
            // A new main-looper Handler is used here rather than networkHandler, so onPause does
            // not cancel this hide.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EmployeeEnterMobile.this.networkState.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.kiosk_main_menu, menu);
        // Enabling optional icons on MenuBuilder is a restricted AppCompat API, hence the
        // inspection suppression.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            //noinspection RestrictedApi
            m.setOptionalIconsVisible(true);

        }
        // The access-point and face-registration entries are hidden on this screen, and the
        // username entry shows the stored login name.
        MenuItem accessPoint = menu.findItem(R.id.main_menu_access_point);
        accessPoint.setVisible(false);

        MenuItem faceRegistration = menu.findItem(R.id.main_menu_face_registration);
        faceRegistration.setVisible(false);

        MenuItem userName = menu.findItem(R.id.main_menu_username);
        userName.setTitle(PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each menu choice first goes through EnterPinActivity, which receives the target screen
        // name; the username entry opens the same KioskSetting target as Settings.
        switch (item.getItemId()) {
            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(this, EnterPinActivity.class).putExtra("ActivityName", "KioskType"));
                return true;
            case R.id.main_menu_settings:
                startActivity(new Intent(this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
            case R.id.main_menu_username:
                startActivity(new Intent(this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it refers to the most recent dialog across instances; show replaces it each time
     * it is called.
     */
    private static AlertDialog progressDialog;

    /**
     * Builds a dialog that back and outside taps cannot close; its Cancel button marks the request
     * inactive so a late reply is dropped, then clears and unfocuses the number field.
     */
    public void show(Context context, String msgHeader) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.progress_utility_layout, null);
        TextView msg = (TextView) view.findViewById(R.id.progress_util_tv);
        msg.setText(msgHeader);
        try {
            //Creating the alert box with progress that cannot be dismiss
            progressDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setView(view)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            progressDialog.dismiss();
                            isTransactionActive = false;
                            enterMobile.setText("");
                            enterMobile.clearFocus();
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only when a dialog exists and is showing, so repeated calls from both error and
     * reply paths are harmless; exceptions are caught and logged.
     */
    public void dismiss() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty so the system Back button cannot leave the kiosk screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Clears the keypad buffer and removes pending handler tasks so nothing runs on a
            // paused screen.
            MyCustomKeyboard.clearValues();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            networkHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pairs with the register call in onResume.
        if (networkStateChangeReceiver != null) {
            unregisterReceiver(networkStateChangeReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKeyboardClick(String data) {
        enterMobile.setText(data);
    }

    /**
     * Takes a View, which suits an onClick handler from the layout; it finishes this screen and
     * opens email OTP registration with Type set to Employee.
     */
    public void onClickRegisterWithEmail(View view) {
        finish();
        startActivity(new Intent(this, EmailGenerateOTP.class).putExtra("Type", "Employee"));
    }
}
