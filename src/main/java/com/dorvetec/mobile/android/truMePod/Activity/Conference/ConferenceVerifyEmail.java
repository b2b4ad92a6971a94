/*
 * Collects a six-digit code sent by email through an on-screen keypad, then posts it to the verify
 * endpoint along with the stored location id and the request id received through the launching
 * Intent. A successful check returns result code 1 to the caller. Resend is locked for a 60-second
 * countdown; it then requests a new code, and that reply replaces requestId. Every server reply
 * comes back through serverCallResponse or serverCallError, routed by an identifier string. A
 * handler-driven prompt asks whether to continue after two minutes and every minute after that;
 * answering No, or not answering within ten seconds, leaves for the mobile-entry screen.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeMergeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeSelectDepartment;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardNew;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the server-call listener and both keypad listener interfaces, so network replies and
 * key presses arrive as callbacks on the main thread rather than as return values.
 */
public class ConferenceVerifyEmail extends AppCompatActivity implements ServerCall.ServerCallListener,
        MyCustomKeyboard.KeyboardInterationListener, CustomKeyboardNew.KeyboardInterationListener{
    /**
     * The six TextViews each show one digit of the code. counter shows the seconds left before
     * resend is allowed, and textZero is shown and hidden together with it.
     */
    private TextView editText1, editText2, editText3, editText4, editText5,
            editText6, mEmail, resendOtp, counter, textZero;
    /**
     * requestId starts as the Intent extra and is replaced when a resend succeeds. OTP is set only
     * when exactly six characters reach onClickNextKeyboard.
     */
    private String emailId,mobileNo,countryCode, OTP, requestId;
    private CountDownTimer countDownTimer;
    private AlertDialog alertDialog;
    /**
     * One Handler posts both the repeating inactivity prompt and its ten-second follow-up, so
     * onDestroy can drop both with a single call.
     */
    private Handler handler=new Handler();
    /**
     * Holds the current repeating prompt task so that onClickResendOTP can remove it before
     * scheduling a fresh one.
     */
    private Runnable runnable;
    /**
     * Reset to true each time the prompt is shown and cleared only by the Yes button. The
     * ten-second follow-up reads it to decide whether to leave the screen.
     */
    private boolean cancelDialog = true;
    private FloatingActionButton resendOTPGrey, resendOTPOrange;
    /**
     * Chooses the IsOTP extra, 1 or 2, in the success result. Only its initializer sets it here.
     */
    private boolean isOTP = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The system soft keyboard stays hidden because digits come from the custom keypad in the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.activity_conference_verify_email);
        // initView must run first: getIntentValue writes the email into mEmail, and setCountdown
        // writes into counter.
        initView();
        getIntentValue();
        setCountdown();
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
        mEmail = findViewById(R.id.tv_votp_email);
        resendOtp = findViewById(R.id.tv_resend_otp);
        counter = findViewById(R.id.tv_count_down);
        resendOTPGrey = findViewById(R.id.fab_resend_grey);
        resendOTPOrange = findViewById(R.id.fab_resend_orange);
        textZero = findViewById(R.id.tv_0);
        // Both resend controls start disabled and are enabled only by the countdown's onFinish.
        resendOtp.setEnabled(false);
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
    }

    /**
     * Builds the verify body from the entered code, the stored location id and the current
     * requestId. The reply arrives in serverCallResponse as VERIFY_OTP, which dismisses the
     * progress dialog shown here.
     */
    private void makeServerCallToVerifyOTP() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp", OTP);
            jsonObject.put("locationId", PreferenceUtility.getValues(ConferenceVerifyEmail.this,
                    "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("requestId", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(ConferenceVerifyEmail.this, "Processing..");
        new ServerCall().makeServerCall(ConferenceVerifyEmail.this,
                "VERIFY_OTP", jsonObject, "/api/AppUsers/verifyEmailOtp");
    }

    private void makeCustomKeyBoardForOTPView() {
        CustomKeyboardNew customKeyboardNew = new CustomKeyboardNew(this);
        customKeyboardNew = findViewById(R.id.keyboard_view);
    }

    /**
     * Copies the email, mobile number, country code and request id from the launching Intent and
     * shows the email on screen. If any extra is absent, its field stays null.
     */
    private void getIntentValue() {
        Intent i = getIntent();
        if (i != null) {
            try {
                requestId = i.getStringExtra("requestId");
                emailId = i.getStringExtra("emailId");
                mEmail.setText(emailId);
                mobileNo = i.getStringExtra("mobileNo");
                countryCode = i.getStringExtra("countryCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the layout. It finishes without calling setResult, so the caller receives the
     * default cancelled result.
     */
    public void onClickCancel(View v) {
        finish();
    }

    /**
     * Treats a resend as activity. It removes the pending prompt task and reschedules it from two
     * minutes, so the prompt does not appear soon after a resend.
     */
    public void onClickResendOTP(View view) {
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        // The previous countdown has already ended, since resend is enabled only in onFinish, so a
        // new timer can be started without cancelling the old one.
        setCountdown();
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        makeServerCallToGenerateEmailOTP();
        // An empty string clears the keypad state and all six boxes, so the new code is typed from
        // scratch.
        setOTPValues("");
    }

    /**
     * Asks the server to send a new code to the same email address. A GENERATE_OTP reply with
     * status 1 replaces requestId, so the next verify refers to the new code.
     */
    private void makeServerCallToGenerateEmailOTP() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("locationId", PreferenceUtility.getValues(ConferenceVerifyEmail.this,
                    "TruMe_Access_Point", "LOCATION_ID"));
            obj.put("email", emailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(ConferenceVerifyEmail.this, "Processing..");
        new ServerCall().makeServerCall(ConferenceVerifyEmail.this, "GENERATE_OTP",
                obj, "/api/AppUsers/genEmailOtp");
    }

    /**
     * Dismisses the progress dialog first, then routes the reply by identifier. A handler is
     * skipped while the activity is finishing so no dialog or navigation starts on a closing
     * screen. Unknown identifiers are ignored.
     */
    @Override
    public void serverCallResponse(String result, String serverCallIdentifier) {
        ProgressDialogUtility.dismiss();
        switch (serverCallIdentifier) {
            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleGenerateOTPResponse(result);
                }
                break;

            case "VERIFY_OTP":
                if (!isFinishing()) {
                    handleVerifyOTPResponse(result);
                }
                break;

            case "USER_EXIST":
                if (!isFinishing()) {
                    handleExistingUserResponse(result);
                }
                break;

            case "UPDATE_USER":
                if (!isFinishing()) {
                    handleUpdateUserResponse(result);
                }
                break;
        }

    }

    /**
     * Reads status as an int; org.json also converts a numeric string such as "1". Status 1 moves
     * to department selection, status 0 shows the server's error, and any other value shows a
     * generic message. A malformed body is only logged.
     */
    private void handleUpdateUserResponse(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            int status = jsonObject.getInt("status");
            if (status == 1) {
                startActivity(new Intent(this, EmployeeSelectDepartment.class));
                finish();
            } else if (status == 0) {
                String msg = jsonObject.getString("error");
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", msg);
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Status "0" shows the server's error and "1" moves to department selection. Status "2"
     * carries matching app users: exactly one match is updated on the server with the locally held
     * employee details, while any other count is stored and handed to the merge screen.
     */
    private void handleExistingUserResponse(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            String status = obj.getString("status");
            switch (status) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", obj.getString("error"));
                    break;

                case "1":
                    ProgressDialogUtility.dismiss();
                    Intent intent = new Intent(ConferenceVerifyEmail.this, EmployeeSelectDepartment.class);
                    startActivity(intent);
                    finish();
                    break;

                case "2":
                    try {
                        JSONArray arr = obj.getJSONArray("appusers");
                        if (arr.length() == 1) {
                            Gson gson = new Gson();
                            GetUserModel.Response response = gson.fromJson(arr.get(0).toString(),
                                    GetUserModel.Response.class);
                            // The image, mobile number, country code and names all come from the
                            // employee object MyUtility holds, not from the server record.
                            JSONObject employeeObject = MyUtility.getEmployeeObject();
                            List<String> images = new ArrayList<>();
                            images.add(employeeObject.getString("image"));
                            String emplMobile = employeeObject.getString("mobileNo");
                            String countryCode = employeeObject.getString("countryCode");
                            String time = MyUtility.getStamp();
                            String verificationStatus;
                            // The added mobile entry is marked Verified or Pending according to
                            // the employee verification flag held in MyUtility.
                            if (MyUtility.isEmployeeVerificationStatus())
                                verificationStatus = "Verified";
                            else
                                verificationStatus = "Pending";
                            response.getData().setFirstName(employeeObject.getString("firstName"));
                            response.getData().setLastName(employeeObject.getString("lastName"));
                            GetUserModel.MobileNo mobileInfo = new GetUserModel.MobileNo();
                            mobileInfo.setCountryCode(countryCode);
                            mobileInfo.setDateAdded(time);
                            mobileInfo.setVerificationStatus(verificationStatus);
                            mobileInfo.setMobileNo(emplMobile);
                            mobileInfo.setVerificationDate("");
                            // Sets the record's modification number to "1" before sending the
                            // record back.
                            response.getHeader().setModificationNo("1");
                            // Appends the new mobile entry to the existing list, or to a new list
                            // when the record has none. setMobileNos is needed for the new-list
                            // case.
                            List<GetUserModel.MobileNo> modelList = response.getData().getMobileNos();
                            if (modelList != null) {
                                modelList.add(mobileInfo);
                            } else {
                                modelList = new ArrayList<>();
                                modelList.add(mobileInfo);
                            }
                            response.getData().setMobileNos(modelList);
                            // Replaces the record's images with a single-entry list holding only
                            // the employee image.
                            response.getData().setImages(images);
                            // The model is turned back into JSON with Gson because ServerCall
                            // takes a JSONObject. The reply returns as UPDATE_USER.
                            String json = gson.toJson(response);
                            JSONObject req = new JSONObject(json);
                            new ServerCall().makeServerCall(this, "UPDATE_USER",
                                    req, "/api/AppUsers/updateUser");
                        } else {
                            MyUtility.setEmployeeAppUserObject(arr);
                            startActivity(new Intent(ConferenceVerifyEmail.this, EmployeeMergeActivity.class));
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /*
     * verification of otp response
     * */
    private void handleVerifyOTPResponse(String result) {
        // Status "1" ends this screen with result code 1 and an EmailVerified extra. Status "0"
        // shows the server's error, and any other status is ignored.
        try {
            JSONObject obj = new JSONObject(result);
            switch (obj.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", obj.getString("error"));
                    break;

                case "1":
                    ProgressDialogUtility.dismiss();
                    Intent data=new Intent();
                    data.putExtra("EmailVerified",true);
                    if (isOTP) {
                        data.putExtra("IsOTP", 1);
                    } else {
                        data.putExtra("IsOTP", 2);
                    }
                    // The result code is 1, not RESULT_OK (which is -1), so the caller has to
                    // compare against 1.
                    setResult(1,data);
                    finish();
                    break;
            }

        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Sends the email, mobile number and country code so the server can find app users matching
     * either one. The reply arrives as USER_EXIST.
     */
    private void makeServerCallToCheckUserExist() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("locationId", PreferenceUtility.getValues(ConferenceVerifyEmail.this,
                    "TruMe_Access_Point", "LOCATION_ID"));
            obj.put("emailId", emailId);
            obj.put("mobileNo", mobileNo);
            obj.put("countryCode", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(ConferenceVerifyEmail.this, "Processing..");
        new ServerCall().makeServerCall(ConferenceVerifyEmail.this, "USER_EXIST",
                obj, "/api/AppUsers/checkUserOnMobEmail");
    }

    /**
     * Only status "1" changes state, by storing the new requestId from the nested response object.
     * Status "0" shows the server's error, and any other status is ignored.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            switch (status) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", obj.getString("error"));
                    break;

                case "1":
                    ProgressDialogUtility.dismiss();
                    JSONObject resObj = obj.getJSONObject("response");
                    requestId = resObj.getString("requestId");
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * All four identifiers share one error path. It is skipped while finishing, just like the
     * success path.
     */
    @Override
    public void serverCallError(VolleyError error, String serverCallIdentifier) {
        switch (serverCallIdentifier) {
            case "VERIFY_OTP":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;

            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;

            case "USER_EXIST":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
                break;

            case "UPDATE_USER":
                if (!isFinishing()) {
                    handleServerResponseError(error);
                }
        }

    }

    /**
     * When the error carries an HTTP body, the status code appears in the dialog title. Errors
     * without a response, such as timeouts or no connection, get the generic message.
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            int statusCode = networkResponse.statusCode;
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode,
                        "Server is not responding");
            }

        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Counts down 60 seconds in one-second ticks, with the same timer instance stored for
     * onDestroy to cancel.
     */
    private void setCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the seconds within the current minute: whole seconds minus whole minutes
                // in seconds. For example, 45,300 ms gives 45 − 0 = 45.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @Override
            public void onFinish() {
                // When the timer ends, resend is enabled, the counter is hidden and the button
                // icon takes the main colour.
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
     * Uses a fresh drawable from the constant state and mutates it, so the colour filter does not
     * spread to other users of the same resource. MULTIPLY tints the icon with the given colour.
     */
    private void changeColorOfFab(int color) {
        Drawable mDrawable = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        mDrawable.mutate().setColorFilter(getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(mDrawable);
    }

    /**
     * The first prompt appears 120,000 ms after scheduling; the task then re-posts itself every
     * 60,000 ms. Each run replaces any prompt still open with a new non-cancellable one, and ten
     * seconds later a follow-up closes it and leaves unless Yes was tapped.
     */
    private void closeActivityIn60Sec() {
        handler.postDelayed(runnable=new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset so that a Yes given to an earlier prompt does not carry over to this one.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(ConferenceVerifyEmail.this).setCancelable(false).
                        setMessage(R.string.do_you_want_to_continue).setPositiveButton("Yes", new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelDialog = false;
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(ConferenceVerifyEmail.this, EmployeeEnterMobile.class));
                        finish();
                    }
                }).show();
                // Gives the user ten seconds. If cancelDialog is still true, the screen opens
                // mobile entry, hides the keyboard and finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog) {
                            return;
                        }
                        startActivity(new Intent(ConferenceVerifyEmail.this, EmployeeEnterMobile.class));
                        MyUtility.hideKeyboard(ConferenceVerifyEmail.this);
                        finish();
                    }
                }, 10000);
                // Re-posts the same object, since runnable was assigned from this task, so the
                // prompt repeats and onClickResendOTP can still remove it.
                handler.postDelayed(runnable, 60000);
            }
        }, 120000);
    }

    /**
     * Drops every pending prompt and follow-up so none opens an activity after destruction, and
     * cancels the countdown so its callbacks no longer touch the views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        countDownTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the keypad's shared values and hides the keyboard whenever the screen leaves the
        // foreground.
        CustomKeyboardNew.clearValues();
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Back presses are ignored. The screen closes only through the cancel or wrong-email buttons,
     * a verify success, or the inactivity prompt.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Called from the layout. Like onClickCancel, it finishes without setting a result.
     */
    public void onClickWrongEmail(View view) {
        finish();
    }

    /**
     * isForNext marks the Next key; otherwise characters holds the whole entry so far, not just
     * the last key pressed.
     */
    @Override
    public void onKeyboardClick(String characters,boolean isForNext) {

        if(isForNext){
            onClickNextKeyboard(characters);
        }else{
            setOTPValues(characters);
        }
    }

    /**
     * Every pass rewrites all six boxes, so only the last pass shows. For "123" the last pass is i
     * = 2, which shows 1, 2, 3 and blanks the rest. Input longer than six characters shows its
     * first six, since passes after i = 5 match no branch.
     */
    private void setOTPValues(String characters) {
        // An empty entry also resets the keypad's shared values, so it and the boxes agree.
        if (characters.isEmpty()) {
            CustomKeyboardNew.clearValues();
        }
        int len = characters.length();
        if (len == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
        } else {
            for (int i = 0; i < len; i++) {
                // split("") gives no leading "" since Java 8: the pad keeps the digits at 1..6.
                String[] arr = (" " + characters).split("");
                if (i == 0) {
                    editText1.setText(arr[1]);
                    editText2.setText("");
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 1) {
                    editText1.setText(arr[1]);
                    editText2.setText(arr[2]);
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 2) {
                    editText1.setText(arr[1]);
                    editText2.setText(arr[2]);
                    editText3.setText(arr[3]);
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 3) {
                    editText1.setText(arr[1]);
                    editText2.setText(arr[2]);
                    editText3.setText(arr[3]);
                    editText4.setText(arr[4]);
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 4) {
                    editText1.setText(arr[1]);
                    editText2.setText(arr[2]);
                    editText3.setText(arr[3]);
                    editText4.setText(arr[4]);
                    editText5.setText(arr[5]);
                    editText6.setText("");
                } else if (i == 5) {
                    editText1.setText(arr[1]);
                    editText2.setText(arr[2]);
                    editText3.setText(arr[3]);
                    editText4.setText(arr[4]);
                    editText5.setText(arr[5]);
                    editText6.setText(arr[6]);
                    // The sixth digit submits the code without waiting for the Next key.
                    onClickNextKeyboard(characters);
                }
            }
        }
    }

    /**
     * Accepts exactly six characters. It stores them as OTP, hides the keyboard and sends them for
     * verification only when a connection is available; any other length shows an error.
     */
    private void onClickNextKeyboard(String characters) {

        if (characters.length() == 6) {
            OTP = characters;
            MyUtility.hideKeyboard(ConferenceVerifyEmail.this);
            if (MyUtility.checkConnection(ConferenceVerifyEmail.this))
                makeServerCallToVerifyOTP();
            else
                MyUtility.alertDialogForAgcId(this, "Internet Error",
                        "No internet connection");
        } else {
            MyUtility.alertDialogForAgcId(this, "Error",
                    "Invalid OTP. Please enter 6 digit OTP.");
        }
    }

    /**
     * Left empty; the Next key reaches onKeyboardClick with isForNext set instead.
     */
    @Override
    public void onKeyboardNextClick() {

    }
}
