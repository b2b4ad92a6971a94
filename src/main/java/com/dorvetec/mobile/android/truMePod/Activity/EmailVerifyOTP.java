/*
 * Runs the email one-time-password step of visitor and employee registration on a full-screen,
 * always-on screen. Six read-only boxes are filled from a custom on-screen keyboard, and a
 * complete six-digit code is posted to a verify endpoint chosen by the registration type. Each
 * request goes through ServerCall with a string tag, and serverCallResponse sends each tag to its
 * handler. A handler may send the next request (verify, then fetch the user, then fetch the stored
 * document) or start the next screen and finish this one. Data moves forward through two
 * preference files, CREATE_USER_INFO and TruMe_Access_Point, and through MyUtility's static
 * setters. A 60-second countdown gates the resend button, and a separate Handler timer asks the
 * user whether to continue and leaves the screen if nobody answers.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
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
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeCaptureImage;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeMergeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeSelectDepartment;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CaptureImageActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreateNewUserActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreatePassActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterHostMobile;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SelectDocumentActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.ShowCapturedDocument;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SubLocationActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardNew;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the ServerCall listener for every request it sends. It is also the listener for
 * both keyboard classes, but only onKeyboardClick does any work.
 */
public class EmailVerifyOTP extends AppCompatActivity implements ServerCall.ServerCallListener, MyCustomKeyboard.KeyboardInterationListener,
        CustomKeyboardNew.KeyboardInterationListener {

    /**
     * counter shows the seconds left before resend is allowed. textZero is shown and hidden
     * together with it.
     */
    private TextView mEmail, resendOtp, counter, textZero;
    private TextView editText1, editText2, editText3, editText4, editText5, editText6;
    /**
     * requestId is read from the intent and replaced by handleGenerateOTPResponse after each
     * successful resend, and every verify request sends the current value. OTP holds the six
     * characters accepted by onClickNextKeyboard. emailId is sent on each request and saved into
     * preferences.
     */
    private String emailId, requestId, OTP;
    /**
     * Set to 1 for a "Visitor" intent type and 3 for "Employee". A missing or other type leaves it
     * at 0; then neither the verify nor the generate request is sent, and
     * onClickRegisterWithMobile takes the employee route.
     */
    private int registrationType;
    /**
     * The Handler runs the idle-prompt runnables on the main thread. runnable keeps a reference to
     * the repeating prompt so onClickResendOTP can remove it and schedule it again.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private FloatingActionButton resendOTPGrey, resendOTPOrange;
    private CountDownTimer countDownTimer;
    private AlertDialog alertDialog;
    /**
     * Stays true until the user taps Yes on the idle prompt. The 10-second follow-up leaves the
     * screen only while it is still true, and each new prompt sets it back to true before showing.
     */
    private boolean cancelDialog = true;
    private List<GetUserModel> getUserModelList;
    private List<GetUserModel.Response> getUserModelList1;
    private String mobileNo;
    private String countryCode;
    /**
     * Never reassigned in this class, so the new-visitor branch of handleGetUserResponse stores
     * VerificationStatus as true.
     */
    private boolean isOTP = true;
    /**
     * Filled from the local database by getSubLocationFromDB and passed on as a parcelable list.
     * It is cleared at the start of each load so repeated loads do not add duplicate entries.
     */
    private List<SubLocationModel> subLocationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flag hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The system soft keyboard stays hidden because digits come from the custom keyboard view
        // through onKeyboardClick; onPause applies the same mode again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_email_verify_otp);
        // initView must run before getIntentValue, because getIntentValue writes the email into
        // mEmail, which initView looks up.
        initView();
        getIntentValue();
        // Starts two independent timers: the 60-second resend countdown and the idle prompt, which
        // first fires after 120 seconds.
        setCountdown();
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();

        // Keeps the screen on even if the user does not perform any activity.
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
        // Resend stays disabled until the countdown's onFinish enables both resendOtp and
        // resendOTPGrey.
        resendOtp.setEnabled(false);

        // Clear any previously stored user image
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
    }

    /**
     * Builds the verify body from OTP, the stored LOCATION_ID and requestId. The visitor endpoint
     * uses tag VERIFY_OTP_VISITOR; the employee endpoint also receives emailId and uses tag
     * VERIFY_OTP_EMPLOYEE. If registrationType is neither 1 nor 3, no request is sent.
     */
    private void makeServerCallToVerifyOTP() {
        String url;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp", OTP);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("requestId", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog is dismissed by serverCallResponse or by handleServerResponseError,
        // whichever the request ends in.
        ProgressDialogUtility.show(this, "Processing..");

        if (registrationType == 1) {
            //Self
            url = "/api/AppUsers/verifyEmailOtp";
            new ServerCall().makeServerCall(this, "VERIFY_OTP_VISITOR", jsonObject, url);
        } else if (registrationType == 3) {
            //Employee
            url = "/api/Appusers/verifyEmailOtpForNewEmp";
            try {
                // Only the employee endpoint takes the email in the verify body. The visitor
                // endpoint relies on requestId alone.
                jsonObject.put("emailId", emailId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ServerCall().makeServerCall(this, "VERIFY_OTP_EMPLOYEE", jsonObject, url);
        }
    }

    /**
     * Creates a CustomKeyboardNew with this activity as context. The activity implements its
     * KeyboardInterationListener, and onKeyboardClick turns key presses into box contents.
     */
    private void makeCustomKeyBoardForOTPView() {
        new CustomKeyboardNew(this);
        CustomKeyboardNew customKeyboardNew = findViewById(R.id.keyboard_view);
    }

    /**
     * Reads the extras requestId, emailId, type, mobileNo and countryCode. Any exception is only
     * printed, so the fields read after the failing step stay null.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                requestId = intent.getStringExtra("requestId");
                emailId = intent.getStringExtra("emailId");
                mEmail.setText(emailId);
                String type = intent.getStringExtra("type");
                if (type != null) {
                    // equalsIgnoreCase lets "visitor" or "EMPLOYEE" match too. Any other value
                    // leaves registrationType at 0.
                    if (type.equalsIgnoreCase("Visitor"))
                        registrationType = 1;
                    else if (type.equalsIgnoreCase("Employee"))
                        registrationType = 3;
                }
                mobileNo = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to the visitor mobile-entry screen whatever the registration type is.
     */
    public void onClickCancel(View view) {
        // finish() only marks the activity to close, so the startActivity that follows still
        // launches.
        finish();
        startActivity(new Intent(this, EnterMobileActivity.class));
    }

    /**
     * Resets the screen to the state onCreate produced: the idle prompt is rescheduled to 120
     * seconds from now, the counter restarts at 60, resend is disabled and tinted grey, a new OTP
     * is requested and the boxes are cleared.
     */
    public void onClickResendOTP(View view) {
        // Removing the pending prompt before calling closeActivityIn60Sec keeps two repeating
        // prompts from running side by side.
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();
        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        setCountdown();
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        // The new requestId arrives later in handleGenerateOTPResponse. A verify request sent
        // before that still carries the previous requestId.
        makeServerCallToGenerateEmailOTP();
        setOTPValues("");
    }

    /**
     * Asks the server to email a new OTP. The visitor and employee endpoints differ, but both
     * share the GENERATE_OTP tag and therefore the same handler. A registrationType other than 1
     * or 3 sends nothing.
     */
    private void makeServerCallToGenerateEmailOTP() {
        String url;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("email", emailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this, "Processing..");

        // For Visitor
        if (registrationType == 1) {
            url = "/api/AppUsers/genEmailOtp";
            new ServerCall().makeServerCall(this, "GENERATE_OTP", jsonObject, url);
        } else if (registrationType == 3) {
            url = "/api/AppUsers/genEmailOtpForNewEmp";
            new ServerCall().makeServerCall(this, "GENERATE_OTP", jsonObject, url);
        }
    }

    /**
     * Converts the tag to a case number, then dispatches to the handler for that tag. Unknown tags
     * fall to -1 and are ignored.
     */
    @Override
    public void serverCallResponse(String response, String apiTag) {
        // Dismissed first for every tag. Handlers that send a further request show the dialog
        // again only where they call show, as the GET_DOCUMENT path does.
        ProgressDialogUtility.dismiss();
        int CASE;
        switch (apiTag) {
            case "VERIFY_OTP_VISITOR":
                CASE = 0;
                break;
            case "VERIFY_OTP_EMPLOYEE":
                CASE = 1;
                break;
            case "GENERATE_OTP":
                CASE = 2;
                break;
            case "USER_EXIST":
                CASE = 3;
                break;
            case "GET_USER_VISITOR":
                CASE = 4;
                break;
            case "UPDATE_USER":
                CASE = 5;
                break;
            case "GET_DOCUMENT":
                CASE = 6;
                break;
            default:
                CASE = -1;
                break;
        }
        switch (CASE) {
            case 0:
                handleVisitorVerifyOTPResponse(response);
                break;
            case 1:
                handleEmployeeVerifyOTPResponse(response);
                break;
            case 2:
                handleGenerateOTPResponse(response);
                break;
            case 3:
                // The USER_EXIST, UPDATE_USER and GET_DOCUMENT handlers are skipped once finish()
                // has been called, so a late response does not start screens from a closing
                // activity.
                if (!isFinishing()) {
                    handleExistingUserResponse(response);
                }
                break;
            case 4:
                handleGetUserResponse(response);
                break;
            case 5:
                if (!isFinishing()) {
                    handleUpdateUserResponse(response);
                }
                break;
            case 6:
                if (!isFinishing()) {
                    handleGetDocumentResponse(response);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads status with getInt, which also accepts a numeric string. On 1 it moves to department
     * selection. On 0 it shows the server's error text, and on any other value a generic message.
     * Malformed JSON is only printed.
     */
    private void handleUpdateUserResponse(String response) {
        try {
            // Clears the boxes and the keyboard input, as every response handler does, so a retry
            // starts empty.
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            if (status == 1) {
                startActivity(new Intent(EmailVerifyOTP.this, EmployeeSelectDepartment.class));
                finish();
            } else if (status == 0) {
                String errorMsg = jsonObject.getString("error");
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", errorMsg);
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored document is shown for review, as VerifyOtpActivity does; it is captured again
     * only when a document number is required and none came back.
     */
    private void handleGetDocumentResponse(String response) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("response").getJSONObject("data");
            // optString returns an empty string for a missing key, so an absent documentNo counts
            // as empty. getString("fileData") throws instead, and that lands in the catch with its
            // error dialog.
            String documentNo = data.optString("documentNo");
            MyUtility.setDocBase64(data.getString("fileData"));
            // DocNumberReq was written by handleGetUserResponse from the getUser response just
            // before the GET_DOCUMENT request was sent.
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "DocNumberReq") && documentNo.isEmpty()) {
                startActivity(new Intent(this, SelectDocumentActivity.class));
            } else {
                startActivity(new Intent(this, ShowCapturedDocument.class).putExtra("docType", data.getString("docType")).putExtra("ShowDoc", true).putExtra("documentNo", documentNo));
            }
            finish();
        } catch (JSONException e) {
            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
        }
    }

    /**
     * Routes a visitor after a successful email verification. Status 0 means no account exists, so
     * a fresh registration starts at image capture. Status 1 returns an existing account, which is
     * routed by what it lacks. Status 3 shows a server error, and any other status does nothing.
     */
    private void handleGetUserResponse(String response) {
        // Removed first so a document-number flag from an earlier user cannot carry over. Only the
        // document path below writes it again.
        PreferenceUtility.removeKey(EmailVerifyOTP.this, "DocNumberReq", "TruMe_Access_Point");
        ProgressDialogUtility.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            if (status == 0) {
                // The new-user route blanks mobileNo and countryCode and sets UpdateUser to false.
                // This lets later screens tell a new registration from an update of an existing
                // account.
                startActivity(new Intent(EmailVerifyOTP.this, CaptureImageActivity.class));
                PreferenceUtility.setPrefValue(this, "EmailId", emailId, "CREATE_USER_INFO");
                PreferenceUtility.setPrefValue(this, "mobileNo", "", "CREATE_USER_INFO");
                PreferenceUtility.setPrefValue(this, "countryCode", "", "CREATE_USER_INFO");
                PreferenceUtility.setBooleanValue(this, "UpdateUser", false, "CREATE_USER_INFO");
                PreferenceUtility.setBooleanValue(this, "VerificationStatus", isOTP, "CREATE_USER_INFO");
                PreferenceUtility.removeKey(EmailVerifyOTP.this, "UserFirstName", "TruMe_Access_Point");
                PreferenceUtility.removeKey(EmailVerifyOTP.this, "UserLastName", "TruMe_Access_Point");
                finish();
            } else if (status == 1) {
                Gson gson = new Gson();
                GetUserModel getUserModel = gson.fromJson(jsonObject.toString(), GetUserModel.class);
                String base64 = "";
                try {
                    // A missing or empty images list throws here, leaving base64 empty, and the
                    // empty value routes to image capture below.
                    base64 = getUserModel.getResponse().getData().getImages().get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String userId = getUserModel.getResponse().getId();
                String firstName = getUserModel.getResponse().getData().getFirstName();
                String lastName = "";
                try {
                    lastName = getUserModel.getResponse().getData().getLastName();
                    if (lastName == null)
                        lastName = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null last name becomes empty above, so firstName "A" with no last name gives
                // "A " with a trailing space.
                String USER_NAME = firstName + " " + lastName;
                int versionNo = getUserModel.getResponse().getHeader().getVersionNo();
                String companyName = "";
                try {
                    companyName = getUserModel.getResponse().getData().getCompanyName();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getUserModelList = new ArrayList<>();
                getUserModelList.add(getUserModel);
                // The whole parsed model is saved as a one-element JSON list under GET_USER_DATA,
                // for later screens to read.
                PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList), "TruMe_Access_Point");
                String locType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LocType");
                PreferenceUtility.setPrefValue(this, "mobileNo", "", "CREATE_USER_INFO");
                PreferenceUtility.setPrefValue(this, "countryCode", "", "CREATE_USER_INFO");
                PreferenceUtility.setPrefValue(this, "EmailId", emailId, "CREATE_USER_INFO");

                // The order of checks matters: a missing image goes first, then a blank first
                // name, then the Residence or company test, and otherwise the user edits their
                // details. A null first name throws NullPointerException in the second test and
                // reaches the outer catch with its error dialog.
                if (base64.equals("")) {
                    startActivity(new Intent(EmailVerifyOTP.this, CaptureImageActivity.class));
                    setUpdateUserValues(versionNo, userId, USER_NAME, companyName);
                } else if (firstName.equals("")) {
                    startActivity(new Intent(EmailVerifyOTP.this, CreateNewUserActivity.class).putExtra("ImageAvailable", true));
                    MyUtility.setUserImageBase64(base64);
                    setUpdateUserValues(versionNo, userId, "", companyName);
                } else if (locType.equalsIgnoreCase("Residence") || !(companyName == null || companyName.equals(""))) {
                    // When isFillCOVIDForm returns true, the form screen comes before any document
                    // or pass step.
                    if (MyUtility.isFillCOVIDForm(EmailVerifyOTP.this)) {
                        startActivity(new Intent(EmailVerifyOTP.this, Covid19FormPage.class));
                        finish();
                    } else {
                        // The defaults matter: if docReqd is absent, DOC_REQD stays -1, which is
                        // neither 1 nor 0, so routing falls to the pass-type branch.
                        int DOC_REQD = -1;
                        String DOC_TYPE = "";
                        int REVISION_NO = -1;
                        boolean DOC_NUMBER_REQ = false;
                        JSONObject jsonObj = null;
                        try {
                            // The response is parsed again. The same string already parsed
                            // successfully above, so jsonObj is not null below.
                            jsonObj = new JSONObject(response);
                            DOC_REQD = jsonObj.getInt("docReqd");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            DOC_NUMBER_REQ = jsonObj.getBoolean("docNumberReq");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Saved for handleGetDocumentResponse, which uses it to decide whether a
                        // stored document without a number must be captured again.
                        PreferenceUtility.setBooleanValue(EmailVerifyOTP.this, "DocNumberReq", DOC_NUMBER_REQ, "TruMe_Access_Point");

                        // docReqd 1 captures a new document. docReqd 0 reuses the stored document
                        // when docType and revisionNo are present. Any other value, including a
                        // missing one, routes by pass type.
                        if (DOC_REQD == 1) {
                            startActivity(new Intent(EmailVerifyOTP.this, SelectDocumentActivity.class));
                            finish();
                        } else if (DOC_REQD == 0) {
                            try {
                                try {
                                    DOC_TYPE = jsonObj.getString("docType");
                                    REVISION_NO = jsonObj.getInt("revisionNo");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Both docType and revisionNo must be present. Otherwise the
                                // document step is skipped and routing uses the same pass-type
                                // switch as the final else.
                                if (DOC_TYPE != null && !DOC_TYPE.equals("") && REVISION_NO != -1) {
                                    ProgressDialogUtility.show(EmailVerifyOTP.this, "Processing");
                                    // The reply comes back tagged GET_DOCUMENT and goes to
                                    // handleGetDocumentResponse. This activity is not finished
                                    // here, so that handler's isFinishing check passes.
                                    new ServerCall().makeServerCall(EmailVerifyOTP.this, "GET_DOCUMENT", createJsonToGetDoc(getUserModel.getResponse().getId(), REVISION_NO, DOC_TYPE),
                                            "/api/AppUserDocs/getDoc");
                                } else {
                                    String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
                                    // PassType "0" leads to host mobile entry, "1" to the
                                    // sub-location flow and "2" to host details. Any other string
                                    // starts nothing and leaves this screen open. A null value
                                    // throws in the switch, and here the surrounding catch only
                                    // prints it.
                                    switch (passType) {
                                        case "0":
                                            startActivity(new Intent(EmailVerifyOTP.this, EnterHostMobile.class));
                                            finish();
                                            break;
                                        case "1":
                                            //Sub Locations
                                            getSubLocationFromDB();
                                            break;
                                        case "2":
                                            startActivity(new Intent(EmailVerifyOTP.this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                            finish();
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
                            // Same routing as above. Here a null passType reaches the outer catch
                            // and shows the generic error dialog.
                            switch (passType) {
                                case "0":
                                    startActivity(new Intent(EmailVerifyOTP.this, EnterHostMobile.class));
                                    finish();
                                    break;
                                case "1":
                                    //Sub Locations
                                    getSubLocationFromDB();
                                    break;
                                case "2":
                                    startActivity(new Intent(EmailVerifyOTP.this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                    finish();
                                    break;
                            }
                        }
                    }
                } else {
                    // An existing user with an image and a first name, but no company and a
                    // location type other than Residence, is sent to edit their details with the
                    // image preloaded.
                    startActivity(new Intent(EmailVerifyOTP.this, CreateNewUserActivity.class).putExtra("ImageAvailable", true));
                    MyUtility.setUserImageBase64(base64);
                    setUpdateUserValues(versionNo, userId, USER_NAME, companyName);
                }
            } else if (status == 3) {
                // Only status 3 shows this message. Other unexpected statuses leave the screen as
                // it is.
                MyUtility.alertDialogForAgcId(this, "Error", "Error from server. Please try later.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The dialog is skipped if a branch above already called finish() before the
            // exception.
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
            }
        }
    }

    /**
     * Loads sub-locations from the local database and picks the next screen. One entry skips the
     * picker; several open SubLocationActivity. An empty table starts nothing and leaves this
     * activity open.
     */
    private void getSubLocationFromDB() {
        subLocationList.clear();
        Cursor data = MyDbHelper.getInstance(EmailVerifyOTP.this).getSubLocData();
        while (data.moveToNext()) {
            SubLocationModel subLocationModel = new SubLocationModel();
            SubLocationModel.SubLocationConfig subLocationConfig = new SubLocationModel.SubLocationConfig();
            // Column positions are fixed: 1 address, 2 name, 3 id, 4 truMeLocationId, 5
            // passConfig, 6 isPrivate. Column 0 is not read, so this must match the column order
            // of the getSubLocData query.
            subLocationModel.setAddress(data.getString(1));
            subLocationModel.setName(data.getString(2));
            subLocationModel.setId(data.getString(3));
            subLocationModel.setTruMeLocationId(data.getString(4));
            subLocationConfig.setPassConfig(data.getInt(5));
            subLocationConfig.setIsPrivate(data.getInt(6));
            subLocationModel.setConfig(subLocationConfig);

            subLocationList.add(subLocationModel);
        }
        // The cursor is closed before any screen starts, so it is released on every path through
        // this method.
        data.close();
        if (!subLocationList.isEmpty()) {
            // List.sort exists only from API 24, so older devices keep database order. Lowercasing
            // makes the order case-insensitive, for example "b", "A" becomes "A", "b".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(final SubLocationModel object1, final SubLocationModel object2) {
                        return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
                    }
                });
            }
            if (subLocationList.size() == 1) {
                // isPrivate 1 always goes to CreatePassActivity at position 0. A public entry is
                // routed by passConfig: 0 and 1 go to CreatePassActivity, and 2 goes to host
                // details. Values outside these cases start nothing.
                switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                    case 0:
                        //Public
                        switch (subLocationList.get(0).getConfig().getPassConfig()) {
                            case 0:
                                startActivity(new Intent(EmailVerifyOTP.this, CreatePassActivity.class).
                                        putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                        .putExtra("Position", 0)
                                        .putExtra("SubLocation", true)
                                        .putExtra("HideBack", true));
                                finish();
                                break;
                            case 1:
                                startActivity(new Intent(EmailVerifyOTP.this, CreatePassActivity.class).
                                        putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                        .putExtra("Position", 0)
                                        .putExtra("SubLocation", true)
                                        .putExtra("HideBack", true));
                                finish();
                                break;
                            case 2:
                                // Host details receives the chosen model through MyUtility and its
                                // location id as an extra, instead of the parcelable list.
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                startActivity(new Intent(EmailVerifyOTP.this, EnterHostDetailsActivity.class)
                                        .putExtra("HideBack", true)
                                        .putExtra("OfficeLoc", true)
                                        .putExtra("truMeLocationId", subLocationList.get(0).getTruMeLocationId()));
                                finish();
                                break;
                        }
                        break;
                    case 1:
                        //Private
                        startActivity(new Intent(EmailVerifyOTP.this, CreatePassActivity.class).
                                putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                .putExtra("Position", 0)
                                .putExtra("SubLocation", true)
                                .putExtra("HideBack", true));
                        finish();
                        break;
                }
            } else {
                startActivity(new Intent(EmailVerifyOTP.this, SubLocationActivity.class)
                        .putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList)
                        .putExtra("SubLocation", true));
                finish();
            }
        }
    }

    /**
     * Saves an existing visitor's identity into CREATE_USER_INFO and sets UpdateUser to true, so
     * later screens update that account instead of creating one. The mobile fields are blanked
     * because this registration is by email, and the cached first and last names are removed.
     */
    private void setUpdateUserValues(int versionNo, String userId, String USER_NAME, String companyName) {
        PreferenceUtility.setPrefValue(this, "EmailId", emailId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "mobileNo", "", "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "countryCode", "", "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "VersionNo", String.valueOf(versionNo), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "userId", userId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "UserName", USER_NAME, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "CompanyName", companyName, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(this, "UpdateUser", true, "CREATE_USER_INFO");
        PreferenceUtility.removeKey(EmailVerifyOTP.this, "UserFirstName", "TruMe_Access_Point");
        PreferenceUtility.removeKey(EmailVerifyOTP.this, "UserLastName", "TruMe_Access_Point");
        // finish() is called here. Callers may start the next screen before or after this call,
        // because finishing only takes effect once the current callback returns.
        finish();
    }

    /**
     * Handles the visitor verify result. Status "0" shows the server's error. Status "1" with
     * response "Ok" fetches the user record. Any other combination does nothing, and the boxes are
     * cleared either way.
     */
    private void handleVisitorVerifyOTPResponse(String response) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            // getString turns a numeric status into text, so a status sent as the number 1 still
            // matches "1".
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case "1":
                    if (jsonObject.getString("response").equalsIgnoreCase("Ok")) {
                        //Visitor
                        makeServerCallToGetUser();
                    }
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Looks the visitor up by the verified email and the stored LOCATION_ID.
     */
    private void makeServerCallToGetUser() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("emailId", emailId);
            jsonObject.put("locationId", PreferenceUtility.getValues(EmailVerifyOTP.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(EmailVerifyOTP.this, "GET_USER_VISITOR", jsonObject, "/api/AppUsers/getUser");
    }

    // For employee registration
    private void handleExistingUserResponse(String response) {
        // Handles the USER_EXIST reply. Status "0" shows the error and status "1" moves to
        // department selection. Status "2" means matching accounts exist: exactly one is updated
        // in place with this employee's details, and any other count, zero included, goes to the
        // merge screen.
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case "1":
                    ProgressDialogUtility.dismiss();
                    startActivity(new Intent(EmailVerifyOTP.this, EmployeeSelectDepartment.class));
                    finish();
                    break;
                case "2":
                    //User exists: update the single match or merge multiple accounts
                    try {
                        JSONArray appusers = jsonObject.getJSONArray("appusers");
                        if (appusers.length() == 1) {
                            Gson gson = new Gson();
                            // The single match is deserialized into a Response so its fields can
                            // be edited and the whole record sent back.
                            GetUserModel.Response getUserList = gson.fromJson(appusers.get(0).toString(), GetUserModel.Response.class);

                            // Reads the employee record held by MyUtility. getString throws for a
                            // missing image, mobileNo, countryCode or firstName, and the catch
                            // below only prints it, so no update is sent. lastName alone is
                            // optional.
                            JSONObject driverObject = MyUtility.getEmployeeObject();
                            List<String> imagesList = new ArrayList<>();
                            imagesList.add(driverObject.getString("image"));
                            String mobileNo = driverObject.getString("mobileNo");
                            String coutryCode = driverObject.getString("countryCode");
                            String stamp = MyUtility.getStamp();
                            // The new mobile entry is marked Verified or Pending according to
                            // MyUtility's employee verification flag, with an empty verification
                            // date.
                            String verificationStataus = MyUtility.isEmployeeVerificationStatus() ?
                                    "Verified" : "Pending";

                            getUserList.getData().setFirstName(driverObject.getString("firstName"));
                            String lastName = "";
                            try {
                                lastName = driverObject.getString("lastName");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getUserList.getData().setLastName(lastName);

                            GetUserModel.MobileNo mobileObjectNo = new GetUserModel.MobileNo();
                            mobileObjectNo.setCountryCode(coutryCode);
                            mobileObjectNo.setDateAdded(stamp);
                            mobileObjectNo.setVerificationStatus(verificationStataus);
                            mobileObjectNo.setMobileNo(mobileNo);
                            mobileObjectNo.setVerificationDate("");

                            getUserList.getHeader().setModificationNo("1");

                            // The new number is appended to the account's existing list, or
                            // becomes a new one-element list when the account has none.
                            List<GetUserModel.MobileNo> userMobileNoList = getUserList.getData().getMobileNos();
                            if (userMobileNoList != null) {
                                userMobileNoList.add(mobileObjectNo);
                            } else {
                                userMobileNoList = new ArrayList<>();
                                userMobileNoList.add(mobileObjectNo);
                            }

                            getUserList.getData().setMobileNos(userMobileNoList);
                            // The account's images are replaced by a single-element list holding
                            // this employee's image.
                            getUserList.getData().setImages(imagesList);

                            Gson gson1 = new Gson();
                            String json = gson1.toJson(getUserList);
                            JSONObject userObjectFinal = new JSONObject(json);
                            // The edited record is posted whole. The reply goes to
                            // handleUpdateUserResponse through the UPDATE_USER tag.
                            new ServerCall().makeServerCall(EmailVerifyOTP.this, "UPDATE_USER", userObjectFinal, "/api/AppUsers/updateUser");
                        } else {
                            // The raw array is handed to EmployeeMergeActivity through MyUtility
                            // so the user can choose between the accounts.
                            MyUtility.setEmployeeAppUserObject(appusers);
                            startActivity(new Intent(EmailVerifyOTP.this, EmployeeMergeActivity.class));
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
     * On status "1" it stores the new requestId from the response object, so later verify requests
     * match the newly sent code. On "0" it shows the server's error, and malformed JSON is only
     * printed.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case "1":
                    ProgressDialogUtility.dismiss();
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    requestId = jsonResponse.getString("requestId");
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Handles the employee verify result. With status "1" and response "Ok", the returned appuser
     * record decides the next screen and is stored for later screens. If the record is missing or
     * unreadable, the catch starts a fresh registration at image capture with UpdateUser set to
     * false.
     */
    private void handleEmployeeVerifyOTPResponse(String response) {
        try {
            setOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getString("status")) {
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case "1":
                    if (jsonObject.getString("response").equalsIgnoreCase("Ok")) {
                        //Employee
                        try {
                            JSONObject getUserResponse = jsonObject.getJSONObject("appuser");
                            Gson gson = new Gson();
                            GetUserModel.Response resp = gson.fromJson(getUserResponse.toString(), GetUserModel.Response.class);

                            String base64 = "";
                            try {
                                base64 = resp.getData().getImages().get(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String userId = resp.getId();
                            String firstName = resp.getData().getFirstName();
                            String lastName = "";
                            try {
                                lastName = resp.getData().getLastName();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Unlike the visitor path, a null last name is replaced here when the
                            // name is joined. Firstname "A" with a null last name gives "A ".
                            String USER_NAME = firstName + " " + (lastName == null ? "" : lastName);

                            int versionNo = resp.getHeader().getVersionNo();

                            String companyName = "";
                            try {
                                companyName = resp.getData().getCompanyName();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String mobileno = "";
                            String mobcountryCode = "";
                            try {
                                // The first stored mobile number is carried into the update. If
                                // there is none, both fields stay empty.
                                mobileno = resp.getData().getMobileNos().get(0).getMobileNo();
                                mobcountryCode = resp.getData().getMobileNos().get(0).getCountryCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                resp.getData().getEmailIds().get(0).getEmailId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getUserModelList1 = new ArrayList<>();
                            getUserModelList1.add(resp);
                            // Saved as a one-element list under GET_USER_DATA, as in the visitor
                            // path. The blank mobile values written just after are overwritten by
                            // setUpdateUserValues below.
                            PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList1), "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(this, "mobileNo", "", "CREATE_USER_INFO");
                            PreferenceUtility.setPrefValue(this, "countryCode", "", "CREATE_USER_INFO");
                            PreferenceUtility.setPrefValue(this, "EmailId", emailId, "CREATE_USER_INFO");

                            // Same order as the visitor path: no image leads to capture, a blank
                            // first name to details without a name, and otherwise to details with
                            // the full name. All three mark the record for update.
                            if (base64.equals("")) {
                                setUpdateUserValues(versionNo, userId, USER_NAME, companyName, true, mobileno, mobcountryCode);
                                startActivity(new Intent(this, EmployeeCaptureImage.class)
                                        .putExtra("UpdateUser", true));
                            } else if (firstName.equals("")) {
                                MyUtility.setUserImageBase64(base64);
                                setUpdateUserValues(versionNo, userId, "", companyName, true, mobileno, mobcountryCode);
                                startActivity(new Intent(this, EmployeeDetailsActivity.class)
                                        .putExtra("ImageAvailable", true)
                                        .putExtra("UpdateUser", true));
                            } else {
                                setUpdateUserValues(versionNo, userId, USER_NAME, companyName, true, mobileno, mobcountryCode);
                                MyUtility.setUserImageBase64(base64);
                                startActivity(new Intent(this, EmployeeDetailsActivity.class)
                                        .putExtra("ImageAvailable", true)
                                        .putExtra("UpdateUser", true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Blank identity with UpdateUser false makes the next screens treat
                            // this as a new employee.
                            setUpdateUserValues(0, "", "", "", false, "", "");
                            startActivity(new Intent(EmailVerifyOTP.this, EmployeeCaptureImage.class)
                                    .putExtra("UpdateUser", false));
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Employee form of setUpdateUserValues. It also stores the account's first mobile number,
     * takes UpdateUser from the caller and sets EmailVerification to false, then finishes like the
     * visitor form.
     */
    private void setUpdateUserValues(int versionNo, String userId, String USER_NAME, String companyName, boolean updateUser,
                                     String mobileno, String mobcountryCode) {
        PreferenceUtility.setPrefValue(this, "mobileNo", mobileno, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "countryCode", mobcountryCode, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "VersionNo", String.valueOf(versionNo), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "userId", userId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "EmailId", emailId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "UserName", USER_NAME, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "CompanyName", companyName, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(this, "UpdateUser", updateUser, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(this, "EmailVerification", false, "CREATE_USER_INFO");
        PreferenceUtility.removeKey(EmailVerifyOTP.this, "UserFirstName", "TruMe_Access_Point");
        PreferenceUtility.removeKey(EmailVerifyOTP.this, "UserLastName", "TruMe_Access_Point");
        finish();
    }

    /**
     * Network failures for any tag end here. Nothing is shown once the activity is finishing.
     */
    @Override
    public void serverCallError(VolleyError volleyError, String apiTag) {
        if (!isFinishing()) {
            handleServerResponseError(volleyError);
        }
    }

    /**
     * A reply with a body shows its HTTP status code in the title. A failure with no response
     * body, such as a timeout or no connection, shows a generic message.
     */
    private void handleServerResponseError(VolleyError volleyError) {
        ProgressDialogUtility.dismiss();
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null) {
            int errorCode = response.statusCode;
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Counts 60 seconds in one-second ticks. When it ends, resend is enabled, the counter is
     * hidden and the resend button is tinted with colorMain.
     */
    private void setCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows only the seconds part within the current minute. For example, 45300 ms
                // gives 45 - 0 = 45, so the display runs 59 down to 0.
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))), null);
            }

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

    /**
     * Builds the getDoc body: the user id, the revision number and the document type from the
     * getUser response.
     */
    private JSONObject createJsonToGetDoc(String id, int REVISION_NO, String DOC_TYPE) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", id);
            jsonObject.put("revisionNo", REVISION_NO);
            jsonObject.put("docType", DOC_TYPE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The drawable is copied from its constant state and mutated before tinting. Otherwise the
     * color filter could be shared with every other use of message_processing.
     */
    private void changeColorOfFab(int color) {
        Drawable drawable = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        drawable.mutate().setColorFilter(getResources().
                getColor(color), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(drawable);
    }

    /**
     * After 120 seconds with no resend, a prompt asks whether to continue. If the user does not
     * tap Yes within 10 seconds, the screen moves to employee mobile entry and finishes. Each
     * prompt then schedules the next one 60 seconds later.
     */
    private void closeActivityIn60Sec() {
        // The runnable is stored in the field so it can schedule itself again below and so
        // onClickResendOTP can remove it.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Dismisses any prompt still showing before the new one replaces the field.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EmailVerifyOTP.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue).
                                setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cancelDialog = false;

                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // No always leads to employee mobile entry, whatever the
                                // registration type.
                                startActivity(new Intent(EmailVerifyOTP.this, EmployeeEnterMobile.class));
                                finish();
                            }
                        }).show();
                // This follow-up runnable is separate from runnable, so removeCallbacks(runnable)
                // does not cancel it. Only onDestroy clears it, along with every other post.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        if (cancelDialog) {
                            startActivity(new Intent(EmailVerifyOTP.this, EmployeeEnterMobile.class));
                            MyUtility.hideKeyboard(EmailVerifyOTP.this);
                            finish();
                        }
                    }
                }, 10000);
                // For example, with Yes tapped each time, prompts appear at 120, 180 and 240
                // seconds until the screen closes.
                handler.postDelayed(runnable, 60000);
            }
        }, 120000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Passing null removes every pending post on this Handler, so no prompt or redirect
            // runs after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancels the countdown created by the most recent setCountdown call.
        countDownTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard values are cleared and both keyboards hidden when the screen leaves the
        // foreground.
        CustomKeyboardNew.clearValues();
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Closes this screen without starting another.
     */
    public void onClickWrongEmail(View view) {
        finish();
    }

    /**
     * The custom keyboard passes the whole current input string. A Next press validates and
     * submits it; any other key redraws the boxes.
     */
    @Override
    public void onKeyboardClick(String value, boolean isNext) {
        if (isNext) {
            onClickNextKeyboard(value);
        } else {
            setOTPValues(value);
        }

    }

    /**
     * Shows the first six characters of value, one per box, and clears the rest. An empty value
     * also clears the custom keyboard's values. When the sixth character arrives, the code is
     * submitted at once.
     */
    private void setOTPValues(String value) {
        if (value.isEmpty()) {
            CustomKeyboardNew.clearValues();
        }
        int length = value.length();
        if (length == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
            return;
        }
        for (int i = 0; i < length; i++) {

            // The leading space sits at index 0, so split[1] to split[6] line up with the boxes.
            // For example, "482" splits to [" ", "4", "8", "2"], filling boxes 1 to 3. Each pass
            // of the loop rewrites all six boxes, so the last pass decides what is shown.
            String[] split = (" " + value).split("");
            if (i == 0) {
                editText1.setText(split[1]);
                editText2.setText("");
                editText3.setText("");
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (i == 1) {
                editText1.setText(split[1]);
                editText2.setText(split[2]);
                editText3.setText("");
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (i == 2) {
                editText1.setText(split[1]);
                editText2.setText(split[2]);
                editText3.setText(split[3]);
                editText4.setText("");
                editText5.setText("");
                editText6.setText("");
            } else if (i == 3) {
                editText1.setText(split[1]);
                editText2.setText(split[2]);
                editText3.setText(split[3]);
                editText4.setText(split[4]);
                editText5.setText("");
                editText6.setText("");
            } else if (i == 4) {
                editText1.setText(split[1]);
                editText2.setText(split[2]);
                editText3.setText(split[3]);
                editText4.setText(split[4]);
                editText5.setText(split[5]);
                editText6.setText("");
            } else if (i == 5) {
                editText1.setText(split[1]);
                editText2.setText(split[2]);
                editText3.setText(split[3]);
                editText4.setText(split[4]);
                editText5.setText(split[5]);
                editText6.setText(split[6]);
                // Auto-submits on the sixth character. A longer value still reaches this branch,
                // and onClickNextKeyboard then rejects it because its length is not 6.
                onClickNextKeyboard(value);
            }
        }
    }

    /**
     * Only exactly six characters are accepted. The check is on length alone, not on digits.
     * Without a connection no request is sent and the typed code stays in OTP.
     */
    private void onClickNextKeyboard(String value) {
        if (value.length() == 6) {
            OTP = value;
            MyUtility.hideKeyboard(this);
            if (MyUtility.checkConnection(this))
                makeServerCallToVerifyOTP();
            else
                MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }

    /**
     * Type 1 returns to visitor mobile entry. Every other value, including an unset type, goes to
     * employee mobile entry.
     */
    public void onClickRegisterWithMobile(View view) {
        finish();
        if (registrationType == 1) {
            //Self
            startActivity(new Intent(this, EnterMobileActivity.class));
        } else {
            //Employee
            startActivity(new Intent(this, EmployeeEnterMobile.class));
        }
    }

    @Override
    public void onKeyboardNextClick() {

    }

    /**
     * Back is ignored. The screen is left only through Cancel, Wrong email, Register with mobile,
     * the idle prompt or a successful response.
     */
    @Override
    public void onBackPressed() {

    }
}
