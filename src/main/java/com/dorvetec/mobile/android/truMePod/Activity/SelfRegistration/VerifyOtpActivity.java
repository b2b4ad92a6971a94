/*
 * Runs the one-time-password step of self registration. It shows the masked phone number, collects
 * a six-digit code through custom keypads and posts it for verification, then looks up the user
 * and opens the next screen. Every server call goes through ServerCall and returns to
 * serverCallResponse or serverCallError with an action string that picks the handler: a verified
 * code leads to GET_USER, and GET_USER can lead to GET_DOCUMENT or a read of local sub-locations.
 * After 15 seconds a master key entry mode is offered, which sends the same request with a
 * masterKey flag. A 60-second countdown locks the resend button, and a separate handler shows a
 * "continue?" prompt after inactivity and returns to the mobile number screen unless the user
 * answers Yes.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.Covid19FormPage;
import com.dorvetec.mobile.android.truMePod.Activity.EmailGenerateOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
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
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for views, alert dialogs, server callbacks and the three keypad
 * types. The keypad callbacks handled here receive the whole string typed so far, not a single
 * key.
 */
public class VerifyOtpActivity extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener, MyCustomKeyboard.KeyboardInterationListener, CustomKeyboardNew.KeyboardInterationListener, CustomKeyboardMasterOTP.KeyboardInterationListener {
    /**
     * Holds six cells for the normal code and six for the master key. textZero is shown and hidden
     * together with the countdown counter.
     */
    private TextView mobileNumber,editText1,editText2,editText3,editText4,editText5,
            editText6,editTextMaster1,editTextMaster2,editTextMaster3,editTextMaster4,editTextMaster5,
            editTextMaster6,textZero;
    /**
     * mainOTPLayout and mainMasterKeyLayout are swapped so only one entry mode is visible at a
     * time. masterKeyLayout is the tap target that switches to master key mode, and
     * setMasterOtpHandler makes it visible after 15 seconds.
     */
    private LinearLayout masterKeyLayout,mainOTPLayout,mainMasterKeyLayout;
    /**
     * requestId starts from the intent and is replaced by each GENERATE_OTP reply, so verification
     * pairs the code with the most recent request. OTP is assigned only in onClickNextKeyboard,
     * once exactly six characters are entered.
     */
    private String requestId,mobNumber,OTP,countryCode;
    private TextView resendOtp,counter;
    private List<GetUserModel> getUserModelList;
    /**
     * Filled from the local database. It is an ArrayList so it can be cast and passed as a
     * Parcelable list extra to the next screen.
     */
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    /**
     * Carries the inactivity prompt and its 10-second follow-up, so
     * removeCallbacksAndMessages(null) on it cancels both.
     */
    private Handler handler = new Handler();
    /**
     * Runs the 60-second resend lockout. Each setCountdown call replaces it, so the old instance
     * must be cancelled first.
     */
    private CountDownTimer countDownTimer;
    private FloatingActionButton resendOTPGrey,resendOTPOrange;
    /**
     * Set to true each time the prompt appears and set to false only by its Yes button. The
     * follow-up task reads it 10 seconds later to decide whether to leave the screen.
     */
    private boolean cancelDialog = true;
    /**
     * Holds the current inactivity prompt task so onClickResendOTP can remove just that task. The
     * task re-posts itself 60 seconds after each run.
     */
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * True while the normal code is entered and false in master key mode. For a new user it is
     * saved as VerificationStatus, which records which path verified the number.
     */
    private boolean isOTP = true;
    /**
     * Carries only the delayed reveal of the master key option. onDestroy clears it so the reveal
     * cannot touch views after the screen is gone.
     */
    private Handler masterOtpHandler = new Handler();
    /**
     * Order matters here. setContentView must run before initView looks up views, and initView
     * must run before getIntentValue writes the masked number into mobileNumber. The countdown,
     * master key reveal and inactivity timeout all start from this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the system soft keyboard hidden, since digits come from the in-layout keypads.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_verify_otp);

        initView();
        initListener();
        getIntentValue();

        setCountdown();
        setMasterOtpHandler();
        // Drops any user record saved by an earlier pass, so later screens only see the record
        // that this verification stores under GET_USER_DATA.
        PreferenceUtility.removeKey(VerifyOtpActivity.this, "GET_USER_DATA", "TruMe_Access_Point");
        // Starts the inactivity timeout. The first prompt appears 120 seconds from now unless a
        // resend or a submission restarts the timeout.
        closeActivityIn60Sec();
        makeCustomKeyBoardForOTPView();
        // Keeps the display awake while the visitor waits for the code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clears the shared selected sub-location so a choice from an earlier visitor is not
        // carried into this flow.
        MyUtility.setSubLocationModel(null);
    }

    /**
     * Binds the digit cells and controls. Resend starts disabled and the countdown's onFinish
     * enables it, which gives the 60-second lockout. The shared user image is also reset here, so
     * a photo from an earlier visitor cannot reach the user screens.
     */
    private void initView(){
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
        resendOtp.setEnabled(false);

        isOTP = true;
        MyUtility.setUserImageBase64(null);
        resendOTPGrey.setEnabled(false);
    }

    private void makeCustomKeyBoardForOTPView(){
        CustomKeyboardNew customKeyboard = findViewById(R.id.keyboard_view);
        CustomKeyboardMasterOTP masterCustomKeyboard = findViewById(R.id.keyboard_view_master_otp);
    }

    private void makeCustomKeyBoardForMasterOTPView(){
    }

    /**
     * Only the master key tap target is registered here. The other buttons reach the public
     * onClick methods that take a View, which are not set up in this method.
     */
    private void initListener(){
        masterKeyLayout.setOnClickListener(this);
    }

    /**
     * Reads the requestId, mobileNo and countryCode extras and shows the number masked by
     * getNumberInStar with a leading "+". Any exception while reading or formatting is printed,
     * and fields set before the failure keep their values.
     */
    private void getIntentValue(){
        Intent intent = getIntent();
        if (intent!=null){
            try {
                requestId = intent.getStringExtra("requestId");
                mobNumber = intent.getStringExtra("mobileNo");
                countryCode = intent.getStringExtra("countryCode");
                mobileNumber.setText(String.format("+%s", MyUtility.getNumberInStar(mobNumber)));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * After 15000 ms the master key option becomes visible. If the activity is destroyed first,
     * onDestroy removes this pending task.
     */
    private void setMasterOtpHandler(){
        try {
            masterOtpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    masterKeyLayout.setVisibility(View.VISIBLE);
                }
            },15000);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switching to master key mode clears any partly typed normal code, including the keypad
     * buffer. It also sets isOTP to false, so a new-user record notes that the master key was
     * used.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.master_key_layout){
            mainOTPLayout.setVisibility(View.GONE);
            isOTP = false;
            setOTPValues("");
            mainMasterKeyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the masked number with the full one and swaps the show link for the wrong-number
     * link.
     */
    public void onClickShowNumber(View view){
        try {

            mobileNumber.setText(String.format("+%s", mobNumber));
            findViewById(R.id.tv_show_number).setVisibility(View.GONE);
            findViewById(R.id.tv_wrong_number).setVisibility(View.VISIBLE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancel starts the flow again at the mobile number screen and closes this one.
     */
    public void onClickCancel(View view){
        startActivity(new Intent(this,EnterMobileActivity.class));
        finish();
    }

    /**
     * Builds the request body for the first page (0) of up to 100 Active sub-locations for the
     * LOCATION_ID saved in preferences.
     */
    private JSONObject createJsonToGetSubLocation(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pageSize",100);
            jsonObject.put("page",0);
            jsonObject.put("status","Active");
            jsonObject.put("locationId", PreferenceUtility.getValues(VerifyOtpActivity.this,"TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Shows the progress dialog, then posts the request under the SUB_LOCATION tag.
     * serverCallResponse dismisses the dialog and passes the reply to
     * handleGetSubLocationResponse.
     */
    private void makeServerCallToGetSubLocation(){
        ProgressDialogUtility.show(VerifyOtpActivity.this, "Processing");

        JSONObject jsonObject = createJsonToGetSubLocation();
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "SUB_LOCATION", jsonObject, "/api/LocOffices/fetch");
    }

    /**
     * Resets the screen to the state it had when it opened and asks the server for a new code. The
     * new reply replaces requestId, so a code from the earlier request will be sent with the new
     * request id.
     */
    public void onClickResendOTP(View view){
        // Removes the pending prompt task and starts a fresh 120-second timeout from this press.
        handler.removeCallbacks(runnable);
        closeActivityIn60Sec();

        resendOtp.setEnabled(false);
        resendOtp.setTextColor(getResources().getColor(R.color.darker_gray));

        // Shows "60" right away, before the new timer's first tick updates the counter.
        counter.setText("60");
        textZero.setVisibility(View.VISIBLE);
        counter.setVisibility(View.VISIBLE);
        // Cancels the old timer before setCountdown replaces the field. Without this, the old
        // timer's onFinish would later enable resend and hide the counter while the new countdown
        // is still running.
        countDownTimer.cancel();
        setCountdown();
        // The grey tint marks resend as locked. onFinish switches it to colorMain when the new
        // countdown ends.
        changeColorOfFab(R.color.light_grey);
        resendOTPGrey.setEnabled(false);
        makeSeverCallToGenerateOTP();
        // Clears digits typed for the earlier code.
        setOTPValues("");
    }

    public void onClickNext(View view){

    }

    /**
     * Posts a GENERATE_OTP request with otpFor "Pass", the number and the location.
     * handleGenerateOTPResponse saves the returned requestId.
     */
    public void makeSeverCallToGenerateOTP(){
        ProgressDialogUtility.show(this, "Processing");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otpFor","Pass");
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo",mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(VerifyOtpActivity.this,"TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtp");
    }

    /**
     * Runs only after a verify reply with status "1" and response "Ok". It looks up the user by
     * country code, number and location under the GET_USER tag.
     */
    private void makeServerCallToGetUser(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mobileNo",mobNumber);
            jsonObject.put("locationId", PreferenceUtility.getValues(VerifyOtpActivity.this,"TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "GET_USER", jsonObject, "/api/AppUsers/getUser");
    }

    /**
     * Sends the six-character OTP saved by onClickNextKeyboard with the current requestId.
     * masterKey 1 is added only when isOtp is false, which is how a master key entry is told apart
     * from a normal code.
     */
    private void makeServerCallToVerifyOTP(boolean isOtp){
        ProgressDialogUtility.show(this,"Processing");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp",OTP);
            if (!isOtp){
                jsonObject.put("masterKey",1);
            }
            jsonObject.put("requestId",requestId);
            jsonObject.put("locationId",PreferenceUtility.getValues(VerifyOtpActivity.this,"TruMe_Access_Point","LOCATION_ID"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        // Removes every pending timeout task, including a follow-up that may already be counting
        // its 10 seconds. This stops a submission made during the prompt from being followed by a
        // jump back to the mobile screen. The timeout then restarts from this submission.
        handler.removeCallbacksAndMessages(null);
        closeActivityIn60Sec();

        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this,"VERIFY_OTP_RESPONSE", jsonObject, "/api/AppUsers/verifyOtp");
    }

    /**
     * Dismisses the progress dialog first, then routes the reply by its action tag. The
     * isFinishing checks keep handlers from starting activities or showing dialogs on a closing
     * screen. An action not listed here is ignored.
     */
    @Override
    public void serverCallResponse(String response, String action) {
        ProgressDialogUtility.dismiss();
        switch (action){
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()){
                    handleVerifyOTPResponse(response);
                }
                break;
            case "SUB_LOCATION": {
                if (!isFinishing()){
                    handleGetSubLocationResponse(response);
                }
            }
            break;
            case "GET_USER":
                if (!isFinishing()){
                    handleGetUserResponse(response);
                }
                break;
            case "GENERATE_OTP":
                if (!isFinishing()){
                    handleGenerateOTPResponse(response);
                }
                break;
            case "GET_DOCUMENT":
                if (!isFinishing()){
                    handleGetDocumentResponse(response);
                }
                break;
        }
    }

    /**
     * Verify failures also clear both digit rows. Every other tag shares
     * handleServerResponseError. Each handler dismisses the progress dialog itself, because this
     * callback does not dismiss it.
     */
    @Override
    public void serverCallError(VolleyError error, String action) {
        switch (action){
            case "VERIFY_OTP_RESPONSE":
                if (!isFinishing()){
                    handleVerifyOtpError(error);
                }
                break;
            case "SUB_LOCATION": {
                if (!isFinishing()){
                    handleServerResponseError(error);
                }
            }
            break;
            case "GET_USER":
                if (!isFinishing()){
                    handleServerResponseError(error);
                }
                break;
            case "GENERATE_OTP":
                if (!isFinishing()){
                    handleServerResponseError(error);
                }
                break;
                case "GET_DOCUMENT":
                if (!isFinishing()){
                    handleServerResponseError(error);
                }
                break;
        }
    }

    /**
     * Reads response.data.fileData and docType, and stores the file data through
     * MyUtility.setDocBase64 for the next screen. documentNo is optional and stays "" when the
     * field is missing.
     */
    private void handleGetDocumentResponse(String response){
        String documentNo = "";
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject responseObject = jsonObject.getJSONObject("response");
            JSONObject dataObject = responseObject.getJSONObject("data");
            String fileData = dataObject.getString("fileData");
            String docType = dataObject.getString("docType");

            try {
                documentNo = dataObject.getString("documentNo");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyUtility.setDocBase64(fileData);
            // DocNumberReq is saved by handleGetUserResponse just before the GET_DOCUMENT call.
            // The visitor is sent to SelectDocumentActivity only when that key exists, is true,
            // and no document number came back. Every other combination goes to
            // ShowCapturedDocument with docType, documentNo and ShowDoc true.
            if (PreferenceUtility.containkey(this, "DocNumberReq", "TruMe_Access_Point")) {
                if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "DocNumberReq")){
                    if (documentNo.equalsIgnoreCase("")) {
                        startActivity((new Intent(this, SelectDocumentActivity.class)));
                        finish();
                    }else {
                        startActivity((new Intent(this, ShowCapturedDocument.class)).putExtra("docType", docType).putExtra("ShowDoc", true).putExtra("documentNo",documentNo));
                        finish();
                    }
                } else {
                    startActivity((new Intent(this, ShowCapturedDocument.class)).putExtra("docType", docType).putExtra("ShowDoc", true).putExtra("documentNo",documentNo));
                    finish();
                }
            } else {
                startActivity((new Intent(this, ShowCapturedDocument.class)).putExtra("docType", docType).putExtra("ShowDoc", true).putExtra("documentNo", documentNo));
                finish();
            }

        } catch (JSONException e) {
            // If the reply cannot be read as a document, the top-level "error" text is shown. If
            // the reply is not JSON or has no such field, a generic message is shown instead.
            if (!isFinishing()){
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error", jsonObject.getString("error"));
                } catch (JSONException e1) {
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
    }

    private void getSubLocationFromDB(){
        SubLocationModel subLocationModel;
        SubLocationModel.SubLocationConfig subLocationConfig;
        // Column indices 1 to 6 must match the column order returned by getSubLocData. The rows
        // replace subLocationList.
        subLocationList.clear();
        // The cursor is walked to the end and closed before any navigation. A table with no rows
        // leaves the list empty, and the method then does nothing.
        Cursor cursor = MyDbHelper.getInstance(this).getSubLocData();
        while (cursor.moveToNext()){
            subLocationModel = new SubLocationModel();
            subLocationConfig = new SubLocationModel.SubLocationConfig();

            subLocationModel.setAddress(cursor.getString(1));
            subLocationModel.setName(cursor.getString(2));
            subLocationModel.setId(cursor.getString(3));
            subLocationModel.setTruMeLocationId(cursor.getString(4));

            subLocationConfig.setPassConfig(cursor.getInt(5));
            subLocationConfig.setIsPrivate(cursor.getInt(6));

            subLocationModel.setConfig(subLocationConfig);

            subLocationList.add(subLocationModel);
        }
        cursor.close();
        if (!subLocationList.isEmpty()){
            // Sorts case-insensitively by name only on API 24 and above, where List.sort exists.
            // For example, "beta" and "Alpha" become "Alpha", "beta". On older versions the
            // database order is kept.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(SubLocationModel o1, SubLocationModel o2) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    }
                });
            }
            // With exactly one sub-location, the picker is skipped and the visitor goes straight
            // to that location's screen with HideBack set. An isPrivate or passConfig value not
            // matched by the switches starts nothing and leaves this screen open.
            if (subLocationList.size() == 1) {
                // isPrivate: 1 = private, 0 = public; passConfig: 0/1 = create pass, 2 = office location
                switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                    case 1:
                        startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack",true));
                        finish();
                        break;
                    case 0:
                        switch (subLocationList.get(0).getConfig().getPassConfig()) {
                            case 0:
                                startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack",true));
                                finish();
                                break;
                            case 1:
                                startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack",true));
                                finish();
                                break;
                            case 2:
                                // The single office location is stored in MyUtility before
                                // EnterHostDetailsActivity starts, and its truMeLocationId is also
                                // passed as an extra.
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                startActivity(new Intent(VerifyOtpActivity.this, EnterHostDetailsActivity.class).putExtra("HideBack",true).putExtra("OfficeLoc", true).putExtra("truMeLocationId", subLocationList.get(0).getTruMeLocationId()));
                                finish();
                                break;
                        }
                        break;
                }
            }  else {
                // With more than one sub-location, the whole list goes to the picker under the key
                // "SubLocationList". The single-location branches use the key "subLocation" with a
                // Position of 0.
                startActivity(new Intent(this, SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList).putExtra("SubLocation", true));
                finish();
            }
        }
    }

    /**
     * Acts only on status 1. It reads each entry's id, name, address and the optional config and
     * truMeLocationId fields into local variables. The list used for navigation is then filled
     * from the local database with the same column mapping as getSubLocationFromDB, appended to
     * subLocationList and not sorted here.
     */
    private void handleGetSubLocationResponse(String response) {
        String id = "";
        String name = "";
        String address = "";
        int isPrivate = 0;
        int passConfig = 0;
        String truMeLocationId = "";
        ProgressDialogUtility.dismiss();
        MyDbHelper myDbHelper = MyDbHelper.getInstance(VerifyOtpActivity.this);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            if (status == 1){
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    id = object.getString("id");
                    JSONObject dataObj = object.getJSONObject("data");
                    name = dataObj.getString("name");
                    address = dataObj.getString("address");

                    SubLocationModel.SubLocationConfig subLocationConfig = new SubLocationModel.SubLocationConfig();

                    // The nested try blocks handle missing fields: a missing isPrivate keeps the
                    // earlier value (0 at first) and passConfig is still read, while a missing
                    // config object skips both values.
                    try {
                        JSONObject configObj = dataObj.getJSONObject("config");
                        try {
                            isPrivate = configObj.getInt("isPrivate");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        passConfig = configObj.getInt("passConfig");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        truMeLocationId = dataObj.getString("truMeLocationId");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                Cursor cursor = myDbHelper.getSubLocData();
                while (cursor.moveToNext()){
                    SubLocationModel subLocationModel;
                    SubLocationModel.SubLocationConfig locationConfig;
                    subLocationModel = new SubLocationModel();
                    locationConfig = new SubLocationModel.SubLocationConfig();

                    subLocationModel.setAddress(cursor.getString(1));
                    subLocationModel.setName(cursor.getString(2));
                    subLocationModel.setId(cursor.getString(3));
                    subLocationModel.setTruMeLocationId(cursor.getString(4));

                    locationConfig.setPassConfig(cursor.getInt(5));
                    locationConfig.setIsPrivate(cursor.getInt(6));

                    subLocationModel.setConfig(locationConfig);

                    subLocationList.add(subLocationModel);
                }
                // Routing follows the same rules as getSubLocationFromDB: one entry is routed by
                // isPrivate, then by passConfig. Several entries open the picker, and an empty
                // list leaves the screen as it is.
                if (!subLocationList.isEmpty()){
                    if (subLocationList.size() == 1) {
                        switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                            case 1:
                                startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack",true));
                                finish();
                                break;
                            case 0:
                                switch (subLocationList.get(0).getConfig().getPassConfig()) {
                                    case 0:
                                        startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack",true));
                                        finish();
                                        break;
                                    case 1:
                                        startActivity(new Intent(this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack",true));
                                        finish();
                                        break;
                                    case 2:
                                        MyUtility.setSubLocationModel(subLocationList.get(0));
                                        startActivity(new Intent(VerifyOtpActivity.this, EnterHostDetailsActivity.class).putExtra("HideBack",true).putExtra("OfficeLoc", true).putExtra("truMeLocationId", subLocationList.get(0).getTruMeLocationId()));
                                        finish();
                                        break;
                                }
                                break;
                        }
                    }  else {
                        startActivity(new Intent(this, SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList).putExtra("SubLocation", true));
                        finish();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes DocNumberReq first, so a flag saved for an earlier visitor cannot steer
     * handleGetDocumentResponse. It is written again below only on the path that can fetch a
     * document.
     */
    private void handleGetUserResponse(String response) {
        PreferenceUtility.removeKey(this, "DocNumberReq", "TruMe_Access_Point");
        ProgressDialogUtility.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            String image;
            // Status 0 starts the new-user path, 1 routes an existing user, 2 does nothing, and 3
            // shows a server error. Any other value is ignored.
            switch (status){
                case 0:
                    // Saves the number, UpdateUser false and VerificationStatus for the photo and
                    // user screens, and removes stored first and last names from an earlier
                    // visitor.
                    startActivity(new Intent(this, CaptureImageActivity.class));
                    PreferenceUtility.setPrefValue(this, "mobileNo", mobNumber, "CREATE_USER_INFO");
                    PreferenceUtility.setPrefValue(this, "countryCode", countryCode, "CREATE_USER_INFO");
                    PreferenceUtility.setBooleanValue(this, "UpdateUser", false, "CREATE_USER_INFO");
                    PreferenceUtility.setBooleanValue(this, "VerificationStatus", isOTP, "CREATE_USER_INFO");

                    PreferenceUtility.removeKey(this, "UserFirstName", "TruMe_Access_Point");
                    PreferenceUtility.removeKey(this, "UserLastName", "TruMe_Access_Point");
                    finish();
                    break;
                case 1:
                    Gson gson = new Gson();
                    // Gson maps the whole reply into GetUserModel. The first image is optional,
                    // and a missing images list gives an empty image.
                    GetUserModel getUserModel = gson.fromJson(jsonObject.toString(), GetUserModel.class);
                    String userName;
                    String firstName;
                    String lastName;
                    int revisionNo;
                    String docType = "";
                    int docReqd = -1;
                    try {
                        image = getUserModel.getResponse().getData().getImages().get(0);
                    } catch (Exception e){
                        e.printStackTrace();
                        image = "";
                    }

                    String userId = getUserModel.getResponse().getId();
                    firstName = getUserModel.getResponse().getData().getFirstName();
                    try {
                        lastName = getUserModel.getResponse().getData().getLastName();
                        if (lastName == null){
                            lastName = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastName = "";
                    }
                    // Builds the display name. A missing last name gives, for example, "Ana" + " "
                    // + "" = "Ana ".
                    userName = firstName+" "+lastName;
                    int versionNo = getUserModel.getResponse().getHeader().getVersionNo();
                    String companyOrRes;
                    try {
                        companyOrRes = getUserModel.getResponse().getData().getCompanyName();
                    } catch (Exception e){
                        e.printStackTrace();
                        companyOrRes = "";
                    }

                    // Saves the user as a one-element JSON list under GET_USER_DATA for later
                    // screens. The key was cleared in onCreate.
                    getUserModelList = new ArrayList<>();
                    getUserModelList.add(getUserModel);

                    PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "GET_USER_DATA",gson.toJson(getUserModelList), "TruMe_Access_Point");
                    String locType = PreferenceUtility.getValues(this,"TruMe_Access_Point","LocType");
                    PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "mobileNo", mobNumber, "CREATE_USER_INFO");
                    PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "countryCode", countryCode, "CREATE_USER_INFO");
                    // The checks run in order: no image sends the visitor to take a photo; an
                    // image with an empty first name opens the user form with the image preloaded
                    // and a blank name. Outside a Residence location, an empty company also opens
                    // the form. Only a complete profile moves on. In each form branch,
                    // setUpdateUserValues finishes this screen after the next one has been
                    // started.
                    if (image.equals("")){
                        startActivity(new Intent(this, CaptureImageActivity.class));
                        setUpdateUserValues(versionNo,userId,userName,companyOrRes);
                    } else if (firstName.equals("")){
                        startActivity(new Intent(this, CreateNewUserActivity.class).putExtra("ImageAvailable",true));
                        MyUtility.setUserImageBase64(image);
                        setUpdateUserValues(versionNo,userId,"",companyOrRes);
                    } else if (!locType.equalsIgnoreCase("Residence") && (companyOrRes == null || companyOrRes.equals(""))){
                        startActivity(new Intent(this, CreateNewUserActivity.class).putExtra("ImageAvailable",true));
                        MyUtility.setUserImageBase64(image);
                        setUpdateUserValues(versionNo,userId,userName,companyOrRes);
                    } else {
                        // A required COVID form comes before any document or pass step.
                        if (MyUtility.isFillCOVIDForm(this)){
                            startActivity(new Intent(this, Covid19FormPage.class));
                            finish();
                        } else {

                            // docReqd is read again from the top level of the raw reply. If it is
                            // missing it stays -1, which, like any value other than 0 or 1, falls
                            // to the final PassType routing.
                            try {
                                jsonObject = new JSONObject(response);
                                docReqd = jsonObject.getInt("docReqd");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean docNumberReq = false;
                            try {
                                docNumberReq = jsonObject.getBoolean("docNumberReq");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Saved before the GET_DOCUMENT call because handleGetDocumentResponse
                            // reads it when the document arrives.
                            PreferenceUtility.setBooleanValue(this, "DocNumberReq", docNumberReq, "TruMe_Access_Point");

                            // A value of 1 means the visitor must pick a document. A value of 0
                            // means a stored document can be reused if its type and revision are
                            // known.
                            if (docReqd == 1) {
                                startActivity((new Intent(this, SelectDocumentActivity.class)));
                                finish();
                            } else if (docReqd == 0) {
                                try {
                                    docType = jsonObject.getString("docType");
                                    revisionNo = jsonObject.getInt("revisionNo");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    revisionNo = -1;
                                }
                                // revisionNo -1 marks a missing or unreadable field, for example a
                                // reply without revisionNo. In that case, or when docType is
                                // empty, no fetch happens and PassType routing is used.
                                if (docType != null && !docType.equals("") && revisionNo != -1) {
                                    ProgressDialogUtility.show(VerifyOtpActivity.this, "Processing");
                                    ServerCall serverCall = new ServerCall();
                                    serverCall.makeServerCall(this, "GET_DOCUMENT", createJsonToGetDoc(getUserModel.getResponse().getId(), revisionNo, docType), "/api/AppUserDocs/getDoc");
                                } else {
                                    // PassType "0" asks for the host's mobile number, "1" reads
                                    // local sub-locations, and "2" opens host details with back
                                    // hidden. Any other value starts nothing and leaves this
                                    // screen open.
                                    switch (PreferenceUtility.getValues(VerifyOtpActivity.this, "TruMe_Access_Point", "PassType")) {
                                        case "0":
                                            startActivity(new Intent(this, EnterHostMobile.class));
                                            finish();
                                            break;
                                        case "1":
                                            getSubLocationFromDB();
                                            break;
                                        case "2":
                                            startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                            finish();
                                            break;
                                    }
                                }
                            } else {
                                switch (PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType")) {
                                    case "0":
                                        startActivity(new Intent(this, EnterHostMobile.class));
                                        finish();
                                        break;
                                    case "1":
                                        getSubLocationFromDB();
                                        break;
                                    case "2":
                                        startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                        finish();
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error","Error from server. Please try later.");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (!isFinishing()){
                MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        } catch (Exception e){
            e.printStackTrace();
            if (!isFinishing()){
                MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }
    }

    /**
     * Stores the existing user's id, version, name, company and number with UpdateUser true for
     * the next screen, and clears earlier names. It finishes this activity, so callers start the
     * next activity before calling it.
     */
    private void setUpdateUserValues(int versionNo, String userId, String userName, String companyOrRes){
        PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "mobileNo", mobNumber, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "countryCode", countryCode, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "VersionNo", String.valueOf(versionNo), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "userId", userId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "UserName", userName, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(VerifyOtpActivity.this, "CompanyName", companyOrRes, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(VerifyOtpActivity.this, "UpdateUser", true, "CREATE_USER_INFO");
        PreferenceUtility.removeKey(this, "UserFirstName", "TruMe_Access_Point");
        PreferenceUtility.removeKey(this, "UserLastName", "TruMe_Access_Point");
        finish();
    }

    /**
     * Clears both digit rows whatever the result, so the next attempt starts empty. Status is read
     * as a string: "0" shows the server's error text, and "1" proceeds only when response is "Ok".
     * Any other combination ends silently.
     */
    private void handleVerifyOTPResponse(String response){
        try{
            setOTPValues("");
            setMasterOTPValues("");
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            switch (status){
                case "0":
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error",jsonObject.getString("error"));
                    break;
                case "1":
                    String res = jsonObject.getString("response");
                    if(res.equalsIgnoreCase("Ok")){
                        makeServerCallToGetUser();
                    }
                    break;
            }
        }catch (JSONException e){
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Takes the new requestId from response.requestId, so the next verification uses it, and shows
     * an "OTP sent" toast on the UI thread. A reply without those fields shows the not-responding
     * alert.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject res = jsonObject.getJSONObject("response");
            String reqId = res.getString("requestId");
            this.requestId = reqId;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VerifyOtpActivity.this, "OTP sent", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e){
            e.printStackTrace();
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    /**
     * Shared error path for all tags except verify. A 401 status opens a dialog typed
     * "LoginFailure" that calls back into alertReceiveListener. Other statuses show their code,
     * for example "Error 500". No response at all, such as a timeout, shows a generic message.
     */
    private void handleServerResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null){
            if (networkResponse.statusCode == 401){
                MyUtility.alertDialog(VerifyOtpActivity.this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
            } else {
                if (!isFinishing()){
                    MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error "+networkResponse.statusCode, "Server is not responding");
                }
            }
        } else {
            if (!isFinishing()){
                MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Same handling as handleServerResponseError, except that both digit rows are cleared first so
     * a failed submission must be retyped.
     */
    private void handleVerifyOtpError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        setOTPValues("");
        setMasterOTPValues("");
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null){
            if (networkResponse.statusCode == 401){
                MyUtility.alertDialog(VerifyOtpActivity.this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
            } else {
                if (!isFinishing()){
                    MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error "+networkResponse.statusCode, "Server is not responding");
                }
            }
        } else {
            if (!isFinishing()){
                MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Request body for GET_DOCUMENT: the user id from GET_USER plus the docType and revisionNo
     * from the same reply.
     */
    private JSONObject createJsonToGetDoc(String userId, int revisionNo, String docType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("revisionNo",revisionNo);
            jsonObject.put("docType",docType);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Counts 60 seconds with one tick per second. Each tick shows the seconds left within the
     * current minute; for example, 45300 ms gives 45 − 0 × 60 = 45.
     */
    private void setCountdown(){
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                counter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))), null);
            }
            // At the end, resend is enabled and shown in colorPrimary, the counter is hidden and
            // the button tint switches to colorMain.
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
     * Copies the drawable from its constant state and mutates it, so the MULTIPLY tint does not
     * change other views that use the same drawable resource.
     */
    private void changeColorOfFab(int color){
        Drawable dr = getResources().getDrawable(R.drawable.message_processing).getConstantState().newDrawable();
        dr.mutate().setColorFilter(getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        resendOTPGrey.setImageDrawable(dr);
    }

    /**
     * Timeout trace: 120 s after this call the prompt appears; a Yes sets cancelDialog to false.
     * At 130 s the prompt is closed, and if Yes was not pressed the visitor goes back to the
     * mobile screen. Otherwise the prompt returns at 180 s, and so on every 60 s while the screen
     * stays open.
     */
    private void closeActivityIn60Sec(){
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Closes a prompt still left open from an earlier run before building a new one,
                // so only one is ever shown.
                if(alertDialog!=null){
                    if(alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                }
                // Resetting this flag makes no answer count the same as No when the follow-up
                // runs.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(VerifyOtpActivity.this).setCancelable(false)
                        .setMessage(R.string
                                .do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No leaves at once without waiting for the follow-up.
                                startActivity(new Intent(VerifyOtpActivity.this, EnterMobileActivity.class));
                                finish();
                            }
                        }).show();
                // Runs 10 seconds after the prompt appears. It closes the prompt and leaves the
                // screen unless Yes was pressed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog!=null){
                            if(alertDialog.isShowing()){
                                alertDialog.dismiss();
                            }
                        }
                        if(cancelDialog){
                            startActivity(new Intent(VerifyOtpActivity.this, EnterMobileActivity.class));
                            MyUtility.hideKeyboard(VerifyOtpActivity.this);
                            finish();
                        }
                    }
                },10000);
                // Re-posts the same task so the prompt repeats 60 seconds after each showing.
                handler.postDelayed(runnable,60000);
            }
        },120000);
    }

    /**
     * A LoginFailure alert removes the stored self-registration login and opens the login screen.
     * Other alert types are ignored.
     */
    @Override
    public void alertReceiveListener(String alertType) {
        switch (alertType){
            case "LoginFailure":
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(VerifyOtpActivity.this, LoginSelfRegistration.class));
                finish();
                break;
        }
    }

    /**
     * Removes all pending tasks from both handlers, so no prompt, redirect or master key reveal
     * runs after destruction. It also cancels the countdown, whose ticks write to views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            masterOtpHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        countDownTimer.cancel();
    }

    /**
     * Clears the input buffers held by both keypad classes and hides any soft keyboard when the
     * screen loses focus.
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
     * Back is ignored. The visitor leaves through Cancel, Register with email, the prompt or a
     * completed step.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returns from master key mode to normal code entry. It discards the masked master digits,
     * sets isOTP to true and shows the master key option again.
     */
    public void onClickBack(View view){
        mainOTPLayout.setVisibility(View.VISIBLE);
        mainMasterKeyLayout.setVisibility(View.GONE);
        masterKeyLayout.setVisibility(View.VISIBLE);
        isOTP = true;
        setMasterOTPValues("");
        makeCustomKeyBoardForOTPView();
    }

    /**
     * isClicked true means the keypad's submit key was pressed with the current string. Otherwise
     * the string typed so far is drawn into the cells.
     */
    @Override
    public void onKeyboardClick(String character, boolean isClicked) {
        if (isClicked){
            onClickNextKeyboard(character, true);
        } else {
            setOTPValues(character);
        }
    }

    @Override
    public void onKeyboardNextClick() {
        //  do nothing
    }

    /**
     * An empty string also clears the keypad buffer, so the keypad and the cells stay in step. The
     * loop redraws all six cells on each pass, and the last pass wins. For "4821" (length 4), pass
     * i = 3 leaves cells 1–4 holding 4, 8, 2, 1 and cells 5–6 empty.
     */
    private void setOTPValues(String character){
        if (character.isEmpty()){
            CustomKeyboardNew.clearValues();
        }

        int length = character.length();
        if (length==0){
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");
            editText5.setText("");
            editText6.setText("");
        } else {
            for (int i=0;i<length;i++){
                // Depending on the Java runtime, split("") may put an empty string first. The
                // array[0].isEmpty() checks switch between offset 0 and offset 1 to handle both
                // forms.
                String[] array = character.split("");
                if (i==0){
                    if (!array[0].isEmpty()){
                        editText1.setText(array[0]);
                        editText2.setText("");
                        editText3.setText("");
                        editText4.setText("");
                        editText5.setText("");
                        editText6.setText("");
                    } else {
                        editText1.setText(array[1]);
                        editText2.setText("");
                        editText3.setText("");
                        editText4.setText("");
                        editText5.setText("");
                        editText6.setText("");
                    }
                } else if (i==1){
                    if (!array[0].isEmpty()){
                        editText1.setText(array[0]);
                        editText2.setText(array[1]);
                        editText3.setText("");
                        editText4.setText("");
                        editText5.setText("");
                        editText6.setText("");
                    } else {
                        editText1.setText(array[1]);
                        editText2.setText(array[2]);
                        editText3.setText("");
                        editText4.setText("");
                        editText5.setText("");
                        editText6.setText("");
                    }
                }
                else if (i==2){
                    if (!array[0].isEmpty()){
                        editText1.setText(array[0]);
                        editText2.setText(array[1]);
                        editText3.setText(array[2]);
                        editText4.setText("");
                        editText5.setText("");
                        editText6.setText("");
                    } else {
                        editText1.setText(array[1]);
                        editText2.setText(array[2]);
                        editText3.setText(array[3]);
                        editText4.setText("");
                        editText5.setText("");
                        editText6.setText("");
                    }
                }
                else if (i==3){
                    if (!array[0].isEmpty()){
                        editText1.setText(array[0]);
                        editText2.setText(array[1]);
                        editText3.setText(array[2]);
                        editText4.setText(array[3]);
                        editText5.setText("");
                        editText6.setText("");
                    } else {
                        editText1.setText(array[1]);
                        editText2.setText(array[2]);
                        editText3.setText(array[3]);
                        editText4.setText(array[4]);
                        editText5.setText("");
                        editText6.setText("");
                    }
                }
                else if (i==4){
                    if (!array[0].isEmpty()){
                        editText1.setText(array[0]);
                        editText2.setText(array[1]);
                        editText3.setText(array[2]);
                        editText4.setText(array[3]);
                        editText5.setText(array[4]);
                        editText6.setText("");
                    } else {
                        editText1.setText(array[1]);
                        editText2.setText(array[2]);
                        editText3.setText(array[3]);
                        editText4.setText(array[4]);
                        editText5.setText(array[5]);
                        editText6.setText("");
                    }
                }
                else if (i==5){
                    if (!array[0].isEmpty()){
                        editText1.setText(array[0]);
                        editText2.setText(array[1]);
                        editText3.setText(array[2]);
                        editText4.setText(array[3]);
                        editText5.setText(array[4]);
                        editText6.setText(array[5]);
                    } else {
                        editText1.setText(array[1]);
                        editText2.setText(array[2]);
                        editText3.setText(array[3]);
                        editText4.setText(array[4]);
                        editText5.setText(array[5]);
                        editText6.setText(array[6]);
                    }
                    // The sixth character submits automatically. A longer string also reaches this
                    // point and is rejected by onClickNextKeyboard's length check.
                    onClickNextKeyboard(character, true);
                }
            }
        }
    }

    /**
     * Accepts exactly six characters, saves them as OTP and submits only when a connection is
     * available; any other length shows the invalid-OTP alert. isOtp false adds the masterKey flag
     * to the request.
     */
    private void onClickNextKeyboard(String character, boolean isOtp){
        if (character.length() == 6){
            OTP = character;
            MyUtility.hideKeyboard(VerifyOtpActivity.this);
            if (MyUtility.checkConnection(this)) {
               makeServerCallToVerifyOTP(isOtp);
            }else {
                MyUtility.alertDialogForAgcId(VerifyOtpActivity.this, "Internet Error", "No internet connection");
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Invalid OTP. Please enter 6 digit OTP.");
        }
    }

    /**
     * Same contract as onKeyboardClick, but for the master key keypad. It always submits with the
     * master flag.
     */
    @Override
    public void onKeyboardClickMasterOTP(String character, boolean isClicked) {
        if (isClicked){
            onClickNextKeyboard(character,false);
        } else {
            setMasterOTPValues(character);
        }
    }

    /**
     * Fills the master key cells with "*" for each typed character, so the key is never shown. The
     * sixth character submits with isOtp false.
     */
    private void setMasterOTPValues(String character){
        if (character.isEmpty()){
            CustomKeyboardMasterOTP.clearValues();
        }

        int length = character.length();
        if (length==0){
            editTextMaster1.setText("");
            editTextMaster2.setText("");
            editTextMaster3.setText("");
            editTextMaster4.setText("");
            editTextMaster5.setText("");
            editTextMaster6.setText("");
        } else {
            for (int i=0;i<length;i++){
                if (i==0){
                    editTextMaster1.setText("*");
                    editTextMaster2.setText("");
                    editTextMaster3.setText("");
                    editTextMaster4.setText("");
                    editTextMaster5.setText("");
                    editTextMaster6.setText("");
                } else if (i==1){
                    editTextMaster1.setText("*");
                    editTextMaster2.setText("*");
                    editTextMaster3.setText("");
                    editTextMaster4.setText("");
                    editTextMaster5.setText("");
                    editTextMaster6.setText("");
                }
                else if (i==2){
                    editTextMaster1.setText("*");
                    editTextMaster2.setText("*");
                    editTextMaster3.setText("*");
                    editTextMaster4.setText("");
                    editTextMaster5.setText("");
                    editTextMaster6.setText("");
                }
                else if (i==3){
                    editTextMaster1.setText("*");
                    editTextMaster2.setText("*");
                    editTextMaster3.setText("*");
                    editTextMaster4.setText("*");
                    editTextMaster5.setText("");
                    editTextMaster6.setText("");
                }
                else if (i==4){
                    editTextMaster1.setText("*");
                    editTextMaster2.setText("*");
                    editTextMaster3.setText("*");
                    editTextMaster4.setText("*");
                    editTextMaster5.setText("*");
                    editTextMaster6.setText("");
                }
                else if (i==5){
                    editTextMaster1.setText("*");
                    editTextMaster2.setText("*");
                    editTextMaster3.setText("*");
                    editTextMaster4.setText("*");
                    editTextMaster5.setText("*");
                    editTextMaster6.setText("*");
                    onClickNextKeyboard(character, false);
                }
            }
        }
    }
    //  Click listener for Register with email id for new visitor
    public void onClickRegisterWithEmail(View view){
        // finishAffinity closes this activity and those below it in the task. The email OTP screen
        // then opens as the only screen, with Type set to "Visitor".
        finishAffinity();
        startActivity(new Intent(VerifyOtpActivity.this, EmailGenerateOTP.class).putExtra("Type", "Visitor"));
    }
}
