/*
 * Collects an email address for one of three registration flows (visitor, face or employee) and
 * posts it, with the stored location id, to the server endpoint for that flow. The flow comes from
 * the launching intent's "Type" extra. It also sets the screen title, picks the endpoint, and
 * picks which mobile-entry screen the back and switch buttons open. Replies arrive through the
 * ServerCallListener callbacks and are routed by request tag. They lead to the OTP verification
 * screen, the face user info screen, or an alert. The validated email is kept in a field between
 * sending the request and handling its reply, so it can be forwarded to the OTP screen.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceShowUserInfo;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailGenerateOTP extends AppCompatActivity implements ServerCall.ServerCallListener  {

    /**
     * Assigned at construction, so it refers to this activity; it is used as the context for
     * dialogs, intents, preferences and the database helper.
     */
    private Context context = this;
    private Toolbar toolbar;
    private ImageView locLogo;
    private TextView regType;
    private EditText mEmail;
    /**
     * Holds 1 for visitor, 2 for face and 3 for employee; it stays 0 when "Type" is absent or
     * unrecognised, and then no branch in onClickNext, onClickBack or onClickRegisterWithMobile
     * matches.
     */
    private int resgistrsationType;
    private boolean isGlobal = false;
    /**
     * Set only in onClickNext after validation; the visitor and employee handlers read it to pass
     * the address on to EmailVerifyOTP.
     */
    private String emailId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_email_generate_otp);
        // initView must run before setToolbar, getIntentValue and setLocLogo, because those use
        // the view fields it fills and would otherwise hit null.
        initView();
        setToolbar();
        getIntentValue();
        setLocLogo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after FaceShowUserInfo, which this
        // activity does not finish. Data stored by an earlier face lookup is therefore cleared
        // before the next attempt.
        MyUtility.setAppUserData(null);
        PreferenceUtility.clearPreferences(EmailGenerateOTP.this, "CREATE_USER_INFO");
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            String userType = intent.getStringExtra("Type");
            // Without the extra, the title keeps its layout text and the registration type stays
            // 0.
            if (userType == null) {
                return;
            }

            // Matching ignores case, so "visitor" and "VISITOR" both select the visitor flow.
            if (userType.equalsIgnoreCase("Visitor")) {
                regType.setText("Visitor Registration");
                resgistrsationType = 1;
            } else if (userType.equalsIgnoreCase("Face")) {
                regType.setText("Face Registration");
                resgistrsationType = 2;
            } else if (userType.equalsIgnoreCase("Employee")) {
                regType.setText("Employee Registration");
                resgistrsationType = 3;
            }
        }
    }

    private void initView() {
        locLogo = findViewById(R.id.iv_loc_logo);

        mEmail = findViewById(R.id.et_enter_email);
        toolbar = findViewById(R.id.toolbar_ema);
        regType = findViewById(R.id.tv_registration_type);
    }

    private void setToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setLocLogo() {
        // When the stored LOCATION_TYPE flag is true, the logo comes from the local database as
        // Base64; otherwise it is fetched from the location's server.
        isGlobal = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            String logoBase64 = null;
            MyDbHelper myDbHelper = MyDbHelper.getInstance(context);
            Cursor mCursor = myDbHelper.getCompanyLogo();
            // Each row overwrites the previous value, so with several rows the last one wins; with
            // no rows the value stays null.
            while (mCursor.moveToNext()) {
                logoBase64 = mCursor.getString(0);
            }
            mCursor.close();

            // A null or empty value skips decoding and leaves whatever image the layout supplies.
            if (logoBase64 != null && !logoBase64.equals("")) {
                Bitmap logoBitmap = MyUtility.stringToBitmap(logoBase64);
                locLogo.setImageBitmap(logoBitmap);

            }
        } else {
            String baseUrl = PreferenceUtility.getValues(EmailGenerateOTP.this, "TruMe_Access_Point", "locationURL");
            // For a stored base URL X, this loads X/img/company-logo.png.
            String imageUrl = baseUrl + "/img/company-logo.png";
            // The placeholder and error images are both the app logo, so a slow or failed download
            // still shows a logo; ALL caches both the original and the transformed image on disk.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(EmailGenerateOTP.this).load(imageUrl).apply(options).into(locLogo);
        }
    }

    @Override
    public void serverCallResponse(String response, String requestTag) {
        // The progress dialog is dismissed for every tag; a tag matching none of the cases does
        // nothing else.
        ProgressDialogUtility.dismiss();
        switch (requestTag) {
            case "GENERATE_OTP_VISITOR":
                handleVisitorResponse(response);
                break;
            case "GENERATE_OTP_FACE":
                handleFaceResponse(response);
                break;
            case "GENERATE_OTP_EMPLOYEE":
                handleEmployeeResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestTag) {
        // Errors from all three requests are treated the same way, whatever the tag.
        handleServerError(error);
    }

    private void handleVisitorResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing or non-integer status throws JSONException, which is only printed. A
            // status other than 0 or 1 falls through with no message, after the dialog is already
            // gone.
            int status = jsonObject.getInt("status");
            switch (status) {
                case 0: {
                    String errorMsg = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(context, "Error", errorMsg);
                    break;
                }
                case 1:
                    JSONObject responseObject = jsonObject.getJSONObject("response");
                    String requestId = responseObject.getString("requestId");
                    // The requestId from the reply identifies the OTP request on the verification
                    // screen. Finishing here means back navigation does not return to this form.
                    startActivity(new Intent(context, EmailVerifyOTP.class).putExtra("requestId", requestId).
                            putExtra("emailId", emailId).putExtra("type","Visitor"));
                    finish();
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleFaceResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int responseStatus = jsonObject.getInt("status");
            // The face endpoint uses three codes: 0 means no matching user, 1 means user found,
            // and 2 means the server refuses registration at this location.
            switch (responseStatus) {
                case 0:
                    if (!isFinishing()) {
                        mEmail.setText("");
                        ProgressDialogUtility.dismiss();
                        MyUtility.alertDialogForAgcId(context, "No User Found", "Please create your profile on truMe platform. For more details contact admin.");
                    }
                    break;

                case 1:
                    // The raw reply JSON is stored whole for FaceShowUserInfo to read. This
                    // activity stays open, and onResume clears that data when the user comes back.
                    MyUtility.setAppUserData(response);
                    mEmail.setText("");
                    ProgressDialogUtility.dismiss();
                    startActivity(new Intent(context, FaceShowUserInfo.class).putExtra("isEmail", true));
                    break;

                case 2:
                    mEmail.setText("");
                    ProgressDialogUtility.dismiss();
                    // The "error" field is optional here; if it is missing, getString throws and
                    // the fixed message about not being an employee of this location is shown
                    // instead.
                    try {
                        String errorMessage = jsonObject.getString("error");
                        MyUtility.alertDialogForAgcId(context, "Alert!", errorMessage);
                    } catch (Exception e) {
                        MyUtility.alertDialogForAgcId(context, "Alert!", "Can not register face from here. You are not employee of this location.");
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleEmployeeResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            switch (status) {
                case 0: {
                    String errorMsg = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(context, "Error", errorMsg);
                    break;
                }
                case 1:
                    JSONObject responseObject = jsonObject.getJSONObject("response");
                    String requestId = responseObject.getString("requestId");
                    startActivity(new Intent(context, EmailVerifyOTP.class).putExtra("requestId", requestId).
                            putExtra("emailId", emailId).putExtra("type","Employee"));
                    finish();
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleServerError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse response = error.networkResponse;
        // Volley leaves networkResponse null when no HTTP reply arrived, for example on a timeout
        // or with no connection; those cases get the generic retry message.
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                // A 401 and every other status code produce the same dialog, which shows the
                // numeric code in its title.
                case 401:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(context, "Error " + response.statusCode, "Server is not responding");
                    }
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(context, "Error " + response.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            MyUtility.alertDialogForAgcId(context, "Error", "Something went wrong. Please try again.");
        }
    }

    public void onClickBack(View view) {
        // The activity is finished before the next screen starts; the startActivity calls still
        // run, because finish only schedules the activity's destruction.
        finish();
        if(resgistrsationType == 1) {
            startActivity(new Intent(context, EnterMobileActivity.class));
        }
        if(resgistrsationType == 2) {
            startActivity(new Intent(context, FaceEnterMobile.class));
        }
        if(resgistrsationType == 3) {
            startActivity(new Intent(context, EmployeeEnterMobile.class));
        }
    }

    public void onClickNext(View view) {
        // Trimming means leading or trailing spaces neither fail validation nor reach the server.
        String enterEmail = mEmail.getText().toString().trim();
        if (TextUtils.isEmpty(enterEmail)) {
            MyUtility.alertDialogForAgcId(context, "Alert!", "Please enter your email.");
        } else if (!MyUtility.isEmailValid(enterEmail)) {
            MyUtility.alertDialogForAgcId(context, "Alert!", "Please enter a valid email.");
        } else {
            // The field is updated only for an address that passed both checks, so the handlers
            // never forward an empty or invalid email.
            emailId = enterEmail;
            MyUtility.hideKeyboard(EmailGenerateOTP.this);
            ProgressDialogUtility.show(EmailGenerateOTP.this, "Please wait..");
            // The visitor and employee bodies use the key "email", while the face body uses
            // "emailId"; each key matches what its endpoint is sent.
            if(resgistrsationType == 1) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("email", enterEmail);
                    // The location id is read from the same "TruMe_Access_Point" preferences that
                    // supply the logo settings.
                    jsonObject.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new ServerCall().makeServerCall(context, "GENERATE_OTP_VISITOR", jsonObject, "/api/AppUsers/genEmailOtp");
            }
            if(resgistrsationType == 2) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("emailId", enterEmail);
                    jsonObject.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For face registration this request looks up an existing organisation user rather
                // than generating an OTP; handleFaceResponse interprets the reply.
                new ServerCall().makeServerCall(context, "GENERATE_OTP_FACE", jsonObject, "/api/OrgUsers/checkOrgUserForFaceReg");
            }
            if (resgistrsationType == 3) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("email", enterEmail);
                    jsonObject.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The employee request differs from the visitor one only in its tag and endpoint;
                // both replies lead to EmailVerifyOTP with the type extra telling them apart.
                new ServerCall().makeServerCall(context, "GENERATE_OTP_EMPLOYEE", jsonObject, "/api/AppUsers/genEmailOtpForNewEmp");
            }
        }
    }

    /**
     * Uses the same type-to-screen routing as onClickBack, switching the user to the mobile-number
     * entry screen of the same flow.
     */
    public void onClickRegisterWithMobile(View view) {
        finish();
        if(resgistrsationType == 1) {
            startActivity(new Intent(context, EnterMobileActivity.class));
        }
        if(resgistrsationType == 2) {
            startActivity(new Intent(context, FaceEnterMobile.class));
        }
        if (resgistrsationType == 3) {
            startActivity(new Intent(context, EmployeeEnterMobile.class));
        }
    }
}
