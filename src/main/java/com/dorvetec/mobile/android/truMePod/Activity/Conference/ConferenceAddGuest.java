/*
 * Builds and submits a meeting for the host passed in by the caller. onCreate fills in the host
 * name, the title and the picture from a JSON extra. Each onResume reloads the meeting model and
 * the guest list from MyUtility and rebuilds the horizontal guest strip. Before opening
 * ConferenceSearchGuest, the search button hands the model back to MyUtility, so the two screens
 * share that state instead of passing it through extras. Creating the meeting turns the model into
 * JSON and posts it under the CREATE_MEETING tag, and the ServerCall callbacks route the reply to
 * a success or error dialog that ends in ConferenceRoomActivity.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Adapter.AddedParticipantAdpter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.CreateMeetingModel;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceAddGuest extends AppCompatActivity implements ServerCall.ServerCallListener, MyUtility.AlertDialogListener {
    private CircleImageView hostInitialsImage;
    private TextView hostName, noGuestAdded;
    /**
     * Raw JSON string from the HostData extra, parsed only in getIntentValue.
     */
    private String hostObject;
    private EditText addTitle;
    private ImageView backImage;
    private RecyclerView guestRecyclerView;
    /**
     * Static, so its value outlives this instance and is shared by every ConferenceAddGuest; the
     * checkbox listener is its only writer here.
     */
    private static boolean isPreinvite;
    private CheckBox preInviteCheckBox;
    /**
     * addedParticipantList is the same list object handed to the adapter, so removeParticipant
     * edits exactly what the strip shows; getValues replaces it on every resume.
     */
    private List<HostDetailModel.HostData> list = new ArrayList<>(), addedParticipantList = new ArrayList<>();
    private CreateMeetingModel createMeetingModel;
    private AddedParticipantAdpter addedParticipantAdpter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_conference_search_participant);
        // initView must run before getIntentValue because getIntentValue writes into the views
        // that initView looks up.
        initView();
        getIntentValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after getIntentValue on first launch and again on every return to this screen, so
        // the guest list and the meeting model always come from whatever MyUtility holds at that
        // moment.
        getValues();
    }

    //initialize views
    private void initView() {
        hostInitialsImage = findViewById(R.id.iv_host_initials);
        hostName = findViewById(R.id.tv_host_name);
        backImage = findViewById(R.id.iv_back_enter_host_detail);
        noGuestAdded = findViewById(R.id.tv_no_guest_added);
        guestRecyclerView = findViewById(R.id.rv_guest_recycler);
        addTitle = findViewById(R.id.et_add_title);
        preInviteCheckBox = findViewById(R.id.cb_pre_invite);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Mirrors the checkbox into the static flag; onClickSearchGuest reads the checkbox itself
        // rather than this flag.
        preInviteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    isPreinvite = true;
                } else {
                    isPreinvite = false;
                }
            }
        });
    }

    //get data from Intent
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            hostObject = intent.getStringExtra("HostData");
            try {
                // Without a HostData extra nothing is filled in and the title stays empty.
                if (hostObject != null && !hostObject.equals("")) {
                    JSONObject jsonObject = new JSONObject(hostObject);
                    // getString throws if firstName is absent, which jumps to the outer catch and
                    // skips the picture and MeetingModel steps; for a firstName of A the title
                    // reads "Meeting with A".
                    String hostFirstName = jsonObject.getString("firstName");
                    hostName.setText(hostFirstName);
                    addTitle.setText("Meeting with " + hostFirstName);
                    try {
                        // A missing HostImage key, an empty value or a failed decode all fall back
                        // to an initials thumbnail built from the first name.
                        String hostImage = jsonObject.getString("HostImage");
                        if (hostImage != null && !hostImage.equals("")) {
                            hostInitialsImage.setImageBitmap(MyUtility.stringToBitmap(hostImage));
                        } else {
                            InitialsThumbnailUtility.setInitialThumbnail(this, hostInitialsImage, hostFirstName);
                        }
                    } catch (Exception e) {
                        InitialsThumbnailUtility.setInitialThumbnail(this, hostInitialsImage, hostFirstName);
                    }
                    // The model from the extra is read only for facilitator launches, and
                    // getValues in onResume then replaces createMeetingModel with the copy held by
                    // MyUtility.
                    if (intent.getBooleanExtra("Facilitator", false)) {
                        createMeetingModel = (CreateMeetingModel) intent.getSerializableExtra("MeetingModel");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //get and set values
    private void getValues() {
        createMeetingModel = MyUtility.getCreateMeetingModel();
        addedParticipantList = MyUtility.getHostDataList();
        // A null list from MyUtility becomes an empty one, so the size checks and the
        // create-meeting loop never see null.
        if (addedParticipantList == null) {
            addedParticipantList = new ArrayList<>();
        }
        setGuestRecyclerView(addedParticipantList);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //hide status bar and keep screen on
    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * position must lie within the current list or remove throws IndexOutOfBoundsException, and
     * the adapter exists only once setGuestRecyclerView has run on a non-empty list.
     */
    public void removeParticipant(int position) {
        addedParticipantList.remove(position);
        addedParticipantAdpter.notifyDataSetChanged();
    }

    public void onClickSearchGuest(View view) {
        // Stores the current model in MyUtility, where getValues reads it back when this screen
        // resumes; a checked box is passed as IsPreInvite true.
        MyUtility.setCreateMeetingModel(createMeetingModel);
        startActivity(new Intent(this, ConferenceSearchGuest.class).putExtra("IsPreInvite", preInviteCheckBox.isChecked()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //sets added guest recyclerView
    private void setGuestRecyclerView(List<HostDetailModel.HostData> list) {
        // An empty list changes nothing, so the no-guest label and any earlier adapter stay as
        // they were; each non-empty call builds a fresh adapter over the given list.
        if (!list.isEmpty()) {
            noGuestAdded.setVisibility(View.GONE);
            guestRecyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            guestRecyclerView.setLayoutManager(layoutManager);
            guestRecyclerView.setHasFixedSize(true);
            addedParticipantAdpter = new AddedParticipantAdpter(this, list);
            guestRecyclerView.setAdapter(addedParticipantAdpter);
        }
    }

    public void onClickCreateMeeting(View view) {
        try {
            String purpose = addTitle.getText().toString().trim();
            ProgressDialogUtility.show(this, "Please wait..");
            // Site details are read as strings from the TruMe_Access_Point preferences under
            // SubLocName, ConferenceAddress and ConferenceSubLocId.
            String subLocName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "SubLocName");
            String address = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ConferenceAddress");
            String subLocId = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ConferenceSubLocId");
            CreateMeetingModel.EventSubLocation eventSubLocation = new CreateMeetingModel.EventSubLocation();
            eventSubLocation.setAddress(address);
            eventSubLocation.setName(subLocName);
            eventSubLocation.setSubLocId(subLocId);
            // createMeetingModel must be non-null here; otherwise the exception is caught below
            // and no request is sent.
            createMeetingModel.setEventSubLocation(eventSubLocation);
            createMeetingModel.setEventPurpose(purpose);
            List<CreateMeetingModel.Participant> participantList = new ArrayList<>();
            if (addedParticipantList != null) {
                // Each guest becomes one participant marked Accepted with role Member and
                // smsStatus 1, with its user id filling both userId and orgUserId; two guests give
                // a two-entry list, and no guests give an empty one.
                for (int i = 0; i < addedParticipantList.size(); i++) {
                    String firstName = addedParticipantList.get(i).getName();
                    String mobileNo = addedParticipantList.get(i).getMobileNo();
                    String userName = addedParticipantList.get(i).getUserId();
                    String countryCode = addedParticipantList.get(i).getCountryCode();
                    CreateMeetingModel.Participant participant = new CreateMeetingModel.Participant();
                    participant.setCountryCode(countryCode);
                    participant.setName(firstName);
                    participant.setStatus("Accepted");
                    participant.setRole("Member");
                    participant.setMobileNo(mobileNo);
                    participant.setUserId(userName);
                    participant.setOrgUserId(userName);
                    participant.setSmsStatus(1);
                    participantList.add(participant);
                }
                createMeetingModel.setParticipants(participantList);
            }
            // Gson serializes the model and the string is parsed again into a JSONObject, the type
            // makeServerCall takes; the CREATE_MEETING tag is how the callbacks below recognise
            // the reply.
            String loginPin = new Gson().toJson(createMeetingModel);
            JSONObject createCalendarJsonObject = new JSONObject(loginPin);
            new ServerCall().makeServerCall(this, "CREATE_MEETING", createCalendarJsonObject, "/api/AppEvents/createCalendar");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serverCallResponse(String response, String requestTag) {
        // Only the CREATE_MEETING tag is handled, and the isFinishing check keeps dialogs off a
        // screen that is closing.
        switch (requestTag) {
            case "CREATE_MEETING":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismiss();
                    handleCreateCalendarResponse(response);
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestTag) {
        switch (requestTag) {
            case "CREATE_MEETING":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismiss();
                    handleServerError(error);
                }
                break;
        }
    }

    private void handleCreateCalendarResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Status 0 shows the server's error text, and status 1 shows the success dialog whose
            // MEETING_SUCCESS tag comes back through alertReceiveListener; any other status or an
            // unparsable body shows nothing.
            int status = jsonObject.getInt("status");
            switch (status) {
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
                case 1:
                    MyUtility.showCustomSuccessDialog(ConferenceAddGuest.this, "MEETING_SUCCESS", this, "Success", "Meeting Created Successfully.");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleServerError(VolleyError error) {
        // With an HTTP response, code 401 shows nothing and any other code is titled with it, so
        // 500 gives "Error 500"; with no response data, such as a timeout or no connection, the
        // title is just "Error".
        if (error.networkResponse != null && error.networkResponse.data != null) {
            if (error.networkResponse.statusCode != 401) {
                if (!isFinishing()) {
                    MyUtility.alertDialogForAgcId(this, "Error " + error.networkResponse.statusCode, "Server is not responding");
                }
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
            }
        }
    }

    //remove back click
    @Override
    public void onBackPressed() {
    }

    @Override
    public void alertReceiveListener(String tag) {
        // The tag is matched case-insensitively; finishAffinity closes this activity and those
        // below it in the task before ConferenceRoomActivity opens with CLEAR_TOP and SINGLE_TOP.
        if (tag.equalsIgnoreCase("MEETING_SUCCESS")) {
            finishAffinity();
            startActivity(new Intent(this, ConferenceRoomActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
}
