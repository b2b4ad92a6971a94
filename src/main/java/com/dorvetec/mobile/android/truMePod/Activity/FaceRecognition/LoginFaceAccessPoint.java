/*
 * Lets the device choose an access point for face login, unless one is already saved in
 * preferences, in which case it opens the face tracker straight away. Each time the screen
 * resumes, it posts a fetch request and shows a progress dialog. The ServerCall listener callbacks
 * then route the result by request code. A fetch either fills the RecyclerView through
 * FaceAccessPointAdapter or shows the empty layout and an alert. A "SUB_LOC_NAME" response stores
 * the sub-location name and opens the conference room.
 */
package com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.FaceTrackerActivity;
import com.dorvetec.mobile.android.truMePod.Adapter.FaceAccessPointAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFaceAccessPoint extends AppCompatActivity implements ServerCall.ServerCallListener {
    private RecyclerView recyclerView;
    private RelativeLayout noApToShowLayout;
    /**
     * Each fetch response replaces this list, so it holds only the latest page and can become null
     * if the response carries no list.
     */
    private List<AccessPointModel.Response> accessPointList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //full screen activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_face_access_point);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //check if access point information exist
        if (PreferenceUtility.containkey(LoginFaceAccessPoint.this, "LOGIN_FACE_ACCESS_POINT", "My_Shared_Preference")) {
            // A saved access point skips the list, but initView below still runs because no return
            // follows finish().
            startActivity(new Intent(LoginFaceAccessPoint.this, FaceTrackerActivity.class));
            finish();
        }

        initView();
    }

    private void initView() {
        noApToShowLayout = findViewById(R.id.rl_no_ap_to_show);
        recyclerView = findViewById(R.id.rv_access_points);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the list each time the user comes back
        // to this screen.
        makeServerCallToFetchAccessPoint();
    }

    private void makeServerCallToFetchAccessPoint() {
        JSONObject params = new JSONObject();
        try {
            // Asks for the first page (page 0) of at most 20 entries with status 1, so any further
            // access points are never shown.
            params.put("status", 1);
            params.put("page", 0);
            params.put("limit", 20);
            // Names the fields the server should return, matching what AccessPointModel.Response
            // is parsed from.
            JSONArray fieldsArray = new JSONArray();
            fieldsArray.put("serialNo");
            fieldsArray.put("accessNo");
            fieldsArray.put("name");
            fieldsArray.put("subLocId");
            fieldsArray.put("beaconMajorId");
            fieldsArray.put("beaconMinorId");
            fieldsArray.put("isConference");
            fieldsArray.put("agcId");
            fieldsArray.put("agcMode");
            params.put("fields", fieldsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProgressDialogUtility.show(this, "Fetching Access Point..");
        // The "FETCH_ACCESS_POINT" code is how serverCallResponse and serverCallError know which
        // handler to run.
        new ServerCall().makeServerCall(this, "FETCH_ACCESS_POINT", params, "/api/AccessPoints/fetchV2");
    }

    public void onClickRetry(View view) {
        makeServerCallToFetchAccessPoint();
    }

    public void onClickCancel(View view) {
        finish();
    }

    @Override
    public void serverCallResponse(String response, String serverRequestCode) {
        switch (serverRequestCode) {
            case "FETCH_ACCESS_POINT":
                // Skips view updates when the response arrives after the activity has begun
                // finishing.
                if (!isFinishing()) {
                    handleFetchAccessPointResponse(response);
                }
                break;

            case "SUB_LOC_NAME":
                try {
                    //store the sub location name and redirect to the conference room activity
                    JSONObject mainObject = new JSONObject(response);
                    // A status other than 1 leaves the user on this screen with nothing changed.
                    // The name comes from response[0].data.name and is saved under "SubLocName" in
                    // the "TruMe_Access_Point" preferences.
                    if (mainObject.getInt("status") == 1) {
                        PreferenceUtility.setPrefValue(LoginFaceAccessPoint.this, "SubLocName", mainObject.getJSONArray("response").getJSONObject(0).getJSONObject("data").getString("name"), "TruMe_Access_Point");
                        startActivity(new Intent(LoginFaceAccessPoint.this, ConferenceRoomActivity.class));
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back cannot return to the selection flow.
                        finishAffinity();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String serverRequestCode) {
        switch (serverRequestCode) {
            case "FETCH_ACCESS_POINT":
                if (!isFinishing()) {
                    handleServerError(error);
                }
                break;

            case "SUB_LOC_NAME":
                if (!isFinishing()) {
                    handleServerError(error);
                }
                break;
        }
    }

    private void handleFetchAccessPointResponse(String response) {
        // The dialog is dismissed before parsing, so it closes even when the list turns out to be
        // empty.
        ProgressDialogUtility.dismiss();
        AccessPointModel accessPointModel = new Gson().fromJson(response, AccessPointModel.class);
        accessPointList = accessPointModel.getResponse();
        // An empty or null list shows the no-access-point layout instead of an empty RecyclerView.
        if (accessPointList != null && accessPointList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);
            setRecyclerView(accessPointList);
        } else {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both request codes share this path: the list is hidden and the empty layout is shown before
     * any dialog appears.
     */
    private void handleServerError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        recyclerView.setVisibility(View.GONE);
        noApToShowLayout.setVisibility(View.VISIBLE);
        NetworkResponse response = error.networkResponse;
        // A 401 with a body reports an expired session, and any other status with a body gets the
        // generic message. A missing network response (for example, no connection or a timeout)
        // also gets the generic message.
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    MyUtility.alertDialogForAgcId(LoginFaceAccessPoint.this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(LoginFaceAccessPoint.this, "Error", "Server is not responding");
                    }
                    break;
            }
        } else {
            MyUtility.alertDialogForAgcId(LoginFaceAccessPoint.this, "Error", "Server is not responding");
        }
    }

    private void setRecyclerView(List<AccessPointModel.Response> list) {
        // A new layout manager and adapter are made on every fetch, replacing those from the
        // previous one.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // item changes need no full relayout.
        recyclerView.setHasFixedSize(true);

        FaceAccessPointAdapter accessPointAdapter = new FaceAccessPointAdapter(LoginFaceAccessPoint.this, list);
        recyclerView.setAdapter(accessPointAdapter); //connect adapter to recycler view
    }

    public void onClickBackButton(View view) {
        finish();
    }
}
