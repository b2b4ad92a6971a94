/*
 * Runs a full-screen kiosk screen where a registered user asks for a pass, optionally a pass
 * request to a host or for a sub-location. onCreate wires the views, reads the location type and
 * the cached user record from shared preferences, reads intent extras, and starts a repeating idle
 * prompt. Pressing Done turns the user, host and sub-location state gathered at start-up into a
 * JSON event through Gson and posts it with ServerCall under the tag CREATE_PASS. The server
 * callbacks then show the result, offer a print button when the reply carries HTML, or return to
 * EnterMobileActivity. A single Handler holds the idle prompt and its 10-second timeout, and
 * onPause and onResume must clear and repost it.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.CreateEventModel;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the receiver of MyUtility alert-dialog confirmations, and as
 * the ServerCall result listener, so all three kinds of callback arrive on this one instance and
 * are told apart by view id or tag.
 */
public class CreatePassActivity extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener {

    private EditText mPurpose;
    private TextView userName, userNumber, locName, hostName, hostNumber, locAddress, smsReceiveText, accessGrantedText,companyName;
    private CircleImageView userImage;
    private ImageView callHost, imageView, autoAccessImage;
    private RelativeLayout showTick;
    private LinearLayout showView, hostLayout, subLocLayout,printBtnLayout,callHostLayout;
    private String purpose, locType, userData;
    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity. It
     * carries both the 60-second idle prompt and the 10-second timeout that each prompt posts.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * cancelDialog is true while an idle prompt is unanswered and only the Yes button clears it.
     * subLoc decides whether the event gets a sub-location block, and isOfficeLoc forces that
     * block even without a chosen sub-location.
     */
    private boolean onClickBack = false, cancelDialog = true, subLoc, isOfficeLoc;
    private SubLocationModel subLocationModel;
    private List<SubLocationModel> subLocationList;
    private CheckBox checkBox;
    /**
     * hostData is the raw host JSON taken from the intent, and createEventJson parses it again
     * later. htmlString holds the printHtml field of a successful server reply and is used only by
     * printing.
     */
    private String hostData, fHostName, hostMobileNumber, hostCountryCode, htmlString;
    private List<GetUserModel> getUserModelList;
    private View backButtonLayout;
    private ImageView showYellowTick;
    private AlertDialog alertDialog;
    /**
     * Holds the print WebView between loading the HTML and handing its adapter to the
     * PrintManager.
     */
    private WebView mWebView;

    /**
     * When true, the purpose text names the host and the host is added to the event as a second
     * participant with role Facilitator.
     */
    boolean facilitator = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the screen fills the kiosk display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ask_purpose);
        // Keeps the display awake while this screen is in front, so it does not blank during
        // entry.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initListener();
        showCallHost();
        // Must run before getUserData, because getUserData reads facilitator and fHostName, which
        // are set here, to choose the prefilled purpose text.
        getIntentValue();
        getUserData();
        // Posts the first idle prompt 60 seconds after creation.
        timeValidation();
    }

    private void initView() {
        mPurpose = findViewById(R.id.et_purpose);
        imageView = findViewById(R.id.iv_tick);
        showTick = findViewById(R.id.ll_show_tick);
        showView = findViewById(R.id.ll_show_view);
        userImage = findViewById(R.id.iv_user_image);
        userName = findViewById(R.id.tv_username);
        userNumber = findViewById(R.id.tv_user_number);
        locName = findViewById(R.id.tv_location_name);
        locAddress = findViewById(R.id.tv_location_address);
        hostName = findViewById(R.id.tv_host_name);
        hostNumber = findViewById(R.id.tv_host_number);
        callHost = findViewById(R.id.iv_call_host);
        checkBox = findViewById(R.id.cb_no_host);
        smsReceiveText = findViewById(R.id.tv_sms_receive);
        accessGrantedText = findViewById(R.id.tv_access_granted);
        showYellowTick = findViewById(R.id.iv_tick1);
        hostLayout = findViewById(R.id.ll_host_layout);
        subLocLayout = findViewById(R.id.ll_sub_loc_layout);
        printBtnLayout = findViewById(R.id.ll_prin_btn_layout);
        companyName = findViewById(R.id.tv_user_company_name);
        callHostLayout = findViewById(R.id.call_host_layout);
        backButtonLayout = findViewById(R.id.cp_back_btn_layout);
        autoAccessImage = findViewById(R.id.iv_auto_access_image);
    }

    private void initListener() {
        // Only the call-host icon is registered in code. The back, cancel, done and print actions
        // are public methods that take a View and are not registered here.
        callHost.setOnClickListener(this);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // The extras follow one of two branches: a chosen sub-location from a list, or an
                // optional host given as JSON plus the office-location and facilitator flags.
                subLoc = intent.getBooleanExtra("SubLocation", false);
                if (subLoc) {
                    subLocationList = intent.getParcelableArrayListExtra("subLocation");
                    // A missing Position, defaulting to -1, leaves subLocationModel unset and the
                    // sub-location layout unchanged, although subLoc stays true.
                    int pos = intent.getIntExtra("Position", -1);
                    if (pos != -1) {
                        subLocationModel = subLocationList.get(pos);
                        locName.setText(subLocationModel.getName());
                        // An empty address hides the address line instead of showing a blank row.
                        if (subLocationModel.getAddress().equals("")) {
                            locAddress.setVisibility(View.GONE);
                        } else {
                            locAddress.setText(subLocationModel.getAddress());
                        }
                        subLocLayout.setVisibility(View.VISIBLE);
                        hostLayout.setVisibility(View.GONE);
                    }
                    onClickBack = false;
                    // Lets the caller remove the back button when this screen must not return to
                    // the list.
                    boolean hideBackView = intent.getBooleanExtra("HideBack", false);
                    if (hideBackView) {
                        backButtonLayout.setVisibility(View.GONE);
                    }
                } else {
                    try {
                        hostData = intent.getStringExtra("HostData");
                        // A null or empty HostData hides the host panel. Otherwise the host's
                        // first name is shown and the mobile number appears masked through
                        // getNumberInStar, while the unmasked number is kept for dialling.
                        if (hostData != null && !hostData.equals("")) {
                            JSONObject jsonObject = new JSONObject(hostData);
                            fHostName = jsonObject.getString("firstName");
                            hostMobileNumber = jsonObject.getString("mobileNo");
                            hostNumber.setText(MyUtility.getNumberInStar(hostMobileNumber));
                            hostLayout.setVisibility(View.VISIBLE);
                            hostName.setText(fHostName);
                            hostCountryCode = "";
                        } else
                            hostLayout.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For an office location, subLoc is forced true so that createEventJson
                    // fetches the sub-location from MyUtility.getSubLocationModel() rather than
                    // from the intent.
                    isOfficeLoc = intent.getBooleanExtra("OfficeLoc", false);
                    if (isOfficeLoc)
                        subLoc = true;
                    facilitator = intent.getBooleanExtra("Facilitator", false);
                    onClickBack = true;
                    subLocLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showCallHost() {
        try {
            locType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LocType");
            // The comparison ignores case, so "corporate" also hides the call-host layout. Any
            // exception while reading the preference leaves the layout visible.
            if (locType.equalsIgnoreCase("Corporate") || locType.equalsIgnoreCase("Business_park")) {
                callHostLayout.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getUserData() {
        try {
            // The cached user is stored as a JSON array. Only its first object is parsed and
            // wrapped in a one-element list, which every later lookup indexes at 0.
            userData = PreferenceUtility.getValues(this, "TruMe_Access_Point", "GET_USER_DATA");
            JSONArray jsonArray = new JSONArray(userData);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            GetUserModel getUserModel = new Gson().fromJson(jsonObject.toString(), GetUserModel.class);
            getUserModelList = new ArrayList<>();
            getUserModelList.add(getUserModel);
            String getUserImage = getUserModelList.get(0).getResponse().getData().getImages().get(0);
            // The first stored image is a Base64 string that is decoded to a bitmap and cropped
            // before it is displayed.
            Bitmap bitmap = MyUtility.getCroppedBitmap(MyUtility.stringToBitmap(getUserImage));
            userImage.setImageBitmap(bitmap);
            try {
                // Shows the first mobile number masked. If looking up any part of that path
                // throws, the first email is shown instead, unmasked.
                String mobileNumber = getUserModelList.get(0).getResponse().getData().getMobileNos().get(0).getMobileNo();
                userNumber.setText(MyUtility.getNumberInStar(mobileNumber));
            } catch (Exception e) {
                try {
                    userNumber.setText(getUserModelList.get(0).getResponse().getData().getEmailIds().get(0).getEmailId());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            String roleFName = getUserModelList.get(0).getResponse().getData().getFirstName();
            // The purpose field is prefilled here but stays editable, and onClickDone reads
            // whatever text it holds at the moment Done is pressed.
            if(facilitator){
                mPurpose.setText(String.format("Pass request to %s",fHostName));
            }else{
                mPurpose.setText(String.format("Pass for %s",roleFName));
            }

            try{
                String companyNameText = getUserModelList.get(0).getResponse().getData().getCompanyName();
                // A null or empty company name hides the row, so no blank line is left in the
                // card.
                if(companyNameText != null && !companyNameText.equals("")){
                    companyName.setVisibility(View.VISIBLE);
                    companyName.setText(companyNameText);
                }
                else {
                    companyName.setVisibility(View.GONE);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            String roleLName = "";
            try {
                roleLName = getUserModelList.get(0).getResponse().getData().getLastName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String user = roleFName + " " + roleLName;
            userName.setText(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the create-pass request as a JSON string: header metadata, the user as an accepted
     * Member, the host as a pending participant when facilitator is set, event timing from the
     * stored duration, and an optional sub-location. It returns "" after showing an error dialog
     * if any unguarded step throws, and onClickDone treats "" as a failure.
     */
    private String createEventJson(String purpose, String eventType, String eventSubType,
                                   boolean facilitator, String role) {
        try {
            CreateEventModel createEventModel = new CreateEventModel();
            // A new random UUID is made on every call, so each Done press sends an event with a
            // distinct id.
            createEventModel.setId(UUID.randomUUID().toString());
            createEventModel.setModified(MyUtility.getStamp());
            createEventModel.setLocationId(PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            createEventModel.setDeleted(0);

            CreateEventModel.Header header = new CreateEventModel.Header();
            header.setVersionNo("0");
            header.setModificationNo("1");
            header.setCreated(MyUtility.getStamp());
            // The creator and the modifier are both the cached user's id, since the kiosk user is
            // the one creating the pass.
            header.setCreatedBy(getUserModelList.get(0).getResponse().getId());
            header.setModifiedBy(getUserModelList.get(0).getResponse().getId());
            header.setCreateLat("0.0");
            header.setCreateLong("0.0");
            header.setCreateSource("kiosk");
            header.setModifiedSource("kiosk");
            header.setModified(MyUtility.getStamp());
            header.setModifiedLat("0.0");
            header.setModifiedLong("0.0");
            header.setAppVersion("ver 3.0.4");
            header.setOs("Android");
            header.setOsVersion(Build.VERSION.RELEASE);

            CreateEventModel.Participant participant;
            List<CreateEventModel.Participant> participantList = new ArrayList<>();

            // Sent as an empty list, because no scans exist before the pass is created.
            List<Object> accessScanDetails = new ArrayList<>();
            participant = new CreateEventModel.Participant();

            // This first read sits outside the inner try, so a failure to read the first name
            // aborts the whole build and shows the error dialog. A failure on the last name only
            // leaves it empty.
            String firstName = getUserModelList.get(0).getResponse().getData().getFirstName();
            String lastName = "";
            try {
                firstName = getUserModelList.get(0).getResponse().getData().getFirstName();
                lastName = getUserModelList.get(0).getResponse().getData().getLastName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String no = "";
            try {
                no = getUserModelList.get(0).getResponse().getData().getMobileNos().get(0).getMobileNo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String id = getUserModelList.get(0).getResponse().getId();
            int shortId = getUserModelList.get(0).getResponse().getShortId();
            String emailId = "";
            try {
                emailId = getUserModelList.get(0).getResponse().getData().getEmailIds().get(0).getEmailId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String name = firstName + " " + lastName;
            // The country code comes from a separate preference store. A null value is sent as an
            // empty string, not omitted.
            String memberCountryCode = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "MemberCountryCode");
            if (memberCountryCode != null)
                participant.setCountryCode(memberCountryCode);
            else
                participant.setCountryCode("");

            participant.setEmailId(emailId);
            participant.setImage("");
            participant.setMobileNo(no);
            participant.setName(name);
            // The requesting user is always added first, as an accepted Member with smsStatus 1.
            participant.setRole("Member");
            participant.setShortId(shortId);
            participant.setStatus("Accepted");
            participant.setUserId(id);
            participant.setSmsStatus(1);
            participantList.add(participant);

            // This parameter shadows the field of the same name, and onClickDone passes the
            // field's value in.
            if (facilitator) {
                // The host joins the pass as a pending participant
                CreateEventModel.Participant context = new CreateEventModel.Participant();
                // The host fields default to empty strings. When hostData is empty or its JSON
                // fails to parse, the host participant is still added, with those defaults up to
                // the first key that failed.
                String hostId = "", hostName = "", hostMobileNo = "";
                try {
                    if (!hostData.equals("")) {
                        JSONObject jsonObject = new JSONObject(hostData);
                        hostId = jsonObject.getString("userId");
                        hostName = jsonObject.getString("firstName");
                        hostMobileNo = jsonObject.getString("mobileNo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                context.setCountryCode(hostCountryCode);
                context.setName(hostName + " ");
                context.setMobileNo(hostMobileNo);
                context.setUserId(hostId);
                // onClickDone passes "Facilitator" whenever this branch runs, so the host always
                // carries that role here.
                context.setRole(role);
                context.setStatus("Pending");

                context.setImage("");
                context.setEmailId("");
                participantList.add(context);
            }

            // The duration preference is optional. When it is absent, an empty string is passed to
            // both MyUtility duration helpers below.
            String getEventDurationValue = "";
            if (PreferenceUtility.containkey(this, ConstantValues.EVENT_DURATION, "TruMe_Access_Point"))
                getEventDurationValue = PreferenceUtility.getValues(this, "TruMe_Access_Point", ConstantValues.EVENT_DURATION);

            CreateEventModel.Data data = new CreateEventModel.Data();
            data.setEventType(eventType);
            data.setEventSubType(eventSubType);
            data.setAccessScanDetails(accessScanDetails);
            data.setEventDate(MyUtility.getStamp());
            // The duration and the end date are both derived from the same stored value, so they
            // stay consistent with each other.
            data.setEventDuration(String.valueOf(MyUtility.diffTime(getEventDurationValue)));
            data.setEventEndDate(MyUtility.getStampWithoutTime(getEventDurationValue));
            data.setEventPurpose(purpose);
            data.setLogAccess(1);
            data.setEventStatus("Requested");

            try{
                // Errors here only drop the sub-location block, and the event is still built and
                // sent without it.
                if(subLoc){
                    if(isOfficeLoc){
                        // For an office location, this replaces any sub-location taken from the
                        // intent with the one MyUtility provides.
                        subLocationModel = MyUtility.getSubLocationModel();
                    }
                    CreateEventModel.EventSubLoc eventSubLocation = new CreateEventModel.EventSubLoc();
                    eventSubLocation.setAddress(subLocationModel.getAddress());
                    eventSubLocation.setName(subLocationModel.getName());
                    eventSubLocation.setSubLocId(subLocationModel.getId());
                    data.setEventSubLocation(eventSubLocation);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            data.setEventTimezone(MyUtility.getZone());
            data.setParticipants(participantList);

            createEventModel.setData(data);
            createEventModel.setHeader(header);

            Gson gson = new Gson();
            return gson.toJson(createEventModel);
        } catch (Exception e) {
            if(!isFinishing()){
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while creating pass. Please try again.");
            }

            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onClick(View view) {
        // Only the call-host icon is routed through this listener, and any other view id is
        // ignored.
        switch (view.getId()) {
            case R.id.iv_call_host:
                onCallHost();
                break;
        }
    }

    public void onClickBack(View view) {
        // Closes this screen and returns to the previous one. The hardware back key does nothing
        // here, so this button is the only back path, and the HideBack extra can hide it.
        finish();
    }

    public void onClickCancel(View view) {
        Intent intent = new Intent(this, EnterMobileActivity.class);
        startActivity(intent);
        // finishAffinity closes this activity and the ones below it in the task, so the flow
        // restarts at mobile entry with no way back.
        finishAffinity();
    }

    public void onClickDone(View view) {
        // Cancelling the old runnable and posting a new one restarts the 60-second idle countdown.
        // A 10-second timeout already posted by an open prompt is a separate Runnable and stays
        // queued.
        handler.removeCallbacks(runnable);
        timeValidation();
        MyUtility.hideKeyboard(this);
        purpose = mPurpose.getText().toString();
        if (MyUtility.checkConnection(this)) {
            // The progress dialog is shown before the build. It is dismissed here if the build
            // returns "", and otherwise by the response or error handler.
            ProgressDialogUtility.show(this, "Processing");
            String role = "Member";
            if(facilitator)
                role = "Facilitator";
            String addEventJson = createEventJson(purpose, "Pass", "Multiple", facilitator, role);
            if (!addEventJson.equals("")) {
                makeServerCallToCreatePass(addEventJson);
            } else {
                ProgressDialogUtility.dismiss();
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection. Please try again later.");
        }
    }

    public void onCallHost() {
        // Drops the first two characters and keeps the next ten. For example, "AB1234567890" dials
        // "1234567890". The stored number must have at least 12 characters.
        String mblNumber = hostMobileNumber.substring(2, 12);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        // ActivityNotFoundException covers devices with no dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mblNumber));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException activityException) {
            Toast.makeText(getApplicationContext(), "Can not make call from here", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeServerCallToCreatePass(String createEventJson) {
        JSONObject jsonObject = null;
        try {
            // The string is parsed back into a JSONObject because ServerCall takes a JSONObject
            // body.
            jsonObject = new JSONObject(createEventJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The tag "CREATE_PASS" is passed back with the reply, and serverCallResponse and
        // serverCallError switch on it.
        new ServerCall().makeServerCall(this, "CREATE_PASS", jsonObject,"/api/EventOuts/createV2");
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        switch (tag) {
            case "CREATE_PASS":
                // Results that arrive after the activity has started finishing are dropped, so no
                // dialog is raised on a closing window.
                if(!isFinishing()){
                    handleCreateEventResponse(response);
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        switch (tag) {
            case "CREATE_PASS":
                if(!isFinishing()){
                    handleCreateEventError(error);
                }
                break;
        }

    }

    private void handleCreateEventError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse errorResponse = error.networkResponse;
        if (errorResponse != null && errorResponse.data != null) {
            // 403 and 426 both show the permission message. 401 raises a dialog tagged
            // LoginFailure, which confirms through alertReceiveListener. Any other code shows a
            // generic server message that includes the status code.
            switch (errorResponse.statusCode) {
                case 403:
                case 426:
                    if(!isFinishing()){
                        MyUtility.alertDialogForAgcId(this, "Error " + errorResponse.statusCode, "You does not have permission to create pass. Please contact admin.");
                    }

                    break;
                case 401:
                    if(!isFinishing()){
                        MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    }
                    break;
                default:
                    if(!isFinishing()){
                        MyUtility.alertDialogForAgcId(this, "Error " + errorResponse.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if(!isFinishing()){
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }

        }
    }

    private void handleCreateEventResponse(String response) {
        ProgressDialogUtility.dismiss();
        try {
            // The current time is stored before the reply is parsed, so it is recorded even when
            // parsing fails.
            PreferenceUtility.setPrefValue(this,"TimeStamp",MyUtility.getCurrentTime(),"TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            // A missing shortId throws JSONException and a shortId of 0 or below takes the else
            // branch, and both show the generic error dialog.
            int shortId = jsonObject.getInt("shortId");
            if (shortId > 0) {
                int statusValue = 0;
                boolean hasStatus = false;
                // status is optional. When it is absent, hasStatus stays false and the reply is
                // shown through its msg text instead of an image.
                try {
                    statusValue = jsonObject.getInt("status");
                    hasStatus = true;
                }
                catch (Exception e){
                    //do nothing
                }
                if (hasStatus) {
                    try {
                        String imageBase64 = "";
                        // 1 shows the Base64 image from responseBase64 and 0 shows the one from
                        // errorBase64. Any other status value changes no views.
                        if (statusValue == 1) {
                            showView.setVisibility(View.GONE);
                            showTick.setVisibility(View.VISIBLE);
                            autoAccessImage.setVisibility(View.VISIBLE);
                            imageBase64 = jsonObject.getString("responseBase64");
                            autoAccessImage.setImageBitmap(MyUtility.stringToBitmap(imageBase64));
                        } else if(statusValue == 0){
                            showView.setVisibility(View.GONE);
                            showTick.setVisibility(View.VISIBLE);
                            autoAccessImage.setVisibility(View.VISIBLE);
                            imageBase64 = jsonObject.getString("errorBase64");
                            autoAccessImage.setImageBitmap(MyUtility.stringToBitmap(imageBase64));
                        }
                    } catch (Exception e) {
                        // Reached when the expected image field is missing or cannot be shown. If
                        // msg is also missing, getString throws and the outer catch shows the
                        // error dialog.
                        String message = jsonObject.getString("msg");
                        accessGrantedText.setText(message);
                        showView.setVisibility(View.GONE);
                        showTick.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        // The tick drawable must implement Animatable, or the cast throws.
                        Animatable animation = (Animatable) imageView.getDrawable();
                        animation.start();
                        e.printStackTrace();
                    }
                } else {
                    // Without a status, a missing msg or a failed animation is only logged and the
                    // screen is left as it is.
                    try{
                        String message = jsonObject.getString("msg");
                        accessGrantedText.setText(message);
                        showView.setVisibility(View.GONE);
                        showTick.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        Animatable animation = (Animatable) imageView.getDrawable();
                        animation.start();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                boolean isAvailablePrintHtml = false;
                try {
                    htmlString = jsonObject.getString("printHtml");
                    isAvailablePrintHtml = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With printHtml present, the print button appears and the screen stays until the
                // user leaves or the idle prompt times out. Without it, the screen returns to
                // mobile entry after 4000 ms.
                if (isAvailablePrintHtml)
                    printBtnLayout.setVisibility(View.VISIBLE);
                else {
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(CreatePassActivity.this,EnterMobileActivity.class));
                            finishAffinity();
                        }
                    },4000);
                }
            } else {
                if(!isFinishing()){
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
                }
            }
        } catch (JSONException e) {
            if(!isFinishing()){
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
            }

            e.printStackTrace();
        }
    }

    @Override
    public void alertReceiveListener(String tag) {
        switch (tag) {
            case "LoginFailure":
                // A LoginFailure confirmation clears the stored login key and restarts the task at
                // the login screen.
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                Intent intent = new Intent(this, LoginSelfRegistration.class);
                startActivity(intent);
                finishAffinity();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Passing null removes every pending callback on this handler, both the 60-second
            // prompt and any 10-second timeout, so no prompt fires while the screen is paused.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the idle prompt that onPause cleared, without leaving a second one posted.
        handler.removeCallbacks(runnable);
        timeValidation();
    }

    // Every minute ask whether to continue; without an answer within 10 seconds the transaction is cancelled
    private void timeValidation() {
        // Each call replaces the field with a new Runnable. The earlier one must be removed first,
        // as onResume and onClickDone do, or two prompt chains run at once.
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInAskPurpose", "Yes");
                // Closes a prompt still on screen, so only one is ever shown.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                // Reset before each prompt, so an earlier Yes does not carry over to this one.
                cancelDialog = true;
                // When the activity is finishing, no dialog is built, but the timeout and the next
                // prompt are still posted.
                if(!isFinishing()){
                    alertDialog = new AlertDialog.Builder(CreatePassActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.do_you_want_to_continue)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    cancelDialog = false;
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Toast.makeText(CreatePassActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                    // finishAffinity runs before startActivity, so mobile entry
                                    // opens as a fresh start with this task closed.
                                    finishAffinity();
                                    Intent intent = new Intent(CreatePassActivity.this, EnterMobileActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }

                // The timeout dismisses the dialog either way. For a prompt shown at 60 s, the
                // timeout runs at 70 s and cancels the transaction unless Yes set cancelDialog to
                // false.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                        if (!cancelDialog)
                            return;
                        Toast.makeText(CreatePassActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        finishAffinity();
                        Intent intent = new Intent(CreatePassActivity.this, EnterMobileActivity.class);
                        startActivity(intent);
                    }
                }, 10000);
                // The prompt reposts itself, so while the screen is resumed it repeats every 60
                // seconds, at 120 s, 180 s and so on.
                handler.postDelayed(runnable, 60000);
            }
        };
        handler.postDelayed(runnable, 60000);
    }

    public void onClickPrint(View view) {
        doWebViewPrint();
    }

    private void doWebViewPrint() {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any link inside the print page itself,
                // without starting another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PrintActivity", "page finished loading " + url);
                // Printing starts only once the page has finished loading, so the adapter renders
                // the complete HTML.
                createWebPrintJob(view);
                mWebView = null;
            }
        });

        // Loads the server's printHtml string with no base URL.
        webView.loadDataWithBaseURL(null, htmlString, "text/HTML", "UTF-8", null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView;
    }

    private void createWebPrintJob(WebView view) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        // The job name is the app name followed by " Document", and the same name labels the job
        // in the system print queue.
        PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }
}
