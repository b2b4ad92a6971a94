/*
 * Kiosk screen that looks up a user for face registration, either by mobile number typed on an
 * in-app keypad or by employee code typed on the system keyboard. Input is validated, then sent to
 * a lookup endpoint chosen by whether the mobile field is empty, and the reply arrives in
 * serverCallResponse. A found user's JSON is stored through MyUtility.setAppUserData. Then either
 * an OTP is requested and VerifyOtpForFace opens, or FaceShowUserInfo opens and reads that stored
 * JSON. The fields mobNumber, empCode and isSearchWithMobile carry state between validation,
 * request building and response handling.
 */
package com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition;

import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmailGenerateOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.rilixtech.CountryCodePicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners for server calls, alert dialogs, Volley requests and the custom keypad,
 * and each callback feeds back into this screen's lookup flow.
 */
public class FaceEnterMobile extends BaseActivity implements ServerCall.ServerCallListener, MyUtility.AlertDialogListener, VolleyRequestUtility.VolleyRequestListener, MyCustomKeyboard.KeyboardInterationListener, MyCustomKeyboard.KeyboardInteractionListener {
    private EditText mEmpCode;

    private CountryCodePicker countryCodePicker;
    private EditText enterMobile;
    MyCustomKeyboard customKeyboard;
    private Toolbar toolbar;
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Read once in onCreate from the access-point preferences, so a later change takes effect only
     * when the screen is recreated. When true, a found user goes through an OTP request instead of
     * straight to FaceShowUserInfo.
     */
    private boolean isGenerateOtp;
    private LinearLayout keyBoardLayout, mobileLayout, empCodeLayout;
    private TextView searchEmail, searchEmpCode;
    /**
     * True for mobile-number mode and false for employee-code mode. onClickRegisterWithEmpCode
     * toggles it and validationToGetUser reads it to decide which field is required.
     */
    private boolean isSearchWithMobile = true;
    /**
     * mobNumber holds the national number without the country code. It is refreshed from the field
     * before each validation and lookup, and in the employee-code OTP case it is filled from the
     * server reply. empCode is the trimmed employee-code text, captured during validation.
     */
    private String mobNumber, empCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_face_enter_mobile);
        // Keeps the system keyboard closed at start, because the mobile field takes its input from
        // the custom keypad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
        initListener();
        //Custom keyboard
        makeCustomKeyBoard();
        setDefaultCountryCode();
        isGenerateOtp = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "GenerateOTP");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears any user found earlier, so returning here, for example from FaceShowUserInfo's
        // Not-you button, starts a fresh lookup.
        MyUtility.setAppUserData(null);
        // Clearing the field also fires onTextChanged, but with a length of zero it does not
        // trigger a lookup.
        enterMobile.setText("");
    }

    private void initView() {
        countryCodePicker = findViewById(R.id.et_country_code_fem);
        enterMobile = findViewById(R.id.et_mobile_number_fem);
        mEmpCode = findViewById(R.id.et_emp_code_fem);
        toolbar = findViewById(R.id.toolbar_fem);
        searchEmpCode = findViewById(R.id.tv_register_with_empCode);
        keyBoardLayout = findViewById(R.id.ll_keyboard_view);
        mobileLayout = findViewById(R.id.ll_enter_mobile);
        empCodeLayout = findViewById(R.id.ll_emp_code);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }


    public void onClickNext(View view) {
        onClickNextButton();
    }

    private void onClickNextButton() {
        // Copied here because validationToGetUser checks mobNumber rather than the field.
        mobNumber = enterMobile.getText().toString();
        // Validation shows its own alert when it fails, so nothing more is done in that case.
        if (validationToGetUser()) {
            if (MyUtility.checkConnection(this)) {
                makeServerCallToGetUser();
            } else {
                MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Internet Error", "No internet connection");
            }
        }
    }

    private void makeCustomKeyBoard() {
        // make sure keyboard is disabled for the edittext.
        enterMobile.setShowSoftInputOnFocus(false);
        customKeyboard = new MyCustomKeyboard(FaceEnterMobile.this);
        customKeyboard = (MyCustomKeyboard) findViewById(R.id.keyboard_view);
    }

    private void initListener() {
        enterMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                mobNumber = enterMobile.getText().toString();
                //Set Cursor to last index
                enterMobile.setSelection(enterMobile.getText().length());
                // Auto-submits Indian numbers once exactly ten digits are present, for example
                // country code 91 with "9876543210". Other countries need the Next button or the
                // keypad's next key.
                if (countryCodePicker.getSelectedCountryCode().equals("91") && mobNumber.length() == 10) {
                    if (MyUtility.checkConnection(FaceEnterMobile.this)) {
                        if (validationToGetUser()) {
                            makeServerCallToGetUser();
                        }
                    } else {
                        MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Internet Error", "No internet connection");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        enterMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the mobile field gains focus, the custom keypad is shown and the system
                // keyboard is forced closed.
                if (b) {
                    keyBoardLayout.setVisibility(View.VISIBLE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    MyUtility.hideKeyboard(FaceEnterMobile.this);
                }
            }
        });

        mEmpCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Employee codes use the system keyboard, so the custom keypad is hidden while
                // this field has focus.
                if (b) {
                    keyBoardLayout.setVisibility(View.GONE);
                    MyUtility.showKeyboard(FaceEnterMobile.this);
                }
            }
        });

    }

    /**
     * Sends the lookup request. The progress dialog opened here stays up until a response or error
     * handler dismisses it. The endpoint is chosen by whether the mobile text is empty, not by
     * isSearchWithMobile; this matches the mode because switching modes clears both fields.
     */
    private void makeServerCallToGetUser() {
        mobNumber = enterMobile.getText().toString();
        MyUtility.hideKeyboard(this);
        ProgressDialogUtility.show(this, "Processing");
        if (!TextUtils.isEmpty(mobNumber)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
                // mobileNo is the country code followed by the national number, for example "91" +
                // "9876543210" gives "919876543210".
                jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber);
                jsonObject.put("locationId", PreferenceUtility.getValues(FaceEnterMobile.this, "TruMe_Access_Point", "LOCATION_ID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ServerCall().makeServerCall(FaceEnterMobile.this, "GET_USER", jsonObject, "/api/OrgUsers/checkOrgUserForFaceReg");
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("empCode", empCode);
                jsonObject.put("locationId", PreferenceUtility.getValues(FaceEnterMobile.this, "TruMe_Access_Point", "LOCATION_ID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ServerCall().makeServerCall(FaceEnterMobile.this, "GET_USER_EMP_CODE", jsonObject, "/api/OrgUsers/checkOrgUserForFaceRegV2");
        }
    }

    /**
     * Shows one alert for the first rule that fails and returns false. The mode decides which
     * field must be non-empty, and after that any non-empty mobile number is checked according to
     * its country.
     */
    private boolean validationToGetUser() {
        //Checking for errors
        empCode = mEmpCode.getText().toString().trim();
        if (isSearchWithMobile) {
            //mobile number check
            if (TextUtils.isEmpty(mobNumber)) {
                MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Error", "Please enter Mobile Number.");
                return false;
            }
        } else {
            //emp code check
            if (TextUtils.isEmpty(empCode)) {
                MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Error", "Please enter Employee Code.");
                return false;
            }
        }
        if (!TextUtils.isEmpty(mobNumber)) {
            // For India the number needs at least ten characters and must start with 6 to 9. For
            // example, "5123456789" is rejected by the prefix rule and "98765" by the length rule.
            if (countryCodePicker.getSelectedCountryCode().equals("91")) {
                if (mobNumber.length() < 10) {
                    MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Invalid number", "Please enter a valid 10 digit number.");
                    return false;
                } else if (mobNumber.startsWith("0") || mobNumber.startsWith("1") || mobNumber.startsWith("2") || mobNumber.startsWith("3") || mobNumber.startsWith("4") || mobNumber.startsWith("5")) {
                    MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Invalid number", "Please enter a valid mobile number.");
                    return false;
                }
            } else {
                // Other countries are checked by PhoneNumberUtility against the picker's ISO name
                // code, and a null result means the number is rejected.
                Phonenumber.PhoneNumber isoNumber = getValidPhone(mobNumber, countryCodePicker.getSelectedCountryNameCode());
                if (isoNumber == null) {
                    MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Invalid number", "Please enter a valid mobile number.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates a new PhoneNumberUtility on each call and returns its parsed number, which is null
     * for a number it rejects.
     */
    public Phonenumber.PhoneNumber getValidPhone(String number, String isoCode) {
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        return phoneNumberUtility.getValidPhoneNumber(number, isoCode);
    }

    /**
     * Applies a stored ISO name code as the picker's default and selects it. If the key is absent
     * or the value is empty, the picker keeps its own default.
     */
    private void setDefaultCountryCode() {
        if (PreferenceUtility.containkey(FaceEnterMobile.this, "DefaultIsoCode", "My_Shared_Preference")) {
            String isoCode = PreferenceUtility.getValues(FaceEnterMobile.this, "My_Shared_Preference", "DefaultIsoCode");
            if (isoCode != null && !isoCode.equals("")) {
                countryCodePicker.setDefaultCountryUsingNameCode(isoCode);
                countryCodePicker.resetToDefaultCountry();
            }

        }
    }

    private void hideHeader() {
        // Runs before setContentView, so the window starts fullscreen; it also keeps the screen
        // on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void alertReceiveListener(String isOkClick) {
        // Only the dialog tagged "LoginFailure", raised for a 401 in serverCallError, acts here.
        // It removes the stored login key, opens LoginSelfRegistration and finishes this screen.
        if (isOkClick.equals("LoginFailure")) {
            PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
            startActivity(new Intent(this, LoginSelfRegistration.class));
            finish();
        }
    }

    @Override
    public void serverCallResponse(String response, String serverCallType) {
        switch (serverCallType) {
            case "GET_USER":
            case "GET_USER_EMP_CODE":
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The status picks the outcome. 1 means the user was found. 0 means no user,
                    // with the alert text taken from "error" or a default. For 2, the fallback
                    // text says the user is not an employee of this location.
                    switch (jsonObject.getInt("status")) {
                        case 1:
                            // Stored before either branch so that FaceShowUserInfo can read the
                            // found user.
                            MyUtility.setAppUserData(response);
                            if (isGenerateOtp) {
                                // The employee-code search leaves the mobile field empty, so the
                                // OTP goes to the found user's number.
                                if (mobNumber.isEmpty()) {
                                    JSONObject mobile = jsonObject.getJSONObject("response").getJSONObject("data").getJSONArray("mobileNos").getJSONObject(0);
                                    countryCodePicker.setCountryForPhoneCode(mobile.getInt("countryCode"));
                                    // Strips the country-code prefix from the stored full number.
                                    // With countryCode 91 and mobileNo "919876543210",
                                    // substring(2) gives "9876543210".
                                    mobNumber = mobile.getString("mobileNo").substring(mobile.getString("countryCode").length());
                                }
                                // The progress dialog stays open through the OTP request and is
                                // dismissed in handleGenerateOTPResponse.
                                makeSeverCallToGenerateOTP();
                            } else {
                                // Keypad and fields are cleared before leaving, so the screen is
                                // empty when the user comes back.
                                MyCustomKeyboard.clearValues();
                                enterMobile.setText("");
                                mEmpCode.setText("");
                                ProgressDialogUtility.dismiss();
                                startActivity(new Intent(FaceEnterMobile.this, FaceShowUserInfo.class));
                            }
                            break;
                        case 0:
                            // Avoids showing the reset and the alert on an activity that is
                            // already closing.
                            if (!isFinishing()) {
                                enterMobile.setText("");
                                mEmpCode.setText("");
                                MyCustomKeyboard.clearValues();
                                ProgressDialogUtility.dismiss();
                                try {
                                    MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "No User Found", jsonObject.getString("error"));
                                } catch (Exception e) {
                                    MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "No User Found", "Please create your profile on truMe platform. For more details contact admin.");
                                }
                            }
                            break;
                        case 2:
                            enterMobile.setText("");
                            mEmpCode.setText("");
                            MyCustomKeyboard.clearValues();
                            ProgressDialogUtility.dismiss();
                            try {
                                MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Alert!", jsonObject.getString("error"));
                            } catch (Exception e) {
                                MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Alert!", "Can not register face from here. You are not employee of this location.");
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ProgressDialogUtility.dismiss();
                }
                break;
            case "GENERATE_OTP":
                handleGenerateOTPResponse(response);
                break;
        }

    }

    @Override
    public void serverCallError(VolleyError error, String serverCallType) {
        enterMobile.setText("");
        mEmpCode.setText("");
        MyCustomKeyboard.clearValues();
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 401:
                    // Passing this activity as the listener with the tag "LoginFailure" routes the
                    // OK click to alertReceiveListener, which returns the user to login.
                    MyUtility.alertDialog(FaceEnterMobile.this, "LoginFailure", FaceEnterMobile.this, "Session Expired", "Your Session has been expired. Please login again");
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
     * Requests an OTP for the current picker code and mobNumber. In employee-code mode both were
     * filled from the lookup reply. The reply comes back tagged GENERATE_OTP.
     */
    public void makeSeverCallToGenerateOTP() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otpFor", "Pass");
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(FaceEnterMobile.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(FaceEnterMobile.this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtp");
    }

    /**
     * On status 1, the requestId and the number go to VerifyOtpForFace, with the number passed
     * both joined and split into country code and national part. On status 0 the server's error
     * text is shown. Any parse error is only logged.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getInt("status")) {
                case 1:
                    JSONObject jsonObjectResponse = jsonObject.getJSONObject("response");
                    String requestId = jsonObjectResponse.getString("requestId");
                    startActivity(new Intent(FaceEnterMobile.this, VerifyOtpForFace.class)
                            .putExtra("requestId", requestId)
                            .putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + mobNumber)
                            .putExtra("mobNoOnly", mobNumber)
                            .putExtra("countryCode", countryCodePicker.getSelectedCountryCode()));
                    enterMobile.setText("");
                    break;
                case 0:
                    enterMobile.setText("");
                    MyUtility.alertDialogForAgcId(FaceEnterMobile.this, "Error", jsonObject.getString("error"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        //making icons visible
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        menu.findItem(R.id.main_menu_username).setTitle(PreferenceUtility.getValues(
                FaceEnterMobile.this, "TruMe_Access_Point", "LoginUsername"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Kiosk type, settings and the username item all open EnterPinActivity with a target name,
        // so each of them passes through the PIN screen. The access-point case breaks out to the
        // super call.
        switch (item.getItemId()) {
            case R.id.main_menu_access_point:
                Intent intent = new Intent(FaceEnterMobile.this, LoginAccessPoint.class);
                startActivity(intent);
                break;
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

    @Override
    public void onBackPressed() {
        //Stop going back by button.
    }

    @Override
    public void volleyRequestResponse(JSONObject jsonObjectResponse, String serverCallType) {
        // Only the LoginFromGenerateOTP request is handled, and its JSON is passed on as a string.
        switch (serverCallType) {
            case "LoginFromGenerateOTP":
                try {
                    handleLoginResponse(jsonObjectResponse.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void volleyRequestError(VolleyError volleyError, String requestType) {
        if (isFinishing()) {
        }
    }

    /**
     * Records the current time first, even if parsing then fails. The "id" field is saved as the
     * access token only when it is non-empty.
     */
    private void handleLoginResponse(String responseUser) {
        try {
            PreferenceUtility.setPrefValue(FaceEnterMobile.this, "TimeStamp", MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(responseUser);
            String accessToken = jsonObject.getString("id");

            if (!accessToken.equals("")) {
                PreferenceUtility.setPrefValue(FaceEnterMobile.this, "ACCESS_TOKEN", accessToken, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        MyCustomKeyboard.clearValues();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onKeyboardNextClick() {
        onClickNextButton();
    }

    @Override
    public void onKeyboardClick(String value) {
        // The keypad passes its whole accumulated value, so the field is replaced rather than
        // appended to, and onTextChanged may auto-submit.
        enterMobile.setText(value);
    }

    public void onClickRegisterWithEmail(View view) {
        // Finishes every activity of this task first, then starts the email flow with Type "Face".
        finishAffinity();
        startActivity(new Intent(FaceEnterMobile.this, EmailGenerateOTP.class).putExtra("Type", "Face"));
    }

    public void onClickRegisterWithEmpCode(View view) {
        //on boolean condition change buttton text and visiblility of layout for emp code cheking or mobile number input
        if (isSearchWithMobile) {
            isSearchWithMobile = false;
            searchEmpCode.setText(getString(R.string.search_using_mobile));
            //visibilities
            empCodeLayout.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.GONE);
            keyBoardLayout.setVisibility(View.GONE);
            // Both fields are cleared on every switch, so makeServerCallToGetUser, which picks its
            // endpoint by whether the mobile field is empty, follows the new mode.
            enterMobile.setText("");
            mEmpCode.setText("");
            MyCustomKeyboard.clearValues();
        } else {
            isSearchWithMobile = true;
            searchEmpCode.setText(getString(R.string.search_using_employee_code));
            //visibilities
            empCodeLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.VISIBLE);
            keyBoardLayout.setVisibility(View.VISIBLE);
            MyUtility.hideKeyboard(FaceEnterMobile.this);
            enterMobile.setText("");
            mEmpCode.setText("");
            MyCustomKeyboard.clearValues();
        }

    }


}
