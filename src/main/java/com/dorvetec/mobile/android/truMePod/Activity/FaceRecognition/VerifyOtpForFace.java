/*
 * Runs a screen where the user enters a six-digit code sent to their phone, or a masked six-digit
 * master key, and sends it to the server for checking. Digits arrive through two custom keyboard
 * callbacks, are shown in six boxes, and the sixth digit triggers a verify request through
 * ServerCall; responses and errors come back by tag to serverCallResponse and serverCallError. A
 * successful check opens FaceShowUserInfo. A 60-second countdown gates the resend button, which
 * requests a new code and replaces requestId. A 15-second delay reveals the master-key option, and
 * a repeating prompt on the shared handler closes the screen if the user stops responding.
 */
package com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition;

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
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardMasterOTP;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardNew;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click handler, server-call listener, alert-dialog listener and listener for both custom
 * keyboards, so every callback that drives the flow lands in this one activity.
 */
public class VerifyOtpForFace extends AppCompatActivity implements View.OnClickListener, ServerCall.ServerCallListener, MyUtility.AlertDialogListener, CustomKeyboardNew.KeyboardInterationListener, CustomKeyboardMasterOTP.KeyboardInterationListener {

    /**
     * The six boxes that show the typed code one character per box.
     */
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    /**
     * The six boxes for the master key; they only ever show "*" so the key is never shown.
     */
    private TextView editTextMaster1, editTextMaster2, editTextMaster3, editTextMaster4, editTextMaster5, editTextMaster6;
    /**
     * The last complete six-character entry, set by onClickNextKeyboard and read when the verify
     * request body is built.
     */
    private String OTP;
    /**
     * requestId comes from the launching intent and is overwritten by each successful resend, so a
     * verify always pairs the code with the most recent request.
     */
    private String mobNumber, countryCode, requestId;
    private LinearLayout mainOTPLayout;
    private TextView mobileNumber;
    private TextView counter, resendOtp;
    private FloatingActionButton resendOTPGrey, resendOTPOrange;
    private CountDownTimer countDownTimer;
    private LinearLayout masterKeyLayout;
    private LinearLayout mainMasterKeyLayout;
    /**
     * Carries the inactivity prompt and its 10-second close check; makeServerCallToVerifyOTP and
     * onDestroy clear everything on it.
     */
    private Handler handler = new Handler();
    private AlertDialog alertDialog;
    private TextView textZero;
    /**
     * Reset to true whenever the prompt appears and set to false only by the prompt's "Yes"
     * button; the 10-second check finishes the activity while it is still true.
     */
    private boolean cancelDialog = true;
    private boolean isOTP = true;
    /**
     * Holds the current inactivity prompt. The prompt reposts itself through this field, so the
     * latest assignment is the one that keeps repeating.
     */
    private Runnable runnable;
    /**
     * Kept apart from handler so that clearing the inactivity posts does not cancel the master-key
     * reveal.
     */
    private Handler masterOtpHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags are set before setContentView so the layout is drawn without the status
        // bar from the start.
        hideHeader();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_generate_otp_for_face);

        // Views must be bound before the steps below, because each of them reads or changes these
        // fields.
        initView();
        initListener();
        getIntentValue();
        setCountdown();
        // Three timers start together: a 60-second resend countdown, a 15-second master-key reveal
        // and a 120-second inactivity prompt.
        setMasterOtpHandler();
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();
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
        textZero = findViewById(R.id.tv_0);
        // The resend text and the grey button stay disabled until the countdown's onFinish enables
        // them.
        resendOtp.setEnabled(false);
        // Clears the user image held by MyUtility, so a value from an earlier session is not
        // carried into this one.
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
    }

    private void initListener() {
        masterKeyLayout.setOnClickListener(this);
    }

    /**
     * Any failure while reading the extras is only logged, which leaves the fields null and the
     * number label unset.
     */
    private void getIntentValue() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                requestId = intent.getStringExtra("requestId");
                mobNumber = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
                // The number is shown masked by MyUtility.getNumberInStar; onClickShowNumber later
                // shows it in full.
                mobileNumber.setText(String.format("+%s", MyUtility.getNumberInStar(mobNumber)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMasterOtpHandler() {
        try {
            // After 15000 ms the master-key link becomes visible; before that the user can only
            // enter the code sent by SMS.
            masterOtpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    masterKeyLayout.setVisibility(View.VISIBLE);
                }
            }, 1000 * 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeCustomKeyBoardForOTPView() {
        CustomKeyboardNew mCustomKeyBoardNew = (CustomKeyboardNew) findViewById(R.id.keyboard_view);
        CustomKeyboardMasterOTP mCustomKeyBoardMasterOTP = (CustomKeyboardMasterOTP) findViewById(R.id.keyboard_view_master_otp);

    }

    @Override
    public void onClick(View v) {
        // The master-key link is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.master_key_layout:
                mainOTPLayout.setVisibility(View.GONE);
                mainMasterKeyLayout.setVisibility(View.VISIBLE);
                // Switching panels clears any half-typed code and its keyboard buffer, so the user
                // starts the master key from an empty state.
                setOTPValues("");
                break;
        }
    }

    /**
     * Shows the full number, prefixed with "+", and swaps the "show number" link for the "wrong
     * number" link.
     */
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

    /**
     * Removes only pending posts of the current prompt runnable and then starts a new 120-second
     * cycle. A 10-second close check that is already queued stays on the handler.
     */
    public void onClickResendOTP(View view) {
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        // Puts the counter back to 60 and makes it visible again, because onFinish hid it.
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        // Starts a fresh 60-second timer; its onFinish enables resend again and restores the FAB
        // color.
        setCountdown();
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        makeSeverCallToGenerateOTP();
        // The old code is no longer useful once a new one is requested, so the boxes and keyboard
        // buffer are cleared.
        setOTPValues("");
    }

    public void makeSeverCallToGenerateOTP() {
        ProgressDialogUtility.show(this, "Processing");
        // Body for the generate request: "otpFor" set to "Pass", the country code and mobile
        // number from the intent, and the location id read through PreferenceUtility.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otpFor", "Pass");
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo", mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply comes back asynchronously under the tag "GENERATE_OTP", and serverCallResponse
        // or serverCallError routes it by that tag.
        new ServerCall().makeServerCall(this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtp");
    }


    /**
     * isOTP is false for a master-key entry. In that case "masterKey": 1 is added, so the server
     * reads the same "otp" field as a master key.
     */
    private void makeServerCallToVerifyOTP(boolean isOTP) {
        ProgressDialogUtility.show(this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp", OTP);
            if (!isOTP) {
                jsonObject.put("masterKey", 1);
            }
            jsonObject.put("requestId", requestId);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clears every pending post, including a queued 10-second close check, and restarts the
        // 120-second inactivity cycle. Without this, the screen could close while the verify
        // request is still waiting.
        handler.removeCallbacksAndMessages(null);
        closeActivityIn60Sec();
        new ServerCall().makeServerCall(this, "VERIFY_OTP_RESPONSE", jsonObject, "/api/AppUsers/verifyOtp");
    }


    @Override
    public void serverCallResponse(String response, String tag) {
        // Each branch checks isFinishing, so a reply that arrives after the screen has begun
        // closing starts no dialog and no activity.
        switch (tag) {
            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleGenerateOTPResponse(response);
                }
                break;
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()) {
                    handleVerifyOTPResponse(response);
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        switch (tag) {
            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()) {
                    handleVerifyOtpError(error);
                }
                break;
        }
    }

    private void handleVerifyOTPResponse(String response) {
        try {
            // Both displays and both keyboard buffers are cleared before the reply is parsed, so
            // after any result the next attempt starts empty.
            setOTPValues("");
            setMasterOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            // A status of "0" shows the server's "error" text. A status of "1" continues only when
            // "response" equals "Ok" (case-insensitive), which then opens FaceShowUserInfo and
            // closes this screen.
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case "1":
                    ProgressDialogUtility.dismiss();
                    String responseValue = jsonObject.getString("response");
                    if (responseValue.equalsIgnoreCase("Ok")) {
                        startActivity(new Intent(this, FaceShowUserInfo.class));
                        finish();
                    }
                    break;
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed only dismisses the progress dialog and logs the
            // exception.
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject jsonResponse = jsonObject.getJSONObject("response");
            // The new requestId replaces the one from the intent, so the next verify refers to the
            // code just sent.
            requestId = jsonResponse.getString("requestId");
            // The toast is posted to the UI thread and confirms that a new code was sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VerifyOtpForFace.this, "OTP sent", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // If "response" or "requestId" is missing, an error alert is shown and requestId keeps
            // its earlier value.
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        // Only a response that has data is checked for a status code. Timeouts or connection
        // failures with no response get the generic message.
        NetworkResponse response = error.networkResponse;

        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    // A 401 uses the listener form of the alert with the action "LoginFailure".
                    // Its confirmation reaches alertReceiveListener, which sends the user back to
                    // login.
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        // Any other HTTP status shows its code in the title, for example "Error
                        // 500".
                        MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    private void handleVerifyOtpError(VolleyError error) {
        ProgressDialogUtility.dismiss();

        // A failed verify clears both the code and master-key displays and their keyboard buffers,
        // so the user re-enters all six digits.
        setOTPValues("");
        setMasterOTPValues("");

        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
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
    public void alertReceiveListener(String action) {
        // Only the "LoginFailure" action is handled: a stored preference entry is removed through
        // PreferenceUtility, the login screen is opened, and this screen is closed.
        if (action.equals("LoginFailure")) {
            PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
            startActivity(new Intent(this, LoginSelfRegistration.class));
            finish();
        }
    }

    private void setCountdown() {
        // Counts down 60000 ms in 1000 ms ticks. This timer only controls the resend button; it
        // does not end the activity.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Shows the seconds part of the remaining time. For example, 45300 ms left gives
                // toSeconds 45 minus toMinutes 0 × 60, which shows 45.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            // When the countdown ends, the counter and its "0" label are hidden, resend is
            // enabled, and the FAB is tinted with the main color.
            public void onFinish() {
                resendOtp.setEnabled(true);
                resendOtp.setTextColor(getResources().getColor(com.dorvetec.mobile.android.truMePod.R.color.colorPrimary));
                counter.setVisibility(View.GONE);
                textZero.setVisibility(View.GONE);
                resendOTPGrey.setEnabled(true);
                changeColorOfFab(R.color.colorMain);
            }

        }.start();
    }

    private void changeColorOfFab(int colorOfFab) {
        // The drawable is copied through its constant state and mutated, so the color filter tints
        // only this copy and not other users of the same resource.
        Drawable mDrawable = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        // MULTIPLY blends the given color into the icon's pixels; onClickResendOTP passes light
        // grey and onFinish passes the main color.
        mDrawable.mutate().setColorFilter(getResources().getColor(colorOfFab), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(mDrawable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removing the pending posts stops the inactivity prompt or close check from running
            // after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            masterOtpHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancelling the timer stops onTick and onFinish from updating views of a destroyed
        // activity.
        countDownTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears both keyboards' static buffers when the screen is left, so digits typed before a
        // pause are not kept in them.
        CustomKeyboardNew.clearValues();
        CustomKeyboardMasterOTP.clearValues();
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns from the master-key panel to the code panel and keeps the master-key link visible
     * for switching again.
     */
    public void onClickBack(View view) {
        mainOTPLayout.setVisibility(View.VISIBLE);
        mainMasterKeyLayout.setVisibility(View.GONE);
        masterKeyLayout.setVisibility(View.VISIBLE);
    }

    // After 2 minutes asks whether to continue; finishes if not confirmed within 10 seconds, then repeats every minute.
    private void closeActivityIn60Sec() {
        // The prompt closes any previous dialog first, so at most one prompt is on screen at a
        // time.
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
                // Reset before each prompt, so a "Yes" from an earlier round does not carry over
                // to this one.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(VerifyOtpForFace.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                // The 10-second check closes the dialog either way, but finishes the activity only
                // when "Yes" was not pressed. "No" finishes it at once.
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
                        MyUtility.hideKeyboard(VerifyOtpForFace.this);
                        finish();
                    }
                }, 10000);
                // Inside the anonymous class, runnable means the activity's field, so the prompt
                // repeats every 60000 ms until handler is cleared.
                handler.postDelayed(runnable, 60000);
            }
        };
        handler.postDelayed(runnable, 120000);
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onKeyboardClick(String otp, boolean isFullOTP) {
        if (isFullOTP) {
            onClickNextKeyboard(otp, true);
        } else {
            setOTPValues(otp);
        }
    }

    private void setOTPValues(String otp) {
        // An empty string is the reset signal: it clears the keyboard's buffer as well as all six
        // boxes.
        if (otp.isEmpty()){
            CustomKeyboardNew.clearValues();
        }
        int size = otp.length();
        if (size == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
            return;
        }
        // Each pass rewrites all six boxes, so the last pass decides what is shown. For "482",
        // split("") gives ["4","8","2"], the loop ends at intCount 2, and boxes one to three show
        // 4, 8 and 2.
        for (int intCount = 0; intCount < size; intCount++) {
            String[] strArrayOfOtp = otp.split("");
            if (intCount == 0) {
                editText1.setText(strArrayOfOtp[0]);
                editText2.setText("");
                editText3.setText("");
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (intCount == 1) {
                editText1.setText(strArrayOfOtp[0]);
                editText2.setText(strArrayOfOtp[1]);
                editText3.setText("");
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (intCount == 2) {
                editText1.setText(strArrayOfOtp[0]);
                editText2.setText(strArrayOfOtp[1]);
                editText3.setText(strArrayOfOtp[2]);
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (intCount == 3) {
                editText1.setText(strArrayOfOtp[0]);
                editText2.setText(strArrayOfOtp[1]);
                editText3.setText(strArrayOfOtp[2]);
                editText4.setText(strArrayOfOtp[3]);
                editText5.setText("");
                editText6.setText("");
            } else if (intCount == 4) {
                editText1.setText(strArrayOfOtp[0]);
                editText2.setText(strArrayOfOtp[1]);
                editText3.setText(strArrayOfOtp[2]);
                editText4.setText(strArrayOfOtp[3]);
                editText5.setText(strArrayOfOtp[4]);
                editText6.setText("");
            } else if (intCount == 5) {
                editText1.setText(strArrayOfOtp[0]);
                editText2.setText(strArrayOfOtp[1]);
                editText3.setText(strArrayOfOtp[2]);
                editText4.setText(strArrayOfOtp[3]);
                editText5.setText(strArrayOfOtp[4]);
                editText6.setText(strArrayOfOtp[5]);
                // Reaching the sixth character submits the code automatically with isOTP true,
                // without a separate confirm step.
                onClickNextKeyboard(otp, true);
            }
        }
    }

    private void onClickNextKeyboard(String otp, boolean isOTP) {
        // Only exactly six characters are sent. Any other length shows the "Invalid OTP" alert and
        // sends nothing.
        if (otp.length() == 6) {
            OTP = otp;
            MyUtility.hideKeyboard(this);
            // Connectivity is checked first, so with no connection the user sees an alert and no
            // progress dialog appears.
            if (MyUtility.checkConnection(this)) {
                makeServerCallToVerifyOTP(isOTP);
            } else {
                MyUtility.alertDialogForAgcId(VerifyOtpForFace.this, "Internet Error", "No internet connection");
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onKeyboardClickMasterOTP(String otp, boolean isFullOTP) {
        // Same routing as onKeyboardClick, but a full entry is submitted with isOTP false, so the
        // request is marked as a master key.
        if (isFullOTP) {
            onClickNextKeyboard(otp, false);
        } else {
            setMasterOTPValues(otp);
        }
    }

    private void setMasterOTPValues(String otp) {
        if (otp.isEmpty()){
            CustomKeyboardMasterOTP.clearValues();
        }
        int size = otp.length();
        if (size == 0) {
            editTextMaster1.setText("");
            editTextMaster2.setText("");
            editTextMaster3.setText("");
            editTextMaster4.setText("");
            editTextMaster5.setText("");
            editTextMaster6.setText("");
            return;
        }
        // Same display logic as setOTPValues, but each filled box shows "*". For a length of 3,
        // boxes one to three show "*" and the rest are empty.
        for (int intCount = 0; intCount < size; intCount++) {
            if (intCount == 0) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("");
                editTextMaster3.setText("");
                editTextMaster4.setText("");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (intCount == 1) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("");
                editTextMaster4.setText("");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (intCount == 2) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (intCount == 3) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("*");
                editTextMaster5.setText("");
                editTextMaster6.setText("");
            } else if (intCount == 4) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("*");
                editTextMaster5.setText("*");
                editTextMaster6.setText("");
            } else if (intCount == 5) {
                editTextMaster1.setText("*");
                editTextMaster2.setText("*");
                editTextMaster3.setText("*");
                editTextMaster4.setText("*");
                editTextMaster5.setText("*");
                editTextMaster6.setText("*");
                // The sixth character submits the master key automatically, with "masterKey" added
                // to the request.
                onClickNextKeyboard(otp, false);
            }
        }
    }
}
