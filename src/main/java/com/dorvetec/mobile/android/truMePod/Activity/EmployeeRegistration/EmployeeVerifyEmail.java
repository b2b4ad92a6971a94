/*
 * Drives the email-verification step of employee registration: the user keys a six-digit code on
 * an on-screen keypad, the code is posted to the server, and a verified email leads through a user
 * lookup to the department screen, to an update of a single matching user record, or to the merge
 * screen. Keypad callbacks feed setOTPValues, which fills the six digit boxes and submits once six
 * digits are present. Every server reply returns through serverCallResponse or serverCallError,
 * keyed by a request-type string. The requestId from the intent, replaced after each resend, ties
 * a verification to its code. A 60-second countdown gates the resend button, and a separate
 * handler loop prompts the user two minutes after start or resend, returning to the mobile-number
 * screen if the prompt goes unanswered.
 */
package com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration;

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

public class EmployeeVerifyEmail extends AppCompatActivity  implements ServerCall.ServerCallListener, MyCustomKeyboard.KeyboardInterationListener, CustomKeyboardNew.KeyboardInterationListener {

    private TextView resendOtp,counter,mEmail;
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    private TextView editTextMaster1,editTextMaster2, editTextMaster3, editTextMaster4, editTextMaster5, editTextMaster6;
    /**
     * requestId, emailId, mobileNo and countryCode come from intent extras; OTP holds the six
     * digits last submitted for verification.
     */
    private String emailId,mobileNo,OTP,requestId,countryCode;
    private AlertDialog alertDialog;
    /**
     * Replaced by each setCountdown call, so the previous timer must be cancelled first, as
     * onClickResendOTP does, or two timers would both write the counter.
     */
    private CountDownTimer countDownTimer;
    private FloatingActionButton resendOTPGrey,resendOTPOrange;
    private TextView textZero;
    /**
     * The currently scheduled continue prompt, kept so a resend can remove it before scheduling a
     * fresh one.
     */
    private Runnable runnable;
    /**
     * Built with the activity on the main thread, so the prompt and its timeout run where the
     * dialog and views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * True while a continue prompt is unanswered; the Yes button clears it, and the 10-second
     * check leaves the screen only while it is still true.
     */
    private boolean cancelDialog = true;
    private boolean isOTP=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard is kept hidden because digits come from the custom keypad in the
        // layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_employee_verify_email);

        // initView must run first: getIntentValue writes into mEmail, and the countdown and prompt
        // loop use views looked up there.
        initView();
        getIntentValue();
        setCountdown();
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        mEmail = findViewById(R.id.tv_votp_email);
        resendOtp = findViewById(R.id.tv_resend_otp);
        counter = findViewById(R.id.tv_count_down);
        resendOTPGrey= findViewById(R.id.fab_resend_grey);
        resendOTPOrange= findViewById(R.id.fab_resend_orange);
        textZero = findViewById(R.id.tv_0);

        // Resend stays disabled until the countdown's onFinish enables it.
        resendOtp.setEnabled(false);
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
    }


    private void makeServerCallToVerifyOTP() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The server matches the code against requestId, which holds the value from the intent
            // or from the latest resend.
            jsonObject.put("otp", OTP);
            jsonObject.put("locationId", PreferenceUtility.getValues(EmployeeVerifyEmail.this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("requestId", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dismissed in serverCallResponse or serverCallError when the reply arrives.
        ProgressDialogUtility.show(EmployeeVerifyEmail.this, "Processing..");
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(EmployeeVerifyEmail.this, "VERIFY_OTP", jsonObject, "/api/AppUsers/verifyEmailOtp");
    }

    private void makeCustomKeyBoardForOTPView() {
        CustomKeyboardNew customKeyboardNew = new CustomKeyboardNew(EmployeeVerifyEmail.this);
        customKeyboardNew= findViewById(R.id.keyboard_view);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A missing extra is left as null.
                requestId = intent.getStringExtra("requestId");
                emailId = intent.getStringExtra("emailId");
                mEmail.setText(emailId);
                mobileNo = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Abandons this attempt and restarts registration from the mobile-number screen.
     */
    public void onClickCancel(View view) {
        startActivity(new Intent(EmployeeVerifyEmail.this, EmployeeEnterMobile.class));
        finish();
    }

    public void onClickResendOTP(View view) {

        // The old prompt is removed before closeActivityIn60Sec schedules a new one, so only one
        // prompt loop is pending and the first prompt moves back to two minutes from now.
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        // Cancelled before setCountdown replaces the field, so the old timer stops writing the
        // counter.
        countDownTimer.cancel();
        setCountdown();
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        // The reply's new requestId replaces the current one in handleGenerateOTPResponse.
        makeServerCallToGenerateEmailOTP();
        // Clears the digit boxes and resets the keypad so the new code starts from empty.
        setOTPValues("");
    }

    private void makeServerCallToGenerateEmailOTP() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locationId", PreferenceUtility.getValues(EmployeeVerifyEmail.this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("email", emailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(EmployeeVerifyEmail.this, "Processing..");
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(EmployeeVerifyEmail.this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genEmailOtp");
    }

    /**
     * The progress dialog is dismissed before dispatch, and replies are dropped once the activity
     * is finishing, so no dialog or screen is started from a closing one. Unknown request types
     * are ignored.
     */
    @Override
    public void serverCallResponse(String jsonArray, String requestType) {
        ProgressDialogUtility.dismiss();
        switch (requestType) {
            case "GENERATE_OTP":
                if (!isFinishing()) {
                    handleGenerateOTPResponse(jsonArray);
                }
                break;
            case "VERIFY_OTP":
                if (!isFinishing()) {
                    handleVerifyOTPResponse(jsonArray);
                }
                break;
            case "USER_EXIST":
                if (!isFinishing()) {
                    handleExistingUserResponse(jsonArray);
                }
                break;
            case "UPDATE_USER":
                if (!isFinishing()) {
                    handleUpdateUserResponse(jsonArray);
                }
                break;
        }

    }

    /**
     * Status is read as an int here, not as a string as in the other handlers. 1 continues to
     * department selection, 0 shows the server's error, and any other value shows a generic error.
     * A reply without status reaches the catch and is only printed.
     */
    private void handleUpdateUserResponse(String jsonArray) {
        try {
            // Each reply handler clears the entered digits first, so a retry starts from empty
            // boxes.
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(jsonArray);
            int status = jsonObject.getInt("status");
            if (status == 1) {
                startActivity(new Intent(EmployeeVerifyEmail.this, EmployeeSelectDepartment.class));
                finish();
            } else if (status == 0) {
                String error = jsonObject.getString("error");
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error", error);
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error", "Something went wrong while updating user.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleExistingUserResponse(String jsonArray) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(jsonArray);
            // 0 shows the server's error, 1 goes straight to department selection, and 2 carries
            // matching app users. Any other value leaves the screen as it is.
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error", error);
                    break;
                case "1":
                    ProgressDialogUtility.dismiss();
                    startActivity(new Intent(EmployeeVerifyEmail.this, EmployeeSelectDepartment.class));
                    finish();
                    break;
                case "2":
                    try {
                        JSONArray jsonArray1 = jsonObject.getJSONArray("appusers");
                        if (jsonArray1.length() == 1) {
                            // A single existing user: add this employee's mobile number and image to it
                            Gson gson = new Gson();
                            // Only the first match is parsed into GetUserModel.Response; Gson
                            // skips JSON fields that the model does not declare, so they are
                            // absent when it is serialised back.
                            GetUserModel.Response response = gson.fromJson(jsonArray1.get(0).toString(), GetUserModel.Response.class);
                            // The shared employee object supplies the name, image and new mobile
                            // number written into the record.
                            JSONObject employeeObject = MyUtility.getEmployeeObject();
                            List<String> imageList = new ArrayList<>();
                            imageList.add(employeeObject.getString("image"));
                            String mobileNO = employeeObject.getString("mobileNo");
                            String countryCode = employeeObject.getString("countryCode");
                            String date = MyUtility.getStamp();
                            // The entry's status text follows a flag held in MyUtility.
                            String verificationStatus = MyUtility.isEmployeeVerificationStatus() ? "Verified" : "Pending";
                            response.getData().setFirstName(employeeObject.getString("firstName"));
                            response.getData().setLastName(employeeObject.getString("lastName"));
                            GetUserModel.MobileNo mobileNos = new GetUserModel.MobileNo();
                            mobileNos.setCountryCode(countryCode);
                            mobileNos.setDateAdded(date);//current timestamp
                            mobileNos.setVerificationStatus(verificationStatus);//verification status
                            mobileNos.setMobileNo(mobileNO);
                            mobileNos.setVerificationDate("");//date of verification
                            // The header's modification number is set to "1" on every update.
                            response.getHeader().setModificationNo("1");
                            List<GetUserModel.MobileNo> addListMobileNo = response.getData().getMobileNos();
                            // A user with no numbers gets a fresh list; otherwise the new number
                            // is appended after the existing ones.
                            if (addListMobileNo != null) {
                                addListMobileNo.add(mobileNos);
                            } else {
                                addListMobileNo = new ArrayList<GetUserModel.MobileNo>();
                                addListMobileNo.add(mobileNos);
                            }
                            response.getData().setMobileNos(addListMobileNo);
                            // Images are replaced rather than appended, so the record keeps only
                            // the current employee image.
                            response.getData().setImages(imageList);
                            String jsonString = gson.toJson(response);
                            JSONObject jsonObject1 = new JSONObject(jsonString);
                            ServerCall serverCall = new ServerCall();
                            // No progress dialog is shown for this request; its reply arrives as
                            // UPDATE_USER.
                            serverCall.makeServerCall(EmployeeVerifyEmail.this, "UPDATE_USER", jsonObject1, "/api/AppUsers/updateUser");

                        } else {
                            // Any count other than one, including zero, is stored in MyUtility for
                            // EmployeeMergeActivity and this screen closes.
                            MyUtility.setEmployeeAppUserObject(jsonArray1);
                            startActivity(new Intent(EmployeeVerifyEmail.this, EmployeeMergeActivity.class));
                            finish();
                        }
                    } catch (Exception e) {
                        // A failure here, such as a key missing from the employee object, is only
                        // printed and the screen stays unchanged.
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (JSONException e) {
            // A malformed reply only dismisses the dialog.
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    private void handleVerifyOTPResponse(String jsonArray) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(jsonArray);
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error", error);
                    break;
                case "1":
                    // A verified code alone does not continue; the user lookup decides the next
                    // screen and shows the progress dialog again.
                    makeServerCallToCheckUserExist();
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Looks up app users by email and mobile number together; the reply is handled by
     * handleExistingUserResponse.
     */
    private void makeServerCallToCheckUserExist() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locationId", PreferenceUtility.getValues(EmployeeVerifyEmail.this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("emailId", emailId);
            jsonObject.put("mobileNo", mobileNo);
            jsonObject.put("countryCode", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(EmployeeVerifyEmail.this, "Processing..");
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(EmployeeVerifyEmail.this, "USER_EXIST", jsonObject, "/api/AppUsers/checkUserOnMobEmail");
    }

    private void handleGenerateOTPResponse(String jsonArray) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(jsonArray);
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error", error);
                    break;
                case "1":
                    ProgressDialogUtility.dismiss();
                    JSONObject response = jsonObject.getJSONObject("response");
                    // Later verifications send this requestId, so they match the code just sent.
                    requestId = response.getString("requestId");
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Errors for the two code requests also clear the entered digits; lookup and update follow a
     * successful verify, which has already cleared them.
     */
    @Override
    public void serverCallError(VolleyError error, String requestType) {
        switch (requestType) {
            case "GENERATE_OTP":
                if (!isFinishing()) {
                    setOTPValues("");
                    handleServerResponseError(error);
                }
                break;
            case "VERIFY_OTP":
                if (!isFinishing()) {
                    setOTPValues("");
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
                break;
        }
    }

    /**
     * A response body means the server answered with an HTTP error, shown with its status code.
     * With no response, as Volley reports for timeouts and lost connections, a generic message is
     * shown.
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            int code = networkResponse.statusCode;
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error " + networkResponse.statusCode, "Server is not responding");
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(EmployeeVerifyEmail.this, "Error", "Something went wrong. Please try again.");
        }
    }

    private void setCountdown() {
        // Runs 60 seconds in total, ticking once per second.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the seconds left within the current minute: 45000 ms gives 45 - 60 × 0 =
                // 45.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))), null);
            }

            // When the minute ends, resend is enabled, the counter and its leading zero are
            // hidden, and the resend button is recoloured.
            @Override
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

    private void changeColorOfFab(int colorMain) {
        // A new drawable from the constant state, then mutated, so the tint applies to this button
        // only and not to other drawables loaded from the same resource.
        Drawable drawable = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        // MULTIPLY combines the icon's pixels with the chosen colour.
        drawable.mutate().setColorFilter(getResources().getColor(colorMain), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(drawable);
    }


    // After two minutes asks whether to continue; leaves the screen if not answered within 10 seconds
    private void closeActivityIn60Sec() {
        // Each run closes any prompt still open and shows a fresh one, then reschedules itself;
        // the loop stops only when removed from the handler.
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                // Reset on every prompt, so an unanswered prompt counts as No.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EmployeeVerifyEmail.this)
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
                                startActivity(new Intent(EmployeeVerifyEmail.this, EmployeeEnterMobile.class));
                                finish();
                            }
                        }).show();
                // Ten seconds later the prompt is closed; the screen is left only if Yes was not
                // pressed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        if (cancelDialog) {
                            startActivity(new Intent(EmployeeVerifyEmail.this, EmployeeEnterMobile.class));
                            MyUtility.hideKeyboard(EmployeeVerifyEmail.this);
                            finish();
                        }
                    }
                }, 10000);
                // Reads the field, so the next prompt comes 60 seconds after this one.
                handler.postDelayed(runnable, 60000);
            }
        };
        handler.postDelayed(runnable, 120000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A null token removes every pending post, including a 10-second check, so no screen
            // is started after destroy.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops further ticks writing to views of the destroyed screen.
        countDownTimer.cancel();
    }


    /**
     * Back does nothing; the screen is left only through cancel, wrong email, the prompt or a
     * server reply.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the keypad's static state on every pause, as setOTPValues does for empty input.
        CustomKeyboardNew.clearValues();
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onClickWrongEmail(View view) {
        // Only finishes; no other screen is started here.
        finish();
    }


    /**
     * otp is the keypad's whole entry so far, not a single key. With isNext it is submitted as it
     * is; otherwise the digit boxes are redrawn from it.
     */
    @Override
    public void onKeyboardClick(String otp, boolean isNext) {
        if (isNext) {
            onClickNextKeyboard(otp);
        } else {
            setOTPValues(otp);

        }
    }

    @Override
    public void onKeyboardNextClick() {

    }

    /**
     * Redraws all six boxes from the full entry; empty input also resets the keypad. Each pass of
     * the loop rewrites every box, so only the last pass, i = length - 1, decides the result:
     * "123" fills boxes one to three and blanks the rest. Reaching six characters (i = 5) submits
     * at once through onClickNextKeyboard, and characters past the sixth are not shown.
     */
    private void setOTPValues(String otp) {
        if (otp.isEmpty()) {
            CustomKeyboardNew.clearValues();
        }
        int length = otp.length();
        if (length == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
        } else {
            for (int i = 0; i < length; i++) {
                String s = otp;
                String[] splitStr = s.split("");
                if (i == 0) {
                    editText1.setText(splitStr[0]);
                    editText2.setText("");
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 1) {
                    editText1.setText(splitStr[0]);
                    editText2.setText(splitStr[1]);
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 2) {
                    editText1.setText(splitStr[0]);
                    editText2.setText(splitStr[1]);
                    editText3.setText(splitStr[2]);
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 3) {
                    editText1.setText(splitStr[0]);
                    editText2.setText(splitStr[1]);
                    editText3.setText(splitStr[2]);
                    editText4.setText(splitStr[3]);
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 4) {
                    editText1.setText(splitStr[0]);
                    editText2.setText(splitStr[1]);
                    editText3.setText(splitStr[2]);
                    editText4.setText(splitStr[3]);
                    editText5.setText(splitStr[4]);
                    editText6.setText("");
                } else if (i == 5) {
                    editText1.setText(splitStr[0]);
                    editText2.setText(splitStr[1]);
                    editText3.setText(splitStr[2]);
                    editText4.setText(splitStr[3]);
                    editText5.setText(splitStr[4]);
                    editText6.setText(splitStr[5]);
                    onClickNextKeyboard(otp);
                }
            }
        }
    }

    /**
     * Submits only when there are exactly six characters; fewer or more show the invalid-code
     * alert. Without a connection an alert is shown instead of a request, while OTP still keeps
     * the digits.
     */
    private void onClickNextKeyboard(String otp) {
        if (otp.length() == 6) {
            OTP = otp;
            MyUtility.hideKeyboard(EmployeeVerifyEmail.this);
                if (MyUtility.checkConnection(EmployeeVerifyEmail.this)) {
                    makeServerCallToVerifyOTP();
                }
                else
                    MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }
}
