/*
 * Lists the access points, or the meeting rooms when the intent's AccessType is "Meeting", for the
 * kiosk to choose from. The list comes either from the local database or from the server's fetchV2
 * endpoint, depending on the IsShowFromDB intent flag, and is loaded again on every resume or
 * retry. Results are shown through ShowAccessPointAdapter; an empty result or a failed request
 * shows the "no access point" layout instead. If an access-point login key is already stored, the
 * screen hands off to DualModeActivity at creation. makeServerCallToGetSubLocName stores a
 * sub-location's details in preferences and opens ConferenceRoomActivity, clearing the task.
 * ServerCall replies are routed by their tag strings.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Adapter.ShowAccessPointAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccessPoint extends AppCompatActivity implements ServerCall.ServerCallListener {

    private RecyclerView recyclerView;
    /**
     * Holds the latest server result; the database path builds its own local list instead.
     */
    private List<AccessPointModel.Response> accessPointList = new ArrayList<>();
    private RelativeLayout noApToShowLayout;
    private TextView toolbarTitle;
    private boolean isConference = false;
    /**
     * Becomes null when the intent has no "AccessType" extra, which is why every use checks for
     * null first.
     */
    private String accessType = "";
    private boolean showAPFromDB;
    private boolean hideBackButton;
    private ImageView backImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initView must run first because getIntentValue changes backImage and toolbarTitle.
        initView();
        getIntentValue();

        if (PreferenceUtility.containkey(this, "LOGIN_ACCESS_POINT",
                "My_Shared_Preference")) {
            startActivity(new Intent(this, DualModeActivity.class));
            // Calling finish() inside onCreate destroys the activity without reaching onResume, so
            // no fetch starts after the redirect.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the list is always loaded again.
        if (showAPFromDB)
            getAccessPointFromDB();
        else
            makeServerCallToFetchAccessPoint();
    }

    private void getAccessPointFromDB() {
        // Columns are read by position from 1 to 17, so this order must match the column order
        // returned by getAccessLevelData.
        Cursor cr = MyDbHelper.getInstance(this).getAccessLevelData();
        List<AccessPointModel.Response> AccessPointList = new ArrayList<>();

        while (cr.moveToNext()) {
            AccessPointModel.Response apModel = new AccessPointModel.Response();
            apModel.setAccessNo(cr.getInt(1));
            apModel.setName(cr.getString(2));
            apModel.setAgcId(cr.getString(3));
            apModel.setBeaconMajorId(cr.getString(4));
            apModel.setBeaconMinorId(cr.getString(5));
            apModel.setAgcMode(cr.getInt(6));
            apModel.setStatus(cr.getString(7));
            apModel.setSerialNo(cr.getString(8));
            apModel.setEntryType(cr.getString(9));
            apModel.setIsConference(cr.getString(10));
            apModel.setSubLocId(cr.getString(11));
            apModel.setType(cr.getString(12));
            apModel.setAccessAllowed(cr.getString(13));
            apModel.setAppQrOnly(cr.getInt(14));
            apModel.setVehicleType(cr.getString(15));
            apModel.setIsCovid(cr.getInt(16));
            apModel.setDynamicCoord(cr.getInt(17));

            AccessPointList.add(apModel);
        }
        cr.close();

        // An empty table shows the placeholder layout, which offers a retry.
        if (AccessPointList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);

            setRecyclerView(AccessPointList);
        } else {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    private void makeServerCallToFetchAccessPoint() {
        JSONObject body = new JSONObject();

        try {
            // Requests only the first page, with at most 30 records; no later pages are fetched
            // here.
            body.put("status", 1);
            body.put("page", 0);
            body.put("limit", 30);

            // Meeting mode filters by the conference flag; every other mode asks for plain
            // "access" type points.
            if (accessType != null && accessType.equalsIgnoreCase("Meeting"))
                body.put("isConference", 1);
            else
                body.put("accessPtType", "access");

            // Lists the record fields requested from the server.
            JSONArray field = new JSONArray();
            field.put("serialNo");
            field.put("accessNo");
            field.put("name");
            field.put("subLocId");
            field.put("beaconMajorId");
            field.put("beaconMinorId");
            field.put("isConference");
            field.put("agcId");
            field.put("agcMode");
            field.put("Address");
            field.put("type");
            field.put("appQrOnly");
            field.put("access");
            field.put("entryType");
            field.put("isCovid");
            field.put("dynamicCoord");

            body.put("fields", field);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is dismissed by both the success handler and the error handler.
        ProgressDialogUtility.show(this, "Fetching Access Point..");

        // The "FETCH_ACCESS_POINT" tag routes the reply to serverCallResponse or serverCallError.
        new ServerCall().makeServerCall(this, "FETCH_ACCESS_POINT",
                body, "/api/AccessPoints/fetchV2");
    }

    private void getIntentValue() {
        try {
            Intent intent = getIntent();

            if (intent != null) {
                accessType = intent.getStringExtra("AccessType");
                showAPFromDB = intent.getBooleanExtra("IsShowFromDB",
                        false);
                hideBackButton = intent.getBooleanExtra("HideBack", false);

                // Lets the caller remove the back arrow so the user cannot leave this screen that
                // way.
                if (hideBackButton)
                    backImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (accessType != null && accessType.equalsIgnoreCase("Meeting"))
            toolbarTitle.setText("Select Meeting Room");
        else
            toolbarTitle.setText("Select Access Point");
    }

    private void initView() {
        noApToShowLayout = findViewById(R.id.rl_no_ap_to_show);
        recyclerView = findViewById(R.id.rv_access_points);
        toolbarTitle = findViewById(R.id.tv_toolbar_text);
        backImage = findViewById(R.id.iv_back_lap);
    }

    /**
     * Retries with the same source, database or server, that the intent chose.
     */
    public void onClickRetry(View v) {
        if (showAPFromDB)
            getAccessPointFromDB();
        else
            makeServerCallToFetchAccessPoint();
    }

    public void onClickCancel(View v) {
        finish();
    }

    /**
     * The empty body ignores the system back key, so the screen can only be left through its
     * cancel or back buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void serverCallResponse(String response, String callfrom) {
        switch (callfrom) {
            case "FETCH_ACCESS_POINT":
                // Skips the reply when the activity is already closing.
                if (!isFinishing())
                    handleFetchAccessPointResponse(response);
                break;

            case "SUB_LOC_NAME":
                try {
                    JSONObject jb = new JSONObject(response);
                    int status = jb.getInt("status");

                    // Any status other than 1 is ignored, so the screen stays as it is.
                    if (status == 1) {
                        JSONArray ja = jb.getJSONArray("response");
                        // Only the first returned sub-location is used.
                        JSONObject subLocNameObj = ja.getJSONObject(0);
                        JSONObject dataJb = subLocNameObj.getJSONObject("data");

                        String conferenceSubLocId = subLocNameObj.getString("id");
                        String conferenceSubLocName = dataJb.getString("name");
                        String conferenceAddress = dataJb.getString("address");

                        PreferenceUtility.setPrefValue(this, "SubLocName",
                                conferenceSubLocName, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(this, "ConferenceSubLocId",
                                conferenceSubLocId, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(this, "ConferenceAddress",
                                conferenceAddress, "TruMe_Access_Point");

                        Intent intent = new Intent(this, ConferenceRoomActivity.class);
                        startActivity(intent);
                        // finishAffinity closes this activity and all activities below it in the
                        // task, so the conference screen becomes the root.
                        finishAffinity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String callfrom) {
        switch (callfrom) {
            case "FETCH_ACCESS_POINT":
                if (!isFinishing())
                    handleServerError(error);

                break;

            case "SUB_LOC_NAME":
                if (!isFinishing())
                    handleServerError(error);

                break;
        }
    }

    private void handleFetchAccessPointResponse(String response) {
        ProgressDialogUtility.dismiss();

        Gson gson = new Gson();
        // Gson maps the reply onto the model; a reply without a response array leaves the list
        // null, and the check below handles that.
        AccessPointModel pojo = gson.fromJson(response, AccessPointModel.class);

        accessPointList = pojo.getResponse();

        if (accessPointList != null && accessPointList.size() > 0) {
            // Joins each point's access list into one string, for example ["A","B"] becomes "A,
            // B". This fills the same field the database path reads from column 13.
            for (int i = 0; i < accessPointList.size(); i++) {
                if (accessPointList.get(i).getAccess() != null)
                    accessPointList.get(i).setAccessAllowed(TextUtils.join(", ",
                            accessPointList.get(i).getAccess()));
            }

            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);

            setRecyclerView(accessPointList);
        } else {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleServerError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        recyclerView.setVisibility(View.GONE);
        noApToShowLayout.setVisibility(View.VISIBLE);

        int errorCode = 0;
        String msg = "Server is not responding";
        NetworkResponse networkRsponse = error.networkResponse;

        // The status code is checked only when a response body arrived: 401 shows a
        // session-expired alert, and a missing response, such as a timeout, shows the generic
        // message.
        if (networkRsponse != null && networkRsponse.data != null) {
            errorCode = networkRsponse.statusCode;
            if (errorCode == 401) {
                msg = "Your Session has been expired. Please login again";
                MyUtility.alertDialogForAgcId(this, "Session Expired", msg);
            } else {
                msg = "Server is not responding";
                if (!isFinishing())
                    MyUtility.alertDialogForAgcId(this, "Error", msg);
            }
        } else
            MyUtility.alertDialogForAgcId(this, "Error", msg);
    }

    /**
     * Builds a new layout manager and adapter on each call, replacing whatever list was shown
     * before.
     */
    private void setRecyclerView(List<AccessPointModel.Response> myList) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        ShowAccessPointAdapter mAdapter = new ShowAccessPointAdapter(this, myList);
        recyclerView.setAdapter(mAdapter);
    }

    public void onClickBackButton(View v) {
        finish();
    }

    public void setIsConference(boolean isConference) {
        this.isConference = isConference;
    }

    /**
     * Sends the sub-location id stored under "subLocId". The "SUB_LOC_NAME" reply stores the name,
     * id and address and opens the conference screen; unlike the access-point fetch, no progress
     * dialog is shown.
     */
    public void makeServerCallToGetSubLocName() {
        JSONObject body = new JSONObject();

        try {
            body.put("page", 0);
            body.put("id", PreferenceUtility.getValues(this, "TruMe_Access_Point",
                    "subLocId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerCall().makeServerCall(this, "SUB_LOC_NAME",
                body, "/api/LocOffices/fetch");
    }
}
