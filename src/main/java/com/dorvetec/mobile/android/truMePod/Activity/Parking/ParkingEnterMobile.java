/*
 * Runs a parking check-in kiosk screen where a visitor is identified either by a typed mobile
 * number or by a QR code shown to the camera. Both paths send a tagged request through ServerCall,
 * and serverCallResponse and serverCallError dispatch on that tag to handlers that open ticket
 * creation, user creation or OTP verification, or show an alert. A 401 reply triggers a re-login
 * through VolleyRequestUtility, which stores a fresh access token and login time. An auto-sleep
 * loop compares a stored last-activity time with the clock each minute and, after two minutes,
 * darkens the screen and stops the camera until tapped. The camera and detector are released in
 * onPause, so each resume builds them again.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeGraphicTracker;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeTrackerFactory;
import com.dorvetec.mobile.android.truMePod.camera.barcode.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.barcode.GraphicOverlay;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.rilixtech.CountryCodePicker;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingEnterMobile extends BaseActivity implements ServerCall.ServerCallListener, VolleyRequestUtility.VolleyRequestListener, BarcodeGraphicTracker.BarcodeGraphicTrackerListener {
    private CountryCodePicker countryCodePicker;
    private LinearLayout darkLayout;
    private EditText enterMobile;
    private ImageView gifImage;
    /**
     * Last text read from the number field, set by the text watcher and again by
     * makeServerCallToGetUser; the OTP request and the intents it starts use this value.
     */
    private String mobNumber;
    /**
     * Read once in onCreate; for a status 0 reply to GET_USER it decides between requesting an OTP
     * and opening the create-user screen.
     */
    private boolean isGenerateOtp;
    /**
     * Drives the periodic login-age check; onPause clears everything posted on it.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * True while the dark overlay is shown, so the once-a-minute sleep check does not put the
     * screen to sleep again; only tap-to-wake resets it.
     */
    private boolean isAutoSleep;
    private Runnable autoSleepRunnable;
    private Toolbar toolbar;
    private boolean isGlobal;

    //barcode
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private BarcodeDetector barcodeDetector;
    private CameraSource mCameraSource;
    private BarcodeTrackerFactory barcodeFactory;

    /**
     * Request code passed to the Play services error dialog.
     */
    private final int RC_HANDLE_GMS = 9001;

    /**
     * Latch set on the first detected QR code so later frames do not send duplicate check-in
     * requests; it is cleared only when the BARCODE_CHECK_IN response or error has been handled.
     */
    private boolean isBarcodeScanned = false;
    /**
     * Runs the one-minute auto-sleep check, separately from the login handler, and is also cleared
     * in onPause.
     */
    private Handler autoSleepHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are applied before the content view is set.
        hideHeader();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_check_in);
        initView();
        initListener();
        // Must come after initView, because it uses the country picker found there.
        setDefaultCountryCode();
        // get the boolean value to check generate otp enabled or not
        isGenerateOtp = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "GenerateOTP");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // for setting user data to null
        MyUtility.setAppUserData(null);

        // onPause releases the detector and the camera source, so both are rebuilt on every resume
        // before the preview is started again.
        createCameraSource();
        startCameraSource();

        // Resuming counts as activity: the last-activity time is reset first, and then the
        // one-minute sleep check is started.
        setAutoSleepTime();
        autoSleepValidation();
    }

    /**
     * The front camera is used unless the stored camera key exists and is true, in which case the
     * back camera is used. The detector only looks for QR codes, and the MultiProcessor asks the
     * factory for a tracker per code, which reports back to onScanned because this activity is
     * passed as the listener. 1280x960 at 15 fps is a request; the camera may pick the nearest
     * supported values.
     */
    private void createCameraSource() {

        int facing = CameraSource.CAMERA_FACING_FRONT;

        if (PreferenceUtility.containkey(ParkingEnterMobile.this, ConstantValues.PARKING_CHECK_IN_CAMERA, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(ParkingEnterMobile.this, "TruMe_Access_Point", ConstantValues.PARKING_CHECK_IN_CAMERA)) {
                facing = CameraSource.CAMERA_FACING_BACK;
            }
        }

        barcodeDetector = new BarcodeDetector.Builder(ParkingEnterMobile.this).setBarcodeFormats(Barcode.QR_CODE).build();
        barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        mCameraSource = new CameraSource.Builder(ParkingEnterMobile.this, barcodeDetector).setFacing(facing).setRequestedPreviewSize(1280, 960).setRequestedFps(15.0f).setAutoFocusEnabled(true).build();
    }

    /**
     * If Play services are unavailable, the error dialog is shown but the camera start is still
     * attempted. If the preview fails to start, the source is released and nulled, so later starts
     * and releases skip it until createCameraSource runs again.
     */
    private void startCameraSource() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ParkingEnterMobile.this);
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dialog != null) {
                dialog.show();
            }
        }
        if (mCameraSource != null) {
            try {
                preview.start(mCameraSource, graphicOverlay);
            } catch (IOException e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * The latch is tested and set before posting, so only the first code is handled until a reply
     * clears it. The work is moved to the UI thread because it shows a dialog and starts a request
     * from the activity.
     */
    @Override
    public void onScanned(final Barcode barcode) {
        if (!isBarcodeScanned)
        {
            isBarcodeScanned = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    handleBarcodeScan(barcode.displayValue);
                }
            });
        }
    }

    /**
     * Sends the scanned QR text together with this kiosk's parking access point and agcId values.
     * The reply comes back under the BARCODE_CHECK_IN tag, and the scan also counts as activity
     * for auto-sleep.
     */
    private void handleBarcodeScan(String displayValue) {
        ProgressDialogUtility.show(ParkingEnterMobile.this, "Processing..");
        JSONObject params = new JSONObject();
        try {
            params.put("qr", displayValue);
            params.put("asset", 1);
            params.put("parking", true);
            params.put("accessPoi", Integer.parseInt(PreferenceUtility.getValues(ParkingEnterMobile.this, "My_Shared_Preference", ConstantValues.ACCESS_POINT_PARKING)));
            params.put("agcId", PreferenceUtility.getValues(ParkingEnterMobile.this, "My_Shared_Preference", ConstantValues.AGC_ID_PARKING));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(ParkingEnterMobile.this, "BARCODE_CHECK_IN", params, "/api/AppUsers/getUserFromQr");
        setAutoSleepTime();
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initView(){
        preview = findViewById(R.id.camera_preview);
        graphicOverlay = findViewById(R.id.overlay);

        countryCodePicker = findViewById(R.id.et_country_code_fem);
        enterMobile = findViewById(R.id.et_mobile_number_fem);
        toolbar = findViewById(R.id.toolbar_fem);
        darkLayout = findViewById(R.id.ll_dark_layout);
        gifImage = findViewById(R.id.iv_gif_image);
        // The title is the stored access point name followed by the vehicle type in parentheses,
        // so a name "North" and a type "4W" give "North(4W)".
        String str = PreferenceUtility.getValues(ParkingEnterMobile.this, "My_Shared_Preference", ConstantValues.ACCESS_POINT_NAME_PARKING) + "(" + PreferenceUtility.getValues(ParkingEnterMobile.this, "TruMe_Access_Point", ConstantValues.PARKING_VEHICLE_TYPE) + ")";
        toolbar.setTitle(str);
        setSupportActionBar(toolbar);

    }

    /**
     * Manual submit from the Next button. Numbers outside country code 91 can only be sent this
     * way, because the text watcher submits automatically for code 91 alone.
     */
    public void onClickNext(View view){
        if (MyUtility.checkConnection(ParkingEnterMobile.this)) {
            if (validationToGetUser()) {
                makeServerCallToGetUser();
            }
        }
        else {
            MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Internet Error","No internet connection");
        }
    }

    private void initListener(){
        enterMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-submit fires as soon as a code-91 number reaches exactly 10 characters.
                // Clearing the field after a reply also passes through here, but with length 0, so
                // no request is sent.
                mobNumber = enterMobile.getText().toString();
                if (countryCodePicker.getSelectedCountryCode().equals("91"))
                {
                    if (mobNumber.length() == 10)
                    {
                        if (MyUtility.checkConnection(ParkingEnterMobile.this)) {
                            if (validationToGetUser()) {
                                makeServerCallToGetUser();
                                setAutoSleepTime();
                            }
                        }
                        else {
                            MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Internet Error","No internet connection");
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
     * Checks the current mobNumber before any request and shows an alert for the first rule it
     * fails. For code 91, fewer than 10 characters or a first digit 0–5 are rejected, so
     * "9876543210" passes and "5876543210" fails. Only short numbers are rejected by length here.
     * For other codes, the number must parse for the picker's ISO name code, and a null result
     * means invalid.
     */
    private boolean validationToGetUser(){

        if (TextUtils.isEmpty(mobNumber))
        {
            MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Error","Please enter your mobile number");
            return false;
        }

        if (countryCodePicker.getSelectedCountryCode().equals("91"))
        {
            if (mobNumber.length() < 10)
            {
                MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Invalid number","Please enter a valid a 10 digit number");
                return false;
            }
            if (mobNumber.startsWith("0") || mobNumber.startsWith("1") || mobNumber.startsWith("2") || mobNumber.startsWith("3") || mobNumber.startsWith("4") || mobNumber.startsWith("5"))
            {
                MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Invalid number","Please enter a valid mobile number");
                return false;
            }
        }
        else {

            Phonenumber.PhoneNumber phoneNumber = getValidPhone(mobNumber,countryCodePicker.getSelectedCountryNameCode());
            if (phoneNumber == null)
            {
                MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Invalid number","Please enter a valid mobile number");
                return false;
            }

        }
        return true;
    }

    /**
     * Delegates to PhoneNumberUtility with the raw digits and the ISO name code; callers treat a
     * null return as an invalid number.
     */
    public Phonenumber.PhoneNumber getValidPhone(String phone,String code) {
        Phonenumber.PhoneNumber validMobileNumber;
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        validMobileNumber = phoneNumberUtility.getValidPhoneNumber(phone,code);
        return validMobileNumber;
    }

    /**
     * The picker keeps its own default unless a non-empty ISO code was stored; when one was, it
     * becomes the default and the picker is reset to it.
     */
    private void setDefaultCountryCode(){
        // setting country code
        if (PreferenceUtility.containkey(ParkingEnterMobile.this,"DefaultIsoCode","My_Shared_Preference"))
        {
            String defaultisoCode = PreferenceUtility.getValues(ParkingEnterMobile.this,"My_Shared_Preference","DefaultIsoCode");
            if (defaultisoCode != null && !defaultisoCode.equals(""))
            {
                countryCodePicker.setDefaultCountryUsingNameCode(defaultisoCode);
                countryCodePicker.resetToDefaultCountry();
            }
        }

    }

    /**
     * Reads the field again so the request matches what is on screen. mobileNo is the country code
     * joined to the local number with no separator, so "91" and "9876543210" become
     * "919876543210". The progress dialog shown here is dismissed by the response and error
     * handlers.
     */
    private void makeServerCallToGetUser(){
        mobNumber = enterMobile.getText().toString();
        MyUtility.hideKeyboard(ParkingEnterMobile.this);
        ProgressDialogUtility.show(ParkingEnterMobile.this,"Processing");
        JSONObject params = new JSONObject();
        try {
            params.put("countryCode",countryCodePicker.getSelectedCountryCode());
            params.put("mobileNo",countryCodePicker.getSelectedCountryCode()+mobNumber);
            params.put("locationId",PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","LOCATION_ID"));
            params.put("asset", 1);
            params.put("parking", true);
            params.put("accessPoi",Integer.parseInt(PreferenceUtility.getValues(ParkingEnterMobile.this,"My_Shared_Preference",ConstantValues.ACCESS_POINT_PARKING)));
            params.put("agcId",PreferenceUtility.getValues(ParkingEnterMobile.this,"My_Shared_Preference",ConstantValues.AGC_ID_PARKING));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(ParkingEnterMobile.this,"GET_USER",params, "/api/AppUsers/getUser");

    }

    /**
     * Routes each ServerCall reply by the tag it was sent with; an unlisted tag is ignored.
     */
    @Override
    public void serverCallResponse(String response, String APP_TAG) {
        switch (APP_TAG)
        {
            case "GET_USER":
                handleGetUserResponse(response);
                break;

            case "GENERATE_OTP":
                handleGenerateOTPResponse(response);
                break;

            case "BARCODE_CHECK_IN":
                handleBarcodeCheckInResponse(response);
                break;
        }
    }

    /**
     * Typed-number errors go to a handler that clears the field, while scan errors go to one that
     * releases the scan latch.
     */
    @Override
    public void serverCallError(VolleyError error, String APP_TAG) {
        switch (APP_TAG)
        {
            case "GET_USER":
            case "GENERATE_OTP":
                handleVolleyError(error);
                break;

            case "BARCODE_CHECK_IN":
                handleBarcodeScannedError(error);
                break;
        }
    }

    /**
     * A reply with a body and status 401 triggers a re-login instead of an alert; the original
     * request is not sent again. Other statuses with a body show the code, for example "Error
     * 500". No response body, as with a timeout or no connection, gives a generic alert.
     * isFinishing keeps the dialog off an activity that is closing.
     */
    private void handleVolleyError(VolleyError error) {
        enterMobile.setText("");
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null)
        {
            if (networkResponse.statusCode != 401)
            {
                if (!isFinishing())
                    MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Error "+ networkResponse.statusCode, "Server is not responding.");
            }
            else {
                makeServerCallForLogin();
            }
        }
        else
            if (!isFinishing())
            MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Error","Server is not responding.");
    }

    /**
     * Status 0: if the stored parking type is "1", this kiosk refuses to create a user. Otherwise
     * it requests an OTP or opens the create-user screen, depending on isGenerateOtp. Status 1
     * carries an action to act on, and any other status shows a generic alert. The progress dialog
     * is dismissed before parsing, so it closes even when the JSON is bad.
     */
    private void handleGetUserResponse(String response){
        String typeofParking = PreferenceUtility.getValues(this, "TruMe_Access_Point", ConstantValues.PARKING_TYPE);
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonResponse = new JSONObject(response);
            switch (jsonResponse.getInt("status")){
                case 0:
                    if (typeofParking.equals("1")){
                        enterMobile.setText("");
                        enterMobile.clearFocus();
                        MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this,"You can't create user from here.");
                    }else {
                        if (!isFinishing()) {
                            if (isGenerateOtp){
                                makeSeverCallToGenerateOTP();
                            } else {
                                // The create-user screen gets both the full number with country
                                // code and the code on its own.
                                startActivity(new Intent(ParkingEnterMobile.this, ParkingCreateUserActivity.class).putExtra("MobileNo", countryCodePicker.getSelectedCountryCode()+enterMobile.getText().toString())
                                        .putExtra("CountryCode", countryCodePicker.getSelectedCountryCode()));
                                enterMobile.setText("");
                            }
                        }
                    }
                    break;

                case 1:
                    enterMobile.setText("");
                    enterMobile.clearFocus();
                    try {
                        // SELECT_ASSET and CREATE_ASSET both store the raw reply as user data and
                        // open the ticket screen, while every other action shows an alert. The
                        // inner catch keeps a missing "action" or "error" key from reaching the
                        // outer handler; it is only logged.
                        String action = jsonResponse.getString("action");
                        switch (action) {
                            case "SELECT_ASSET":
                                MyUtility.setAppUserData(response);
                                startActivity(new Intent(ParkingEnterMobile.this,CreateParkingTicketActivity.class));
                                break;

                            case "CREATE_ASSET":
                                MyUtility.setAppUserData(response);
                                startActivity(new Intent(ParkingEnterMobile.this,CreateParkingTicketActivity.class));
                                break;

                            case "UNAUTHORISED":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, jsonResponse.getString("error"));
                                break;

                            case "ALREADY_PARKED":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Your vehicle is already parked in.");
                                break;

                            case "ACCESS_GRANTED":
                                MyUtility.showCustomParkingSuccessDialog(ParkingEnterMobile.this, getVehicleNo(jsonResponse));
                                break;

                            case "TICKET_EXIST":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Your one ticket is already exist.");
                                break;

                            case "ERROR_TICKET":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Something went wrong will creating ticket.");
                                break;

                            default:
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Something went wrong. Please contact admin.");
                                break;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

                default:
                    MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Error","Something went wrong. Please try again later.");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the reply has no vehicleNo, so the success dialog still opens.
     */
    private String getVehicleNo(JSONObject jsonObject) {
        try {
            return jsonObject.getString("vehicleNo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The latch is released first, so the next QR code can be scanned even if this reply fails to
     * parse. Status 0 shows the server's own error text. A status other than 0 or 1 only dismisses
     * the progress dialog.
     */
    private void handleBarcodeCheckInResponse(String response){
        isBarcodeScanned = false;
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonResponse = new JSONObject(response);
            switch (jsonResponse.getInt("status")){

                case 0:
                    MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Error",jsonResponse.getString("error"));
                    break;

                case 1:
                    enterMobile.setText("");
                    try {
                        String action = jsonResponse.getString("action");
                        switch (action) {
                            case "SELECT_ASSET":
                                MyUtility.setAppUserData(response);
                                enterMobile.setText("");
                                startActivity(new Intent(ParkingEnterMobile.this,CreateParkingTicketActivity.class));
                                break;

                            case "CREATE_ASSET":
                                MyUtility.setAppUserData(response);
                                enterMobile.setText("");
                                startActivity(new Intent(ParkingEnterMobile.this,CreateParkingTicketActivity.class));
                                break;

                            case "UNAUTHORISED":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, jsonResponse.getString("error"));
                                break;

                            case "ALREADY_PARKED":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Your vehicle is already parked in.");
                                break;

                            case "ACCESS_GRANTED":
                                MyUtility.showCustomParkingSuccessDialog(ParkingEnterMobile.this, getVehicleNo(jsonResponse));
                                break;

                            case "TICKET_EXIST":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Your one ticket is already exist.");
                                break;

                            case "ERROR_TICKET":
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Something went wrong will creating ticket.");
                                break;

                            default:
                                MyUtility.showCustomParkingAlertDialog(ParkingEnterMobile.this, "Something went wrong. Please contact admin.");
                                break;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses mobNumber as last set by makeServerCallToGetUser. No progress dialog is shown for this
     * request, because the GET_USER handler has already dismissed it.
     */
    public void makeSeverCallToGenerateOTP()
    {
        JSONObject params = new JSONObject();
        try {
            params.put("otpFor","Pass");
            params.put("countryCode",countryCodePicker.getSelectedCountryCode());
            params.put("mobileNo",countryCodePicker.getSelectedCountryCode()+mobNumber);
            params.put("locationId",PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerCall().makeServerCall(ParkingEnterMobile.this,"GENERATE_OTP",params, "/api/AppUsers/genOtp");
    }

    /**
     * On status 1, the requestId inside the nested response object is passed to the verify screen,
     * along with the full number, the bare number and the country code. The catch takes any
     * exception, so a missing key is logged rather than thrown.
     */
    private void handleGenerateOTPResponse(String response){

        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonResponse = new JSONObject(response);
            switch (jsonResponse.getInt("status")){

                case 0:
                    enterMobile.setText("");
                    enterMobile.clearFocus();
                    MyUtility.hideKeyboard(ParkingEnterMobile.this);
                    MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Error",jsonResponse.getString("error"));
                    break;

                case 1:


                    JSONObject responseObject = jsonResponse.getJSONObject("response");
                    String requestId = responseObject.getString("requestId");
                    startActivity(new Intent(ParkingEnterMobile.this,ParkingVerifyOtp.class).putExtra("requestId",requestId)
                            .putExtra("mobileNo",countryCodePicker.getSelectedCountryCode()+mobNumber)
                            .putExtra("mobNoOnly",mobNumber)
                            .putExtra("countryCode",countryCodePicker.getSelectedCountryCode()));
                    enterMobile.setText("");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same branching as handleVolleyError, except it releases the scan latch and leaves the number
     * field as it is.
     */
    private void handleBarcodeScannedError(VolleyError error) {
        isBarcodeScanned = false;
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            if (networkResponse.statusCode != 401) {
                if (!isFinishing())
                    MyUtility.alertDialogForAgcId(ParkingEnterMobile.this, "Error " + networkResponse.statusCode, "Server is not responding.");
            } else {
                makeServerCallForLogin();
            }
        } else if (!isFinishing())
            MyUtility.alertDialogForAgcId(ParkingEnterMobile.this, "Error", "Server is not responding.");
    }

    /**
     * Checks the age of the last login: first after 1 ms, then every 5 minutes. If the stored
     * login time is empty, the runnable returns without rescheduling, which ends the loop.
     */
    private void validationForLogin(){

        handler.postDelayed(runnable = new Runnable() {
            public void run() {

                String timeStamp = PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","TimeStamp");
                if (timeStamp.equals(""))
                    return;
                // Both times are time-of-day strings in 12-hour format with AM/PM, so they parse
                // to the same calendar day and the difference is always under 24 hours.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String timeStamp2 = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date d1 = null;
                Date d2 = null;

                try {
                    d1 = simpleDateFormat.parse(timeStamp);
                    d2 = simpleDateFormat.parse(timeStamp2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //in milliseconds
                long diff = d2.getTime()-d1.getTime();
                // Java's remainder keeps the sign, so totalMinutes is the signed difference in
                // minutes. For example, "10:00:00 AM" to "10:30:00 AM" gives 30. From "11:50:00
                // PM" to "12:10:00 AM", the difference is -23h40m, which gives -40 + (-23*60) =
                // -1420.
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long totalMinutes = diffMinutes + (diffHours*60);

                // More than 24 minutes in either direction triggers a new login, so the crossing
                // past midnight with -1420 does too.
                if ((totalMinutes > 24) || (totalMinutes < -24))
                {
                    if (MyUtility.checkConnection(ParkingEnterMobile.this)) {
                        makeServerCallForLogin();
                    }
                    else {
                        MyUtility.alertDialogForAgcId(ParkingEnterMobile.this,"Internet Error","No internet connection");
                    }
                }

                handler.postDelayed(runnable, 5*60*1000);
            }
        }, 1);
    }

    /**
     * Posts the stored kiosk username and password to the location URL plus the login path. The
     * "LoginFromGenerateOTP" tag routes the reply to volleyRequestResponse.
     */
    private void makeServerCallForLogin(){
        String url = PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","locationURL");
        String logUrl = url+"/api/MobicoOrgUsers/login";
        String locUsername = PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","LoginUsername");
        String locpassword = PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","LoginPassword");
        JSONObject params = new JSONObject();
        try {
            params.put("username",locUsername);
            params.put("password",locpassword);
            params.put("src","kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new VolleyRequestUtility().volleyRequest(ParkingEnterMobile.this,Request.Method.POST,logUrl,params,"LoginFromGenerateOTP");
    }

    /**
     * Only the login tag is handled; the catch keeps a failure while saving the token from
     * escaping the callback.
     */
    @Override
    public void volleyRequestResponse(JSONObject response, String APP_TAG) {
        switch (APP_TAG)
        {
            case "LoginFromGenerateOTP":
                try {
                    handleLoginResponse(response.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * A failed login is not reported to the user, and the stored token and login time stay as they
     * were.
     */
    @Override
    public void volleyRequestError(VolleyError error, String APP_TAG) {
        isFinishing();
    }

    /**
     * The login time is written before parsing, so even a reply without an "id" restarts the
     * 24-minute window. The stored token is replaced only by a non-empty id.
     */
    private void handleLoginResponse(String response){
        try {
            PreferenceUtility.setPrefValue(ParkingEnterMobile.this,"TimeStamp",MyUtility.getCurrentTime(),"TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            String accessToken = jsonObject.getString("id");
            if (!accessToken.equals("")) {
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", accessToken, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * setOptionalIconsVisible is a restricted AppCompat API, hence the lint suppression. Two items
     * are hidden, and the username item is titled with the stored login username.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_username).setTitle(PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","LoginUsername"));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every option opens the PIN screen with the target name as an extra, and the username item
     * leads to the same settings target as the settings item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {

            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(ParkingEnterMobile.this,EnterPinActivity.class).putExtra("ActivityName","KioskType"));
                return true;

            case R.id.main_menu_settings:
                startActivity(new Intent(ParkingEnterMobile.this, EnterPinActivity.class).putExtra("ActivityName","KioskSetting"));
                return true;

            case R.id.main_menu_username:
                startActivity(new Intent(ParkingEnterMobile.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * super is not called, so Back does nothing and the kiosk stays on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Besides the system lifecycle, auto-sleep and the camera switch call this directly. It stops
     * the preview, releases the detector and the camera, and removes everything posted on both
     * handlers. The try/catch keeps a release failure from stopping the handler cleanup.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (preview != null) {
                preview.stop();
            }
            if (barcodeDetector != null) {
                barcodeDetector.release();
            }
            if (mCameraSource != null) {
                mCameraSource.release();
            }

            handler.removeCallbacksAndMessages(null);
            autoSleepHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onResume directly, which rebuilds the camera, resets the activity time and restarts
     * the sleep check. Then the overlay is hidden and sleep is allowed again.
     */
    public void onClickTapToWake(View view) {
        onResume();
        darkLayout.setVisibility(View.GONE);
        isAutoSleep = false;
    }

    /**
     * Every 60 seconds, compares the stored last-activity time with now, using the same
     * signed-minute arithmetic as the login check. For example, a stored time of "10:00:00 AM"
     * checked at "10:03:00 AM" gives 3, which is more than 2, so the screen sleeps. An empty
     * stored time returns without rescheduling and stops the loop.
     */
    private void autoSleepValidation(){
        autoSleepHandler.postDelayed(autoSleepRunnable = new Runnable() {
            public void run() {
                String timeStamp = PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","AutoSleepTimeParkingCheckIn");
                if (timeStamp.equals(""))
                    return;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String timeStamp2 = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date d1 = null;
                Date d2 = null;

                try {
                    d1 = simpleDateFormat.parse(timeStamp);
                    d2 = simpleDateFormat.parse(timeStamp2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //in milliseconds
                long diff = d2.getTime()-d1.getTime();
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long totalMinutes = diffMinutes + (diffHours*60);

                if (((totalMinutes > 2) || (totalMinutes < -2)) && !isAutoSleep)
                {
                    // Sleeping shows the dark overlay with the logo and calls onPause to stop the
                    // camera. The reschedule below runs after onPause has cleared the handler, so
                    // checking continues while the screen is dark, and isAutoSleep stops it from
                    // sleeping again.
                    darkLayout.setVisibility(View.VISIBLE);
                    isAutoSleep = true;
                    setGifImage();
                    onPause();
                }

                autoSleepHandler.postDelayed(autoSleepRunnable, 60*1000);
            }
        }, 60*1000);
    }

    /**
     * For a global location, the logo is a base64 string from the local database, and the loop
     * keeps the last row's value. For a local location, Glide loads company-logo.png from the
     * location URL with disk caching, showing the bundled logo as the placeholder and on error.
     */
    private void setGifImage(){

        // check for location type if true then as global else local
        isGlobal = PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point",ConstantValues.LOCATION_TYPE);

        if (isGlobal){
            MyDbHelper myDbHelper = MyDbHelper.getInstance(ParkingEnterMobile.this);
            Cursor cursor = myDbHelper.getCompanyLogo();
            // cursor usage as 1d array
            String base64Logo = null;
            while (cursor.moveToNext()) {
                base64Logo = cursor.getString(0);
            }
            cursor.close();

            if (base64Logo != null && !base64Logo.equals("")) {
                gifImage.setImageBitmap(MyUtility.stringToBitmap(base64Logo));
            }
        }else {
            String domainUrl = PreferenceUtility.getValues(ParkingEnterMobile.this,"TruMe_Access_Point","locationURL");
            String gifImageUrl = domainUrl+"/img/company-logo.png";

            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.trume_logo).error(R.drawable.trume_logo);
            Glide.with(ParkingEnterMobile.this).load(gifImageUrl).apply(requestOptions).into(gifImage);
        }

    }

    /**
     * Records the current time of day as the last activity. It runs on resume, on a QR scan and on
     * an automatic code-91 submit; the manual Next button does not call it.
     */
    private void setAutoSleepTime(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        String timeStamp = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(ParkingEnterMobile.this,"AutoSleepTimeParkingCheckIn",timeStamp,"TruMe_Access_Point");
    }

    /**
     * Flips the stored camera choice. A missing key counts as the front camera, so the first
     * switch stores true, which means back. onPause followed by onResume then releases the old
     * camera and builds one facing the new way.
     */
    public void onClickCameraSwitch(View view) {

        if (PreferenceUtility.containkey(ParkingEnterMobile.this, ConstantValues.PARKING_CHECK_IN_CAMERA, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(ParkingEnterMobile.this, "TruMe_Access_Point", ConstantValues.PARKING_CHECK_IN_CAMERA)) {
                PreferenceUtility.setBooleanValue(ParkingEnterMobile.this, ConstantValues.PARKING_CHECK_IN_CAMERA, false, "TruMe_Access_Point");
            } else {
                PreferenceUtility.setBooleanValue(ParkingEnterMobile.this, ConstantValues.PARKING_CHECK_IN_CAMERA, true, "TruMe_Access_Point");
            }
        } else {
            PreferenceUtility.setBooleanValue(ParkingEnterMobile.this, ConstantValues.PARKING_CHECK_IN_CAMERA, true, "TruMe_Access_Point");
        }

        onPause();
        onResume();

    }
}
