/*
 * Runs the parking screen that checks a six-digit one-time code sent to a mobile number, with a
 * second master-key panel that can be opened once its link appears after 15 seconds. Two custom
 * keyboards report input through the keyboard listeners. setOTPValues and setMasterOTPValues fill
 * six boxes, and a sixth character sends a verify request through ServerCall. Replies come back
 * through serverCallResponse and serverCallError, matched on the flag strings "GENERATE_OTP" and
 * "VERIFY_OTP_RESPONSE". A 60-second countdown holds back resending. A shared handler asks the
 * user whether to continue 120 seconds in and then every 60 seconds, and closes the screen when
 * the question goes unanswered.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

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
 * Acts as the listener for server calls, view clicks, utility alert dialogs and both custom
 * keyboards, so every callback from those helpers lands in this activity.
 */
public class ParkingVerifyOtp extends AppCompatActivity implements ServerCall.ServerCallListener, View.OnClickListener, MyUtility.AlertDialogListener, CustomKeyboardNew.KeyboardInterationListener, CustomKeyboardMasterOTP.KeyboardInterationListener {

    /**
     * Boxes for the normal code, one character per box, filled by setOTPValues.
     */
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    private LinearLayout mainOTPLayout, mainMasterKeyLayout, masterKeyLayout;
    private TextView mobileNumber, resendOtp, counter;
    private FloatingActionButton resendOTPGrey, resendOTPOrange;
    /**
     * Boxes for the master key, which show "*" for each entered character instead of the digit.
     */
    private TextView editTextMaster1, editTextMaster2, editTextMaster3, editTextMaster4, editTextMaster5, editTextMaster6;
    private TextView textZero;
    /**
     * requestId starts from the intent and is replaced by each successful resend reply. OTP holds
     * the last six-character string sent for verification.
     */
    private String mobNumber, countryCode, requestId, OTP;
    private CountDownTimer countDownTimer;
    /**
     * Carries the repeating continue prompt and its 10-second close check. Verification clears it
     * with removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    /**
     * Holds the latest prompt runnable so onClickResendOTP can remove that exact instance.
     */
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * Reset to true each time the prompt is shown; only the Yes button sets it to false, which
     * stops the 10-second check from finishing the activity.
     */
    private boolean cancelDialog = true;
    private boolean isOTP = true;
    /**
     * Kept separate from handler so clearing the prompt callbacks during verification does not
     * also cancel the 15-second reveal of the master-key link.
     */
    private Handler masterOtpHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView. initView must run before getIntentValue and
        // setCountdown, since both write to views it looks up.
        hideHeader();
        setContentView(R.layout.activity_parking_verify_otp);
        initView();
        initListener();
        getIntentValue();
        setCountdown();
        setMasterOtpHandler();
        // Starts the idle prompt cycle; the first question appears 120 seconds after the screen
        // opens.
        closeActivityIn60Sec();
    }

    /**
     * Initialize view
     */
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
        // Resend stays disabled until the countdown's onFinish enables it.
        resendOtp.setEnabled(false);
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
    }

    /**
     * Initialize Listener
     */
    private void initListener() {
        masterKeyLayout.setOnClickListener(this);
    }

    /**
     * Get values from previous activity
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                requestId = intent.getStringExtra("requestId");
                mobNumber = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
                // Shows the number as returned by MyUtility.getNumberInStar, prefixed with "+",
                // until onClickShowNumber swaps in the full number.
                mobileNumber.setText(String.format("+%s", MyUtility.getNumberInStar(mobNumber)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the master otp button after 15 seconds
     */
    private void setMasterOtpHandler() {
        try {
            masterOtpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs once, 15 000 ms after onCreate, unless onDestroy has already removed it
                    // from masterOtpHandler.
                    masterKeyLayout.setVisibility(View.VISIBLE);
                }
            }, 15000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the custom keyboard views
     */
    private void makeCustomKeyBoardForOTPView() {
        CustomKeyboardNew ckn = findViewById(R.id.keyboard_view);
        CustomKeyboardMasterOTP otp = findViewById(R.id.keyboard_view_master_otp);
    }

    @Override
    public void onClick(View view) {
        // Switches to the master-key panel. Passing an empty string clears the normal boxes and
        // the normal keyboard's stored values.
        if (view.getId() == R.id.master_key_layout) {
            mainOTPLayout.setVisibility(View.GONE);
            mainMasterKeyLayout.setVisibility(View.VISIBLE);
            setOTPValues("");
        }
    }

    /**
     * Show the full mobile number
     *
     * @param view clicked view
     */
    public void onClickShowNumber(View view) {
        try {
            // Replaces the shown number with the raw extra and hides this link while showing the
            // wrong-number view.
            mobileNumber.setText(String.format("+%s", mobNumber));
            findViewById(R.id.tv_show_number).setVisibility(View.GONE);
            findViewById(R.id.tv_wrong_number).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close current activity
     *
     * @param view View
     */
    public void onClickCancel(View view) {
        finish();
    }

    /**
     * Resend OTP to mobile number
     *
     * @param view view on click
     */
    public void onClickResendOTP(View view) {
        // Removes only the current repeating prompt before starting a fresh 120-second cycle. A
        // 10-second close check already posted by a shown prompt stays queued.
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        // Resets the label to 60 at once, because the new timer's first tick has not run yet.
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        setCountdown();
        // Greys the resend button's icon while waiting; onFinish tints it colorMain when resending
        // is allowed again.
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        makeSeverCallToGenerateOTP();
        setOTPValues("");
    }

    /**
     * Make server call for GENERATE_OTP call
     */
    public void makeSeverCallToGenerateOTP() {
        ProgressDialogUtility.show(this, "Processing");
        JSONObject object = new JSONObject();
        try {
            // With Android's org.json, putting a null value removes the key, so a missing
            // countryCode or mobileNo extra is left out of the body rather than sent as null.
            object.put("otpFor", "Pass");
            object.put("countryCode", countryCode);
            object.put("mobileNo", mobNumber);
            object.put("locationId", PreferenceUtility.getValues(ParkingVerifyOtp.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flag string must match the case labels in serverCallResponse and serverCallError, or
        // the reply is silently ignored.
        new ServerCall().makeServerCall(this, "GENERATE_OTP", object, "/api/AppUsers/genOtp");
    }

    /**
     * @param normalOtp this parameter will indicate user enter otp normally or master otp
     */
    private void makeServerCallToVerifyOTP(boolean normalOtp) {
        ProgressDialogUtility.show(this, "Processing");
        JSONObject object = new JSONObject();
        try {
            object.put("otp", OTP);
            if (!normalOtp) {
                // Sent only for master-key entry; a normal code request carries just otp,
                // requestId and locationId.
                object.put("masterKey", 1);
            }
            object.put("requestId", requestId);
            object.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clears the pending prompt and any pending 10-second close so an unanswered question
        // cannot finish the screen while the request is in flight. The cycle is then restarted,
        // timed from this submission.
        handler.removeCallbacksAndMessages(null);
        closeActivityIn60Sec();
        new ServerCall().makeServerCall(this, "VERIFY_OTP_RESPONSE", object, "/api/AppUsers/verifyOtp");
    }

    @Override
    public void serverCallResponse(String response, String serverFlag) {
        switch (serverFlag) {
            case "GENERATE_OTP":
                // Replies can arrive after Cancel, No or the idle timeout has finished the
                // activity; those are dropped so no dialog is shown on a closing screen.
                if (!isFinishing()) {
                    handleGenerateOTPResponse(response);
                }
                break;
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()) {
                    handleVerifyOTPResponse(response);
                }
        }
    }

    @Override
    public void serverCallError(VolleyError error, String serverFlag) {
        switch (serverFlag) {
            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()) {
                    handleVerifyOtpError(error);
                }
        }
    }

    /**
     * @param response verify OTP response
     */
    private void handleVerifyOTPResponse(String response) {
        try {
            // Both box sets are cleared before parsing, so a rejected code leaves empty boxes
            // ready for a new attempt.
            setOTPValues("");
            setMasterOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            switch (status) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    // Status "0" shows the server's error text from the "error" field.
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case "1":
                    ProgressDialogUtility.dismiss();
                    String resp = jsonObject.getString("response");
                    // For status "1", only a response of "Ok" (any case) moves on; any other text
                    // just dismisses the progress dialog and keeps this screen open.
                    if (resp.equalsIgnoreCase("Ok")) {
                        // Passes the verified number and country code on, then finishes so this
                        // screen is not left behind the next one.
                        startActivity(new Intent(this, ParkingCreateUserActivity.class)
                                .putExtra("MobileNo", mobNumber)
                                .putExtra("CountryCode", countryCode));
                        finish();
                    }
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * @param response generate OTP response
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject jsonObject1 = jsonObject.getJSONObject("response");
            // Later verify calls send this new requestId rather than the one from the intent.
            requestId = jsonObject1.getString("requestId");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ParkingVerifyOtp.this, "OTP sent", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without a "response" object or "requestId" field lands here; the progress
            // dialog was already dismissed before parsing.
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    /**
     * @param error to check server error
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        // A reply whose data is null is treated like no reply at all and gets the generic message,
        // even if it carries a status code.
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 401:
                    // The "LoginFailure" tag comes back through alertReceiveListener, which opens
                    // the login screen.
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
            }
        }
    }

    /**
     * @param error error of the verify OTP call
     */
    private void handleVerifyOtpError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        // Clears both box sets so the user re-enters the code after any failed verify request.
        setOTPValues("");
        setMasterOTPValues("");
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 401:
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
            }
        }
    }

    /**
     * make count down
     */
    private void setCountdown() {
        // 60000 = 60 sec
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Takes the seconds within the current minute. For 45 300 ms left: toSeconds gives
                // 45, toMinutes gives 0, so 45 - 0 = 45.
                String v = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                counter.setText(v);
            }

            @Override
            public void onFinish() {
                // When the minute ends, resend is enabled and recoloured, the counter views are
                // hidden and the grey button becomes clickable.
                resendOtp.setEnabled(true);
                resendOtp.setTextColor(getResources().getColor(R.color.colorPrimary));
                counter.setVisibility(View.GONE);
                textZero.setVisibility(View.GONE);
                resendOTPGrey.setEnabled(true);
                changeColorOfFab(R.color.colorMain);
            }
        }.start();
    }

    private void changeColorOfFab(int color) {
        // Building a new drawable from the constant state and mutating it gives this button its
        // own copy, so the colour filter does not change other users of the same drawable
        // resource.
        Drawable dr = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        // MULTIPLY blends the chosen colour into the icon's pixels, tinting the image rather than
        // replacing it.
        dr.mutate().setColorFilter(getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(dr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removing every queued callback stops the continue prompt or its close check from
            // running against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            masterOtpHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onCreate always assigns countDownTimer, so it is non-null here. Cancelling stops
        // onFinish from touching views after destroy.
        countDownTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both keyboards' stored values are reset through their static clearValues whenever the
        // screen pauses.
        CustomKeyboardNew.clearValues();
        CustomKeyboardMasterOTP.clearValues();
        MyUtility.hideKeyboard(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Left empty so the hardware back key does nothing. The screen is left through Cancel, No, the
     * idle timeout, a successful verify or a session failure.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * click on back button
     *
     * @param view on click
     */
    public void onClickBack(View view) {
        // Returns to the normal code panel. The master boxes keep their contents until a verify
        // reply or error clears them.
        mainOTPLayout.setVisibility(View.VISIBLE);
        mainMasterKeyLayout.setVisibility(View.GONE);
        masterKeyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Ask the user 120 sec after opening whether to continue, then every 60 sec;
     * finish the activity if there is no answer within 10 sec
     */
    private void closeActivityIn60Sec() {
        // Each call builds a new runnable. Timeline: prompt at 120 s, close at 130 s without an
        // answer; after Yes, the next prompt comes at 180 s.
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Closes a prompt still on screen from the previous cycle before building the next
                // one.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                cancelDialog = true;
                // Not cancelable, so only Yes, No or the 10-second check can close it.
                alertDialog = new AlertDialog.Builder(ParkingVerifyOtp.this).setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
                // finish if the dialog gets no answer within 10 sec
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // After Yes, the check only dismisses the dialog and returns; without an
                        // answer it hides the keyboard and finishes.
                        if (!cancelDialog) {
                            return;
                        }
                        MyUtility.hideKeyboard(ParkingVerifyOtp.this);
                        finish();
                    }
                }, 10000);
                // Reposting itself makes the prompt repeat every 60 seconds until the handler is
                // cleared.
                handler.postDelayed(runnable, 60000);

            }
        };
        handler.postDelayed(runnable, 120000);
    }

    @Override
    public void alertReceiveListener(String token) {
        // Any other tag is ignored. On session failure, the stored login entry is removed before
        // opening the login screen.
        if (token.equals("LoginFailure")) {
            PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
            startActivity(new Intent(this, LoginSelfRegistration.class));
            finish();
        }
    }

    /**
     * make header invisible from activity
     */
    private void hideHeader() {
        // Hides the status bar and keeps the display awake while this activity's window is
        // visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @param otp            keyboard clicked
     * @param isNormalKeypad this parameter will show keyboard is master otp or normal otp
     */
    @Override
    public void onKeyboardClick(String otp, boolean isNormalKeypad) {
        // A true flag submits the string at once as a normal code. Otherwise it only refreshes the
        // boxes, which submit on their own at the sixth character.
        if (isNormalKeypad) {
            onClickNextKeyboard(otp, true);
        } else {
            setOTPValues(otp);
        }
    }

    private void setOTPValues(String otp) {
        // An empty string also resets the normal keyboard's stored values, so its next key press
        // starts a new code.
        if (otp.isEmpty()) {
            CustomKeyboardNew.clearValues();
        }
        final int OTP_LENGTH = otp.length();
        if (OTP_LENGTH == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
        } else {
            // Each pass rewrites all six boxes, so only the last pass counts. For "123" the passes
            // run i = 0..2 and leave boxes 1 to 3 as "1", "2", "3" and the rest empty.
            for (int i = 0; i < OTP_LENGTH; i++) {
                // split("") gives no leading "" since Java 8: the pad keeps the digits at 1..6.
                String[] str = (" " + otp).split("");
                if (i == 0) {
                    editText1.setText(str[1]);
                    editText2.setText("");
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 1) {
                    editText1.setText(str[1]);
                    editText2.setText(str[2]);
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 2) {
                    editText1.setText(str[1]);
                    editText2.setText(str[2]);
                    editText3.setText(str[3]);
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 3) {
                    editText1.setText(str[1]);
                    editText2.setText(str[2]);
                    editText3.setText(str[3]);
                    editText4.setText(str[4]);
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 4) {
                    editText1.setText(str[1]);
                    editText2.setText(str[2]);
                    editText3.setText(str[3]);
                    editText4.setText(str[4]);
                    editText5.setText(str[5]);
                    editText6.setText("");
                } else if (i == 5) {
                    editText1.setText(str[1]);
                    editText2.setText(str[2]);
                    editText3.setText(str[3]);
                    editText4.setText(str[4]);
                    editText5.setText(str[5]);
                    editText6.setText(str[6]);
                    // Reached for six or more characters. onClickNextKeyboard submits exactly six
                    // and shows the invalid-code alert for longer strings.
                    onClickNextKeyboard(otp, true);
                }
            }
        }
    }

    private void onClickNextKeyboard(String otp, boolean isNormal) {
        // Any length other than six is rejected with an alert, and OTP keeps its previous value.
        if (otp.length() == 6) {
            // Stored here because makeServerCallToVerifyOTP reads the field rather than taking the
            // code as an argument.
            OTP = otp;
            MyUtility.hideKeyboard(ParkingVerifyOtp.this);
            // Without a connection nothing is sent, and the idle cycle keeps its current timing.
            if (MyUtility.checkConnection(this)) {
                makeServerCallToVerifyOTP(isNormal);
            } else {
                MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }

    @Override
    public void onKeyboardClickMasterOTP(String masterOtp, boolean isNormal) {
        // A true flag submits the master string with isNormal false, which adds masterKey to the
        // verify request. Otherwise only the starred boxes are updated.
        if (isNormal) {
            onClickNextKeyboard(masterOtp, false);
        } else {
            setMasterOTPValues(masterOtp);
        }
    }

    private void setMasterOTPValues(String masterOtp) {
        // An empty string also resets the master keyboard's stored values.
        if (masterOtp.isEmpty()) {
            CustomKeyboardMasterOTP.clearValues();
        }
        final int OTP_LENGTH = masterOtp.length();
        if (OTP_LENGTH == 0) {
            editTextMaster1.setText("");
            editTextMaster2.setText("");
            editTextMaster3.setText("");
            editTextMaster4.setText("");
            editTextMaster5.setText("");
            editTextMaster6.setText("");
        } else {
            // Same pattern as setOTPValues, but each filled box shows "*". For "4829" the last
            // pass, i = 3, stars boxes 1 to 4.
            for (int i = 0; i < OTP_LENGTH; i++) {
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
                    // Submits as a master-key attempt. Strings longer than six reach here too and
                    // are rejected by the length check.
                    onClickNextKeyboard(masterOtp, false);
                }
            }
        }
    }
}
