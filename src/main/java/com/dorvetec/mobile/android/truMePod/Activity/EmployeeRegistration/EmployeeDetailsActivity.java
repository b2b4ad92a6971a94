/*
 * Collects an employee's name, photo, type, code, designation and either an email address or a
 * mobile number, stores them as a JSON employee object through MyUtility, and moves on to
 * department selection. Startup loads the captured photo and the preference-stored user data into
 * the form. onClickNext validates the input and, when the email or number differs from the stored
 * one, requests an OTP through ServerCall. It then waits for serverCallResponse before saving and
 * opening the matching verification screen. A stored email-verification flag decides which contact
 * field is shown and checked, while a handler-driven prompt repeatedly asks whether to continue
 * and returns to EmployeeEnterMobile when not confirmed.
 */
package com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.rilixtech.CountryCodePicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name        EmployeeDetailsActivity
 * @description Screen for Employee Basic Details
 */
public class EmployeeDetailsActivity extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener {

    private Spinner documentSpinner;
    private CircleImageView circleImageView;
    private FloatingActionButton openCamera;

    /**
     * Static, so these values are shared by every instance of the class; mobileNo holds the stored
     * number, reduced to its national part when it parses, and is compared against the typed
     * number in onClickNext.
     */
    private static String mobileNo, documentType;
    private TextInputLayout tilEmail, tilMobile;
    private EditText mFirstName, mEmailId, mDesignation, mEmpCode, mMobileNumber;
    private TextView mMobileNo;
    /**
     * Static copy of the captured photo after rotation and resizing; it is what gets encoded into
     * base64 and shown in the preview.
     */
    private static Bitmap rotatedBitmap;
    private Bitmap bitmap;
    /**
     * Base64 form of the photo put into the employee object as image; it is replaced by the stored
     * user image when the intent says one is available.
     */
    private String base64;
    private int versionNo;
    private List<GetUserModel> getUserModelList;
    private String userId, shortId;
    private AlertDialog alertDialog;
    /**
     * Created with the activity on the UI thread, so its posted runnables can build and show
     * dialogs; it carries both the repeating prompt and the ten-second answer deadline.
     */
    private Handler handler = new Handler();
    /**
     * Holds the repeating prompt so onResume can remove exactly that callback and the prompt can
     * repost itself.
     */
    private Runnable runnable;
    /**
     * True while a prompt is unanswered; the Yes button clears it, and the ten-second deadline
     * cancels the transaction only if it is still true.
     */
    private boolean cancelDialog = true;
    /**
     * isEmailVerification chooses email mode over mobile mode; updateUser marks editing an
     * existing user, whose version, ids and name are then read from preferences.
     */
    private boolean isEmailVerification, updateUser, isSendImage;
    /**
     * Email already stored for this user; a typed email equal to it, ignoring case, skips the
     * email OTP.
     */
    private String existingEmailId;
    private String pendingEmailId, pendingMobileNo;
    /**
     * Read from preferences in getUserData and overwritten with the picker's selection when a
     * mobile OTP is requested; saveEmployeeDetails prefixes it to the number.
     */
    private String countryCode;
    private ArrayAdapter<String> spinnerAdapter;
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    private CountryCodePicker countryCodePicker;
    private LinearLayout mobileView;

    private String fName, sName;
    private RadioButton rbProfileType1, rbProfileType2;

    /**
     * Fullscreen is set before setContentView, and the views are looked up before anything writes
     * to them. The photo is loaded inside a try so a failure there still leaves the form shown,
     * and the continue prompt is armed here, then restarted by onResume, which runs next.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_employee_details);

        initView();
        initListener();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRadioButtonValues();

        setDefaultCountryCode();

        try {
            getIntentValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        timeValidation();
    }

    private void initView() {
        documentSpinner = findViewById(R.id.spinner_document);
        openCamera = findViewById(R.id.ib_profile_chngdp);
        circleImageView = findViewById(R.id.profile_image1);

        mFirstName = findViewById(R.id.et_cu_first_name);
        mMobileNo = findViewById(R.id.tv_user_mobile_no);
        mEmailId = findViewById(R.id.et_cu_email);
        mDesignation = findViewById(R.id.et_cu_designation);
        mEmpCode = findViewById(R.id.et_cu_employee_code);
        rbProfileType1 = findViewById(R.id.rb_profile_type_1);
        rbProfileType2 = findViewById(R.id.rb_profile_type_2);

        tilEmail = findViewById(R.id.til_email);
        tilMobile = findViewById(R.id.til_mobile);

        mMobileNumber = findViewById(R.id.et_number);
        countryCodePicker = findViewById(R.id.et_country_code_em);
        mobileView = findViewById(R.id.ll_enter_mobile);
    }

    /**
     * Reads a JSON array of profile type labels from preferences, the first entry for the first
     * button and the second for the second. With only one entry, get(1) throws, the exception is
     * caught and the second button keeps its layout text; unparsable text leaves both unchanged.
     */
    private void setRadioButtonValues() {

        if (PreferenceUtility.containkey(this, "ProfileType", "TruMe_Access_Point")) {

            String profileTypes = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ProfileType");

            try {
                JSONArray array = new JSONArray(profileTypes);

                rbProfileType1.setText(array.get(0).toString());
                rbProfileType2.setText(array.get(1).toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Presets the country picker from a stored ISO code, and resetToDefaultCountry then makes that
     * default the current selection. An empty or missing code leaves the picker as laid out.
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

    private void initListener() {
        openCamera.setOnClickListener(this);
    }

    /**
     * Loads the photo handed over from the capture screen and, if the intent flags a stored image,
     * replaces it with that one.
     */
    private void getIntentValue() {
        Intent intent = getIntent();

        if (intent != null) {

            try {
                // Landscape images (wider than tall) are rotated 90 degrees when the CameraMode
                // flag is true and 270 when it is false or was never stored; portrait images are
                // only resized. For example a 640 by 480 frame is rotated, a 480 by 640 one is
                // not. Any exception here ends this block and leaves the stored-image check below
                // to run.
                byte[] byteArray = MyUtility.getImageData();

                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                if (PreferenceUtility.containkey(this, "CameraMode", "TruMe_Access_Point")){

                    if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraMode")) {

                        if (rotateAndSetImage(bitmap)) {
                            rotatedBitmap = MyUtility.rotateBitmap(bitmap, 90.0F);
                            rotatedBitmap = MyUtility.resizeBitmap(rotatedBitmap);
                        } else {
                            rotatedBitmap = MyUtility.resizeBitmap(bitmap);
                        }

                    } else {
                        if (rotateAndSetImage(bitmap)) {
                            rotatedBitmap = MyUtility.rotateBitmap(bitmap, 270.0F);
                            rotatedBitmap = MyUtility.resizeBitmap(rotatedBitmap);
                        } else {
                            rotatedBitmap = MyUtility.resizeBitmap(bitmap);
                        }
                    }
                } else {
                    if (rotateAndSetImage(bitmap)) {
                        rotatedBitmap = MyUtility.rotateBitmap(bitmap, 270.0F);
                        rotatedBitmap = MyUtility.resizeBitmap(rotatedBitmap);
                    } else {
                        rotatedBitmap = MyUtility.resizeBitmap(bitmap);
                    }
                }

                isSendImage = true;

                base64 = MyUtility.bitmapToBase64(rotatedBitmap);

                circleImageView.setImageBitmap(rotatedBitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // When ImageAvailable is true, base64 takes the stored user image; only if that
                // string decodes are the preview updated and the camera button disabled, so the
                // photo cannot be retaken.
                boolean isAvailable = intent.getBooleanExtra("ImageAvailable", false);

                if (isAvailable) {
                    base64 = MyUtility.getUserImageBase64();

                    bitmap = MyUtility.stringToBitmap(base64);

                    if (bitmap != null) {
                        isSendImage = false;
                        openCamera.setEnabled(false);
                        circleImageView.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param v View
     * @description Cancel button action
     */
    public void onClickCancel(View v) {
        // Abandons the registration: opens EmployeeEnterMobile and finishes this screen so it is
        // not returned to.
        startActivity(new Intent(this, EmployeeEnterMobile.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getUserData runs first, so a name typed before opening the camera, saved under
        // UserFirstName, overrides the stored UserName when the user comes back from the capture
        // screen.
        getUserData();

        if (PreferenceUtility.containkey(this, "UserFirstName", "TruMe_Access_Point")) {
            fName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "UserFirstName");

            mFirstName.setText(fName);
        }

        // Restarts the prompt timer that onPause cleared.
        handler.removeCallbacks(runnable);
        timeValidation();
    }

    /**
     * Restores the form from the CREATE_USER_INFO preferences on each resume. Every step sits in
     * one try, so any exception, such as a non-numeric VersionNo, skips all the remaining
     * assignments.
     */
    private void getUserData() {
        try {
            existingEmailId = "";

            mobileNo = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "mobileNo");
            mMobileNo.setText(mobileNo);

            if (!mobileNo.equals("")) {
                // The stored number has no plus sign, so one is added for parsing; for instance
                // 447700900123 parses as country code 44 and national number 7700900123, which
                // then becomes mobileNo and sets the picker.
                Phonenumber.PhoneNumber phoneNumber = getValidPhone("+" + mobileNo, "");

                if (phoneNumber != null) {
                    mobileNo = String.valueOf(phoneNumber.getNationalNumber());
                    countryCode = String.valueOf(phoneNumber.getCountryCode());

                    try {
                        countryCodePicker.setCountryForPhoneCode(Integer.parseInt(countryCode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // This replaces the parsed country code with the stored one, so countryCode ends up as
            // the preference value whether or not the number parsed.
            countryCode = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "countryCode");
            updateUser = PreferenceUtility.getBooleanValues(this, "CREATE_USER_INFO", "UpdateUser");
            isEmailVerification = PreferenceUtility.getBooleanValues(this, "CREATE_USER_INFO", "EmailVerification");
            existingEmailId = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "EmailId");

            // In mobile mode the number input is shown, the email input hidden, the label shows
            // the stored email and the number field is prefilled with the national number. In
            // email mode only the email input is shown.
            if (!isEmailVerification) {
                tilMobile.setVisibility(View.VISIBLE);
                mobileView.setVisibility(View.VISIBLE);

                tilEmail.setVisibility(View.GONE);
                mEmailId.setText(existingEmailId);
                mMobileNo.setText(existingEmailId);

                if (!mobileNo.equals("")) {
                    mMobileNumber.setText(mobileNo);
                }

            } else {
                mobileView.setVisibility(View.GONE);
                tilMobile.setVisibility(View.GONE);

                tilEmail.setVisibility(View.VISIBLE);
            }

            // When editing an existing user, version, ids and name come from preferences and the
            // email field is prefilled; in either branch the label falls back to the email when
            // there is no number.
            if (updateUser) {
                versionNo = Integer.parseInt(PreferenceUtility.getValues(this, "CREATE_USER_INFO", "VersionNo"));
                userId = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "userId");
                mEmailId.setText(existingEmailId);

                if (mobileNo.equals(""))
                    mMobileNo.setText(existingEmailId);

                shortId = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "ShortId");

                String name = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "UserName");
                mFirstName.setText(name);
            } else if (mobileNo.equals(""))
                mMobileNo.setText(existingEmailId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_profile_chngdp) {
            openCamera();
        }
    }

    /**
     * Saves a non-empty typed name to preferences before leaving for the capture screen, because
     * onResume restores the name field from that key when the user comes back.
     */
    private void openCamera() {
        fName = mFirstName.getText().toString();

        if (!fName.equals("")) {
            PreferenceUtility.setPrefValue(this, "UserFirstName", fName, "TruMe_Access_Point");
        }

        startActivity(new Intent(this, EmployeeCaptureImage.class));
    }

    @Override
    public void serverCallResponse(String response, String url) {
        // The url argument is the tag passed to makeServerCall, not a path; GENERATE_EMAIL_OTP
        // goes to the email OTP handler, VERIFY_EMAIL to handleVerifyResponse, and unknown tags
        // are ignored.
        switch (url) {
            case "GENERATE_OTP_MOBILE":
                handleGenerateOTPMobileResponse(response);
                break;

            case "GENERATE_EMAIL_OTP":
                handleVerifyEmailOTPResponse(response);
                break;

            case "VERIFY_EMAIL":
                handleVerifyResponse(response);
                break;
        }
    }

    /**
     * @param response
     * @note handles generate mobile OTP response.
     */
    private void handleGenerateOTPMobileResponse(String response) {

        try {
            // The progress dialog is closed before parsing, so it is gone even when the body is
            // not valid JSON.
            ProgressDialogUtility.dismiss();

            JSONObject jObj = new JSONObject(response);

            int status = jObj.getInt("status");

            switch (status) {
                case 0: //For Error
                    String errorMessage = jObj.getString("error");

                    MyUtility.alertDialogForAgcId(this, "Error", errorMessage);
                    break;

                case 1://For Success
                    // Committed before saveEmployeeDetails, which builds the object from mobileNo
                    // and from the countryCode field set when the request was sent.
                    mobileNo = pendingMobileNo;
                    saveEmployeeDetails();
                    String requestId = jObj.getJSONObject("response").getString("requestId");
                    // The verification screen receives the full number (country code plus national
                    // number), the bare number, the code and the stored email; this screen then
                    // finishes.
                    startActivity(new Intent(this, EmployeeVerifyOTP.class).
                            putExtra("requestId", requestId).
                            putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNo).
                            putExtra("mobNoOnly", mobileNo).
                            putExtra("countryCode", countryCodePicker.getSelectedCountryCode()).
                            putExtra("emailId", existingEmailId).
                            putExtra("VerifyEmail", true));

                    PreferenceUtility.setPrefValue(this, "MemberCountryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");

                    finish();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param response
     * @note handles generate email OTP response.
     */
    private void handleVerifyEmailOTPResponse(String response) {

        // Dismissal happens inside each branch rather than up front, so on success the employee
        // object is saved before the dialog closes.
        try {
            JSONObject jObj = new JSONObject(response);

            String status = jObj.getString("status");

            switch (status) {
                case "0": //For Error
                    ProgressDialogUtility.dismiss();

                    String errorMessage = jObj.getString("error");

                    MyUtility.alertDialogForAgcId(this, "Error", errorMessage);
                    break;

                case "1"://For Success
                    // The confirmed email becomes existingEmailId before saving, so both the
                    // employee object and the verification screen get the new address; mobileNo
                    // and countryCode are passed as they are.
                    existingEmailId = pendingEmailId;
                    saveEmployeeDetails();
                    ProgressDialogUtility.dismiss();

                    String requestId = jObj.getJSONObject("response").getString("requestId");
                    startActivity(new Intent(this, EmployeeVerifyEmail.class).
                            putExtra("requestId", requestId).
                            putExtra("emailId", existingEmailId).
                            putExtra("mobileNo", countryCode + mobileNo).
                            putExtra("countryCode", countryCode));

                    finish();
                    break;
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Parses the VERIFY_EMAIL reply: status 0 shows the server's error text, 1 saves the employee
     * object and opens department selection.
     */
    private void handleVerifyResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);

            String status = jObj.getString("status");

            switch (status) {
                case "0": //For Error
                    ProgressDialogUtility.dismiss();

                    String errorMessage = jObj.getString("error");
                    MyUtility.alertDialogForAgcId(this, "Error", errorMessage);

                    break;

                case "1"://For Success
                    ProgressDialogUtility.dismiss();
                    goToSelectDepartment();
                    break;
            }

        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void serverCallError(VolleyError error, String url) {
        // Errors for every tag land here; they are shown only while the activity is not finishing.
        if (!EmployeeDetailsActivity.this.isFinishing()) {
            handleServerResponseError(error);
        }
    }

    private void handleServerResponseError(VolleyError error) {

        // Closes the progress dialog left by the request before reporting.
        ProgressDialogUtility.dismiss();

        NetworkResponse networkResponse = error.networkResponse;

        // A response with a body means the server answered, so its HTTP status goes in the title;
        // no response at all, as with a timeout or lost connection, gets a generic message.
        if (networkResponse != null && networkResponse.data != null) {

            int errorCode = networkResponse.statusCode;

            if (!EmployeeDetailsActivity.this.isFinishing()) {

                MyUtility.alertDialogForAgcId(this,
                        "Error " + networkResponse.statusCode,
                        "Server is not responding");
            }
        } else {

            if (!EmployeeDetailsActivity.this.isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Required by MyUtility.AlertDialogListener; answers to those dialogs trigger nothing on this
     * screen.
     */
    @Override
    public void alertReceiveListener(String userResponse) {

    }

    /**
     * Overridden without calling super, so the back key does nothing; the screen is left through
     * Cancel, Next or the continue prompt.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Periodically asks whether the user wants to continue and cancels the
     * transaction when there is no answer within the timeout.
     */
    private void timeValidation() {

        // The first prompt appears 120 s after the timer starts. Each prompt gives 10 s to answer and
        // schedules the next prompt 60 s after it was shown. This timer is started from onCreate
        // and restarted on each resume.
        handler.postDelayed(runnable = new Runnable() {

            @Override
            public void run() {
                // A prompt still on screen is closed first so at most one is open, and the
                // answered flag is reset for the new one.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                cancelDialog = true;

                // Not cancelable, so touching outside or pressing back cannot dismiss it without
                // an answer.
                alertDialog = new AlertDialog.Builder(EmployeeDetailsActivity.this)
                        //set message
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        //set positive button
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                cancelDialog = false;
                            }
                        })
                        //set negative button
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // No cancels at once, without waiting for the deadline.
                                Toast.makeText(EmployeeDetailsActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();

                                startActivity(new Intent(EmployeeDetailsActivity.this, EmployeeEnterMobile.class));
                                finish();
                            }
                        })
                        .show();

                // Ten-second deadline: it closes the prompt either way and, unless Yes was
                // pressed, cancels the transaction the same way the No button does. Being
                // anonymous, it is removed only by onPause's removeCallbacksAndMessages, not by
                // the removeCallbacks call in onResume.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();

                        if (!cancelDialog) return;

                        Toast.makeText(EmployeeDetailsActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(EmployeeDetailsActivity.this, EmployeeEnterMobile.class));
                        finish();
                    }
                }, 10000);

                // Reposts the prompt through the runnable field, so the chain continues until
                // onPause clears the handler.
                handler.postDelayed(runnable, 60000);
            }
        }, 120000);

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Passing null removes every pending callback, both the repeating prompt and any
            // running ten-second deadline, so nothing fires while the screen is hidden.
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
     * Only compares width with height and changes nothing; true for landscape images.
     */
    private boolean rotateAndSetImage(Bitmap rotatedBitmap) {
        return rotatedBitmap.getWidth() > rotatedBitmap.getHeight();
    }

    /**
     * Validates the form for the active mode, then either requests an OTP for a changed contact
     * value or saves and goes straight to department selection.
     */
    public void onClickNext(View v) {

        if (isEmailVerification) {
            fName = mFirstName.getText().toString();
            String emailId = mEmailId.getText().toString().trim();

            if (onClickNextValidation(fName)) {
                // An empty email, or one that differs from the stored email only in letter case,
                // needs no OTP.
                if (!TextUtils.isEmpty(emailId) && !existingEmailId.equalsIgnoreCase(emailId)) {
                    // Kept aside until the request succeeds, so that the response handler and
                    // saveEmployeeDetails use the new email.
                    pendingEmailId = emailId;
                    makeServerCallToGenerateEmailOTP(emailId);
                } else {
                    goToSelectDepartment();
                }
            }

        } else {

            fName = mFirstName.getText().toString();
            String mobileNumber = mMobileNumber.getText().toString().trim();
            // This local shadows the countryCode field; the field is only updated in
            // makeServerCallToGenerateMobileOTP.
            String countryCode = countryCodePicker.getSelectedCountryCode();

            if (onClickNextValidationMobile(fName, mobileNumber, countryCode)) {

                // mobileNo holds the national number from getUserData, so retyping it unchanged,
                // or leaving the field empty, skips the OTP.
                if (!TextUtils.isEmpty(mobileNumber) && !mobileNo.equalsIgnoreCase(mobileNumber)) {
                    // Kept aside until the request succeeds, so that the OTP response and the saved
                    // employee object carry the new number.
                    pendingMobileNo = mobileNumber;
                    makeServerCallToGenerateMobileOTP(mobileNumber);
                } else {
                    goToSelectDepartment();
                }
            }
        }
    }

    /**
     * Shows a progress dialog that the response or error handler closes, and sends the number with
     * the picked country code prepended, without a plus sign, along with the stored location.
     */
    private void makeServerCallToGenerateMobileOTP(String mobileNumber) {

        ProgressDialogUtility.show(this, "Please wait..");

        JSONObject jsonObject = new JSONObject();

        try {
            countryCode = countryCodePicker.getSelectedCountryCode();
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerCall().makeServerCall(this, "GENERATE_OTP_MOBILE", jsonObject, "/api/AppUsers/genOtp");
    }

    /**
     * Builds the employee JSON object that later screens read through MyUtility, splitting the
     * typed name at its last space.
     */
    private void saveEmployeeDetails() {

        String employeeType;
        String firstName = fName, lastName = "";

        try {
            // Splitting on word runs leaves one piece per gap, so Anna Maria Lee gives three
            // pieces and becomes first name Anna Maria and last name Lee; a single word has no
            // space and stays whole with an empty last name.
            if (fName.split("\\w+").length > 1 && fName.contains(" ")) {
                lastName = fName.substring(fName.lastIndexOf(" ") + 1);
                firstName = fName.substring(0, fName.lastIndexOf(' '));

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // If neither button is checked, the second button's label is used as the employee type.
        if (rbProfileType1.isChecked()) {
            employeeType = rbProfileType1.getText().toString();

        } else {
            employeeType = rbProfileType2.getText().toString();
        }

        JSONObject jsonObject = new JSONObject();

        try {
            // Country code and national number are joined without a plus, so 1 and 5550100 give
            // 15550100; base64 and existingEmailId are whatever the photo and email steps left.
            jsonObject.put("mobileNo", countryCode + mobileNo);
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("firstName", firstName);
            jsonObject.put("lastName", lastName);
            jsonObject.put("image", base64);
            jsonObject.put("emailId", existingEmailId);

            jsonObject.put("employeeType", employeeType);
            jsonObject.put("empCode", mEmpCode.getText().toString());
            jsonObject.put("designation", mDesignation.getText().toString());

            MyUtility.setEmployeeObject(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @note saves the employee details and opens department selection
     */
    private void goToSelectDepartment() {

        saveEmployeeDetails();

        startActivity(new Intent(this, EmployeeSelectDepartment.class));
    }

    /**
     * @param emailId email id to send the OTP to
     *                <p>
     *                Param as an email id and location id.
     */
    private void makeServerCallToGenerateEmailOTP(String emailId) {

        // Unlike the mobile request, the progress dialog is shown only after the body is built;
        // the email arrives already trimmed by onClickNext.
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

    /**
     * @param name name
     * @return True or false
     */
    private boolean onClickNextValidation(String name) {

        if (TextUtils.isEmpty(name)) {
            AlertDialogBuilderUtility.createAlertDialog(this, "Error", "Please enter your name to continue.");
            return false;
        }

        // Name is required, but the email may be empty because isValidEmail accepts an empty
        // string, and onClickNext then skips the OTP.
        if (!isValidEmail(mEmailId.getText().toString())) {
            AlertDialogBuilderUtility.createAlertDialog(this, "Error", "Please enter valid email to continue.");
            return false;
        }

        return true;
    }

    /**
     * @param name         name
     * @param mobileNumber mobile number
     * @param countryCode  country code
     * @return True or false
     */
    private boolean onClickNextValidationMobile(String name, String mobileNumber, String countryCode) {

        if (TextUtils.isEmpty(name)) {
            AlertDialogBuilderUtility.createAlertDialog(this, "Error", "Please enter your name to continue.");
            return false;
        }

        // An empty number passes without parsing, keeping the mobile optional; otherwise the
        // picked code and number are joined behind a plus, as +1 and 5550100 give +15550100, and a
        // null parse result rejects it.
        if (mobileNumber.equals("")) {
            return true;
        }

        Phonenumber.PhoneNumber phoneNumber = getValidPhone("+" + countryCode + mobileNumber, "");

        if (phoneNumber == null) {
            MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid mobile number.");
            return false;
        }

        return true;
    }

    /**
     * @param mobileNumber Mobile number.
     * @return Phone number object.
     * @description Return Phone number object.
     */
    public Phonenumber.PhoneNumber getValidPhone(String mobileNumber, String countryCode) {
        // Uses a new PhoneNumberUtility on each call; callers here pass the full number with its
        // plus sign and an empty second argument, and treat a null result as invalid.
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();

        return phoneNumberUtility.getValidPhoneNumber(mobileNumber, countryCode);
    }

    /**
     * @param target Email
     * @return True if the email is empty or matches the pattern
     */
    private boolean isValidEmail(String target) {

        // matches("") is true only for the empty string, which counts as valid so the email stays
        // optional.
        if (target.matches(""))
            return true;

        // Only requires at least one character on each side of an at sign: a@b passes, @b and a@
        // fail.
        final String EMAIL_PATTERN = "^(.+)@(.+)$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();
    }

}
