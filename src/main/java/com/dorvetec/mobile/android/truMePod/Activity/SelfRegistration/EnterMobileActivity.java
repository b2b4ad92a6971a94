/*
 * Runs a kiosk screen where a visitor types a mobile number on an in-app keyboard, after first
 * sending the device to another mode's screen when saved flags call for it. A number that passes
 * validation either requests an OTP, when the GenerateOTP flag is set, or looks the user up; the
 * reply then leads to image capture, host entry or sub-location choice. Replies to ServerCall
 * requests come back through serverCallResponse and serverCallError, keyed by a request-name
 * string. A progress dialog held in a static field spans each call. Shared preferences carry data
 * between screens: CREATE_USER_INFO is wiped on every resume and refilled just before leaving for
 * registration.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckInLoginActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckOutLoginActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CovidQRScannerActivity;
import com.dorvetec.mobile.android.truMePod.Activity.DualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmailGenerateOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.LockerRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.LoginParkingActivity;
import com.dorvetec.mobile.android.truMePod.Activity.TwoFAActivity;
import com.dorvetec.mobile.android.truMePod.HomeCheckInOutActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.JavaClasses.SyncClass;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardNew;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both for ServerCall replies (serverCallResponse/serverCallError) and for
 * VolleyRequestUtility replies (volleyRequestResponse/volleyRequestError). Both keyboard listener
 * spellings are implemented, so callbacks from either interface reach this activity.
 */
public class EnterMobileActivity extends BaseActivity implements View.OnClickListener,
        VolleyRequestUtility.VolleyRequestListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener,MyCustomKeyboard.KeyboardInterationListener, NetworkStateChangeReceiver.NetworkChangeCallback, MyCustomKeyboard.KeyboardInteractionListener {

    /**
     * Static, so it outlives the activity instance; show replaces it on every call and dismiss
     * closes whichever dialog was stored last.
     */
    private static AlertDialog progressDialog;
    /**
     * Scheduler for the repeating timestamp check in validationForLogin; onPause drops all of its
     * pending tasks.
     */
    private Handler handler;
    /**
     * Kept in a field so the posted Runnable can post itself again after each run.
     */
    private Runnable runnable;
    private CountryCodePicker countryCodePicker;
    private ImageView locLogo;
    private LinearLayout poweredByLayout;
    /**
     * mobNumber holds only the typed digits, without the dialing code, and is re-read from the
     * field by the TextWatcher and by onClickNext. requestId comes from the OTP reply and is
     * passed to VerifyOtpActivity.
     */
    private String mobNumber, requestId;
    private EditText enterMobile;
    private RelativeLayout buttonLayout;
    /**
     * isCheckIn comes from the IsCheckIn intent extra and affects routing and the toolbar back
     * arrow; isGlobal picks whether the logo comes from the local database or from the server.
     */
    private boolean isCheckIn,isGlobal;
    private TextView versionNo,versionNo1;
    /**
     * Filled by appending in handleGetSubLocationResponse, or rebuilt from the database in
     * getSubLocationFromDB, which clears it first.
     */
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * Read once in onCreate, so a GenerateOTP value written later by handleGetConfigResponse only
     * takes effect when the activity is created again.
     */
    private boolean isGenerateOtp = false;
    /**
     * Set true just before an OTP request and cleared by the dialog's Cancel button, so a reply
     * that arrives after Cancel is ignored.
     */
    private boolean isTransactionActive = false;
    /**
     * Wrapped as a one-element list when serialized to GET_USER_DATA for later screens.
     */
    private List<GetUserModel> getUserModelList;
    private Handler networkHandler;
    private NetworkStateChangeReceiver networkStateChangeReceiver;
    private TextView networkState;
    /**
     * Starts true, so the first online report shows nothing; "Back Online" appears only after an
     * offline report has set this false.
     */
    private boolean isInternetConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window flags are set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        handler = new Handler();
        networkHandler = new Handler();
        setContentView(R.layout.activity_enter_mobile);
        // Keeps the display awake and suppresses the system soft keyboard, because input comes
        // from the in-app keyboard view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Read before any routing or input handling, and never refreshed while this instance
        // lives.
        isGenerateOtp = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point","GenerateOTP");
        // The intent extra must be read before activityToOpen and setToolbar, both of which test
        // isCheckIn. activityToOpen may finish this task and start another screen, yet the rest of
        // onCreate still runs on the current instance.
        getIntentValue();
        activityToOpen();
        initView();
        initListener();
        setEdittextListener();
        setToolbar();
        setLocLogo();
        setDefaultCountryCode();
        // Opens the readable database once and closes it again; no rows are read here.
        MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
        myDbHelper.getReadableDatabase();
        myDbHelper.close();
        // Built on the application context rather than the activity, so the location-office fetch
        // is not tied to this screen's lifetime.
        SyncClass syncClass = new SyncClass(getApplicationContext());
        syncClass.getLocOffice();
        // Drops the user lookup cached for the previous visitor, so nothing from it carries into
        // this session.
        PreferenceUtility.removeKey(this,"GET_USER_DATA","TruMe_Access_Point");
        makeCustomKeyBoard();
        // Only constructed here; it is registered in onResume and unregistered in onPause.
        networkStateChangeReceiver = new NetworkStateChangeReceiver(this);

    }

    private void makeCustomKeyBoard() {
        MyCustomKeyboard keyboard = new MyCustomKeyboard(this);
        MyCustomKeyboard myCustomKeyboard = findViewById(R.id.keyboard_view);
    }

    /**
     * Must run before any method that touches these views. versionNo1 is looked up here, but only
     * versionNo is filled in later.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar_ema);
        locLogo = findViewById(R.id.iv_loc_logo);
        poweredByLayout = findViewById(R.id.ll_show_powered);
        countryCodePicker = findViewById(R.id.et_country_code_em);
        enterMobile = findViewById(R.id.et_mobile_number_em);
        buttonLayout = findViewById(R.id.rl_button_layout_em);
        versionNo = findViewById(R.id.tv_version_home);
        versionNo1 = findViewById(R.id.tv_version_home1);
        networkState = findViewById(R.id.tv_network_state);
    }

    /**
     * Shows a back arrow only in check-in mode. The arrow clears the whole task and makes
     * HomeCheckInOutActivity the new root, instead of popping back.
     */
    private void setToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (isCheckIn){
            Drawable drawable = ContextCompat.getDrawable(this,R.drawable.back);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(drawable);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes every activity in the task before the home screen starts, so back
                    // cannot return to them.
                    finishAffinity();
                    startActivity(new Intent(EnterMobileActivity.this, HomeCheckInOutActivity.class));
                }
            });
        }
    }

    private void setEdittextListener(){
        // Stops the system keyboard from opening when the field gains focus; digits arrive through
        // onKeyboardClick instead.
        enterMobile.setShowSoftInputOnFocus(false);
    }

    /**
     * For a global location, decodes a string logo stored in the local database into a bitmap.
     * Otherwise Glide loads the logo image from the saved location URL.
     */
    private void setLocLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",ConstantValues.LOCATION_TYPE);
        if(isGlobal){
            MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
            Cursor data = myDbHelper.getCompanyLogo();
            String logo = null;
            // Walks every row and keeps the last one's first column, so with several rows the last
            // logo wins.
            while (data.moveToNext()){
                logo = data.getString(0);
            }
            data.close();
            // A null or empty logo leaves whatever image the layout already shows.
            if (logo != null && !logo.equals("") ){
                Bitmap bitmap = MyUtility.stringToBitmap(logo);
                locLogo.setImageBitmap(bitmap);
            }
        }else
            {
            String locationURL = PreferenceUtility.getValues(this, "TruMe_Access_Point","locationURL");
            String logoURL = locationURL + "/img/company-logo.png";

            // The placeholder and the error image are both the bundled logo, so a slow or failed
            // download still shows a logo. Every fetched resource is cached on disk.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo).error(R.drawable.trume_logo);
            Glide.with(this)
                    .load(logoURL)
                    .apply(requestOptions)
                    .into(locLogo);
        }
    }

    /**
     * Clears the shared registration data and the static image and document holders on each
     * return, so one visitor's data cannot leak to the next. The receiver registration here is
     * paired with the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PreferenceUtility.clearPreferences(this,"CREATE_USER_INFO");
        MyUtility.setImageData(null);
        MyUtility.setDocBase64(null);
        MyUtility.setDocumentImageData(null);
        MyUtility.setUserImageBase64(null);
        setVersionNo();
        MyUtility.hideKeyboard(this);
        // The receiver gets CONNECTIVITY_ACTION broadcasts and reports through onNetworkChanged.
        IntentFilter showFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateChangeReceiver, showFilter);
    }

    /**
     * isCheckIn defaults to false when the extra is missing; with a null intent it keeps its
     * initial value, also false.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null){
            isCheckIn = intent.getBooleanExtra("IsCheckIn",false);
        }
    }

    /**
     * substring(4,9) drops the four-character "ver " prefix; for "ver 3.0.4" it yields "3.0.4".
     * The literal must be at least nine characters long, or substring throws.
     */
    private void setVersionNo() {

        String versionName = "ver 3.0.4";
        String finalVersion = versionName.substring(4,9);
        versionNo.setText(finalVersion);
    }

    /**
     * Changes the picker only when a non-empty DefaultIsoCode is saved. Resetting right after
     * setting the default makes the picker show it at once; otherwise the picker keeps its own
     * default.
     */
    private void setDefaultCountryCode() {
        if (PreferenceUtility.containkey(this,"DefaultIsoCode", "My_Shared_Preference")){
            String defaultCntryCode = PreferenceUtility.getValues(this,"My_Shared_Preference","DefaultIsoCode");
            if (defaultCntryCode != null && !defaultCntryCode.equals("")){
                countryCodePicker.setDefaultCountryUsingNameCode(defaultCntryCode);
                countryCodePicker.resetToDefaultCountry();
            }
        }
    }

    /**
     * Takes the first matching branch of an ordered else-if chain. A branch is chosen when its
     * preference key exists, even if the stored value is false. So with OpenDualModeActivity saved
     * as false, only the COVID scanner flag is checked and the later modes are never reached. When
     * nothing matches, this screen stays.
     */
    private void activityToOpen() {
        // No saved login flag means the device is not set up, so it is sent to location-code entry
        // with the task cleared.
        if (!PreferenceUtility.containkey(this,"LoginSelfRegistration","TruMe_Access_Point"))  {
            finishAffinity();
            startActivity(new Intent(this, EnterLocationCodeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }else
            if (PreferenceUtility.containkey(this, "OpenDualModeActivity", "TruMe_Access_Point"))
                {
            // The COVID scanner flag is checked only inside the dual-mode branch, once the
            // dual-mode flag has been found false.
            if(PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point","OpenDualModeActivity"))
                {
                finishAffinity();
                startActivity(new Intent(this, DualModeActivity.class));
            }else
                if (PreferenceUtility.containkey(this, ConstantValues.OPEN_COVID_SCANNER, "TruMe_Access_Point") && PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",ConstantValues.OPEN_COVID_SCANNER))
                    {
                    finishAffinity();
                    startActivity(new Intent(this, CovidQRScannerActivity.class));
                }
        }else
            if (PreferenceUtility.containkey(this, "OpenTwoFaModeActivity", "TruMe_Access_Point"))
                {
            if(PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point","OpenTwoFaModeActivity"))
                {
                finishAffinity();
                startActivity(new Intent(this, TwoFAActivity.class));
            }
        }else
            if (PreferenceUtility.containkey(this, "ConferenceModeActivity", "TruMe_Access_Point"))
                {
            if(PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point","ConferenceModeActivity"))
                {
                finishAffinity();
                startActivity(new Intent(this, ConferenceRoomActivity.class));
            }
        }else
            if (PreferenceUtility.containkey(this, "OpenLockerRoomActivity", "TruMe_Access_Point"))
                {
            if(PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point","OpenLockerRoomActivity"))
            {
                finishAffinity();
                startActivity(new Intent(this, LockerRoomActivity.class));
            }
        }else if (PreferenceUtility.containkey(this, ConstantValues.FACE_REGISTRATION, "TruMe_Access_Point")) {
            if(PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",ConstantValues.FACE_REGISTRATION))
            {
                finishAffinity();
                startActivity(new Intent(this, FaceEnterMobile.class));
            }
        }
        else if (PreferenceUtility.containkey(this, ConstantValues.OPEN_PARKING_ACTIVITY, "TruMe_Access_Point"))
        {
            if(PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",ConstantValues.OPEN_PARKING_ACTIVITY)){
                finishAffinity();
                startActivity(new Intent(this, LoginParkingActivity.class));
            }
        }else if (MyUtility.showCheckInCheckOut(this) && !isCheckIn){
            finishAffinity();
            startActivity(new Intent(this, HomeCheckInOutActivity.class));
        }else
        if (PreferenceUtility.containkey(this, ConstantValues.SHOW_CHECK_IN_OUT, "TruMe_Access_Point"))
        {
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.SHOW_CHECK_IN_OUT)) {
                // Uses finish instead of finishAffinity, so activities below this one stay in the
                // task. HideVR is passed to the check-in/out home screen.
                startActivity(new Intent(this, HomeCheckInOutActivity.class).putExtra("HideVR", true));
                finish();
            }
        }else if (PreferenceUtility.containkey(this,ConstantValues.EMPLOYEE_REGISTRATION, "TruMe_Access_Point")){
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.EMPLOYEE_REGISTRATION)) {
                // As above, only this activity is finished before the employee flow takes over.
                startActivity(new Intent(this, EmployeeEnterMobile.class));
                finish();
            }
        }
    }

    /**
     * Opens the app's store page with an ACTION_VIEW intent. An ActivityNotFoundException, raised
     * when no app can handle the link, is caught and logged and not passed to the caller.
     */
    private void appPlayStoreLink() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorvetec.mobile.android.truMePod")));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorvetec.mobile.android.truMePod")));
            } catch (ActivityNotFoundException e) {
                Log.d("playstore", e.toString());
            }
            Log.d("playstore", anfe.toString());
        }
    }

    /**
     * Submits on its own only for dialing code 91, and only when the text is exactly 10 characters
     * long. Numbers for other countries need the Next key, which goes through onClickNext.
     */
    private void initListener() {
        enterMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-reads the whole field instead of using the callback's CharSequence, keeping
                // mobNumber equal to what is displayed.
                mobNumber = enterMobile.getText().toString();
                // Keeps the cursor after the last digit, since onKeyboardClick replaces the whole
                // text on each key press.
                enterMobile.setSelection(enterMobile.getText().length());
                if(countryCodePicker.getSelectedCountryCode().equals("91")){
                    // Exactly ten: typing the tenth digit "9876543210" submits, an eleventh
                    // character does not, and clearing the field (length 0) never submits.
                    if(mobNumber.length() == 10)
                    {
                        // Same connectivity, validation and OTP-or-lookup branching as
                        // onClickNext.
                        if (MyUtility.checkConnection(EnterMobileActivity.this)){
                            if (validationToGetUser()){
                                if (isGenerateOtp){
                                    generateOTP();
                                }else
                                    {
                                        makeServerCallToGetUser();
                                }
                            }
                        } else
                            {
                            MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Internet Error", "No internet connection");
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Bridges the in-app keyboard's Next key to the same submit path as the on-screen Next button.
     */
    @Override
    public void onKeyboardNextClick() {
        onClickNext();
    }
    /**
     * Refreshes mobNumber before validating, then either asks for an OTP or looks the user up. The
     * offline case shows an alert and sends nothing.
     */
    private void onClickNext() {
        mobNumber = enterMobile.getText().toString();
        if (MyUtility.checkConnection(EnterMobileActivity.this)){
            if (validationToGetUser()){
                if (isGenerateOtp){
                    generateOTP();
                }else{
                    makeServerCallToGetUser();
                }
            }
        } else
            {
            MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Internet Error", "No internet connection");
        }
    }
    /**
     * Compares the single character at index 4 of the version literal ("3" for "ver 3.0.4") with
     * the stored APP_VERSION. When the literal is higher, a CLEAR_DATA alert is shown, and its
     * confirmation is handled in alertReceiveListener. A missing or non-numeric stored value
     * throws inside the try and is only logged.
     */
    private void clearAllAppData() {
        try {
            String versionName = "ver 3.0.4";
            String finalVersion = versionName.substring(4,5);
            if (Integer.parseInt(finalVersion) > Integer.parseInt(PreferenceUtility.getValues(this, "TruMe_Access_Point", "APP_VERSION")))
            {
                MyUtility.alertDialog(this, "CLEAR_DATA", this,"Login Required", "Please login again to continue.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Opens the check-in login screen with CLEAR_TOP and CHECK_IN set to true.
     */
    public void onClickCheckIn(View view) {
        startActivity(new Intent(this, CheckInLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(ConstantValues.CHECK_IN, true));
    }

    /**
     * Opens the check-out login screen with the same flags and extra as onClickCheckIn.
     */
    public void onClickCheckOut(View view) {
        startActivity(new Intent(this, CheckOutLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(ConstantValues.CHECK_IN, true));
    }

    /**
     * Button entry point that takes the View argument and delegates to the private submit method.
     */
    public void onClickNext(View view) {
       onClickNext();
    }

    /**
     * Sends the dialing code on its own and prefixed to the number: code "91" with "9876543210"
     * gives mobileNo "919876543210". A JSON error is only logged and the request is still sent.
     * The reply comes back through serverCallResponse tagged GET_USER.
     */
    private void makeServerCallToGetUser() {
        MyUtility.hideKeyboard(this);
        show(EnterMobileActivity.this, "Processing");
        JSONObject getUserJson = new JSONObject();

        try {
            getUserJson.put("countryCode", countryCodePicker.getSelectedCountryCode());
            getUserJson.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber);
            getUserJson.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(this, "GET_USER", getUserJson, "/api/AppUsers/getUser");
    }
    /**
     * Asks for the first page (page 0, up to 100 entries) of active offices for the saved location
     * id.
     */
    private JSONObject createJsonToGetSubLocation() {
        JSONObject getSubLocationJson = new JSONObject();
        try {
            getSubLocationJson.put("pageSize", 100);
            getSubLocationJson.put("page", 0);
            getSubLocationJson.put("status", "Active");
            getSubLocationJson.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point","LOCATION_ID"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return getSubLocationJson;
    }
    /**
     * The reply arrives tagged SUB_LOCATION and is handled by handleGetSubLocationResponse or
     * handleSubLocationError.
     */
    private void makeServerCallToGetSubLocation() {
        JSONObject getSubLocationJson = createJsonToGetSubLocation();
        new ServerCall().makeServerCall(this, "SUB_LOCATION", getSubLocationJson, "/api/LocOffices/fetch");
    }

    /**
     * The flag must be set before the request goes out; otherwise serverCallResponse would drop
     * the GENERATE_OTP reply.
     */
    private void generateOTP() {
        MyUtility.hideKeyboard(this);
        isTransactionActive = true;
        makeSeverCallToGenerateOTP();
    }

    /**
     * Builds the same number fields as the user lookup, plus otpFor "Pass", and sends them tagged
     * GENERATE_OTP.
     */
    private void makeSeverCallToGenerateOTP() {
        show(EnterMobileActivity.this, "Processing");
        JSONObject generateOTPJson = new JSONObject();
        try {
            generateOTPJson.put("otpFor", "Pass");
            generateOTPJson.put("countryCode", countryCodePicker.getSelectedCountryCode());
            generateOTPJson.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber);
            generateOTPJson.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(this, "GENERATE_OTP", generateOTPJson, "/api/AppUsers/genOtp");
    }

    /**
     * Clears the in-app keyboard's buffer first, so the next entry starts empty. Every handler
     * except REMOVE_SESSION is skipped once the activity is finishing. An OTP reply is also
     * dropped after the dialog's Cancel has cleared isTransactionActive.
     */
    @Override
    public void serverCallResponse(String response, String requestName) {
        MyCustomKeyboard.clearValues();
        switch (requestName) {
            case "GET_USER":
                if (!isFinishing()) {
                    handleGetUserResponse(response);
                }
                break;
            case "SUB_LOCATION":
                if (!isFinishing()) {
                    handleGetSubLocationResponse(response);
                }
                break;
            case "GENERATE_OTP":
                if (!isFinishing() && isTransactionActive) {
                    handleGenerateOTPResponse(response);
                }
                break;
            case "GET_CONFIG_RESPONSE":
                if (!isFinishing()){
                    handleGetConfigResponse(response);
                }
                break;
            case "REMOVE_SESSION":
                handleRemoveSessionResponse(response);
                break;
        }
    }

    /**
     * Clears CustomKeyboardNew's buffer here. Most tags then go to handleGetUserError, which also
     * clears MyCustomKeyboard and empties the number field. Sub-location errors use their own
     * handler, which leaves the field as it is.
     */
    @Override
    public void serverCallError(VolleyError error, String requestName) {
        CustomKeyboardNew.clearValues();
        switch (requestName) {
            case "GET_USER":
                if (!isFinishing()) {
                    handleGetUserError(error);
                }
                break;
            case "SUB_LOCATION":
                if (!isFinishing()){
                    handleSubLocationError(error);
                }
                break;
            case "GENERATE_OTP":
                if (!isFinishing() && isTransactionActive) {
                    handleGetUserError(error);
                }
                break;
            case "GET_CONFIG_RESPONSE":
                if (!isFinishing()) {
                    handleGetUserError(error);
                }
                break;
            case "REMOVE_SESSION":
                handleGetUserError(error);
                break;
        }
    }

    /**
     * Uses ProgressDialogUtility.dismiss because the remove-session call showed its dialog through
     * ProgressDialogUtility, not through this class's show. Status 1 with response.status "Ok"
     * (any case) logs in again. Other statuses show error.code together with the top-level
     * message. A parse failure is only logged.
     */
    private void handleRemoveSessionResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            if (status == 1){
                JSONObject responseJsonObject = jsonObject.getJSONObject("response");
                String responseStatus = responseJsonObject.getString("status");
                if (responseStatus.equalsIgnoreCase("Ok")){
                    makeServerCallForLogin();
                }
            }else {
                JSONObject errorJsonObject = jsonObject.getJSONObject("error");
                int errorCode = errorJsonObject.getInt("code");
                String errorMessage = jsonObject.getString("message");
                MyUtility.alertDialogForAgcId(this, "Error " + errorCode, errorMessage);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Status 0 shows the reply's error text. Status 1 takes requestId, checks for a newer server
     * version, then opens OTP verification. Any other status only closes the dialog.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            dismiss();
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            switch (status) {
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case 1:
                    JSONObject responseObject = jsonObject.getJSONObject("response");
                    requestId = responseObject.getString("requestId");

                    // A missing versionNo leaves 0, so the update check below can never block on
                    // it.
                    int updatedVersion = 0;
                    try {
                        updatedVersion = jsonObject.getInt("versionNo");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // A missing or non-numeric SERVER_VERSION throws and is logged, and the flow
                    // goes on. With stored 5 and reply 6, the update dialog appears and the
                    // visitor stays here.
                    try {
                        int version = Integer.parseInt(PreferenceUtility.getValues(this, "TruMe_Access_Point", "SERVER_VERSION"));
                        if (version < updatedVersion){
                            MyUtility.alertDialog(this,"OPEN_PLAY_STORE",this,"New update available","Update App");
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Passes the number three ways: with the dialing code, bare, and the code
                    // alone, for the verification screen.
                    startActivity(new Intent(this, VerifyOtpActivity.class).putExtra("requestId", requestId).putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber).putExtra("mobNoOnly", mobNumber).putExtra("countryCode", countryCodePicker.getSelectedCountryCode()));

                    // Written after onResume's wipe of CREATE_USER_INFO, so the next screen reads
                    // this value.
                    PreferenceUtility.setPrefValue(this, "MemberCountryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");
                    enterMobile.setText("");
                    finish();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to subLocationList without clearing it. A single entry missing id, data.name or
     * data.address throws, and the whole reply is dropped with no navigation. A non-empty list
     * opens the picker; an empty one goes straight to host entry. A status other than 1 only
     * closes the dialog.
     */
    private void handleGetSubLocationResponse(String response) {
        dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            if (status == 1){
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    String id = jsonObject1.getString("id");
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("data");
                    String name = jsonObject2.getString("name");
                    String address = jsonObject2.getString("address");
                    SubLocationModel subLocationModel = new SubLocationModel();
                    subLocationModel.setAddress(address);
                    subLocationModel.setId(id);
                    subLocationModel.setName(name);
                    subLocationList.add(subLocationModel);
                }
                if (subLocationList.size() > 0){
                    // The cast holds because the field is created as an ArrayList.
                    startActivity(new Intent(this,SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList).putExtra("SubLocation",true));
                    finish();
                }else{
                    startActivity(new Intent(this, EnterHostMobile.class));
                    finish();
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The version check runs before the status switch, so a pending update blocks every outcome.
     * Status 0 starts a new registration. Status 1 treats a user with both an image and a first
     * name as complete; otherwise it starts an update of that user's record. Status 2 does
     * nothing, and 3 shows a generic server error.
     */
    private void handleGetUserResponse(String response) {
        try {
            dismiss();
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            int updatedVersion = 0;
            try {
                updatedVersion = jsonObject.getInt("versionNo");
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                int version = Integer.parseInt(PreferenceUtility.getValues(this, "TruMe_Access_Point", "SERVER_VERSION"));
                if (version < updatedVersion){
                    MyUtility.alertDialog(this,"OPEN_PLAY_STORE",this,"New update available","Update App");
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            switch (status) {
                case 0:
                    // startActivity only queues the new screen, which starts after this method
                    // returns on the main thread. The preference writes that follow therefore land
                    // before the capture screen reads them.
                    startActivity(new Intent(this, CaptureImageActivity.class));
                    PreferenceUtility.setPrefValue(this, "mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber, "CREATE_USER_INFO");
                    PreferenceUtility.setPrefValue(this, "countryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");
                    // UpdateUser false marks this as a new user; the status 1 update path sets it
                    // true and adds the user id.
                    PreferenceUtility.setBooleanValue(this, "VerificationStatus", false, "CREATE_USER_INFO");
                    PreferenceUtility.setBooleanValue(this, "UpdateUser", false, "CREATE_USER_INFO");
                    // Removes saved name values so capture screens do not prefill another
                    // visitor's name.
                    PreferenceUtility.removeKey(this,"UserFirstName","TruMe_Access_Point");
                    PreferenceUtility.removeKey(this,"UserLastName","TruMe_Access_Point");
                    finish();
                    break;
                case 1:
                    Gson gson = new Gson();
                    GetUserModel getUserModel = gson.fromJson(jsonObject.toString(), GetUserModel.class);
                    String userId = getUserModel.getResponse().getId();
                    String image = "";
                    String firstName = "";
                    String lastName = "";
                    // A missing image list leaves image as "", which sends the user down the
                    // update path.
                    try {
                        image = getUserModel.getResponse().getData().getImages().get(0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        firstName = getUserModel.getResponse().getData().getFirstName();
                        lastName = getUserModel.getResponse().getData().getLastName();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    int VersionNo = getUserModel.getResponse().getHeader().getVersionNo();

                    // Both fields are needed: a user with an image but firstName "" is still sent
                    // to image capture to update the record.
                    if (!image.equals("") && !firstName.equals("")){
                        getUserModelList = new ArrayList<>();
                        getUserModelList.add(getUserModel);
                        // Saved as a one-element JSON list under GET_USER_DATA; onCreate removes
                        // this key again when the screen next starts.
                        PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList), "TruMe_Access_Point" );
                        String locType = PreferenceUtility.getValues(this,"TruMe_Access_Point","LocType");
                        // Residence and corporate locations skip sub-locations and go straight to
                        // host entry. Every other type reads sub-locations from the local
                        // database, but only while online.
                        if (locType.equalsIgnoreCase("residence") || locType.equalsIgnoreCase("Corporate")) {
                            startActivity(new Intent(this, EnterHostMobile.class));
                            finish();
                        }else{
                            if (MyUtility.checkConnection(this)) {
                                getSubLocationFromDB();
                            } else
                                {
                                    MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
                            }
                        }
                    }else{
                        // The short id, record version and user id are stored so the capture flow
                        // can update the existing record instead of creating a new one.
                        String shortId = String.valueOf(getUserModel.getResponse().getShortId());
                        startActivity(new Intent(this, CaptureImageActivity.class));
                        PreferenceUtility.setPrefValue(this, "mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber, "CREATE_USER_INFO");
                        PreferenceUtility.setPrefValue(this, "countryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");
                        PreferenceUtility.setPrefValue(this, "VersionNo", String.valueOf(VersionNo), "CREATE_USER_INFO");
                        PreferenceUtility.setPrefValue(this, "userId", userId, "CREATE_USER_INFO");
                        PreferenceUtility.setBooleanValue(this, "UpdateUser", true, "CREATE_USER_INFO");
                        PreferenceUtility.setPrefValue(this,"ShortId",shortId,"CREATE_USER_INFO");
                        PreferenceUtility.removeKey(this,"UserFirstName","TruMe_Access_Point");
                        PreferenceUtility.removeKey(this,"UserLastName","TruMe_Access_Point");
                        finish();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    MyUtility.alertDialogForAgcId(this, "Error", "Error from server. Please try later.");
                    break;
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * When the reply parses with status 1, reads otpReq, otpService and locType from the response
     * object. The closing section always runs: it stamps the fetch time and login time, sets
     * LoginSelfRegistration to "YES", and sets GenerateOTP only when both OTP flags came back
     * true. For example, otpReq true with otpService false gives GenerateOTP false; any status
     * other than 1 leaves both false.
     */
    private void handleGetConfigResponse(String response) {
        ProgressDialogUtility.dismiss();
        boolean otpRequried = false;
        boolean isOTPONServer = false;
        JSONObject jsonObject1 = null;
        String passType = "0";
        JSONObject jsonObject = null;
        boolean isResponse = false;
        int status = 0;
        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getInt("status");
            isResponse = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isResponse) {
            if (status == 1) {
                try {
                    jsonObject1 = jsonObject.getJSONObject("response");
                    otpRequried  = jsonObject1.getBoolean("otpReq");
                    isOTPONServer  = jsonObject1.getBoolean("otpService");
                }catch (JSONException e){
                    e.printStackTrace();;
                }
                try {
                    String locType = jsonObject1.getString("locType");
                    PreferenceUtility.setPrefValue(this, "LocType", locType, "TruMe_Access_Point");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            try {
                otpRequried = jsonObject.getBoolean("otpReq");
                isOTPONServer = jsonObject.getBoolean("otpService");
                try {
                    String passConfig = jsonObject.getString("passConfig");
                    if (passConfig != null && !passConfig.equals("")) {
                        passType = passConfig;
                    }
                    PreferenceUtility.setPrefValue(this, "PassType", passType, "TruMe_Access_Point");
                } catch (Exception e) {
                    PreferenceUtility.setPrefValue(this, "PassType", passType, "TruMe_Access_Point");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String orgName = jsonObject.getString("orgName");
                String locAddress = jsonObject.getString("locAddress");
                PreferenceUtility.setPrefValue(this, "OrgName", orgName, "TruMe_Access_Point");
                PreferenceUtility.setPrefValue(this, "LocAddress", locAddress, "TruMe_Access_Point");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String locType = jsonObject.getString("locType");
                PreferenceUtility.setPrefValue(this, "LocType", locType, "TruMe_Access_Point");
                PreferenceUtility.setBooleanValue(this,"OVERRIDE_HOST",true,"TruMe_Access_Point");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // This pattern must match the one makeServerCallToGetConfig uses to parse the saved time
        // back.
        String dateFormatInString = new SimpleDateFormat("dd/M/yyyy hh:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(this, "LAST_GET_CONFIG_TIME", dateFormatInString, "TruMe_Access_Point");
        try {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            // Stores the raw epoch milliseconds as a string.
            PreferenceUtility.setPrefValue(this, "LastLogin", timeStamp, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(this, "LoginSelfRegistration", "YES", "TruMe_Access_Point");
            if (otpRequried && isOTPONServer){
                PreferenceUtility.setBooleanValue(this,"GenerateOTP",true,"TruMe_Access_Point");
            }else
                {
                    PreferenceUtility.setBooleanValue(this, "GenerateOTP", false, "TruMe_Access_Point");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A 401 with a body shows the session-expired alert tagged LoginFailure, which
     * alertReceiveListener turns into a return to login. Other codes show the status number. No
     * network response at all gives a generic retry message.
     */
    private void handleSubLocationError(VolleyError error) {
        dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            if (networkResponse.statusCode != 401) {
                if (!isFinishing()) {
                    MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
                }
            } else {
                if (!isFinishing()) {
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                }
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }

    }

    /**
     * Empties the keyboard buffer and the field first, so the visitor retypes from scratch, then
     * shows alerts by the same status rules as handleSubLocationError.
     */
    private void handleGetUserError(VolleyError error) {
        dismiss();
        MyCustomKeyboard.clearValues();
        enterMobile.setText("");
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            if (networkResponse.statusCode != 401) {
                if (!isFinishing()) {
                    MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
                }
            } else {
                if (!isFinishing()) {
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                }
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    /**
     * Logs in with the saved kiosk credentials and src "kiosk" through VolleyRequestUtility, not
     * ServerCall, against the saved location URL. The reply comes back tagged
     * LoginFromGenerateOTP.
     */
    private void makeServerCallForLogin() {
        show(EnterMobileActivity.this, "Please wait..");
        String locationURL = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL");
        String url = locationURL + "/api/MobicoOrgUsers/login";
        String userName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
        String password = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");

        JSONObject loginJson = new JSONObject();
        try {
            loginJson.put("username", userName);
            loginJson.put("password", password);
            loginJson.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new VolleyRequestUtility().volleyRequest(this, Request.Method.POST, url, loginJson, "LoginFromGenerateOTP");
    }

    /**
     * Handles only the LoginFromGenerateOTP tag; other tags are ignored. Any exception from
     * handling the reply is caught and logged.
     */
    @Override
    public void volleyRequestResponse(JSONObject responseJsonObject, String requestType) {

        switch (requestType) {
            case "LoginFromGenerateOTP":
                try {
                    handleLoginResponse(responseJsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Handles a failure for any Volley tag, but only while the activity is not finishing.
     */
    @Override
    public void volleyRequestError(VolleyError error, String requestType) {
        if (!isFinishing()) {
            dismiss();
            handleServerResponseError(error);
        }
    }

    /**
     * A 401 means the session expired, and a 409 that another session for this login is still
     * open. Any other code is shown with a generic message, and a missing response with a retry
     * prompt.
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 401:
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                case 409:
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

    /**
     * Sends the saved credentials with src "kiosk"; the REMOVE_SESSION reply leads to a fresh
     * login when the server reports Ok.
     */
    private void makeServerCallToRemoveSession() {
        JSONObject removeSessionJson = new JSONObject();
        try {
            String userName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
            String password = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
            removeSessionJson.put("username", userName);
            removeSessionJson.put("password", password);
            removeSessionJson.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this, "Please wait..");
        new ServerCall().makeServerCall(this, "REMOVE_SESSION", removeSessionJson, "/api/MobicoOrgUsers/removeSession");
    }

    /**
     * TimeStamp is written before the reply is parsed, so it moves forward even when parsing
     * fails. The access token is taken from the reply's "id" and stored only when it is non-empty;
     * a missing id throws, is logged, and leaves the old token in place.
     */
    private void handleLoginResponse(String response) {
        try {
            dismiss();
            PreferenceUtility.setPrefValue(this, "TimeStamp", MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject loginResponseJson = new JSONObject(response);
            String accessToken = loginResponseJson.getString("id");
            if (!accessToken.equals("")) {
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", accessToken, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For dialing code 91, rejects fewer than ten digits and any first digit from 0 to 5:
     * "5123456789" fails and "9123456789" passes. Longer numbers are not rejected here. Other
     * countries are checked by getValidPhone with the picker's country name code, and a null
     * result means invalid.
     */
    private boolean validationToGetUser() {
        if (TextUtils.isEmpty(mobNumber)) {
            MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Error", "Please enter your mobile number.");
            return false;
        } else if (countryCodePicker.getSelectedCountryCode().equals("91")){
            if (mobNumber.length() < 10) {
                MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Invalid number", "Please enter a valid 10 digit number.");
                return false;
            } else if (mobNumber.startsWith("0") || mobNumber.startsWith("1") || mobNumber.startsWith("2")
                    || mobNumber.startsWith("3") || mobNumber.startsWith("4") || mobNumber.startsWith("5")) {
                MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Invalid number", "Please enter a valid mobile number.");
                return false;
            }
        }else
        {
            Phonenumber.PhoneNumber phoneNumber = getValidPhone(mobNumber,countryCodePicker.getSelectedCountryNameCode());
            if (phoneNumber == null){
                MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Invalid number", "Please enter a valid mobile number.");
                return false;
            }
        }
        return true;
    }

    /**
     * LoginFailure removes the login flag and opens the login screen. CLEAR_DATA deletes database
     * values and three preference files, then asks the system to wipe all app data, which also
     * ends the app's process. OPEN_PLAY_STORE opens the store page.
     */
    @Override
    public void alertReceiveListener(String requestType) {
        switch (requestType){
            case "LoginFailure":
                PreferenceUtility.removeKey(this,"LoginSelfRegistration","TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;
            case "CLEAR_DATA":
                MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
                myDbHelper.deleteValues();
                PreferenceUtility.clearPreferences(this,"TruMe_Access_Point");
                PreferenceUtility.clearPreferences(this,"CREATE_USER_INFO");
                PreferenceUtility.clearPreferences(this,"My_Shared_Preference");
                ActivityManager am = (ActivityManager) Objects.requireNonNull(getSystemService(ACTIVITY_SERVICE));
                am.clearApplicationUserData();
                break;
            case "OPEN_PLAY_STORE":
                appPlayStoreLink();
                break;
        }
    }

    /**
     * Cancels every task pending on both handlers, so the timestamp check does not run while the
     * screen is hidden. The unregister is paired with onResume's register; the receiver is always
     * set once onCreate has run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            handler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            networkHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (networkStateChangeReceiver != null) {
            unregisterReceiver(networkStateChangeReceiver);
        }
        MyCustomKeyboard.clearValues();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts a check 1 ms later that compares the saved TimeStamp with the current time of day.
     * When they are more than 24 minutes apart in either direction, it logs in again, or shows an
     * alert if offline. TimeStamp must be in the "hh:mm:ss aa" form to parse.
     */
    private void validationForLogin() {
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {

                String oldTimeStamp = PreferenceUtility.getValues(EnterMobileActivity.this, "TruMe_Access_Point","TimeStamp");
                if (!oldTimeStamp.equals("")) {
                    // Custom date format
                    SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                    String dateFormatInString = format.format(new Date(System.currentTimeMillis()));
                    Date d1 = null;
                    Date d2 = null;

                    try {
                        d1 = format.parse(oldTimeStamp);
                        d2 = format.parse(dateFormatInString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Get msec from each, and subtract.
                    long diff = d2.getTime() - d1.getTime();
                    // Despite its name, diffSeconds ends up holding whole minutes: days times
                    // 1440, plus hours times 60, plus minutes. Saved "10:00:00 AM" against now
                    // "10:30:00 AM" gives 1,800,000 ms, which is 30 minutes, so a login is made.
                    long diffSeconds = diff / 1000;
                    long diffMinutes = diff / (60 * 1000) % 60;
                    long diffHours = diff / (60 * 60 * 1000) % 24;
                    long diffDays = diff / (24 * 60 * 60 * 1000);
                    diffSeconds = (diffDays * 24 * 60) + (diffHours * 60) + diffMinutes;
                    if (diffSeconds > 24 || diffSeconds < -24) {
                        if (MyUtility.checkConnection(EnterMobileActivity.this)) {
                            makeServerCallForLogin();
                        } else
                            {
                            MyUtility.alertDialogForAgcId(EnterMobileActivity.this, "Internet Error", "No internet connection");
                        }
                    }
                    // Reschedules every 300000 ms (five minutes), but only inside the non-empty
                    // check, so an empty TimeStamp ends the loop.
                    handler.postDelayed(runnable, 300000);
                }
            }
        }, 1);
    }

    /**
     * On a MenuBuilder, icons are turned on for overflow items. The access-point and
     * face-registration items are hidden, and the username item shows the saved login name.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);

        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        MenuItem userName = menu.findItem(R.id.main_menu_username);
        String loginUserName = PreferenceUtility.getValues(this, "TruMe_Access_Point","LoginUsername");
        userName.setTitle(loginUserName);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item opens the PIN screen with an ActivityName extra, so kiosk settings are reached
     * only through a PIN. The username item leads to the same settings screen as Settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Returns a parsed number, or null when PhoneNumberUtility judges it invalid for the given
     * country name code.
     */
    public Phonenumber.PhoneNumber getValidPhone(String mobileNumber, String contryCode){
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        return phoneNumberUtility.getValidPhoneNumber(mobileNumber, contryCode);
    }

    /**
     * Builds a non-cancelable dialog from a custom layout. Its Cancel button closes it, clears
     * isTransactionActive so a late OTP reply is ignored, and empties the number field.
     */
    @SuppressLint("InflateParams")
    public void show(Context context, String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View alertLayout = inflater.inflate(R.layout.progress_utility_layout, null);
        final TextView message_tv = alertLayout.findViewById(R.id.progress_util_tv);
        message_tv.setText(message);
        try {
            progressDialog = new AlertDialog.Builder(context).setCancelable(false).setView(alertLayout).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                    isTransactionActive = false;
                    enterMobile.setText("");
                    enterMobile.clearFocus();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the last stored dialog if it is showing; an exception, such as a window that is
     * already gone, is only logged.
     */
    public void dismiss() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fetches configuration when no fetch time has been saved, or when at least one whole day has
     * passed since the last fetch. Twenty-three hours gives 0 and no fetch; twenty-five hours
     * gives 1 and a fetch. A parse failure of the saved time skips the fetch.
     */
    public void makeServerCallToGetConfig() {
        try {
            if (!PreferenceUtility.containkey(this, "LAST_GET_CONFIG_TIME","TruMe_Access_Point")) {
                makeSeverCallToGetConfiguration();
            }else{
                String fetchOldTime = PreferenceUtility.getValues(this,"TruMe_Access_Point","LAST_GET_CONFIG_TIME");
                SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy hh:mm:ss", Locale.US);
                String dateFormatInString = format.format(new Date(System.currentTimeMillis()));
                try {
                    long difference = timeDifference(format.parse(fetchOldTime), format.parse(dateFormatInString));
                    if (difference == 1 || difference > 1) {
                        makeSeverCallToGetConfiguration();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty body; the reply is handled under GET_CONFIG_RESPONSE.
     */
    private void makeSeverCallToGetConfiguration(){
        JSONObject getConfigJson = new JSONObject();
        new ServerCall().makeServerCall(this, "GET_CONFIG_RESPONSE", getConfigJson, "/api/AppConfigs/getConfig");
    }

    /**
     * Returns whole days from start to end, rounded toward zero, so it is negative when end comes
     * before start. It also prints both dates and the millisecond gap to standard output.
     */
    public long timeDifference(Date startDate, Date endDate) {

        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Integer division: 172,800,000 ms gives 2, and 86,399,999 ms gives 0.
        long elapsedDays = different / daysInMilli;

        return elapsedDays;

    }

    /**
     * The rows replace the subLocationList field. Columns 1 to 6 are, in order: address, name,
     * mongo id, TruMe id, passConfig and isPrivate.
     */
    private void getSubLocationFromDB() {
        // Clearing first makes repeated calls rebuild the list instead of appending to it.
        subLocationList.clear();
        MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
        Cursor cursor = myDbHelper.getSubLocData();
        while(cursor.moveToNext()){
            SubLocationModel subLocationModel = new SubLocationModel();
            SubLocationModel.SubLocationConfig subLocationConfig = new SubLocationModel.SubLocationConfig();
            String address = cursor.getString(1);
            String locationName = cursor.getString(2);
            String mongoLocationId = cursor.getString(3);
            String truMeLocationId = cursor.getString(4);
            int passConfig = cursor.getInt(5);
            int isPrivate = cursor.getInt(6);

            subLocationModel.setAddress(address);
            subLocationModel.setName(locationName);
            subLocationModel.setId(mongoLocationId);
            subLocationModel.setTruMeLocationId(truMeLocationId);

            subLocationConfig.setPassConfig(passConfig);
            subLocationConfig.setIsPrivate(isPrivate);
            subLocationModel.setConfig(subLocationConfig);
            subLocationList.add(subLocationModel);
        }
        cursor.close();

        if (!subLocationList.isEmpty()){
            // List.sort needs API 24. Older devices keep the database order. Names are compared
            // lower-cased, so "alpha" sorts before "Beta".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // for ascending order sorting
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(SubLocationModel e1, SubLocationModel e2) {
                        return e1.getName().toLowerCase().compareTo(e2.getName().toLowerCase());
                    }
                });
            }
            // With one sub-location the picker is skipped. A private office, or pass config 0 or
            // 1, goes to pass creation at position 0 with back hidden. Pass config 2 goes to host
            // details. Any other value leaves the visitor on this screen. With two or more, the
            // picker opens.
            if (subLocationList.size() == 1){
                int isPrivate = subLocationList.get(0).getConfig().getIsPrivate();
                switch (isPrivate){
                    case 0:
                        int passType = subLocationList.get(0).getConfig().getPassConfig();
                        switch (passType){
                            case 0:
                                startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0)
                                        .putExtra("SubLocation", true).putExtra("HideBack",true));
                                finish();
                                break;
                            case 1:
                                startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0)
                                        .putExtra("SubLocation", true).putExtra("HideBack",true));
                                finish();
                                break;
                            case 2:
                                // The model is handed over through a static holder in MyUtility,
                                // with the location id also sent as an extra.
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack",true).putExtra("OfficeLoc",true)
                                        .putExtra("truMeLocationId",subLocationList.get(0).getTruMeLocationId()));
                                finish();
                                break;
                        }
                        break;
                    case 1:
                        startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0)
                                .putExtra("SubLocation", true).putExtra("HideBack",true));
                        finish();
                        break;
                }
            }else {
                startActivity(new Intent(this,SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList).
                        putExtra("SubLocation",true));
                finish();
            }

        }
    }

    /**
     * Offline shows a yellow banner that stays up. Coming back online after being offline shows a
     * green "Back Online" banner, hidden again after 2000 ms. An online report while already
     * online changes nothing.
     */
    @Override
    public void onNetworkChanged(boolean networkState) {
        if (!networkState) {
            this.networkState.setText("No internet connection");
            this.networkState.setBackgroundColor(getResources().getColor(R.color.yellow));
            this.networkState.setVisibility(View.VISIBLE);
            isInternetConnected = networkState;
        } else if (networkState && !isInternetConnected){
            this.networkState.setText("Back Online");
            this.networkState.setBackgroundColor(getResources().getColor(R.color.green));
            this.networkState.setVisibility(View.VISIBLE);
            isInternetConnected = networkState;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EnterMobileActivity.this.networkState.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * The keyboard passes its whole buffer, not one key, so the field is replaced each time. That
     * change fires the TextWatcher, which may auto-submit.
     */
    @Override
    public void onKeyboardClick(String outputString) {
        enterMobile.setText(outputString);
    }

    /**
     * Left empty, so the system back button does nothing on this kiosk screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Clears the task and starts email OTP registration with Type set to "Visitor".
     */
    public void onClickRegisterWithEmail(View view) {
        finishAffinity();
        startActivity(new Intent(this, EmailGenerateOTP.class).putExtra("Type","Visitor"));
    }

}
