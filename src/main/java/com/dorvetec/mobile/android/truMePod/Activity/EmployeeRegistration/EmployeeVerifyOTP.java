/*
 * Runs the screen where an employee enters the six-digit code sent to their mobile number or
 * email, or a six-digit master key instead, and then sends them to the next screen based on the
 * server's reply. Digits come from two custom on-screen keyboards. Their callbacks fill the
 * visible boxes and submit on their own once six characters are typed. Each submission posts to a
 * verify endpoint chosen by the email flag, and every reply returns through serverCallResponse,
 * keyed by a service name. A successful mobile verification saves the returned user, while a
 * successful email verification first checks whether the user exists and may update that user
 * before moving on. Three timers run side by side: a 60-second resend countdown, a 15-second
 * reveal of extra options, and a repeating idle prompt, all stopped in onDestroy.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners for clicks, alert results, server replies and all three keyboard types,
 * so each of those components calls back into this one activity.
 */
public class EmployeeVerifyOTP extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener, MyCustomKeyboard.KeyboardInterationListener, CustomKeyboardNew.KeyboardInterationListener , CustomKeyboardMasterOTP.KeyboardInterationListener {

    /**
     * The six boxes that show the typed OTP, one character each; setOTPValues keeps them in step
     * with the keyboard's current string.
     */
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    /**
     * The six boxes for the master key, which show an asterisk per typed character instead of the
     * digit itself.
     */
    private TextView editTextMaster1, editTextMaster2, editTextMaster3, editTextMaster4, editTextMaster5, editTextMaster6;
    /**
     * Only one of these two panels is visible at a time: the OTP panel by default, and the
     * master-key panel after the master-key link is tapped.
     */
    private LinearLayout mainOTPLayout, mainMasterKeyLayout;
    private LinearLayout masterKeyLayout;
    private TextView mobileNumber;
    private TextView resendOtp;
    private TextView counter;
    /**
     * Sent with every verify call; it starts as the intent extra and is replaced by the requestId
     * from each resend reply.
     */
    private String requestId;
    /**
     * Kept in full here even though the screen first shows it masked; it is sent in every request
     * body.
     */
    private String mobNumber;
    private String countryCode;
    private String emailId;
    private FloatingActionButton resendOTPGrey;
    private FloatingActionButton resendOTPOrange;
    private LinearLayout verifyLater;
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    private List<GetUserModel.Response> getUserModelList;
    /**
     * isEmailType comes from the VerifyEmail intent extra and defaults to false; it picks the
     * endpoints for generating and verifying and decides whether verify-later is ever shown.
     */
    private boolean verificationStatus;
    private TextView textZero;
    /**
     * Carries only the idle-prompt callbacks; the master-key reveal uses its own handler, so
     * clearing one does not cancel the other.
     */
    private Handler handler = new Handler();
    /**
     * Holds the recurring idle-prompt task so that onClickResendOTP can remove exactly that
     * callback before restarting it.
     */
    private Runnable runnable;
    /**
     * Set to true each time the idle prompt appears and cleared only by its Yes button; the
     * 10-second check closes the screen while it is still true.
     */
    private boolean cancelDialog = true;
    /**
     * The idle prompt currently on screen, kept so that a later prompt or the 10-second check can
     * dismiss it.
     */
    private AlertDialog alertDialog;
    private boolean isEmailType, isOTP = true;
    /**
     * Recreated by setCountdown on every resend, so cancel() always stops the timer that is
     * currently running.
     */
    private CountDownTimer countDownTimer;
    private Handler masterOtpHandler = new Handler();

    /**
     * Startup order matters: views must be bound before listeners and intent values touch them,
     * and the countdown, reveal and idle timers all start from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs fullscreen and keeps the system keyboard hidden, because input comes only from the
        // custom keyboards.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_employee_verify_otp);
        initView();
        initListener();
        getIntentValue();
        setCountdown();
        setMasterOtpHandler();
        // Clears any user cached under GET_USER_DATA before this screen can save a fresh one after
        // a successful verification.
        PreferenceUtility.removeKey(EmployeeVerifyOTP.this, "GET_USER_DATA", "TruMe_Access_Point");
        // Starts the first idle prompt, which fires two minutes from now.
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();
        // Keeps the display awake while the user waits for the code to arrive.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       
        // Resets the shared sub-location selection so a value from an earlier pass does not carry
        // into this registration.
        MyUtility.setSubLocationModel(null);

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
        // Resend stays disabled until the 60-second countdown's onFinish enables it.
        resendOtp.setEnabled(false);
       
        // Clears any image left over from an earlier pass; a later successful verification sets it
        // to the image the server returns.
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
       
    }

    private void makeCustomKeyBoardForOTPView() {
        CustomKeyboardNew keyboardNew = findViewById(R.id.keyboard_view);
        CustomKeyboardMasterOTP keyboardMasterOTP = findViewById(R.id.keyboard_view_master_otp);
       
    }

    private void initListener() {
        masterKeyLayout.setOnClickListener(this);
        verifyLater.setOnClickListener(this);
       
    }

    /**
     * Reads the extras passed to this screen; a missing requestId, number or email stays null and
     * is sent that way in later requests.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                requestId = intent.getStringExtra("requestId");
                mobNumber = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
                emailId = intent.getStringExtra("emailId");
                isEmailType = intent.getBooleanExtra("VerifyEmail", false);

                // Verify later starts hidden. Email verification never offers it; the mobile flow
                // shows it after 15 seconds.
                verifyLater.setVisibility(View.GONE);
                // Shows the number masked by getNumberInStar with a leading plus sign;
                // onClickShowNumber later swaps in the full number.
                mobileNumber.setText(String.format("+%s", MyUtility.getNumberInStar(mobNumber)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After 15 seconds, reveals the master-key link, and also the verify-later link when the flow
     * is not email.
     */
    private void setMasterOtpHandler() {
        try {
            masterOtpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    masterKeyLayout.setVisibility(View.VISIBLE);
                    if (!isEmailType) {
                        verifyLater.setVisibility(View.VISIBLE);
                    }
                   
                }
            }, 15 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view, since both clickable layouts share this one
        // listener.
        switch (v.getId()) {
            case R.id.master_key_layout:
                mainOTPLayout.setVisibility(View.GONE);
                mainMasterKeyLayout.setVisibility(View.VISIBLE);
                // Clears any partly typed OTP, and its keyboard buffer, when switching to the
                // master-key panel.
                setOTPValues("");
                break;

            case R.id.verify_later_layout:
                // Marks the employee unverified, then sends a verify request flagged as
                // verify-later; the otp field carries whatever code was last submitted, or null if
                // none was.
                MyUtility.setEmployeeVerificationStatus(false);
                makeServerCallToVerifyOTP(true, true);
                break;
               
        }
    }

    /**
     * Linked from the layout; it reveals the full number and swaps the show-number link for the
     * wrong-number link.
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

    /**
     * Leaves for the mobile-entry screen and closes this one, since the system back button does
     * nothing here.
     */
    public void onClickCancel(View view) {
        startActivity(new Intent(this, EmployeeEnterMobile.class));
        finish();
    }

    /**
     * Restarts the whole waiting cycle: the idle timer is rescheduled, the countdown restarts at
     * 60, both resend controls are disabled and greyed, a new code is requested, and the typed
     * boxes are cleared.
     */
    public void onClickResendOTP(View view) {
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        // The old timer must be cancelled before setCountdown replaces it, or its late ticks and
        // onFinish would still update the same views.
        countDownTimer.cancel();
        setCountdown();
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        makeSeverCallToGenerateOTP();
        setOTPValues("");
    }

    /**
     * Requests a new code for the stored number and location; replies come back as GENERATE_OTP.
     */
    public void makeSeverCallToGenerateOTP() {
        ProgressDialogUtility.show(this, "Processing");

        JSONObject params = new JSONObject();
        try {
            params.put("countryCode", countryCode);
            params.put("mobileNo", mobNumber);
            params.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Email registration uses genOtp, while the mobile flow uses genOtpForNewEmp.
        if (isEmailType)
            new ServerCall().makeServerCall(this, "GENERATE_OTP", params, "/api/AppUsers/genOtp");
        else
            new ServerCall().makeServerCall(this, "GENERATE_OTP", params, "/api/AppUsers/genOtpForNewEmp");
    }

    /**
     * The last full six-character value passed to onClickNextKeyboard, whether an OTP or a master
     * key.
     */
    private String OTP;

    /**
     * isOtp is false for master-key submissions, and isLater is true only for the verify-later
     * link; together they decide the flags sent and the verification status recorded before the
     * call.
     */
    private void makeServerCallToVerifyOTP(boolean isOtp, boolean isLater) {
        ProgressDialogUtility.show(this, "Processing");
        JSONObject params = new JSONObject();
        try {
            params.put("otp", OTP);
            // A master key adds masterKey=1 and leaves the employee recorded as unverified.
            if (!isOtp) {
                params.put("masterKey", 1);
                MyUtility.setEmployeeVerificationStatus(false);
            }
            if (isLater) {
                params.put("verifyLater", true);
                MyUtility.setEmployeeVerificationStatus(false);
            }
            // Only a plain OTP that is not verify-later marks the employee verified;
            // handleExistingUserResponse later reads this as Verified or Pending.
            if (isOtp && !isLater) {
                MyUtility.setEmployeeVerificationStatus(true);
            }
            params.put("requestId", requestId);
            params.put("mobileNo", mobNumber);
            params.put("countryCode", countryCode);
            params.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Drops every pending idle callback, including a 10-second close check already waiting, so
        // the screen is not closed while the request is in flight, then restarts the idle timer.
        handler.removeCallbacksAndMessages(null);
        closeActivityIn60Sec();
        if (isEmailType) {
            new ServerCall().makeServerCall(this, "VERIFY_OTP_RESPONSE", params, "/api/AppUsers/verifyOtp");
        } else {
            new ServerCall().makeServerCall(this, "VERIFY_OTP_RESPONSE", params, "/api/AppUsers/verifyOtpForNewEmp");
        }
    }


    /**
     * Dismisses the progress dialog first and then routes by service name; replies that arrive
     * while the activity is finishing are ignored so no dialog or new screen is started from it.
     */
    @Override
    public void serverCallResponse(String response, String serviceName) {
        ProgressDialogUtility.dismiss();
        switch (serviceName) {
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()) handleVerifyOTPResponse(response);
                break;

            case "GENERATE_OTP":
                if (!isFinishing())
                    handleGenerateOTPResponse(response);
                break;


            case "UPDATE_USER":
                if (!isFinishing())
                    handleUpdateUserResponse(response);
                break;

            case "USER_EXIST":
                if (!isFinishing())
                    handleExistingUserResponse(response);
                break;

        }
    }


    /**
     * Handles the reply to the update sent from handleExistingUserResponse, reading status as an
     * integer: 1 moves on to department selection, 0 shows the server's error, and any other value
     * shows a generic error.
     */
    private void handleUpdateUserResponse(String response) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");

            if (status == 1) {
                startActivity(new Intent(this, EmployeeSelectDepartment.class));
                finish();
            } else if (status == 0) {
                String error = jsonObject.getString("error");
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", error);
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles the user-exists check made after email verification; status is read as a string: "0"
     * shows the error, "1" moves straight to department selection, and "2" means matching app
     * users were returned.
     */
    private void handleExistingUserResponse(String response) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);

            String status = jsonObject.getString("status");
            switch (status) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;

                case "1":
                    ProgressDialogUtility.dismiss();
                    startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeSelectDepartment.class));
                    finish();
                    break;

                case "2":
                    try {
                        JSONArray result = jsonObject.getJSONArray("appusers");
                        // With exactly one match, the locally entered employee details are merged
                        // into that user and sent back as UPDATE_USER; any other count, zero
                        // included, goes to the merge screen instead.
                        if (result.length() == 1) {

                            Gson gson = new Gson();
                            GetUserModel.Response user = gson.fromJson(result.get(0).toString(), GetUserModel.Response.class);
                            // Name, image, number and country code come from the shared employee
                            // object filled in elsewhere; a missing required key throws and is
                            // caught below, which skips the update.
                            JSONObject employeeObject = MyUtility.getEmployeeObject();

                            List<String> imgList = new ArrayList<>();
                            // The user's image list is replaced, not extended, with this single
                            // image.
                            imgList.add(employeeObject.getString("image"));

                            String mobileNumber = employeeObject.getString("mobileNo");
                            String countryCode = employeeObject.getString("countryCode");
                            String date = MyUtility.getStamp();
                            String status_mob;
                            // The flag was set just before the verify call: a plain OTP gives
                            // Verified, while a master key or verify-later gives Pending.
                            if (MyUtility.isEmployeeVerificationStatus()) {
                                status_mob = "Verified";
                            } else {
                                status_mob = "Pending";
                            }

                            user.getData().setFirstName(employeeObject.getString("firstName"));
                            String lname;
                            // lastName is optional, so a missing key falls back to an empty string
                            // instead of abandoning the update.
                            try {
                                lname = employeeObject.getString("lastName");
                            } catch (Exception e) {
                                lname = "";
                                e.printStackTrace();
                            }
                            user.getData().setLastName(lname);

                            GetUserModel.MobileNo mobileNo = new GetUserModel.MobileNo();
                            mobileNo.setCountryCode(countryCode);
                            mobileNo.setDateAdded(date);
                            mobileNo.setVerificationStatus(status_mob);
                            mobileNo.setMobileNo(mobileNumber);
                            mobileNo.setVerificationDate("");
                            user.getHeader().setModificationNo("1");
                            // The new mobile entry is appended to any numbers the user already
                            // has, or starts a new list when the server sent none.
                            List<GetUserModel.MobileNo> mobileNoList = user.getData().getMobileNos();
                            if (mobileNoList != null) {
                                mobileNoList.add(mobileNo);
                            } else {
                                mobileNoList = new ArrayList<>();
                                mobileNoList.add(mobileNo);
                            }
                            user.getData().setMobileNos(mobileNoList);
                            user.getData().setImages(imgList);

                            String json = gson.toJson(user);
                            JSONObject userJson = new JSONObject(json);
                            new ServerCall().makeServerCall(this, "UPDATE_USER", userJson, "/api/AppUsers/updateUser");

                        } else {
                            // Stores the full array for the merge screen to read after this
                            // activity finishes.
                            MyUtility.setEmployeeAppUserObject(result);
                            startActivity(new Intent(this, EmployeeMergeActivity.class));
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

    /**
     * Saves the verified user's identity into CREATE_USER_INFO for the next screen and clears the
     * stored first and last name, then finishes this activity. The callers pass the person's full
     * name as name and the company name as completeName, which is stored under CompanyName.
     */
    private void setUpdateUserValues(int versionNo, String id, String name, String completeName, boolean isUpdateUser, String employeeEmailId) {
        PreferenceUtility.setPrefValue(this, "mobileNo", mobNumber, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "countryCode", countryCode, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "VersionNo", String.valueOf(versionNo), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "userId", id, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "EmailId", employeeEmailId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "UserName", name, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "CompanyName", completeName, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(this, "UpdateUser", isUpdateUser, "CREATE_USER_INFO");
        PreferenceUtility.removeKey(this, "UserFirstName", "TruMe_Access_Point");
        PreferenceUtility.removeKey(this, "UserLastName", "TruMe_Access_Point");
        finish();
    }

    /**
     * Clears both sets of boxes whatever the outcome, then reads status as a string: "1" continues
     * the flow and "0" shows the server's error.
     */
    private void handleVerifyOTPResponse(String response) {
        try {
            setOTPValues("");
            setMasterOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            switch (status) {
                case "1":
                    // In the email flow, success only leads to the user-exists check; the user
                    // object is not read here.
                    if (isEmailType) {
                        makeServerCallToCheckUserExist();
                        break;
                    }
                    // In the mobile flow, success needs response equal to Ok, ignoring case; any
                    // other value leaves the user on this screen with no message.
                    if (jsonObject.getString("response").equalsIgnoreCase("Ok")) {
                        try {
                            JSONObject result = jsonObject.getJSONObject("appuser");
                            Gson gson = new Gson();
                            GetUserModel.Response user = gson.fromJson(result.toString(), GetUserModel.Response.class);

                            String image;
                            try {
                                // Each optional field is read in its own try block, so a missing
                                // image, last name, company or email becomes an empty string
                                // instead of failing the whole block.
                                image = user.getData().getImages().get(0);
                            } catch (Exception e) {
                                image = "";
                                e.printStackTrace();
                            }

                            String userId = user.getId();

                            String firstName = user.getData().getFirstName();
                            String lastName;
                            try {
                                lastName = user.getData().getLastName();
                            } catch (Exception e) {
                                lastName = "";
                                e.printStackTrace();
                            }
                            // A missing last name leaves a trailing space, so a first name of Sam
                            // with a null last name gives "Sam ".
                            String completeName = firstName + " " + (lastName != null ? lastName : "");

                            int versionNo = user.getHeader().getVersionNo();

                            String companyName;
                            try {
                                companyName = user.getData().getCompanyName();
                            } catch (Exception e) {
                                companyName = "";
                                e.printStackTrace();
                            }

                            String employeeEmailId;
                            try {
                                employeeEmailId = user.getData().getEmailIds().get(0).getEmailId();
                            } catch (Exception e) {
                                employeeEmailId = "";
                                e.printStackTrace();
                            }
                            getUserModelList = new ArrayList<>();
                            getUserModelList.add(user);
                            // Saved as a JSON array holding one user, under the key that onCreate
                            // cleared.
                            PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList), "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(this, "mobileNo", mobNumber, "CREATE_USER_INFO");
                            PreferenceUtility.setPrefValue(this, "countryCode", countryCode, "CREATE_USER_INFO");

                            // With no stored image, the user goes to image capture first;
                            // otherwise the image is shared and the details screen opens. An empty
                            // first name is saved as an empty user name so that the details screen
                            // collects it.
                            if (image.equals("")) {
                                startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeCaptureImage.class)
                                        .putExtra("UpdateUser", true));
                                setUpdateUserValues(versionNo, userId, completeName, companyName, true, employeeEmailId);
                            } else if (firstName.equals("")) {
                                startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeDetailsActivity.class)
                                        .putExtra("ImageAvailable", true).putExtra("UpdateUser", true));
                                MyUtility.setUserImageBase64(image);
                                setUpdateUserValues(versionNo, userId, "", companyName, true, employeeEmailId);
                            } else {
                                startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeDetailsActivity.class)
                                        .putExtra("ImageAvailable", true).putExtra("UpdateUser", true));
                                MyUtility.setUserImageBase64(image);
                                setUpdateUserValues(versionNo, userId, completeName, companyName, true, employeeEmailId);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in the block above, such as an appuser object that is
                            // missing or cannot be parsed, treats the person as a new user: image
                            // capture opens with UpdateUser false and empty saved values.
                            startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeCaptureImage.class)
                                    .putExtra("UpdateUser", false));
                            setUpdateUserValues(0, "", "", "", false, "");
                        }
                    }
                    break;

                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }


    /**
     * Saves the new requestId so the next verify call matches the code just sent, then confirms
     * with a short toast.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject result = jsonObject.getJSONObject("response");
            requestId = result.getString("requestId");
           
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EmployeeVerifyOTP.this, "OTP sent", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without a response object or requestId keeps the old requestId and shows a
            // server error.
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    /**
     * Every failed request, whatever its service, goes through the verify-error handler, so the
     * boxes are cleared after any network failure.
     */
    @Override
    public void serverCallError(VolleyError error, String requestId) {
        if (!isFinishing())
            handleVerifyOtpError(error);
    }

    /**
     * Sends the email, number, country code and location to checkUserOnMobEmail; the reply arrives
     * as USER_EXIST.
     */
    private void makeServerCallToCheckUserExist() {
        JSONObject params = new JSONObject();
        try {
            params.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            params.put("emailId", emailId);
            params.put("mobileNo", mobNumber);
            params.put("countryCode", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this, "Processing..");
        new ServerCall().makeServerCall(this, "USER_EXIST", params, "/api/AppUsers/checkUserOnMobEmail");
    }

    /**
     * Turns a network failure into a message: a 401 with a body shows a session-expired alert of
     * type LoginFailure, other statuses with a body show the code, and failures without a body
     * show a generic retry message.
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse errorRes = error.networkResponse;
        if (errorRes != null && errorRes.data != null) {
            if (errorRes.statusCode == 401) {
                MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
            } else {
                if (!isFinishing())
                    MyUtility.alertDialogForAgcId(this, "Error " + errorRes.statusCode, "Server is not responding");
            }
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    /**
     * Does the same as handleServerResponseError but clears the OTP and master-key boxes first, so
     * the user can type a fresh code.
     */
    private void handleVerifyOtpError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        setOTPValues("");
        setMasterOTPValues("");
        NetworkResponse errorRes = error.networkResponse;
        if (errorRes != null && errorRes.data != null) {
            if (errorRes.statusCode == 401) {
                // Answering this alert calls alertReceiveListener with LoginFailure, which clears
                // the saved login and opens the login screen.
                MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
            } else {
                if (!isFinishing())
                    MyUtility.alertDialogForAgcId(this, "Error " + errorRes.statusCode, "Server is not responding");
            }
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    /**
     * Counts down 60 seconds in one-second ticks; when it finishes, the resend text and button
     * become active and the countdown labels are hidden.
     */
    private void setCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
               
                // Shows the seconds left within the current minute; for 45,300 ms that is 45 minus
                // 0 times 60, so 45.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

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

    private void changeColorOfFab(int color) {
        // Copies the drawable through its constant state and mutates it, so the tint changes only
        // this button's icon and not other users of the same resource.
        Drawable mDrawable = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        mDrawable.mutate().setColorFilter(getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(mDrawable);
    }

    // After an idle period, asks whether to continue; without an answer within 10 seconds the screen is closed.
    private void closeActivityIn60Sec() {
        // The first prompt fires two minutes after scheduling; any earlier prompt still open is
        // dismissed before a new one is built.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EmployeeVerifyOTP.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Tapping Yes clears the flag, so the pending 10-second check
                                // returns without closing the screen.
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeEnterMobile.class));
                                finish();
                            }
                        }).show();
                // Ten seconds after the prompt appears, it is dismissed; unless Yes was tapped,
                // the user is sent back to mobile entry.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        if (!cancelDialog) return;
                        startActivity(new Intent(EmployeeVerifyOTP.this, EmployeeEnterMobile.class));
                        MyUtility.hideKeyboard(EmployeeVerifyOTP.this);
                        finish();
                    }
                }, 10000);
                // Reschedules itself, so after the first two minutes the prompt repeats every
                // minute until a verify or resend restarts the cycle.
                handler.postDelayed(runnable, 1 * 60 * 1000);
            }
        }, 2 * 60 * 1000);
    }

    /**
     * Handles the choice made on the session-expired alert by removing the stored login and
     * sending the user to the login screen.
     */
    @Override
    public void alertReceiveListener(String alertType) {
        switch (alertType) {
            case "LoginFailure":
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;
               
        }
    }

    /**
     * Removes every pending callback from both handlers and stops the countdown, so no prompt,
     * reveal or tick runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
       
        try {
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

    /**
     * Clears the values held by both custom keyboards, so a return to this screen starts with
     * empty input buffers.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CustomKeyboardNew.clearValues();
        CustomKeyboardMasterOTP.clearValues();
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns from the master-key panel to the OTP panel and keeps the master-key link visible.
     */
    public void onClickBack(View view) {
        mainOTPLayout.setVisibility(View.VISIBLE);
        mainMasterKeyLayout.setVisibility(View.GONE);
        masterKeyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty so the system back button cannot leave this screen; leaving happens only through
     * Cancel, the No button, or an unanswered prompt.
     */
    @Override
    public void onBackPressed() {
        
    }

    /**
     * isNext signals an explicit submit from the keyboard; otherwise value is the whole string
     * typed so far.
     */
    @Override
    public void onKeyboardClick(String value, boolean isNext) {
        if (isNext) {
            onClickNextKeyboard(value, true);
        } else {
            setOTPValues(value);
        }
    }

    /**
     * Draws the current string into the six boxes; an empty string also clears the keyboard's own
     * buffer. The loop rewrites every box on each pass, so the final pass decides the result:
     * "4821" fills boxes one to four and blanks five and six.
     */
    private void setOTPValues(String value) {
        if (value.isEmpty()) CustomKeyboardNew.clearValues();
        int size = value.length();
        if (size == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
        } else {
            for (int i = 0; i < size; i++) {
                // Splitting on the empty pattern yields one single-character string per character.
                String[] values = value.split("");
                if (i == 0) {
                    editText1.setText(values[0]);
                    editText2.setText("");
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 1) {
                    editText1.setText(values[0]);
                    editText2.setText(values[1]);
                    editText3.setText("");
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 2) {
                    editText1.setText(values[0]);
                    editText2.setText(values[1]);
                    editText3.setText(values[2]);
                    editText4.setText("");
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 3) {
                    editText1.setText(values[0]);
                    editText2.setText(values[1]);
                    editText3.setText(values[2]);
                    editText4.setText(values[3]);
                    editText5.setText("");
                    editText6.setText("");
                } else if (i == 4) {
                    editText1.setText(values[0]);
                    editText2.setText(values[1]);
                    editText3.setText(values[2]);
                    editText4.setText(values[3]);
                    editText5.setText(values[4]);
                    editText6.setText("");
                } else if (i == 5) {
                    editText1.setText(values[0]);
                    editText2.setText(values[1]);
                    editText3.setText(values[2]);
                    editText4.setText(values[3]);
                    editText5.setText(values[4]);
                    editText6.setText(values[5]);
                    // Reaching the sixth character submits at once; a longer string shows the
                    // first six characters and then fails the length check in onClickNextKeyboard.
                    onClickNextKeyboard(value, true);
                }
            }
        }
    }

    @Override
    public void onKeyboardNextClick() {

    }

    /**
     * Accepts only exactly six characters, stores them in OTP and calls the verify endpoint if a
     * connection is present; any other length shows an invalid-OTP alert.
     */
    private void onClickNextKeyboard(String value, boolean isOtp) {
        if (value.length() == 6) {
            OTP = value;
            MyUtility.hideKeyboard(this);
            if (MyUtility.checkConnection(this)) {
                makeServerCallToVerifyOTP(isOtp, false);
            } else {
                MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }
    /**
     * Routes master-key keyboard events like onKeyboardClick does, but submits with isOtp false so
     * the request is sent as a master key.
     */
    @Override
    public void onKeyboardClickMasterOTP(String value, boolean isNext) {
        if (isNext) {
            onClickNextKeyboard(value, false);
        } else {
            setMasterOTPValues(value);
        }
    }

    /**
     * Mirrors setOTPValues for the master key, but shows an asterisk per character instead of the
     * digit, and submits as a master key on the sixth character.
     */
    private void setMasterOTPValues(String value) {
        if (value.isEmpty()) CustomKeyboardMasterOTP.clearValues();
        int size = value.length();
        if (size == 0) {
            editTextMaster1.setText("");
            editTextMaster2.setText("");
            editTextMaster3.setText("");
            editTextMaster4.setText("");
            editTextMaster5.setText("");
            editTextMaster6.setText("");
        } else {
            for (int i = 0; i < size; i++) {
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
                    onClickNextKeyboard(value, false);
                }
            }
        }
    }

}
