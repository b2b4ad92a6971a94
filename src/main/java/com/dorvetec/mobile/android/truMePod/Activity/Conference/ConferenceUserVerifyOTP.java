/*
 * Runs a phone-number verification screen: the user types a six-digit OTP, or after 15 seconds may
 * switch to a masked master key or choose to verify later, and the entry is posted to the
 * verifyOtp endpoint. Custom keyboard callbacks redraw the digit boxes, and the sixth digit hands
 * the string to onClickNextKeyboard, which stores it in OTP and isOTP before the request goes out.
 * ServerCall replies come back through serverCallResponse or serverCallError and are routed by tag
 * to the matching handler. A 60-second countdown gates resending the OTP, while a separate handler
 * prompts after 120 idle seconds and returns to ConferenceRoomActivity if nobody answers. A
 * successful verification returns MobileVerified and IsOTP as the result and finishes.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardMasterOTP;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardNew;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, alert-dialog, server-call and keyboard listener, so every callback lands
 * in this instance and shares the fields below.
 */
public class ConferenceUserVerifyOTP extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener, MyCustomKeyboard.KeyboardInterationListener,
        CustomKeyboardNew.KeyboardInterationListener, CustomKeyboardMasterOTP.KeyboardInterationListener{


    /**
     * Visible OTP digit boxes, one character each, filled left to right by setOTPValues.
     */
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    private LinearLayout mainOTPLayout, mainMasterKeyLayout;
    private TextView counter;

    /**
     * The master-key boxes only ever show "*" or empty, so the typed master key is never
     * displayed.
     */
    private TextView textZero, mobileNumber, editTextMaster1, editTextMaster2,
            editTextMaster3, editTextMaster4, editTextMaster5, editTextMaster6;
    private LinearLayout masterKeyLayout;
    private LinearLayout verifyLater;
    private TextView resendOtp;
    /**
     * Replaced on each resend; onDestroy cancels whichever instance is current.
     */
    private CountDownTimer countDownTimer;
    private boolean verificationStatus;
    private FloatingActionButton resendOTPGrey, resendOTPOrange;
    private AlertDialog alertDialog;
    private List<GetUserModel.Response> getUserModelList;
    /**
     * Comes from the launching intent and is overwritten when a resend returns a new requestId, so
     * verification always sends the most recent one.
     */
    private String requestId;
    private String mobNumber;
    private String countryCode;
    /**
     * Last complete six-digit entry, set only by onClickNextKeyboard; it stays null until one is
     * typed.
     */
    private String OTP;
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    /**
     * Kept in a field so onClickResendOTP can remove the pending idle prompt before posting a new
     * one.
     */
    private Runnable runnable;
    /**
     * Carries the idle prompt, its 10-second follow-up and the 60-second repeat;
     * removeCallbacksAndMessages(null) on it clears all three at once.
     */
    private Handler handler = new Handler();
    /**
     * True while an idle prompt waits for an answer; only the Yes button sets it false, and the
     * 10-second check reads it.
     */
    private boolean cancelDialog = true;
    /**
     * Records whether the last entry was an OTP (true) or a master key (false); it decides the
     * IsOTP value in the result.
     */
    private boolean isOTP = true;
    /**
     * Separate from handler, so clearing the idle timers never cancels the 15-second reveal of the
     * master-key and verify-later options.
     */
    private Handler masterOtpHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with the system soft keyboard hidden, because digits come from the custom
        // keyboard views in the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_conference_user_verify_otp);
        // initView must run before getIntentValue and setCountdown, since both write into views it
        // looks up.
        initView();
        initListener();
        getIntentValue();
        setCountdown();
        setMasterOtpHandler();

        /*Clear previously stored user data*/
        PreferenceUtility.removeKey(ConferenceUserVerifyOTP.this, "GET_USER_DATA", "TruMe_Access_Point");
        /*ask whether to continue after 120 seconds, finish if there is no answer*/
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();
        // Keeps the display awake while the user waits for the OTP.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initView() {
        editText1 = findViewById(R.id.et_otp1);
        editText2 = findViewById(R.id.et_otp2);
        editText3 = findViewById(R.id.et_otp3);
        editText4 = findViewById(R.id.et_otp4);
        editText5 = findViewById(R.id.et_otp5);
        editText6 = findViewById(R.id.et_otp6);

        editTextMaster1 = findViewById(R.id.et_master_otp1);
        editTextMaster2 = findViewById(R.id.et_master_otp2);
        editTextMaster3 = findViewById(R.id.et_master_otp3);
        editTextMaster4 = findViewById(R.id.et_master_otp4);
        editTextMaster5 = findViewById(R.id.et_master_otp5);
        editTextMaster6 = findViewById(R.id.et_master_otp6);

        mainOTPLayout = findViewById(R.id.main_otp_layout);
        mainMasterKeyLayout = findViewById(R.id.main_master_key_layout);

        masterKeyLayout = findViewById(R.id.master_key_layout);
        mobileNumber = findViewById(R.id.tv_votp_mobile_number);
        resendOtp = findViewById(R.id.tv_resend_otp);
        counter = findViewById(R.id.tv_count_down);
        resendOTPGrey = findViewById(R.id.fab_resend_grey);
        resendOTPOrange = findViewById(R.id.fab_resend_orange);
        verifyLater = findViewById(R.id.verify_later_layout);
        textZero = findViewById(R.id.tv_0);
        // Resend stays disabled until the countdown's onFinish turns it on.
        resendOtp.setEnabled(false);
        // Clears any image left in MyUtility by an earlier visit, so a new user never starts with
        // a previous one's picture.
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);


    }

    private void makeCustomKeyBoardForOTPView() {
        //OTP Keyboard
        CustomKeyboardNew keyboard = findViewById(R.id.keyboard_view);
        //Master OTP Keyboard
        CustomKeyboardMasterOTP masterOTP = findViewById(R.id.keyboard_view_master_otp);
    }

    private void initListener() {
        //listeners on Master Key and Verify Later
        masterKeyLayout.setOnClickListener(this);
        verifyLater.setOnClickListener(this);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        // Every extra is read as a String; a missing one comes back null and is sent as-is in
        // later requests.
        if (intent != null) {
            try {
                requestId = intent.getStringExtra("requestId");
                mobNumber = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
                // The number is shown masked first; onClickShowNumber swaps in the full number on
                // request.
                String stNumber = MyUtility.getNumberInStar(mobNumber);
                mobileNumber.setText(String.format("+%s", stNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setMasterOtpHandler() {
        try {
            // After 15 seconds the master-key and verify-later options appear; onDestroy removes
            // this callback if the screen closes earlier.
            masterOtpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    masterKeyLayout.setVisibility(View.VISIBLE);
                    verifyLater.setVisibility(View.VISIBLE);
                }
            },15000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back presses are ignored: the body is empty and super is not called, so the screen can only
     * be left through its own buttons, the idle prompt or a result.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.master_key_layout:
                /*Show the master key layout*/
                mainOTPLayout.setVisibility(View.GONE);
                mainMasterKeyLayout.setVisibility(View.VISIBLE);
                // Clears the OTP row and its keyboard so switching entry modes starts from empty.
                setOTPValues("");
                break;

            case R.id.verify_later_layout:
                // Verify later always sends isOtp true, so no masterKey flag is added and the
                // result's IsOTP follows whatever isOTP held before.
                MyUtility.setEmployeeVerificationStatus(false);
                makeServerCallToVerifyOTP(true, true);
                break;
        }
    }

    /*To display number in OTP screen*/
    public void onClickShowNumber(View view) {
        try {
            mobileNumber.setText(String.format("+%s", mobNumber));
            findViewById(R.id.tv_show_number).setVisibility(View.GONE);
            findViewById(R.id.tv_wrong_number).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickCancel(View view) {
        finish();
    }

    /*If user doesn't received OTP, then again click on it*/
    public void onClickResendOTP(View view) {
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        // The old timer is cancelled before a new one starts, so only one countdown updates the
        // counter.
        countDownTimer.cancel();
        setCountdown();
        // Greys the resend icon to match the disabled state; onFinish restores the main color.
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        makeSeverCallToGenerateOTP();
        // Clears any half-typed old OTP, since it no longer matches the new request.
        setOTPValues("");
    }


    /*Sent mobile no in generate OTP API to generate requestId*/
    public void makeSeverCallToGenerateOTP() {
        ProgressDialogUtility.show(ConferenceUserVerifyOTP.this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo", mobNumber);
            // The location id is read from the TruMe_Access_Point preferences; each request in
            // this screen sends the same one.
            jsonObject.put("locationId", PreferenceUtility.getValues(ConferenceUserVerifyOTP.this, "TruMe_Access_Point","LOCATION_ID"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(ConferenceUserVerifyOTP.this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtp");


    }


    /*Api call to verify sent OTP*/

    private void makeServerCallToVerifyOTP(boolean isOtp, boolean verifyLater) {
        ProgressDialogUtility.show(ConferenceUserVerifyOTP.this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp", OTP);
            if (!isOtp)
                jsonObject.put("masterKey", 1);
            if (verifyLater)
                jsonObject.put("verifyLater", true);
            jsonObject.put("requestId", requestId);
            jsonObject.put("mobileNo", mobNumber);
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("locationId", PreferenceUtility.getValues(this,"TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clearing every callback, including a pending 10-second check, and posting a fresh one
        // means each verification attempt restarts the 120-second idle timer.
        handler.removeCallbacksAndMessages(null);
        closeActivityIn60Sec();

        new ServerCall().makeServerCall(ConferenceUserVerifyOTP.this, "VERIFY_OTP_RESPONSE", jsonObject, "/api/AppUsers/verifyOtp");
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        // The progress dialog is dismissed before dispatch, so no handler below depends on it
        // still showing.
        ProgressDialogUtility.dismiss();
        switch (tag) {
            case "VERIFY_OTP_RESPONSE":
                // Skips handling when the activity is already finishing, so no dialog or result is
                // set on a closing screen.
                if (!isFinishing()) {
                    handleVerifyOTPResponse(response);
                }
                break;

            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleGenerateOTPResponse(response);
                }
                break;


            // Unlike the other tags, GET_USER is handled even while the activity is finishing.
            case "GET_USER":
                handleGetUserResponse(response);
                break;
        }
    }

    /**
     * Routes by the server's status: 0 means no user record, so image capture starts for a new
     * user; 1 means a record exists and its fields pick the next screen; 2 and 3 show an error.
     * Each path that stores values calls setUpdateUserValues, which finishes this activity.
     */
    private void handleGetUserResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject mainResponse = new JSONObject(response);
            int status = mainResponse.getInt("status");
            switch (status) {
                case 0:
                    // The next activity is started before setUpdateUserValues, since that method
                    // ends with finish().
                    startActivity(new Intent(ConferenceUserVerifyOTP.this, ConferenceCaptureImage.class).putExtra("UpdateUser", false));
                    setUpdateUserValues(0, "","", "", false, "");
                    break;

                case 1:
                    try {
                        String fullName = "";
                        String firstName = "";
                        String lastName = "";
                        int versionNo = 0;
                        String id = "";
                        String companyName = "";
                        String emailId = "";
                        String imageValue = "";
                        Gson gson = new Gson();
                        // The whole JSON reply is parsed into GetUserModel so nested fields can be
                        // read through getters.
                        GetUserModel getUserModel = gson.fromJson(mainResponse.toString(), GetUserModel.class);
                        // Each optional field sits in its own try, so a missing image list, last
                        // name, company or email becomes "" instead of aborting the others; a
                        // missing data object still throws at the first-name read and the outer
                        // catch skips storing and navigating.
                        try {
                            imageValue = getUserModel.getResponse().getData().getImages().get(0);
                            if (imageValue == null)
                                imageValue = "";
                        } catch (Exception e) {
                            imageValue = "";
                            e.printStackTrace();
                        }
                        id = getUserModel.getResponse().getId();
                        firstName = getUserModel.getResponse().getData().getFirstName();
                        if (firstName == null)
                            firstName = "";
                        try {
                            lastName = getUserModel.getResponse().getData().getLastName();
                        } catch (Exception e) {
                            lastName = "";
                            e.printStackTrace();
                        }
                        // A null last name becomes "", so first "Ann" with no last name gives "Ann
                        // ".
                        fullName = firstName + " " + (lastName == null ? "" : lastName);
                        versionNo = getUserModel.getResponse().getHeader().getVersionNo();

                        try {
                            companyName = getUserModel.getResponse().getData().getCompanyName();
                        } catch (Exception e) {
                            companyName = "";
                            e.printStackTrace();
                        }

                        try {
                            emailId = getUserModel.getResponse().getData().getEmailIds().get(0).getEmailId();
                        } catch (Exception e) {
                            emailId = "";
                            e.printStackTrace();
                        }

                        List<GetUserModel> list = new ArrayList<>();
                        list.add(getUserModel);
                        // The model is stored wrapped in a one-element list as JSON under
                        // GET_USER_DATA, the key onCreate clears at start.
                        PreferenceUtility.setPrefValue(ConferenceUserVerifyOTP.this, "GET_USER_DATA", gson.toJson(list), "TruMe_Access_Point");

                        PreferenceUtility.setPrefValue(this, "mobileNo", mobNumber, "CREATE_USER_INFO");
                        PreferenceUtility.setPrefValue(this, "countryCode", countryCode, "CREATE_USER_INFO");
                        // No stored image sends the user to image capture as an update; otherwise
                        // the image is cached in MyUtility and the details screen opens with
                        // ImageAvailable.
                        if (imageValue.equals("")) {
                            startActivity(new Intent(ConferenceUserVerifyOTP.this, ConferenceCaptureImage.class)
                                    .putExtra("UpdateUser", true));
                            setUpdateUserValues(versionNo, id, fullName, companyName, true, emailId);
                        } else {
                            // With an empty first name the stored UserName is "" rather than
                            // fullName, which would be " " plus the last name, for example " Ray".
                            if (firstName.equals("")) {
                                startActivity(new Intent(ConferenceUserVerifyOTP.this, ConferenceUserDetailsActivity.class)
                                        .putExtra("ImageAvailable", true)
                                        .putExtra("UpdateUser", true));
                                MyUtility.setUserImageBase64(imageValue);

                                setUpdateUserValues(versionNo, id, "", companyName, true, emailId);
                            } else {
                                startActivity(new Intent(ConferenceUserVerifyOTP.this, ConferenceUserDetailsActivity.class)
                                        .putExtra("ImageAvailable", true)
                                        .putExtra("UpdateUser", true));
                                MyUtility.setUserImageBase64(imageValue);
                                setUpdateUserValues(versionNo, id, fullName, companyName, true, emailId);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


                case 2:
                case 3:
                    MyUtility.alertDialogForAgcId(this, "Error", "Error from server. Please try later.");
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the user's identity under CREATE_USER_INFO, drops any cached first and last name from
     * TruMe_Access_Point, then finishes; callers start the next screen before calling it.
     */
    private void setUpdateUserValues(int versionNo, String id,String  fullName, String companyName, boolean updateUser, String emailId) {
        PreferenceUtility.setPrefValue(this, "mobileNo", mobNumber, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "countryCode", countryCode, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "VersionNo", String.valueOf(versionNo), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "userId", id, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "EmailId", emailId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "UserName", fullName, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "CompanyName", companyName, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(this, "UpdateUser", updateUser, "CREATE_USER_INFO");

        PreferenceUtility.removeKey(this, "UserFirstName", "TruMe_Access_Point");
        PreferenceUtility.removeKey(this, "UserLastName", "TruMe_Access_Point");
        finish();
    }

    /*Handles the OTP verification status from the server*/
    private void handleVerifyOTPResponse(String response) {
        try {
            // Both entry rows and their keyboards are cleared on every reply, success or failure,
            // so a retry starts from empty.
            setOTPValues("");
            setMasterOTPValues("");
            JSONObject object = new JSONObject(response);
            // The status is read as a string; statuses other than "1" and "0" only clear the
            // boxes.
            switch (object.getString("status")) {
                case "1":
                    // Success needs both status "1" and response "Ok"; status "1" with any other
                    // response does nothing further.
                    if (object.getString("response").equalsIgnoreCase("Ok")) {
                        Intent intent = new Intent();
                        intent.putExtra("MobileVerified", true);
                        if (isOTP)
                            intent.putExtra("IsOTP", 1);
                        else
                            intent.putExtra("IsOTP", 2);
                        // The caller receives the result with RESULT_CANCELED and must read
                        // MobileVerified and IsOTP from the extras.
                        setResult(RESULT_CANCELED, intent);

                        finish();
                    }
                    break;

                case "0":
                    ProgressDialogUtility.dismiss();
                    // Status "0" shows the server's own error text from the error field.
                    MyUtility.alertDialogForAgcId(this, "Error", object.getString("error"));
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user record for the stored number; the reply is tagged GET_USER and handled by
     * handleGetUserResponse.
     */
    private void makeServerCallToGetUser() {
        MyUtility.hideKeyboard(this);
        ProgressDialogUtility.show(ConferenceUserVerifyOTP.this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo", mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(ConferenceUserVerifyOTP.this, "GET_USER", jsonObject, "/api/AppUsers/getUser");
    }

    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject responseObj = new JSONObject(response);
            JSONObject mResponse = responseObj.getJSONObject("response");
            // The new requestId replaces the one from the intent, so the next verifyOtp call
            // refers to this latest OTP.
            requestId = mResponse.getString("requestId");
            // Posted to the UI thread so the toast shows wherever ServerCall delivered the reply.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ConferenceUserVerifyOTP.this, "OTP sent", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without response.requestId lands here and keeps the old requestId.
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {

        switch (tag) {
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()) {
                    handleVerifyOtpError(error);
                }
                break;

            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;


            case "GET_USER":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;
        }

    }

    /*handling the server error for calls other than VERIFY_OTP_RESPONSE*/
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        // With an HTTP response the status code goes in the dialog title, for example "Error 500";
        // without one, such as no connection, a generic message is shown.
        if (networkResponse != null && networkResponse.data != null) {
            int statusCode = networkResponse.statusCode;
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
            }
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }


    /*Handling the server error for verify OTP API*/
    private void handleVerifyOtpError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        setOTPValues("");
        setMasterOTPValues("");
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            int statusCode = networkResponse.statusCode;
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
            }
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }


    /*timer Logic*/
    private void setCountdown() {
        // Counts 60 seconds in 1-second ticks; while it runs, resend stays disabled.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Seconds left within the current minute: at 45,300 ms toSeconds is 45 and
                // toMinutes 0, so 45 is shown; a 60-second timer never reaches a full minute, so
                // the second term stays 0.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))), null);

            }

            // At zero resend is enabled, its text and icon recolored, and the counter hidden.
            public void onFinish() {
                resendOtp.setEnabled(true);
                resendOtp.setTextColor(getResources().getColor(R.color.colorPrimary));
                counter.setVisibility(View.GONE);
                textZero.setVisibility(View.GONE);
                resendOTPGrey.setEnabled(true);
                changeColorOfFab(R.color.colorMain);
            }
        }.start();
    }


    /**
     * Tints the resend icon with the given color; newDrawable plus mutate gives this button its
     * own drawable, so the filter does not change other users of the shared resource.
     */
    private void changeColorOfFab(int colorOfGrey) {
        Drawable myFabSrc = getResources().getDrawable(R.drawable.message_processing);
        Drawable willBeWhite = myFabSrc.getConstantState().newDrawable();
        // MULTIPLY scales each icon pixel by the color, so the icon keeps its shape and takes the
        // color.
        willBeWhite.mutate().setColorFilter(getResources().getColor(colorOfGrey), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(willBeWhite);
    }


    /*after 120 seconds ask whether to continue; without an answer within 10 seconds go back to the conference room*/
    private void closeActivityIn60Sec() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // A still-open earlier prompt is dismissed so only one shows at a time.
                if (alertDialog != null)
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                // Reset on each prompt, so a Yes to an earlier prompt does not carry over to this
                // one.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(ConferenceUserVerifyOTP.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No leaves at once for the conference room; onDestroy clears the
                                // follow-up checks still queued.
                                startActivity(new Intent(ConferenceUserVerifyOTP.this, ConferenceRoomActivity.class));
                                ConferenceUserVerifyOTP.this.finish();
                            }
                        }).show();

                // Ten seconds after the prompt: the dialog is closed, and unless Yes was pressed
                // the screen returns to ConferenceRoomActivity and finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null)
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        if (!cancelDialog) {
                            return;
                        }
                        startActivity(new Intent(ConferenceUserVerifyOTP.this, ConferenceRoomActivity.class));
                        MyUtility.hideKeyboard(ConferenceUserVerifyOTP.this);
                        ConferenceUserVerifyOTP.this.finish();
                    }
                }, 10 * 1000);

                // Re-posts this same runnable, which produces the repeat: with Yes pressed at 125
                // s, the next prompt comes at 180 s.
                handler.postDelayed(runnable, 60 * 1000);


            }
        }, 120 * 1000);
    }


    @Override
    public void alertReceiveListener(String value) {
        switch (value) {
            // Reached when a MyUtility dialog reports a login failure: the stored login flag is
            // dropped and the user is sent back to LoginSelfRegistration.
            case "LoginFailure":
                PreferenceUtility.removeKey(ConferenceUserVerifyOTP.this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(ConferenceUserVerifyOTP.this, LoginSelfRegistration.class));
                finish();
                break;


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removes the idle prompt and its 10-second check, which would otherwise start
            // activities after this one is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            masterOtpHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        countDownTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets both keyboards as setOTPValues("") and setMasterOTPValues("") do, so digits typed
        // before the screen went to the background are not kept.
        CustomKeyboardNew.clearValues();
        CustomKeyboardMasterOTP.clearValues();
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onKeyboardNextClick() {

    }


    @Override
    public void onKeyboardClick(String s, boolean isLastDigit) {
        if (isLastDigit) {
            onClickNextKeyboard(s, true);
        } else {
            setOTPValues(s);
        }
    }

    private void setOTPValues(String s) {

        // An empty string also resets the OTP keyboard, so the boxes and the keyboard's digits
        // clear together.
        if (s.isEmpty()) {
            CustomKeyboardNew.clearValues();
        }

        int length = s.length();
        if (length == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
            return;
        }

        // Each pass overwrites every box, so the state after the last pass, i equal to length
        // minus one, is what remains: "123" ends with boxes 1 to 3 filled and 4 to 6 empty.
        for (int i = 0; i < length; i++) {
            // split("") yields one string per character, so "123" gives "1", "2", "3".
            String[] split = s.split("");
            if (i == 0) {
                editText1.setText(split[0]);
                editText2.setText("");
                editText3.setText("");
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (i == 1) {
                editText1.setText(split[0]);
                editText2.setText(split[1]);
                editText3.setText("");
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (i == 2) {
                editText1.setText(split[0]);
                editText2.setText(split[1]);
                editText3.setText(split[2]);
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (i == 3) {
                editText1.setText(split[0]);
                editText2.setText(split[1]);
                editText3.setText(split[2]);
                editText4.setText(split[3]);
                editText5.setText("");
                editText6.setText("");
            } else if (i == 4) {
                editText1.setText(split[0]);
                editText2.setText(split[1]);
                editText3.setText(split[2]);
                editText4.setText(split[3]);
                editText5.setText(split[4]);
                editText6.setText("");
            } else if (i == 5) {
                editText1.setText(split[0]);
                editText2.setText(split[1]);
                editText3.setText(split[2]);
                editText4.setText(split[3]);
                editText5.setText(split[4]);
                editText6.setText(split[5]);
                // Six characters trigger verification. Passes past index 5 match no branch, so a
                // longer string keeps six boxes filled and onClickNextKeyboard reports an invalid
                // length.
                onClickNextKeyboard(s, true);
            }
        }
    }

    /**
     * Only an exact six-character string is accepted; it is stored with its entry mode before the
     * network check, so IsOTP in the result matches what was sent.
     */
    private void onClickNextKeyboard(String s, boolean isOTP) {
        if (s.length() == 6) {
            OTP = s;
            this.isOTP = isOTP;
            MyUtility.hideKeyboard(ConferenceUserVerifyOTP.this);

            // Without a connection nothing is sent and the entry stays stored in OTP.
            if (MyUtility.checkConnection(ConferenceUserVerifyOTP.this)) {
                makeServerCallToVerifyOTP(isOTP, false);
            } else {
                MyUtility.alertDialogForAgcId(ConferenceUserVerifyOTP.this, "Internet Error", "No internet connection");
            }
        } else {
            MyUtility.alertDialogForAgcId(ConferenceUserVerifyOTP.this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }

    @Override
    public void onKeyboardClickMasterOTP(String s, boolean isLastDigit) {
        // Same flow as onKeyboardClick, but with isOTP false so the request carries masterKey.
        if (isLastDigit) {
            onClickNextKeyboard(s, false);
        } else
            setMasterOTPValues(s);
    }

    /**
     * Mirrors setOTPValues, but each box shows "*" instead of the digit, and six characters start
     * verification as a master key.
     */
    private void setMasterOTPValues(String s) {
        if (s.isEmpty()) {
            CustomKeyboardMasterOTP.clearValues();
        }
        int length = s.length();
        if (length == 0) {
            editTextMaster1.setText("");
            editTextMaster2.setText("");
            editTextMaster3.setText("");
            editTextMaster4.setText("");
            editTextMaster5.setText("");
            editTextMaster6.setText("");
            return;
        }

        for (int i = 0; i < length; i++) {
            if (i == 0) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("");
                editTextMaster3.setText("");
                editTextMaster4.setText("");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (i == 1) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("");
                editTextMaster4.setText("");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (i == 2) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (i == 3) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("*");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (i == 4) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("*");
                editTextMaster5.setText("*");
                editTextMaster6.setText("");
            } else if (i == 5) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("*");
                editTextMaster5.setText("*");
                editTextMaster6.setText("*");
                onClickNextKeyboard(s, false);
            }
        }
    }

    /**
     * Returns to OTP entry and keeps the master-key option visible, so the user can switch back
     * without waiting 15 seconds again.
     */
    public void onClickBack(View view) {
        mainOTPLayout.setVisibility(View.VISIBLE);
        mainMasterKeyLayout.setVisibility(View.GONE);
        masterKeyLayout.setVisibility(View.VISIBLE);
    }
}
