/*
 * Collects a conference guest's mobile number, full name and optional email, and submits them to
 * the check-member endpoint. The mobile number and email can each be verified first: an OTP
 * request goes out, and the matching verify screen is opened for a result. That result flips the
 * verification flags that go into the submission. The server reply is routed by request type: a
 * resolved member is added to the shared host list and the screen closes, while a multi-account
 * reply opens the merge screen. An idle timer runs while the screen is in front and asks whether
 * to continue, returning to the room screen if nobody answers.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.fragment.VerifyOTPDialogFragment;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;
import com.rilixtech.CountryCodePicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network results come back through serverCallResponse and serverCallError, keyed by the
 * request-type string passed to makeServerCall.
 */
public class ConferenceUserDetailsActivity extends AppCompatActivity implements ServerCall.ServerCallListener,  MyUtility.AlertDialogListener,VerifyOTPDialogFragment.OnFragmentInteractionListener {


    /**
     * Static, so the last typed number is shared by every instance of this activity and outlives
     * any single one.
     */
    private static String mobileNo;
    private CountryCodePicker countryCodePicker;
    private EditText mMobileNumber, mEmailId, mFirstName;
    private Button mobileVerify, emailVerify;
    private String emailId, countryCode, fullName, userId, fName, sName;
    /**
     * Set to true only in onActivityResult, and sent as-is in the check-member body.
     */
    private boolean mobVerification, emailVerification;
    private Handler handler = new Handler();
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * Stays true unless the user taps Yes on the idle prompt; the 10-second follow-up reads it to
     * decide whether to leave the screen.
     */
    private boolean cancelDialog = true;
    /**
     * The two request codes let onActivityResult tell the mobile-verify result from the
     * email-verify one.
     */
    private int mobileRequestCode = 0;
    private int emailRequestCode = 1;
    /**
     * Overwritten from the "IsOTP" extra of each verify result, defaulting to 0 when absent.
     */
    private int consentLevel = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_conference_user_details);
        initView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // A failure while prefilling from the intent is logged, and the form still opens
            // empty.
            getIntentValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        timeValidation();
    }

    private void initView() {
        mFirstName = findViewById(R.id.et_cu_first_name);
        mMobileNumber = findViewById(R.id.et_cu_number);
        mEmailId = findViewById(R.id.et_cu_email);
        countryCodePicker = findViewById(R.id.et_country_code);
        mobileVerify = findViewById(R.id.btn_mobile_verify);
        emailVerify = findViewById(R.id.btn_email_verify);
    }

    /**
     * Prefills at most one field from the "Data" extra, checking the flags in the order IsMobile,
     * IsEmail, IsName, so the first true flag wins.
     */
    private void getIntentValue() {
        Intent getIntentValue = getIntent();
        if (getIntentValue != null) {
            try {
                boolean isMobile = getIntentValue.getBooleanExtra("IsMobile", false);
                boolean isEmailNo = getIntentValue.getBooleanExtra("IsEmail", false);
                boolean isName = getIntentValue.getBooleanExtra("IsName", false);
                if (isMobile) {
                    mobileNo = getIntentValue.getStringExtra("Data");
                    mMobileNumber.setText(mobileNo);
                    countryCode = getIntentValue.getStringExtra("CountryCode");
                    // For this picker the "CountryCode" extra is a name code, not a dialing code;
                    // resetToDefaultCountry then shows it as the selection.
                    countryCodePicker.setDefaultCountryUsingNameCode(countryCode);
                    countryCodePicker.resetToDefaultCountry();
                } else if (isEmailNo) {
                    emailId = getIntentValue.getStringExtra("Data");
                    mEmailId.setText(emailId);
                } else if (isName) {
                    fullName = getIntentValue.getStringExtra("Data");
                    mFirstName.setText(fullName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads all three fields fresh from the form, splits the name, validates, and only then posts
     * CHECK_MEMBER; the reply arrives in handleCheckMemberResponse.
     */
    public void onClickNext(View view) {
        mobileNo = mMobileNumber.getText().toString().trim();
        // Unlike the number and email, the name is not trimmed here.
        fullName = mFirstName.getText().toString();
        emailId = mEmailId.getText().toString().trim();
        String lastName = "";
        String firstName = fullName;
        try {
            String myString = firstName;
            String[] words = myString.split("\\w+"); // Split on runs of word characters
            int wordCount = words.length;
            // The last space separates the surname, e.g. "Mary Ann Lee" gives firstName "Mary Ann"
            // and lastName "Lee". A name with no space keeps lastName empty.
            if (wordCount > 1 && myString.contains(" ")) {
                lastName = firstName.substring(firstName.lastIndexOf(" ") + 1);
                firstName = firstName.substring(0, firstName.lastIndexOf(' '));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When validation fails, the alert has already been shown, and no request or progress
        // dialog is started.
        if (validationToGetUser()) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The dialing code and local number are joined with no separator, while
                // countryCode is also sent on its own.
                jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNo);
                jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
                jsonObject.put("emailId", emailId);
                jsonObject.put("firstName", firstName);
                jsonObject.put("lastName", lastName);
                jsonObject.put("mobVerification", mobVerification);
                jsonObject.put("emailVerification", emailVerification);
                ProgressDialogUtility.show(this, "Processing..");
                new ServerCall().makeServerCall(this, "CHECK_MEMBER", jsonObject, "/api/AppEvents/checkMember");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onClickCancel(View view) {
        finish();
    }

    /**
     * Checks in a fixed order and stops at the first failure, so only one alert is shown at a
     * time. Email is optional here: an empty one passes.
     */
    private boolean validationToGetUser() {
        if (TextUtils.isEmpty(mobileNo)) {
            MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Error", "Please enter your mobile number.");
            return false;
        } else if (getValidPhone(mobileNo, countryCodePicker.getSelectedCountryNameCode()) == null) {
            MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Invalid number", "Please enter a valid mobile number.");
            return false;
        } else if (TextUtils.isEmpty(fullName)) {
            MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Error", "Please enter guest name.");
            return false;
        } else if (!TextUtils.isEmpty(emailId) && !MyUtility.isEmailValid(emailId)) {
            MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Invalid email", "Please enter a valid email address.");
            return false;
        }
        return true;
    }

    /**
     * At both call sites the first argument receives the typed mobile number and the second the
     * picker's name code. A null return means the number is not valid for that country.
     */
    public Phonenumber.PhoneNumber getValidPhone(String countryCode, String countryNameCode) {
        return new PhoneNumberUtility().getValidPhoneNumber(countryCode,countryNameCode);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already posted a timer, so this clears it before posting a fresh one;
        // otherwise two idle prompts would be scheduled.
        handler.removeCallbacksAndMessages(null);
        timeValidation();
    }

    public void onClickMobileVerify(View view) {
        makeServerCallToGenerateMobileOTP();
    }

    public void onClickEmailVerify(View view) {
        makeServerCallToGenerateEmailOTP();
    }

    @Override
    public void serverCallResponse(String response, String requestType) {
        // Replies that arrive while the activity is finishing are dropped, and unknown request
        // types fall through with no action.
        if (!isFinishing()) {
            switch (requestType) {
                case "CHECK_MEMBER":
                    handleCheckMemberResponse(response);
                    break;
                case "GENERATE_MOBILE_OTP":
                    handleGenerateOTPResponse(response, true);
                    break;
                case "GENERATE_EMAIL_OTP":
                    handleGenerateOTPResponse(response, false);
                    break;
            }
        }
    }

    /**
     * Status 0 shows the server error, status 1 stores the member as a host and closes, and status
     * 2 hands the account list to the merge screen. Any other status only dismisses the progress
     * dialog, and parse errors are logged after that dismissal.
     */
    private void handleCheckMemberResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getInt("status")) {
                case 0:
                    MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Error", jsonObject.getString("error"));
                    break;
                case 1:
                    JSONObject responseObj = jsonObject.getJSONObject("response");
                    String id = responseObj.getString("id");
                    JSONObject jsonObject1 = responseObj.getJSONObject("data");
                    String firstName = jsonObject1.getString("firstName");
                    String lastName = jsonObject1.getString("lastName");
                    String name;
                    String image = null;
                    // An empty lastName yields just the first name, with no trailing space.
                    if (lastName.equals("")) {
                        name = firstName;
                    } else {
                        name = firstName + " " + lastName;
                    }
                    // Only the first entry of mobileNos is used; an empty array throws, and the
                    // outer catch then skips adding the host.
                    JSONObject jsonObject2 = jsonObject1.getJSONArray("mobileNos").getJSONObject(0);
                    String num = jsonObject2.getString("mobileNo");
                    String cc = jsonObject2.getString("countryCode");
                    HostDetailModel.HostData heightHostData = new HostDetailModel.HostData();
                    // A missing or empty images array is caught here on its own, so the host is
                    // still added without an image.
                    try{
                        JSONArray imgUrl = jsonObject1.getJSONArray("images");
                        if(imgUrl != null){
                            image = imgUrl.getString(0);
                            if(image!=null){
                                heightHostData.setImages(image);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    heightHostData.setCountryCode(cc);
                    heightHostData.setMobileNo(num);
                    heightHostData.setName(name);
                    heightHostData.setUserId(id);
                    // Members resolved through this screen are always stored with consent level 1,
                    // whatever the verify screens returned.
                    heightHostData.setConsentLevel(1);
                    // Appends to the existing shared list when one exists, so earlier hosts are
                    // kept, and writes the list back.
                    List<HostDetailModel.HostData> hostDataList = MyUtility.getHostDataList() != null ? MyUtility.getHostDataList() : new ArrayList<>();
                    hostDataList.add(heightHostData);
                    MyUtility.setHostDataList(hostDataList);
                    finish();
                    break;
                case 2:
                    MyUtility.setEmployeeAppUserObject(jsonObject.getJSONArray("appusers"));
                    startActivity(new Intent(ConferenceUserDetailsActivity.this, ConferenceMergeUserActivity.class));
                    finish();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, the requestId from the reply is passed to the verify screen, together with the
     * joined and bare mobile number and the dialing code. The isMobile flag picks the screen and
     * the request code that onActivityResult later matches.
     */
    private void handleGenerateOTPResponse(String response, boolean isMobile) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getInt("status")) {
                case 0:
                    MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Error", jsonObject.getString("error"));
                    break;
                case 1:
                    String requestId = jsonObject.getJSONObject("response").getString("requestId");
                    if (isMobile) {
                        startActivityForResult(new Intent(this, ConferenceUserVerifyOTP.class)
                                .putExtra("requestId", requestId)
                                .putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNo).putExtra("mobNoOnly", mobileNo)
                                .putExtra("countryCode", countryCodePicker.getSelectedCountryCode()), mobileRequestCode);
                    } else {
                        startActivityForResult(new Intent(this, ConferenceVerifyEmail.class)
                                .putExtra("requestId", requestId).putExtra("emailId", emailId)
                                .putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNo).putExtra("mobNoOnly", mobileNo)
                                .putExtra("countryCode", countryCodePicker.getSelectedCountryCode()), emailRequestCode);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries data marks the matching channel verified and disables its
        // button; resultCode is not checked.
        if (data != null) {
            consentLevel = data.getIntExtra("IsOTP", 0);
            if (requestCode == mobileRequestCode) {
                mobileVerify.setText("Verified");
                mobileVerify.setBackgroundColor(getResources().getColor(R.color.green));
                mobileVerify.setEnabled(false);
                mobVerification = true;
            } else if (requestCode == emailRequestCode) {
                emailVerify.setText("Verified");
                emailVerify.setBackgroundColor(getResources().getColor(R.color.green));
                emailVerify.setEnabled(false);
                emailVerification = true;
            }
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestType) {
        switch (requestType) {
            default:
                // Every request type gets the same handling, and errors that arrive while
                // finishing are ignored.
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;
        }
    }

    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse errorResponse = error.networkResponse;
        // Without a network response there is no status code to show, so a generic message is
        // used. Otherwise the HTTP status goes into the alert title.
        if (errorResponse == null || errorResponse.data == null) {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Error", "Something went wrong. Please try again.");
        } else {
            int statusCode = errorResponse.statusCode;
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(ConferenceUserDetailsActivity.this, "Error " + errorResponse.statusCode, "Server is not responding");
        }
    }

    @Override
    public void alertReceiveListener(String value) {

    }

    /**
     * After 120 s a non-cancelable prompt appears. If Yes is not tapped within the next 10 s, the
     * screen goes back to ConferenceRoomActivity. The prompt is also re-armed every 60 s after
     * each showing, while onPause and onResume clear and restart the whole chain.
     */
    private void timeValidation() {
        handler.postDelayed(runnable = new Runnable() {

            public void run() {
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
                // Reset before each prompt so that a Yes from an earlier round does not carry
                // over.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(ConferenceUserDetailsActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ConferenceUserDetailsActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(ConferenceUserDetailsActivity.this,ConferenceRoomActivity.class));
                                finish();
                            }
                        })
                        .show();

                // Runs 10 s after the prompt is shown; it closes any open prompt and only leaves
                // the screen if Yes was not tapped.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();

                            }
                        }
                        if (!cancelDialog) {
                            return;
                        }
                        Toast.makeText(ConferenceUserDetailsActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(ConferenceUserDetailsActivity.this,ConferenceRoomActivity.class));
                        finish();
                    }
                }, 10 * 1000);

                // Reposts this same runnable, so the prompt repeats 60 s after each showing for as
                // long as callbacks are not cleared.
                handler.postDelayed(runnable, 60 * 1000);
            }
        }, 120 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Clearing every callback stops the idle timer and its pending timeout while the
            // verify screens or any other activity are in front.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyUtility.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies the same number checks as validationToGetUser before posting GENERATE_MOBILE_OTP;
     * the reply goes to handleGenerateOTPResponse with isMobile true.
     */
    private void makeServerCallToGenerateMobileOTP() {
        mobileNo = mMobileNumber.getText().toString().trim();
        if (TextUtils.isEmpty(mobileNo)) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter your mobile number.");
            return;
        } else if (getValidPhone(mobileNo, countryCodePicker.getSelectedCountryNameCode()) == null) {
            MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid mobile number.");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNo);
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            // The location id is read from the "TruMe_Access_Point" preferences under
            // "LOCATION_ID".
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this, "Processing..");
        new ServerCall().makeServerCall(this, "GENERATE_MOBILE_OTP", jsonObject, "/api/AppUsers/genOtp");
    }

    /**
     * Email is required here, unlike on Next, since there is nothing to verify without it.
     */
    private void makeServerCallToGenerateEmailOTP() {
        emailId = mEmailId.getText().toString().trim();
        if (TextUtils.isEmpty(emailId)) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter email address.");
            return;
        } else if (!MyUtility.isEmailValid(emailId)) {
            MyUtility.alertDialogForAgcId(this, "Invalid email", "Please enter a valid email address.");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("email", emailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this, "Processing..");
        new ServerCall().makeServerCall(this, "GENERATE_EMAIL_OTP", jsonObject, "/api/AppUsers/genEmailOtp");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void addParticipant() {

    }

    @Override
    public void onBackPressed() {

    }
}
