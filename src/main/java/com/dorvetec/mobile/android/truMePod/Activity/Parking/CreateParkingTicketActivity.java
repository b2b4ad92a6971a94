/*
 * Runs a full-screen kiosk screen that creates a parking ticket for the user stored in the app's
 * user data, and can print it. showUserInfo reads that stored JSON to fill the header and choose
 * one of two modes: a list of the user's saved vehicles, or a field for typing a new vehicle
 * number (isUpdateAsset). The create buttons set isPrint and then either post the user and vehicle
 * to createTicket and chain into checkIn, or go straight to checkIn with the selected vehicle.
 * Every reply comes back through serverCallResponse or serverCallError and is routed by its
 * request code. A printed ticket is the reply's HTML, loaded into an off-screen WebView and handed
 * to the system print service.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Adapter.ShowVehicleAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateParkingTicketActivity extends AppCompatActivity implements
        ServerCall.ServerCallListener, MyUtility.AlertDialogListener {


    /**
     * Holds the one stored user parsed by Gson; every lookup below reads index 0.
     */
    private List<GetUserModel> getUserModelList;
    private TextView userNumber, userName
            , ticketTitle, nextAction,
            accessGrantedText, ticketVehicleNo;
    private CircleImageView userImage;
    private EditText vehicleNumber;
    private RecyclerView recyclerView;
    private TextInputLayout vehicleLayout;
    private ShowVehicleAdapter adapter;
    private TextView addVehicle;
    private LinearLayout mainLayout, printLayout;
    private RelativeLayout tickLayout;
    private ImageView showTickImage;
    /**
     * Verification status, country code and user id are copied from the stored user into the
     * createTicket body; userId is also sent with checkIn and saveAsset.
     */
    private String verificationStatus, countryCode, userId, userMobileNumber;
    private List<String> assetList = new ArrayList<>();
    /**
     * isUpdateAsset is true in typed-vehicle mode and false in list mode. isPrint is set by
     * whichever create button was pressed and read later, when the request is built and when the
     * reply arrives.
     */
    private boolean isUpdateAsset, isPrint;
    /**
     * Index into assetList of the chosen vehicle; it stays 0, the first vehicle, until
     * setVehicleCheckedPosition is called.
     */
    private int assetSelectedPostion = 0, shortId;
    /**
     * Keeps the print WebView referenced until its page has loaded and the print job is created.
     */
    private WebView mWebView;
    /**
     * The add-vehicle dialog is kept in a field so the response and error handlers can dismiss it.
     */
    private Dialog dialog;
    /**
     * Ticket mode: 1 creates a ticket, 0 only selects a vehicle. It keeps the default 1 when the
     * stored data has no readable "ticket" value.
     */
    int ticket = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView, so the screen opens full-screen and stays
        // awake.
        hideHeader();
        setContentView(R.layout.activity_create_parking_ticket);
        initView();
        showUserInfo();
    }

    /**
     * The empty body stops the back key from leaving this screen; the user can leave only through
     * onClickNotYou, onClickFinish or an alert that finishes the activity.
     */
    @Override
    public void onBackPressed() {

    }

    private void initView() {
        userImage = findViewById(R.id.civ_fui);
        userName = findViewById(R.id.tv_user_name_fui);
        userNumber = findViewById(R.id.tv_user_number_fui);
        vehicleNumber = findViewById(R.id.et_vehicle_number);
        recyclerView = findViewById(R.id.rv_user_vehicle);
        vehicleLayout = findViewById(R.id.til_vehicle_number);
        mainLayout = findViewById(R.id.ll_main_layout);
        tickLayout = findViewById(R.id.ll_show_tick);
        showTickImage = findViewById(R.id.iv_tick);
        accessGrantedText = findViewById(R.id.tv_access_granted);
        addVehicle = findViewById(R.id.tv_add_new_vehicle);
        ticketTitle = findViewById(R.id.tv_ticket_title);
        nextAction = findViewById(R.id.tv_next_action);
        printLayout = findViewById(R.id.ll_print);
        ticketVehicleNo = findViewById(R.id.tv_vehicle_number_crt);

    }

    private void showUserInfo() {
        try {
            // The stored user JSON is read twice: as a JSONObject for the "ticket" and "asset"
            // keys, and through Gson for the typed user model.
            String sharedData = MyUtility.getAppUserData();
            JSONObject sharedJOb = new JSONObject(sharedData);

            try {
                ticket = sharedJOb.getInt("ticket");
                String ticketString = ticket + "";
                // Any ticket value other than 0 or 1 matches no case and leaves the title, button
                // text and print area as the layout defines them.
                switch (ticketString) {
                    case "0":
                        ticketTitle.setText("Select Vehicle");
                        nextAction.setText("Next");
                        printLayout.setVisibility(View.GONE);
                        break;
                    case "1":
                        ticketTitle.setText("Create Parking Ticket");
                        nextAction.setText("Create");
                        printLayout.setVisibility(View.VISIBLE);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            Gson gson = new Gson();
            GetUserModel getUserModel = gson.fromJson(sharedData, GetUserModel.class);
            getUserModelList = new ArrayList<>();
            getUserModelList.add(getUserModel);

            try {
                // A missing images list, an empty list or a bitmap failure all throw into the
                // catch, which hides the avatar the same way an empty string does.
                String imgStr = getUserModelList.get(0).getResponse().getData().getImages().get(0);
                if (imgStr != null && !imgStr.equals("")) {
                    userImage.setImageBitmap(MyUtility.getCroppedBitmap(MyUtility.stringToBitmap(imgStr)));
                } else {
                    userImage.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                userImage.setVisibility(View.GONE);
            }

            // Only the first mobile entry is used. If any of these lookups throws, the outer catch
            // ends the method and the later fields stay unset.
            countryCode = getUserModelList.get(0).getResponse().getData().getMobileNos().get(0).getCountryCode();
            userId = getUserModelList.get(0).getResponse().getId();
            userMobileNumber = getUserModelList.get(0).getResponse().getData().getMobileNos().get(0).getMobileNo();
            userNumber.setText(MyUtility.getNumberInStar(userMobileNumber));
            verificationStatus = getUserModelList.get(0).getResponse().getData().getMobileNos().get(0).getVerificationStatus();
            String userFirstName = getUserModelList.get(0).getResponse().getData().getFirstName();
            String userLastName = "";
            try {
                userLastName = getUserModelList.get(0).getResponse().getData().getLastName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String fullName;
            // A null last name gives just the first name, so "Ann" plus null shows "Ann" and not
            // "Ann null".
            if (userLastName != null) {
                fullName = userFirstName + " " + userLastName;
            } else {
                fullName = userFirstName;
            }
            userName.setText(fullName);
            shortId = getUserModelList.get(0).getResponse().getShortId();
            try {
                // A missing "asset" key throws into the catch below, which picks typed mode just
                // as an empty array does.
                JSONArray assetArray = sharedJOb.getJSONArray("asset");
                if (assetArray.length() > 0) {

                    isUpdateAsset = false;
                    recyclerView.setVisibility(View.VISIBLE);
                    vehicleLayout.setVisibility(View.GONE);
                    for (int i = 0; i < assetArray.length(); i++) {
                        JSONObject jsonObject = assetArray.getJSONObject(i).getJSONObject("data");
                        String parkingAssetType = jsonObject.getString("assetSubType");
                        String parkingVehicleAssetType = PreferenceUtility.getValues(this, "TruMe_Access_Point", ConstantValues.PARKING_VEHICLE_TYPE);
                        // Only assets whose subtype matches the stored parking vehicle type,
                        // ignoring case, are listed. A non-empty array in which no entry matches
                        // still selects list mode, with an empty list.
                        if (parkingAssetType.equalsIgnoreCase(parkingVehicleAssetType)) {
                            assetList.add(jsonObject.getString("serialNo"));
                        }
                    }
                    adapter = new ShowVehicleAdapter(this, assetList);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);

                } else {
                    // Typed mode hides the add-vehicle link, so the add-vehicle dialog can only be
                    // opened from list mode, where the adapter exists.
                    addVehicle.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    vehicleLayout.setVisibility(View.VISIBLE);
                    isUpdateAsset = true;
                }
            } catch (Exception e) {
                addVehicle.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                vehicleLayout.setVisibility(View.VISIBLE);
                isUpdateAsset = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickNotYou(View view) {
        finish();
    }

    /**
     * isPrint must be set before any request is built, because createParkingTicketObject and
     * handleCreateParkingTicket both read it.
     */
    public void onClickCreate(View view) {
        isPrint = false;
        if (isUpdateAsset) {
            if (validationToCreateUser()) {
                callServerToCreateUser();
            }
        } else {
            // In list mode the progress dialog is shown here; in typed mode callServerToCreateUser
            // shows it after validation passes.
            ProgressDialogUtility.show(this, "Please wait..");
            makeServerCallToCreateParking();
        }
    }

    public void onClickCreateAndPrint(View view) {
        isPrint = true;
        if (isUpdateAsset) {
            if (validationToCreateUser()) {
                callServerToCreateUser();
            }
        } else {
            ProgressDialogUtility.show(this, "Please wait..");
            makeServerCallToCreateParking();
        }
    }

    private void callServerToCreateUser() {
        // The name is taken back from the displayed full name and split on its last space. "\\w+"
        // splits on word runs, so "John Smith" gives ["", " "] (length 2) and becomes first
        // "John", last "Smith". "Mary Ann Lee" gives first "Mary Ann", last "Lee". A one-word name
        // gives an empty array and keeps the whole text as the first name.
        String fname = userName.getText().toString();
        String firstName = fname;
        String lastName = "";

        try {
            String[] array = fname.split("\\w+");
            if (array.length > 1 && fname.contains(" ")) {
                lastName = fname.substring(fname.lastIndexOf(" ") + 1);
                firstName = fname.substring(0, fname.lastIndexOf(' '));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ProgressDialogUtility.show(this, "Please wait..");
        // Sent as version "0", modification "1". The request code "CREATE_USER" routes the reply
        // to handleCreateUserResponse even though the endpoint is createTicket.
        JSONObject jsonObject = creatingJsonRequest(userMobileNumber, firstName, lastName, "0", "1");
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "CREATE_USER",
                jsonObject, "/api/ParkingTransactions/createTicket");
    }

    /**
     * Builds the createTicket body: the user's contact fields, one Vehicle asset made from the
     * typed number and the stored vehicle subtype, and a kiosk header. Any exception is only
     * logged, so a partly filled object can be returned.
     */
    public JSONObject creatingJsonRequest(String mobileNumber, String firstName
            , String lastName, String versionNo, String modificationNo) {
        String dateInISOFormat = MyUtility.getStamp();
        Log.d("dateInISOFormat", dateInISOFormat);
        JSONObject register_json_main = new JSONObject();

        JSONObject header_obj = null;

        try {
            register_json_main.put("mobileNo", mobileNumber);
            register_json_main.put("countryCode", countryCode);
            register_json_main.put("mobileVerificationStatus", verificationStatus);
            register_json_main.put("firstName", firstName);
            register_json_main.put("lastName", lastName);
            register_json_main.put("userId", userId);

            JSONArray jsonArray = new JSONArray();

            JSONObject vehicleObj = new JSONObject();

            vehicleObj.put("assetType", "Vehicle");
            vehicleObj.put("assetSubType", PreferenceUtility.getValues(this, "TruMe_Access_Point", ConstantValues.PARKING_VEHICLE_TYPE));
            vehicleObj.put("serialNo", vehicleNumber.getText().toString().trim());

            jsonArray.put(vehicleObj);
            register_json_main.put("assets", jsonArray);
            header_obj = new JSONObject();
            header_obj.put("versionNo", versionNo);
            header_obj.put("modificationNo", modificationNo);
            header_obj.put("createSource", "kiosk");
            header_obj.put("modifiedSource", "kiosk");
            header_obj.put("os", "Android");
            header_obj.put("osVersion", Build.VERSION.RELEASE);
            header_obj.put("appVersion", "ver 3.0.4");
            // Both createdBy and modifiedBy are the kiosk operator's stored login name, not the
            // ticket's user.
            header_obj.put("createdBy", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));
            header_obj.put("modifiedBy", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));
            register_json_main.put("header", header_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return register_json_main;
    }

    /**
     * Returns false right after showing an error alert, and checks the name before the vehicle
     * number, so only the first missing field is reported.
     */
    private boolean validationToCreateUser() {

        if (userName.getText().toString().isEmpty()) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter user name to continue.");
            return false;
        }
        if (vehicleNumber.getText().toString().isEmpty()) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter Vehicle Number to continue.");
            return false;
        }

        return true;
    }

    @Override
    public void serverCallResponse(String response, String requestCode) {
        // Every branch skips its handler while the activity is finishing, so no view or dialog
        // work happens on a closing screen. For CREATE_USER the progress dialog stays up because
        // success chains straight into checkIn; it is dismissed in the CREATE_PARKING_TICKET
        // branch.
        switch (requestCode) {
            case "CREATE_USER":
                if (!isFinishing()) {
                    handleCreateUserResponse(response);
                }
                break;
            case "ADD_VEHICLE":
                if (!isFinishing()) {
                    handleAddVehicleResponse(response);
                }
                break;
            case "CREATE_PARKING_TICKET":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismiss();
                    handleCreateParkingTicket(response);
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestCode) {
        // All three request codes share one error handler, which also closes the progress and
        // add-vehicle dialogs.
        switch (requestCode) {
            case "CREATE_USER":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;
            case "ADD_VEHICLE":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;
            case "CREATE_PARKING_TICKET":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;
        }
    }

    /**
     * Both dialogs are closed before parsing, so they go away even when the reply is not valid
     * JSON. A status other than 0 or 1 changes nothing.
     */
    private void handleAddVehicleResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            if (dialog != null) {
                dialog.dismiss();
            }
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getInt("status")) {
                case 1:

                    // On success the saved serial number is appended to the list and the adapter
                    // refreshed; the new vehicle is not selected.
                    JSONObject json = jsonObject.getJSONObject("response").getJSONObject("data");
                    String vehicle = json.getString("serialNo");
                    assetList.add(vehicle);
                    adapter.notifyDataSetChanged();

                    break;
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleCreateParkingTicket(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getInt("status")) {
                case 1:
                    try {
                        // The ticket view shows the vehicle the request used: the typed text, or
                        // the list entry at the selected index. An out-of-range index is caught
                        // and the field is left as it was.
                        if (isUpdateAsset) {
                            ticketVehicleNo.setText(vehicleNumber.getText().toString());
                        } else {
                            ticketVehicleNo.setText(assetList.get(assetSelectedPostion));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isPrint) {
                        accessGrantedText.setText("Ticket Generated Successfully");
                        mainLayout.setVisibility(View.GONE);
                        tickLayout.setVisibility(View.VISIBLE);
                        // The success view is shown first, and the HTML is loaded 100 ms later on
                        // the main thread. The reply's "response" string is the printable ticket
                        // markup.
                        final int DELAY_MS = 100;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String htmlText = jsonObject.getString("response");
                                    if (htmlText != null) {
                                        doWebViewPrint(htmlText);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, DELAY_MS);


                    } else {
                        // Without printing, the message depends on the ticket mode: 1 shows
                        // "Ticket Generated Successfully", and any other value shows "Access
                        // Granted".
                        if (ticket == 1) {
                            accessGrantedText.setText("Ticket Generated Successfully");
                        } else {
                            accessGrantedText.setText("Access Granted");
                        }
                        mainLayout.setVisibility(View.GONE);
                        tickLayout.setVisibility(View.VISIBLE);
                    }

                    break;
                case 0:
                    // A status-0 reply shows the server's own "error" text in the alert.
                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(this, "Alert!", error);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void handleCreateUserResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            switch (jsonObject.getInt("status")) {
                case 1:
                    // On success the progress dialog is left open while the checkIn call for the
                    // same vehicle is made.
                    makeServerCallToCreateParking();
                    break;
                case 0:
                    ProgressDialogUtility.dismiss();
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while creating user.");
                    }
                    break;
            }

        } catch (JSONException e) {
            // A reply that is not valid JSON still closes the progress dialog but shows no alert.
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    private void handleResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        if (dialog != null) {
            dialog.dismiss();
        }
        NetworkResponse response = error.networkResponse;
        // Only a reply with a body is split by status code. A 401 raises an alert tagged
        // "LoginFailure", which alertReceiveListener turns into a logout. Any other code, for
        // example 500, shows "Error 500". A timeout or missing body gets the generic message.
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    MyUtility.alertDialog(this, "LoginFailure", CreateParkingTicketActivity.this, "Session Expired",
                            "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
            }
        }
    }

    @Override
    public void alertReceiveListener(String tag) {
        // "ParkingTicket" finishes the activity; "LoginFailure" drops the login and opens the login
        // screen.
        switch (tag) {
            case "ParkingTicket":
                finish();
                break;
            case "LoginFailure":
                // Removing the stored "LoginSelfRegistration" entry before opening the login
                // screen makes the user sign in again.
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;

        }
    }

    /**
     * Builds the checkIn body. The access point and agc id come from "My_Shared_Preference", and
     * the vehicle comes from the typed field or the selected list entry. "print" is added as 1
     * only when printing and is left out otherwise.
     */
    private JSONObject createParkingTicketObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accessPt", PreferenceUtility.getValues(this, "My_Shared_Preference", ConstantValues.ACCESS_POINT_PARKING));
            jsonObject.put("agcId", PreferenceUtility.getValues(this, "My_Shared_Preference", ConstantValues.AGC_ID_PARKING));
            jsonObject.put("userId", userId);


            if (isUpdateAsset) {
                jsonObject.put("vehicleNo", vehicleNumber.getText().toString().trim());
            } else {
                // This throws if list mode has no vehicles; the catch logs it and the body is sent
                // without "vehicleNo".
                jsonObject.put("vehicleNo", assetList.get(assetSelectedPostion));
            }
            if (isPrint) {
                jsonObject.put("print", 1);
            }
            jsonObject.put("modifiedBy", "kiosk");
            jsonObject.put("modifiedSource", "kiosk");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    private void makeServerCallToCreateParking() {
        JSONObject jsonObject = createParkingTicketObject();
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "CREATE_PARKING_TICKET",
                jsonObject, "/api/ParkingTransactions/checkIn");
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Public so code outside this class can record which listed vehicle was tapped; the value is
     * used as an index into assetList.
     */
    public void setVehicleCheckedPosition(int position) {
        assetSelectedPostion = position;
    }

    public void onClickFinish(View view) {
        finish();
    }

    /**
     * The WebView is never attached to a layout; it exists only to render the HTML for the print
     * framework.
     */
    private void doWebViewPrint(String text) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(this);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets any navigation load inside this same WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PrintActivity", "page finished loading " + url);
                // Printing starts only after the page has finished loading, so the print adapter
                // sees the fully rendered ticket. The field reference is then released.
                createWebPrintJob(view);
                mWebView = null;
            }
        });

        // A null base URL and inline data mean the ticket HTML is rendered straight from the
        // string.
        webView.loadDataWithBaseURL(null, text, "text/HTML", "UTF-8", null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView;


    }

    private void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Create a print job with name and adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        // Uses default print attributes; the job is named after the app with " Document" appended.
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName),
                new PrintAttributes.Builder().build());
    }

    public void onClickAddNewVehicle(View view) {
        showAddVehicleDialog(CreateParkingTicketActivity.this);
    }

    /**
     * The dialog cannot be dismissed by touching outside it or pressing back; it closes through
     * Cancel, or through the add-vehicle response or error handlers.
     */
    public void showAddVehicleDialog(Activity activity) {

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.add_vehicle_layout);
        Button btnAddVehicle = dialog.findViewById(R.id.btn_add_vehicle);
        Button btnCancel = dialog.findViewById(R.id.btn_add_vehicle_cancel);
        // This local EditText is the dialog's own field and hides the activity's vehicleNumber
        // field inside this method.
        EditText vehicleNumber = dialog.findViewById(R.id.et_vehicle_number_add_vehicle);
        btnAddVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String vehicle = vehicleNumber.getText().toString();
                // An empty entry shows an error and sends nothing; the dialog stays open.
                if (vehicle.isEmpty()) {
                    MyUtility.alertDialogForAgcId(CreateParkingTicketActivity.this, "Error", "Please enter vehicle number.");
                    return;
                }
                // The reply arrives as "ADD_VEHICLE" and is handled by handleAddVehicleResponse,
                // which closes both dialogs.
                ProgressDialogUtility.show(CreateParkingTicketActivity.this, "Processing..");
                JSONObject jsonObject = createJsonForAddAsset(vehicle);
                ServerCall serverCall = new ServerCall();
                serverCall.makeServerCall(CreateParkingTicketActivity.this, "ADD_VEHICLE",
                        jsonObject, "/api/AppUserAssets/saveAsset");
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the saveAsset body with the same Vehicle type and stored subtype used for the
     * createTicket asset, so the saved vehicle matches the list filter applied in showUserInfo.
     */
    public JSONObject createJsonForAddAsset(String vehicle) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("userId", userId);
            jsonObject.put("assetType", "Vehicle");
            jsonObject.put("assetSubType", PreferenceUtility.getValues(this, "TruMe_Access_Point", ConstantValues.PARKING_VEHICLE_TYPE));
            jsonObject.put("serialNo", vehicle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
