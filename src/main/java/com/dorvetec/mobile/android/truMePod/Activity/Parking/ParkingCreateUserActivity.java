/*
 * Registers a parking visitor and issues their ticket from a kiosk form. The name and vehicle
 * number come from the form, and the mobile number and country code come from the launching
 * intent. Two requests are chained: "CREATE_USER" returns a userId, which is then sent with the
 * access point and AGC id as "CREATE_PARKING_TICKET". isPrint is set by whichever button started
 * the flow. It decides whether the print flag is sent and whether the returned ticket HTML is
 * printed through an offscreen WebView. One progress dialog covers both requests and is dismissed
 * when the chain ends or fails.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingCreateUserActivity extends AppCompatActivity implements ServerCall.ServerCallListener, MyUtility.AlertDialogListener {

    private EditText userName, vehicleNumber;
    /**
     * Null if the launching intent lacked these extras, and then sent as-is in the create request.
     */
    private String mobileNo, countryCode;
    private LinearLayout mainLayout;
    private RelativeLayout tickLayout;
    /**
     * Set by the button handlers before the chain starts. It is read again when building the
     * check-in request and when handling its reply, so it must not change in between.
     */
    private boolean isPrint;
    private ImageView showTickImage;
    private TextView accessGrantedText;
    /**
     * Holds the printing WebView until its page finishes loading, then is set back to null.
     */
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide header
        hideHeader();
        setContentView(R.layout.activity_parking_create_user);

        // Initializing all the views
        initView();

        // Getting all the data
        getIntentValue();
    }

    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled on this screen
    }

    /**
     * Method which is initializing the views here
     */
    private void initView(){
        userName = findViewById(R.id.et_cu_first_name);
        vehicleNumber = findViewById(R.id.et_vehicle_number_cu);
        mainLayout = findViewById(R.id.ll_main_layout);
        tickLayout = findViewById(R.id.ll_show_tick);
        showTickImage = findViewById(R.id.iv_tick);
        accessGrantedText = findViewById(R.id.tv_access_granted);
    }

    /**
     * Method which is used to get value from intent
     */
    private void getIntentValue(){
        Intent intent = getIntent();
        if (intent != null) {
            mobileNo = intent.getStringExtra("MobileNo");
            countryCode = intent.getStringExtra("CountryCode");
        }
    }

    /**
     * Calling  server to  create user
     * First of we are making server  to create user . And then
     * response from the server we are making server call to create
     * ticket
     */
    private void callServerToCreateUser() {

        // The whole text is split at its last space into first and last name. For example "Anna
        // Maria Lee" gives firstName "Anna Maria" and lastName "Lee".
        String firstName = "";
        String lastName ="";

        firstName = userName.getText().toString();

        try {
            // split("\\w+") on a single word like "Anna" yields no pieces (length 0), so one-word
            // names stay whole with lastName left "".
            if (firstName.split("\\w+").length>1 && firstName.contains(" ")){
                lastName = firstName.substring(firstName.lastIndexOf(" ")+1);
                firstName = firstName.substring(0, firstName.lastIndexOf(' '));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The dialog stays up through both chained requests. It is dismissed only at the end of
        // the chain or on failure.
        ProgressDialogUtility.show(this,"Please wait..");
        // "0" and "1" become the header's versionNo and modificationNo for this first creation.
        JSONObject jsonRequest = creatingJsonRequest(mobileNo, firstName,lastName,"0","1");

        // The reply to this request must contain response.userId, which handleCreateUserResponse
        // needs for the check-in step.
        new ServerCall().makeServerCall(this, "CREATE_USER", jsonRequest, "/api/ParkingTransactions/createTicket");

    }

    /**
     *
     * @return
     * Building json object for creating user request
     */
    public JSONObject creatingJsonRequest(String mobile, String userFirstName, String userLastName, String verNo, String modificationNo) {
        // The stored verification flag decides whether the mobile number is reported as Verified
        // or Pending.
        boolean isVerified = PreferenceUtility.getBooleanValues(this,"CREATE_USER_INFO", "VerificationStatus");
        String dateInISOFormat = MyUtility.getStamp();
        Log.d("dateInISOFormat", dateInISOFormat);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("mobileNo",mobile);
            jsonRequest.put("countryCode",countryCode);
            if (isVerified)
                jsonRequest.put("mobileVerificationStatus","Verified");
            else
                jsonRequest.put("mobileVerificationStatus","Pending");

            jsonRequest.put("firstName",userFirstName);
            jsonRequest.put("lastName",userLastName);

            JSONArray assetArray = new JSONArray();
            JSONObject asset = new JSONObject();
            asset.put("assetType","Vehicle");
            // The vehicle subtype comes from the parking vehicle type stored for the logged-in
            // access point.
            asset.put("assetSubType",
                    PreferenceUtility.getValues(this,"TruMe_Access_Point", ConstantValues.PARKING_VEHICLE_TYPE));

            // The same vehicle number is sent again as vehicleNo in the check-in request.
            asset.put("serialNo",vehicleNumber.getText().toString());
            assetArray.put(asset);

            jsonRequest.put("assets",assetArray);

            JSONObject header = new JSONObject();
            header.put("versionNo",verNo);
            header.put("modificationNo",modificationNo);
            header.put("createSource","kiosk");
            header.put("modifiedSource","kiosk");
            header.put("os","Android");
            header.put("osVersion", Build.VERSION.RELEASE);
            header.put("appVersion", "ver 3.0.4");
            header.put("createdBy", PreferenceUtility.getValues(this,"TruMe_Access_Point","LoginUsername"));
            header.put("modifiedBy", PreferenceUtility.getValues(this,"TruMe_Access_Point","LoginUsername"));

            jsonRequest.put("header",header);

        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonRequest;
    }

    /**
     * Method which is called on request of click of user click of create and print
     * @param view
     */
    public void onClickCreateAndPrint(View view){
        // isPrint is set before validation, so a failed validation still leaves the flag changed
        // for the next attempt.
        isPrint = true;
        createUserAndTicket();
    }

    /**
     * Method which is called when user click on create button
     * @param view
     */

    public void onClickCreate(View view){
        isPrint = false;
        createUserAndTicket();
    }

    /**
     * Method which is called when user click on cancel
     * @param view
     */
    public void onClickCancel(View view){
        finish();
    }

    /**
     * Creating User and ticket
     * Validation is present here
     */

    private void createUserAndTicket() {
        // Nothing is sent when validation fails, because validationToCreateUser has already shown
        // the alert.
        if (validationToCreateUser())
            callServerToCreateUser();
    }

    /**
     * for validation for user
     * @return
     */
    private boolean validationToCreateUser() {
        // Only emptiness is checked, so a name made of spaces passes.
        if (userName.getText().toString().isEmpty()) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter user name to continue.");
            return false;
        }
        else if (vehicleNumber.getText().toString().isEmpty()){
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter Vehicle Number to continue.");
            return false;
        }
        return true;
    }

    /**
     * Getting the response from the server
     * @param response
     * @param requestType
     */
    @Override
    public void serverCallResponse(String response, String requestType) {
        switch (requestType){
            case "CREATE_USER":
                // No dismiss here, because a successful reply starts the second request under the
                // same dialog.
                if (!isFinishing())
                    handleCreateUserResponse(response);
                break;

            case "CREATE_PARKING_TICKET":
                if (!isFinishing()) {
                    // The ticket reply ends the chain, so the dialog is dismissed before any
                    // outcome is shown.
                    ProgressDialogUtility.dismiss();
                    handleCreateParkingTicket(response);
                }
                break;

        }
    }

    /**
     * Getting the response from the server
     * @param error
     * @param requestType
     */
    @Override
    public void serverCallError(VolleyError error, String requestType) {
        // Both steps share one error handler, which dismisses the dialog whichever step failed.
        switch (requestType){
            case "CREATE_USER":
                if (!isFinishing())
                    handleResponseError(error);
                break;

            case "CREATE_PARKING_TICKET":
                if (!isFinishing())
                    handleResponseError(error);
                break;
        }
    }

    /**
     *  Handling response for create parking ticket
     */
    private void handleCreateParkingTicket(String response) {
        try{
            final JSONObject json = new JSONObject(response);
            int status = json.getInt("status");
            // Only 0 (failure) and 1 (success) are handled. Any other status leaves the form
            // unchanged with no message.
            switch (status){
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while creating ticket.");
                    break;
                case 1:
                    // Both branches show the animated success tick. Only the print branch then
                    // prints the ticket.
                    if (isPrint){

                        accessGrantedText.setText("Ticket Generated Successfully");
                        mainLayout.setVisibility(View.GONE);
                        tickLayout.setVisibility(View.VISIBLE);
                        ((Animatable) showTickImage.getDrawable()).start();

                        // The print is posted to the current thread's looper 100 ms after the tick
                        // layout is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // "response" holds the ticket HTML. If it is missing,
                                    // getString throws, which is caught below and no print
                                    // happens.
                                    String ticketCode = json.getString("response");
                                    if (ticketCode != null) {
                                        doWebViewPrint(ticketCode);
                                    }
                                } catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        },100);
                    } else {
                        accessGrantedText.setText("Ticket Generated Successfully");
                        mainLayout.setVisibility(View.GONE);
                        tickLayout.setVisibility(View.VISIBLE);
                        ((Animatable) showTickImage.getDrawable()).start();
                    }
                    break;
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Handling response for the create user
     */
    private void handleCreateUserResponse(String response) {
        try{
            JSONObject json = new JSONObject(response);
            int status = json.getInt("status");
            switch (status){
                case 0:
                    // A failed user creation ends the chain, so the dialog is dismissed here.
                    ProgressDialogUtility.dismiss();
                    if (!isFinishing())
                        MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while creating user.");
                    break;
                case 1:
                    JSONObject responseParkingJson = json.getJSONObject("response");
                    String userId = responseParkingJson.getString("userId");
                    // The new userId is combined with the stored access point data to build the
                    // check-in request.
                    JSONObject jsonParameter = createParkingTicketObject(userId);

                    // Call server again to create a parking ticket
                    new ServerCall().makeServerCall(this,
                            "CREATE_PARKING_TICKET",
                            jsonParameter,
                            "/api/ParkingTransactions/checkIn");
                    break;
            }
        } catch (JSONException e){
            // Also dismisses on malformed JSON, including a missing userId, so the dialog never
            // stays up.
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * handling error response from the server
     * @param error
     */
    private void handleResponseError(VolleyError error){
        ProgressDialogUtility.dismiss();

        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    // The "LoginFailure" tag, with this activity as listener, routes the dialog's
                    // confirmation to alertReceiveListener.
                    MyUtility.alertDialog(this,"LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing())
                        MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
                    break;
            }
        }
        else
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");

    }

    @Override
    public void alertReceiveListener(String tag) {
        // "ParkingTicket" finishes the activity; "LoginFailure" drops the login and opens the login
        // screen.
        switch (tag){
            case "ParkingTicket":
                finish();
                break;
            case "LoginFailure":
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;

        }
    }

    /**
     * Method which is building json object for creating
     * Parking Ticket
     * @return
     */
    private JSONObject createParkingTicketObject(String userID){
        JSONObject json = new JSONObject();
        try{
            // Access point and AGC id are read from "My_Shared_Preference", the same store
            // LoginParkingActivity checks for a stored login.
            String accessId = PreferenceUtility.getValues(this,"My_Shared_Preference",ConstantValues.ACCESS_POINT_PARKING);
            String agcId = PreferenceUtility.getValues(this,"My_Shared_Preference",ConstantValues.AGC_ID_PARKING);

            json.put("accessPt",accessId);
            json.put("agcId",agcId);
            json.put("userId",userID);
            json.put("vehicleNo",vehicleNumber.getText().toString());
            // "print" is sent as 1 only for create-and-print. Otherwise the key is left out
            // entirely.
            if (isPrint)
                json.put("print",1);
            json.put("modifiedBy","kiosk");
            json.put("modifiedSource","kiosk");

        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Hiding the header for this particular class
     */
    private void hideHeader(){
        // Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //for keeping screen active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Method which is called when user click on finish
    public void onClickFinish(View view){
        finish();
    }

    /**
     * Method which is doing webView print
     * @param htmlCode
     */
    private void doWebViewPrint(String htmlCode) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(this);
        // Keep a reference until the print job has been created
        mWebView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigated URL itself, not hand it to
                // another app.
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PrintActivity", "page finished loading " + url);
                // The print adapter is created only after the page has finished loading, so the
                // printed document holds the full ticket.
                createWebPrintJob(view);
                mWebView = null;
            }
        });
        // Load the ticket HTML received from the server
        webView.loadDataWithBaseURL(null, htmlCode, "text/HTML", "UTF-8", null);
    }
    /**
     * Create a PrintJob and initiate a print using  the default print adapter
     *
     * @param webView
     *          WebView which we need to print
     */
    private void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        // The job name is the app name plus " Document". The adapter renders the WebView's loaded
        // content for the print framework.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }
}
