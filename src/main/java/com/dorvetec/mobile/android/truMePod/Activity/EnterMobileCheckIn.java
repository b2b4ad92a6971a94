/*
 * A kiosk check-in or check-out screen where a visitor types a mobile number on an on-screen
 * keyboard (MyCustomKeyboard) instead of the system keyboard. The intent gives the title mode,
 * access point and serial number. The number is validated by country, with a separate rule for
 * code 91, and is sent with those values to the check-in endpoint. For code 91 the request goes
 * automatically once ten digits are typed. The reply either reports an error, opens
 * CheckInVerifyOtp with a request id, or shows a returned image for three seconds before closing.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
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
 * Keyboard events arrive through onKeyboardClick and onKeyboardNextClick; server replies arrive
 * through the ServerCall listener methods.
 */
public class EnterMobileCheckIn extends AppCompatActivity implements ServerCall.ServerCallListener,
        MyCustomKeyboard.KeyboardInterationListener, MyCustomKeyboard.KeyboardInteractionListener {

    private EditText enterMobile;
    /**
     * Digits only, without the country code; updated by the text watcher and by the private
     * onClickNext.
     */
    private String mobNumber;
    private CountryCodePicker countryCodePicker;
    /**
     * Set when the request is built: for example "91" plus "9876543210" gives mNumber
     * "919876543210". Both are passed on to the OTP screen.
     */
    private String countryCode, mNumber;
    private ImageView resultImage;
    /**
     * Taken from intent extras; accessPt is sent as an integer parsed from this string.
     */
    private String accessPt, serialNo;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_enter_mobile_check_in);

        // Keeps the system keyboard hidden; together with setShowSoftInputOnFocus(false) below,
        // only the custom keyboard enters text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
        initListener();
        setDefaultCountryCode();
        getIntentValue();
        makeCustomKeyBoard();
    }

    private void makeCustomKeyBoard()
    {
        enterMobile.setShowSoftInputOnFocus(false);
        new MyCustomKeyboard(this);
        MyCustomKeyboard keyboard = (MyCustomKeyboard) findViewById(R.id.keyboard_view);
    }

    private void initView()
    {
        title = findViewById(R.id.tv_check_title);
        countryCodePicker = findViewById(R.id.et_country_code_fem);
        enterMobile = findViewById(R.id.et_mobile_number_fem);
        resultImage = findViewById(R.id.iv_result_image);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if(intent !=null){
            boolean isCheckIn = intent.getBooleanExtra("IsCheckIn", false);
            accessPt = intent.getStringExtra("AccessPt");
            serialNo = intent.getStringExtra("SerialNo");
            // The same screen serves both flows; IsCheckIn only changes the title.
            if (isCheckIn)
                title.setText("Check In");
            else
                title.setText("Check Out");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MyCustomKeyboard.clearValues is also called after every server reply and error on this
        // screen.
        MyCustomKeyboard.clearValues();
    }

    private void initListener() {
        enterMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s, then moves the cursor to the end, because
                // onKeyboardClick replaces the whole text on each key.
                mobNumber = enterMobile.getText().toString();
                enterMobile.setSelection(enterMobile.getText().length());
                String countryCode = countryCodePicker.getSelectedCountryCode();
                // Indian numbers are submitted automatically once all 10 digits are entered
                if(countryCode.equals("91")){
                    if(mobNumber.length() == 10){
                        if(MyUtility.checkConnection(EnterMobileCheckIn.this)) {
                            if (validationToGetUser()) {
                                makeServerCallToCheckIn();
                            }
                        }else{
                            MyUtility.alertDialogForAgcId(EnterMobileCheckIn.this, "Internet Error",
                                    "No internet connection");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

//    Full screen and keep the screen on
    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    private void makeServerCallToCheckIn()
    {
        // The progress dialog is dismissed in handleCheckInWithMobileResponse or in
        // serverCallError.
        ProgressDialogUtility.show(this, "Processing..");
        countryCode = countryCodePicker.getSelectedCountryCode();
        mNumber = countryCode + mobNumber;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileNo", mNumber);
            jsonObject.put("countryCode", countryCode);
            // The access point is sent as a number, not as a string.
            jsonObject.put("accessNo", Integer.parseInt(accessPt));
            jsonObject.put("serialNo", serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(this, "CHECK_IN_MOBILE", jsonObject, "/api/AccessPoints/checkInWithMob");
    }

    /**
     * Has the View-argument signature used by layout onClick attributes. It uses mobNumber as last
     * set by the text watcher, while the private overload rereads the field first.
     */
    public void onClickNext(View view)
    {
        if(MyUtility.checkConnection(this)) {
            if (validationToGetUser()) {
                makeServerCallToCheckIn();
            }
        }else{
            MyUtility.alertDialogForAgcId(this, "Internet Error",
                    "No internet connection");
        }
    }

    public void onClickBack(View view)
    {
        finish();
    }

    /**
     * Rules: empty is rejected. For code 91, fewer than ten digits or a first digit from 0 to 5 is
     * rejected, and any length of ten or more passes. For example, "5123456789" fails and
     * "9123456789" passes. Other countries defer to PhoneNumberUtility, where a null result means
     * invalid.
     */
    private boolean validationToGetUser()
    {
        if (TextUtils.isEmpty(mobNumber))
        {
            MyUtility.alertDialogForAgcId(EnterMobileCheckIn.this, "Error", "Please enter your mobile number");
            return false;
        }
        else
        {
            String cntryCode = countryCodePicker.getSelectedCountryCode();

            if (cntryCode.equals("91")) {
                if (mobNumber.length() < 10) {
                    MyUtility.alertDialogForAgcId(EnterMobileCheckIn.this, "Invalid number",
                            "Please enter a valid a 10 digit number");
                    return false;
                } else if (mobNumber.startsWith("0") || mobNumber.startsWith("1") || mobNumber.startsWith("2") || mobNumber.startsWith("3") || mobNumber.startsWith("4") || mobNumber.startsWith("5")) {
                    MyUtility.alertDialogForAgcId(EnterMobileCheckIn.this, "Invalid number",
                            "Please enter a valid mobile number");
                    return false;
                } else {
                    return true;
                }
            }
            else
            {
                // Validation uses the picker's ISO name code, not the numeric dialing code.
                Phonenumber.PhoneNumber phoneNumber = getValidPhone(mobNumber, countryCodePicker.getSelectedCountryNameCode());
                if (phoneNumber == null)
                {
                    MyUtility.alertDialogForAgcId(EnterMobileCheckIn.this, "Invalid number",
                            "Please enter a valid mobile number");
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }

    public Phonenumber.PhoneNumber getValidPhone(String phn, String isoCode)
    {
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        Phonenumber.PhoneNumber validPhone = phoneNumberUtility.getValidPhoneNumber(phn, isoCode);

        return validPhone;
    }

    /**
     * Applies a saved ISO code only when the key exists and is non-empty; otherwise the picker
     * keeps its own default.
     */
    private void setDefaultCountryCode() {
        if (PreferenceUtility.containkey(this, "DefaultIsoCode", "My_Shared_Preference")) {
            String isoCode = PreferenceUtility.getValues(this, "My_Shared_Preference", "DefaultIsoCode");
            if (isoCode != null && !isoCode.equals("")) {
                countryCodePicker.setDefaultCountryUsingNameCode(isoCode);
                countryCodePicker.resetToDefaultCountry();
            }
        }
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        // Replies arriving after the screen started finishing are ignored.
        if(isFinishing())
            return;

        switch (tag) {
            case "CHECK_IN_MOBILE":
                handleCheckInWithMobileResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        if(isFinishing())
            return;
        switch (tag) {
            case "CHECK_IN_MOBILE":
                // Errors only clear the keyboard and close the progress dialog; no message is
                // shown, and the typed number stays.
                MyCustomKeyboard.clearValues();
                ProgressDialogUtility.dismiss();
                break;
        }
    }

    private void handleCheckInWithMobileResponse(String response)
    {
        try {
            // Done before parsing, so the keyboard and progress dialog are reset even if the JSON
            // is malformed.
            MyCustomKeyboard.clearValues();
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);

            int status = jsonObject.getInt("status");
            // Status 0 shows the server's error text and clears the field. Status values other
            // than 0 and 1 fall through with no visible effect.
            switch (status)
            {
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    enterMobile.setText("");
                    break;
                case 1:
                    JSONObject responseObj = jsonObject.getJSONObject("response");
                    // When an OTP is required, every value the next step needs is forwarded and
                    // this screen finishes.
                    if (responseObj.getBoolean("otpReq")) {
                        String otpMsg = responseObj.getString("requestId");
                        startActivity(new Intent(this, CheckInVerifyOtp.class)
                                .putExtra("requestId", otpMsg)
                                .putExtra("mNumber", mNumber)
                                .putExtra("accessPt", accessPt)
                                .putExtra("serialNo", serialNo)
                                .putExtra("countryCode", countryCode));
                        enterMobile.setText("");
                        finish();
                    } else {
                        // Show the result image for 3 seconds, then close
                        String bitmap_64 = responseObj.getString("responseBase64");
                        resultImage.setVisibility(View.VISIBLE);
                        resultImage.setImageBitmap(MyUtility.stringToBitmap(bitmap_64));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resultImage.setImageBitmap(null);
                                resultImage.setVisibility(View.GONE);
                                enterMobile.setText("");
                                finish();
                            }
                        }, 3000);
                    }
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onKeyboardNextClick() {
        // Delegates to the private onClickNext, which rereads the field before validating.
        onClickNext();
    }

    private void onClickNext()
    {
        // Refreshed here because Next may be pressed before the text watcher has stored the latest
        // text.
        mobNumber = enterMobile.getText().toString();
        if(MyUtility.checkConnection(this)) {
            if (validationToGetUser()) {
                makeServerCallToCheckIn();
            }
        }else{
            MyUtility.alertDialogForAgcId(this, "Internet Error",
                    "No internet connection");
        }
    }

    @Override
    public void onKeyboardClick(String value) {
        // Replaces the field's whole text with the given value, which fires the text watcher and
        // can therefore trigger the automatic submission for code 91.
        enterMobile.setText(value);
    }
}
