/*
 * Runs a check-in screen where the user confirms a mobile check-in by typing a six-digit OTP, or a
 * six-digit master key, on two custom keypads. Values from the launching Intent and the typed code
 * are posted to a check-in endpoint through ServerCall. Its callbacks are routed by a request-type
 * tag to handlers that either show the returned image and close after five seconds or show an
 * error. A 60-second countdown gates the resend button, which asks for a new OTP and replaces
 * requestId. Delayed Handler tasks reveal the master-key link after 15 seconds and repeatedly ask
 * whether to continue, closing the screen when nobody answers.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
 * Implements both keyboard listener interfaces so each keypad reports input here: plain OTP input
 * goes through onKeyboardClick and master-key input through onKeyboardClickMasterOTP.
 */
public class CheckInVerifyOtp extends AppCompatActivity implements ServerCall.ServerCallListener, View.OnClickListener, MyUtility.AlertDialogListener,
        CustomKeyboardNew.KeyboardInterationListener, CustomKeyboardMasterOTP.KeyboardInterationListener {

    /**
     * Six single-character boxes that echo the typed OTP digits in order.
     */
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    /**
     * Six boxes for the master key; setMasterOTPValues fills them with asterisks instead of the
     * digits.
     */
    private TextView editTextMaster1, editTextMaster2, editTextMaster3, editTextMaster4, editTextMaster5, editTextMaster6;

    private TextView mobileNumber, resendOtp, counter, textZero;

    private LinearLayout mainOTPLayout, mainMasterKeyLayout, masterKeyLayout, imageLayout;

    private FloatingActionButton resendOTPGrey, resendOTPOrange;
    /**
     * The current "continue?" prompt, kept so a newer prompt can first dismiss an older one still
     * on screen.
     */
    private  AlertDialog alertDialog;
    private CountDownTimer countDownTimer;

    private ImageView checkInImage;

    /**
     * Filled from the Intent in getIntentValue, except OTP, which onClickNextKeyboard sets.
     * requestId is also replaced by each successful resend, so verification always sends the
     * latest request.
     */
    private String requestId, mobNumber, OTP, countryCode, accessPt, serialNo;

    /**
     * Holds the idle-check task now queued on handler, so onClickResendOTP can remove it before
     * scheduling a fresh one.
     */
    private Runnable runnable;
    private Handler handler = new Handler();

    /**
     * True while the idle prompt has not been answered "Yes". The 10-second follow-up task reads
     * it to decide whether to close the screen.
     */
    private boolean cancelDialog = true;

    private boolean isOTP = true;

    /**
     * Separate from handler so the 15-second reveal of the master-key link is not removed when
     * onClickResendOTP cancels the idle check.
     */
    private Handler masterOtpHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set first, then the layout is inflated. initView must run before
        // initListener and getIntentValue, because both use the views it looks up.
        hideHeader();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_check_in_verify_otp);
        initView();
        initListener();
        getIntentValue();
        setCountdown();
        setMasterOtpHandler();
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();
        MyUtility.showKeyboard(this);
    }

    private void initView() {

        // OTP
        editText1 = findViewById(R.id.et_otp1);
        editText2 = findViewById(R.id.et_otp2);
        editText3 = findViewById(R.id.et_otp3);
        editText4 = findViewById(R.id.et_otp4);
        editText5 = findViewById(R.id.et_otp5);
        editText6 = findViewById(R.id.et_otp6);

        // Master Key

        editTextMaster1 = findViewById(R.id.et_master_otp1);
        editTextMaster2 = findViewById(R.id.et_master_otp2);
        editTextMaster3 = findViewById(R.id.et_master_otp3);
        editTextMaster4 = findViewById(R.id.et_master_otp4);
        editTextMaster5 = findViewById(R.id.et_master_otp5);
        editTextMaster6 = findViewById(R.id.et_master_otp6);


        mainOTPLayout = findViewById(R.id.main_otp_layout);     // OTP
        mainMasterKeyLayout = findViewById(R.id.main_master_key_layout);
        masterKeyLayout = findViewById(R.id.master_key_layout);

        mobileNumber = findViewById(R.id.tv_votp_mobile_number);
        resendOtp = findViewById(R.id.tv_resend_otp);
        counter = findViewById(R.id.tv_count_down);
        resendOTPGrey = findViewById(R.id.fab_resend_grey);
        resendOTPOrange = findViewById(R.id.fab_resend_orange);
        textZero = findViewById(R.id.tv_0);

        imageLayout = findViewById(R.id.ll_checkin_image);
        checkInImage = findViewById(R.id.iv_checkIn_image);


        // Resend starts disabled. Only the countdown's onFinish enables it, 60 seconds later.
        resendOtp.setEnabled(false);
        resendOTPGrey.setEnabled(false);
    }


    //region Check in Verify Otp

    private void makeServerCallToVerifyOTP(boolean isOTP) {

        // The progress dialog shown here is dismissed by whichever response or error handler the
        // ServerCall callback reaches.
        ProgressDialogUtility.show(CheckInVerifyOtp.this, "Processing..");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileNo", mobNumber);
            jsonObject.put("countryCode", countryCode);
            // accessPt must hold a decimal integer string. Integer.parseInt throws
            // NumberFormatException, which is not a JSONException, so this catch would not handle
            // it.
            jsonObject.put("accessNo", Integer.parseInt(accessPt));
            jsonObject.put("serialNo", serialNo);
            jsonObject.put("requestId", requestId);
            // The same otp field carries either the OTP or the master key. The extra masterKey
            // flag added below marks which one it is.
            jsonObject.put("otp", OTP);

            if (!isOTP) {
                jsonObject.put("masterKey", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The "CHECK_IN_MOBILE" tag is what serverCallResponse and serverCallError switch on to
        // route the reply to the check-in handlers.
        new ServerCall().makeServerCall(this, "CHECK_IN_MOBILE", jsonObject, "/api/AccessPoints/checkInWithMob");
    }

    //endregion


    private void initListener() {
        masterKeyLayout.setOnClickListener(this);
    }


    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                requestId = intent.getStringExtra("requestId");
                mobNumber = intent.getStringExtra("mNumber");
                countryCode = intent.getStringExtra("countryCode");
                accessPt = intent.getStringExtra("accessPt");
                serialNo = intent.getStringExtra("serialNo");

                // Shows the number with a leading plus sign through MyUtility.getNumberInStar.
                // onClickShowNumber later replaces it with the raw number.
                mobileNumber.setText(String.format("+%s", MyUtility.getNumberInStar(mobNumber)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // regiion Custome keyboard

    private void makeCustomKeyBoardForOTPView() {

        // For Normal OTP

        CustomKeyboardNew customKeyboardNew = findViewById(R.id.keyboard_view);

        // For Master OTP

        CustomKeyboardMasterOTP customKeyboardMasterOTP = findViewById(R.id.keyboard_view_master_otp);

    }

    // endregion


    private void setMasterOtpHandler() {
        try {

            // After 15 seconds the link that opens the master-key panel becomes visible.
            // onClickBack also shows it again.
            masterOtpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    masterKeyLayout.setVisibility(View.VISIBLE);
                }
            }, 15 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // Switches from the OTP panel to the master-key panel and empties the OTP row, so a partly
        // typed OTP is not left behind.
        if (v.getId() == R.id.master_key_layout) {
            mainOTPLayout.setVisibility(View.GONE);
            mainMasterKeyLayout.setVisibility(View.VISIBLE);

            setOTPValues("");
        }

    }

    public void onClickShowNumber(View view) {

        try {
            // Replaces the shortened display with the full number and swaps the show-number link
            // for the wrong-number one.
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

    public void onClickResendOTP(View view) {
        // Removes the queued idle check and starts a new 120-second cycle, so a resend counts as
        // activity.
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();


        resendOtp.setEnabled(false);

        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);

        // A new 60-second timer is started without cancelling the old one. Resend is only enabled
        // from the previous timer's onFinish, so that timer has already run out.
        setCountdown();
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);

        // server call for resend otp

        makeSeverCallToGenerateOTP();

        setOTPValues("");

    }

    // region Server Call to generate OTP

    public void makeSeverCallToGenerateOTP() {

        // The body sends the stored country code and number plus the LOCATION_ID value read from
        // the "TruMe_Access_Point" preferences.
        ProgressDialogUtility.show(CheckInVerifyOtp.this, "Processing");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo", mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(CheckInVerifyOtp.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Replies come back tagged "GENERATE_OTP". handleGenerateOTPResponse stores the new
        // requestId used by later verification calls.
        new ServerCall().makeServerCall(this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtpForNewEmp");
    }

    // endregion


    //region server call response

    @Override
    public void serverCallResponse(String messageResponse, String requestType) {

        // Each branch runs only while the activity is not finishing, so no dialog or view update
        // is attempted on a screen that is closing.
        switch (requestType) {

            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleGenerateOTPResponse(messageResponse);
                }
                break;


            case "CHECK_IN_MOBILE":
                if (!isFinishing()) {
                    handleCheckInWithMobileResponse(messageResponse);
                }
                break;


        }
    }

    private void handleGenerateOTPResponse(String messageResponse) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(messageResponse);
            JSONObject jObj = jsonObject.getJSONObject("response");
            // Overwrites the requestId from the Intent. An OTP typed after a resend is then
            // checked against the newest request.
            requestId = jObj.getString("requestId");

            // The toast is posted through runOnUiThread, so it is shown on the main thread
            // whichever thread delivered the response.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Toast.makeText(CheckInVerifyOtp.this, "OTP sent", Toast.LENGTH_SHORT).show();

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without a "response" object or a "requestId" string ends here with a generic
            // error dialog.
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    @Override
    public void serverCallError(VolleyError messageError, String requestType) {

        // Both request types share one error handler. The tag only decides whether the isFinishing
        // guard applies, and both cases apply it the same way.
        switch (requestType) {

            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleServerResponseError(messageError);
                }
                break;

            case "CHECK_IN_MOBILE":
                if (!isFinishing()) {
                    handleServerResponseError(messageError);
                }
                break;
        }

    }

    private void handleCheckInWithMobileResponse(String messageResponse) {
        try {
            ProgressDialogUtility.dismiss();

            // Both rows are cleared before parsing, so the next attempt starts empty whatever the
            // outcome, including a body that fails to parse.
            setOTPValues("");
            setMasterOTPValues("");

            JSONObject jsonObject = new JSONObject(messageResponse);

            int status = jsonObject.getInt("status");

            switch (status) {

                // Status 0 shows the server's own error text. Status 1 shows the returned image.
                // Any other status changes nothing beyond the cleared rows.
                case 0:     // status fail

                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(this, "Error", error);

                    break;

                case 1:

                    JSONObject obj = jsonObject.getJSONObject("response");
                    // The image arrives as a base64 string, is turned into a bitmap by
                    // MyUtility.stringToBitmap, and replaces both entry panels on screen.
                    String imageBase64 = obj.getString("responseBase64");

                    checkInImage.setImageBitmap(MyUtility.stringToBitmap(imageBase64));

                    mainOTPLayout.setVisibility(View.GONE);
                    mainMasterKeyLayout.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.VISIBLE);

                    // This Handler is created on the spot rather than reusing handler, so
                    // onDestroy's removal does not cancel this five-second close.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           finish();
                        }
                    }, 5 * 1000);

                    break;

                default:

                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleServerResponseError(VolleyError messageError) {

        ProgressDialogUtility.dismiss();

        NetworkResponse networkResponse = messageError.networkResponse;

        // Reads statusCode only when the error carries a response with a body. Timeouts and
        // connection failures have none and fall to the generic message in the else branch.
        if (networkResponse != null && networkResponse.data != null) {
            // Case order does not matter in a switch: 401 still matches its own case even though
            // default is written first.
            switch (networkResponse.statusCode) {
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(CheckInVerifyOtp.this, "Error " + networkResponse.statusCode, "Server is not responding");
                    }
                    break;

                case 401:
                    // Uses the listener form of the dialog with the flag "LoginFailure".
                    // alertReceiveListener then clears the stored login and opens
                    // LoginSelfRegistration.
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(CheckInVerifyOtp.this, "Error", "Server is not responding. Please try again later.");
            }
        }
    }

    //endregion



    private void setCountdown() {

        // Runs for 60 seconds with a tick each second, driving the on-screen count until resend is
        // allowed.
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Shows the seconds part of the remaining time, that is total seconds minus whole
                // minutes times 60. For example, 45,300 ms gives 45 - 0 = 45, and exactly 60,000
                // ms would give 60 - 60 = 0.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))), null);

            }

            public void onFinish() {

                // On expiry the resend text and its button are enabled and recoloured, and the
                // count and its companion zero label are hidden.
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

        // A fresh drawable from the constant state, mutated before tinting, keeps the MULTIPLY
        // colour filter from reaching other users of the same drawable resource.
        Drawable drawable = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        drawable.mutate().setColorFilter(getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(drawable);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Drops every pending task on both handlers, so the idle prompt, its 10-second close
            // and the master-key reveal cannot run against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            masterOtpHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // countDownTimer is always set by then, because onCreate calls setCountdown before any
        // destroy can happen.
        countDownTimer.cancel();
    }


    @Override
    public void alertReceiveListener(String flag) {
        // Only the "LoginFailure" flag from the 401 dialog is acted on. Any other flag is ignored.
        if (flag.equals("LoginFailure")) {
            // Removes the "LoginSelfRegistration" key from the "TruMe_Access_Point" preferences
            // before returning to the login screen, and finishes this screen so it is not kept
            // behind.
            PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
            startActivity(new Intent(this, LoginSelfRegistration.class));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // For OTP Keyboard
        CustomKeyboardNew.clearValues();
        // For Master OTP
        CustomKeyboardMasterOTP.clearValues();

        MyUtility.hideKeyboard(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onClickBack(View view) {
        // Returns from the master-key panel to the OTP panel. The master-key link stays visible,
        // so the user can switch again without waiting.
        mainOTPLayout.setVisibility(View.VISIBLE);
        mainMasterKeyLayout.setVisibility(View.GONE);
        masterKeyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The body is empty, so the system back key does nothing. The screen is left only through
     * cancel, "No", the idle timeout or a successful check-in.
     */
    @Override
    public void onBackPressed() {
        // Do Nothing
    }

    private void closeActivityIn60Sec() {

        // The first prompt appears 120 seconds after scheduling, and each prompt reschedules the
        // next one 60 seconds later. For example, a prompt at 120 s with "Yes" at 125 s keeps the
        // screen, and the next prompt comes at 180 s.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset to true for each new prompt. Only a "Yes" press clears it before the
                // 10-second check runs.
                cancelDialog = true;

                alertDialog = new AlertDialog.Builder(CheckInVerifyOtp.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .show();

                // Ten seconds after the prompt, it is dismissed and the screen closes unless "Yes"
                // was pressed. This task is not stored in runnable, so removeCallbacks(runnable)
                // does not remove it.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (alertDialog != null && alertDialog.isShowing())
                        {
                            alertDialog.dismiss();
                        }
                        if (cancelDialog)
                        {
                            MyUtility.hideKeyboard(CheckInVerifyOtp.this);
                            finish();
                        }
                    }
                }, 10000);

                // Queues the same task again, so the prompt repeats every 60 seconds while the
                // screen stays open.
                handler.postDelayed(runnable, 60000);

            }
        }, 120000);
    }

    // endRegion Activity Automatically close
    private void hideHeader() {
        // fullscreen and keep the screen on
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onKeyboardClick(String enterInput, boolean isNext) {

        // isNext means the keypad's submit key was pressed, so whatever was typed is checked as a
        // normal OTP. Otherwise the typed text is only echoed into the boxes.
        if (isNext) {
            onClickNextKeyboard(enterInput, true);
        } else {
            setOTPValues(enterInput);
        }
    }

    private void setOTPValues(String enterInput) {

        // Empty input also resets the OTP keypad, so external callers (onClick, onClickResendOTP,
        // the check-in response) clear both the boxes and the keypad.
        if (enterInput.isEmpty()) {
            CustomKeyboardNew.clearValues();
        }

        int wordSize = enterInput.length();

        if (wordSize == 0) {
            editText1.setText("");

            editText2.setText("");

            editText3.setText("");

            editText4.setText("");

            editText5.setText("");

            editText6.setText("");
        } else {
            // Every pass rewrites all six boxes, so only the last pass, where i = length - 1,
            // decides what is shown. For example, "482" ends on i = 2: boxes 1 to 3 show 4, 8, 2
            // and boxes 4 to 6 are cleared.
            for (int i = 0; i < wordSize; i++) {
                // split("") yields one string per character, so letters[k] is the k-th digit.
                String[] letters = enterInput.split("");

                if (i == 0) {
                    editText1.setText(letters[0]);

                    editText2.setText("");

                    editText3.setText("");

                    editText4.setText("");

                    editText5.setText("");

                    editText6.setText("");
                } else if (i == 1) {
                    editText1.setText(letters[0]);

                    editText2.setText(letters[1]);

                    editText3.setText("");

                    editText4.setText("");

                    editText5.setText("");

                    editText6.setText("");
                } else if (i == 2) {
                    editText1.setText(letters[0]);

                    editText2.setText(letters[1]);

                    editText3.setText(letters[2]);

                    editText4.setText("");

                    editText5.setText("");

                    editText6.setText("");
                } else if (i == 3) {
                    editText1.setText(letters[0]);

                    editText2.setText(letters[1]);

                    editText3.setText(letters[2]);

                    editText4.setText(letters[3]);

                    editText5.setText("");

                    editText6.setText("");
                } else if (i == 4) {
                    editText1.setText(letters[0]);

                    editText2.setText(letters[1]);

                    editText3.setText(letters[2]);

                    editText4.setText(letters[3]);

                    editText5.setText(letters[4]);

                    editText6.setText("");
                } else if (i == 5) {
                    editText1.setText(letters[0]);

                    editText2.setText(letters[1]);

                    editText3.setText(letters[2]);

                    editText4.setText(letters[3]);

                    editText5.setText(letters[4]);

                    editText6.setText(letters[5]);

                    // Reaching the sixth digit submits at once as an OTP. Input longer than six
                    // still submits from this branch, and onClickNextKeyboard then rejects it
                    // because the length is not exactly 6.
                    onClickNextKeyboard(enterInput, true);

                }

            }
        }
    }

    /**
     * The isOTP parameter, not the field of the same name, decides whether the masterKey flag is
     * sent. Only a code of exactly six characters is sent, and only when MyUtility.checkConnection
     * passes. Anything else shows an error dialog.
     */
    private void onClickNextKeyboard(String enterInput, boolean isOTP) {

        if (enterInput.length() == 6) {
            // Stored in the OTP field because makeServerCallToVerifyOTP reads the code from there
            // rather than from a parameter.
            OTP = enterInput;
            MyUtility.hideKeyboard(CheckInVerifyOtp.this);
            if (MyUtility.checkConnection(CheckInVerifyOtp.this)) {
                makeServerCallToVerifyOTP(isOTP);
            } else {
                MyUtility.alertDialogForAgcId(CheckInVerifyOtp.this, "Internet Error", "No internet connection");
            }
        } else {
            MyUtility.alertDialogForAgcId(CheckInVerifyOtp.this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }


    }


    // For Master OTP

    @Override
    public void onKeyboardClickMasterOTP(String enterInput, boolean isNext) {

        // Same split as onKeyboardClick, but a submit here always sends with isOTP false, so the
        // server receives masterKey 1.
        if (isNext) {
            onClickNextKeyboard(enterInput, false);
        } else {
            setMasterOTPValues(enterInput);
        }

    }

    private void setMasterOTPValues(String enterInput) {

        // Empty input also resets the master-key keypad, as happens after every check-in response.
        if (enterInput.isEmpty()) {
            CustomKeyboardMasterOTP.clearValues();
        }

        int wordSize = enterInput.length();

        if (wordSize == 0) {
            editTextMaster1.setText("");

            editTextMaster2.setText("");

            editTextMaster3.setText("");

            editTextMaster4.setText("");

            editTextMaster5.setText("");

            editTextMaster6.setText("");
        } else {
            // Works like setOTPValues, with only the last pass mattering, but each filled box
            // shows an asterisk so the master key is never displayed.
            for (int i = 0; i < wordSize; i++) {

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

                    // The sixth character submits the master key at once, with the same
                    // six-character rule applied in onClickNextKeyboard.
                    onClickNextKeyboard(enterInput, false);

                }

            }
        }
    }
    // endRegion

}
