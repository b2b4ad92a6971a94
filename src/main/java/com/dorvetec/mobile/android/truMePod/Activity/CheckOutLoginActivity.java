/*
 * Shows the access points a user can check out through, loaded either from the local SQLite table
 * (keeping only rows whose entry type is "Out") or from a server fetch, and hands them to
 * ShowCheckOutAdapter. onCreate makes the window fullscreen and reads the intent flags. If a saved
 * preference key exists, it forwards straight to one of two dual-mode activities and finishes. On
 * each resume, and on retry, the source chosen by the "IsShowFromDB" extra is reloaded. Server
 * results come back through the ServerCallListener callbacks keyed by the "FETCH_ACCESS_POINT"
 * tag, which dismiss the progress dialog and switch between the list and the empty-state layout.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Adapter.ShowCheckOutAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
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

public class CheckOutLoginActivity extends AppCompatActivity implements ServerCall.ServerCallListener {


    /**
     * Read from the ConstantValues.CHECK_IN extra; it picks which dual-mode activity onCreate
     * forwards to and is passed on to the adapter.
     */
    private boolean isCheckOut;
    private boolean isLockerRoom;

    private TextView toolbarText;
    private RelativeLayout noApToShowLayout;
    private RecyclerView recyclerView;
    /**
     * Chooses the data source in onResume and onClickRetry: true reads the local table, false
     * calls the server.
     */
    private boolean isShowApFromDb;
    /**
     * Holds only the last server result; the database path builds its own local list instead.
     */
    private List<AccessPointModel.Response> accessPointList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_check_out_login);
        // initView must run before getIntentValue, because getIntentValue writes the title into
        // toolbarText; both need setContentView to have run first.
        initView();
        getIntentValue();
        // Only the presence of this key matters, not its value. When present, isCheckOut true
        // opens CheckOutDualModeActivity and false opens CRCheckOutDualModeActivity, and finish()
        // removes this screen from the back stack.
        boolean isLockerSelected = PreferenceUtility.containkey(this, "LOGIN_ACCESS_POINT_CHECK_OUT", "My_Shared_Preference");
        if (isLockerSelected) {
            if (isCheckOut) {
                Intent intent = new Intent(this, CheckOutDualModeActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, CRCheckOutDualModeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void hideHeader() {
        // FLAG_FULLSCREEN hides the status bar, and FLAG_KEEP_SCREEN_ON stops the display from
        // sleeping while this screen is shown.
        int UI_OPTIONS = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(UI_OPTIONS, UI_OPTIONS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    public void onClickBackButton(View view){

        finish();

    }


    // Hardware back is ignored; the toolbar back button closes the screen
    @Override
    public void onBackPressed() {

    }

    /**
     * Retries the same source that onResume uses, so the empty-state retry button never switches
     * between database and server.
     */
    public void onClickRetry(View view) {
        if (isShowApFromDb) {
            getAccessPointFromDB();
        } else {
            makeServerCallToFetchOutAccessPoint();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list when the user returns from another screen,
        // not only on first creation.
        if (isShowApFromDb) {
            getAccessPointFromDB();
        } else {
            makeServerCallToFetchOutAccessPoint();
        }
    }

    private void getAccessPointFromDB() {
        MyDbHelper myDb = MyDbHelper.getInstance(this);
        // Columns are read by fixed index, skipping 0 and 16, so these indexes must match the
        // column order of the table MyDbHelper returns.
        Cursor cursor = myDb.getAccessLevelData();
        List<AccessPointModel.Response> accessPointLists = new ArrayList<>();
        while (cursor.moveToNext()) {
            AccessPointModel.Response accessPointModel = new AccessPointModel.Response();
            accessPointModel.setAccessNo(cursor.getInt(1));
            accessPointModel.setName(cursor.getString(2));
            accessPointModel.setAgcId(cursor.getString(3));
            accessPointModel.setBeaconMajorId(cursor.getString(4));
            accessPointModel.setBeaconMinorId(cursor.getString(5));
            accessPointModel.setAgcMode(cursor.getInt(6));
            accessPointModel.setStatus(cursor.getString(7));
            accessPointModel.setSerialNo(cursor.getString(8));
            accessPointModel.setEntryType(cursor.getString(9));
            accessPointModel.setIsConference(cursor.getString(10));
            accessPointModel.setSubLocId(cursor.getString(11));
            accessPointModel.setType(cursor.getString(12));
            accessPointModel.setAccessAllowed(cursor.getString(13));
            accessPointModel.setAppQrOnly(cursor.getInt(14));
            accessPointModel.setVehicleType(cursor.getString(15));
            accessPointModel.setDynamicCoord(cursor.getInt(17));
            // Rows with a null entry type, or any type other than "Out" (case-insensitive), are
            // left out of the list.
            if (accessPointModel.getEntryType() != null && accessPointModel.getEntryType().equalsIgnoreCase("Out")) {
                accessPointLists.add(accessPointModel);
            }
        }
        cursor.close();
        // If no row passes the filter, the list is hidden and the no-access-point layout is shown
        // instead.
        if (accessPointLists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);
            setRecyclerView(accessPointLists);
        } else {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to false. An intent without extras therefore means a server
            // fetch, the "Select Check-Out" title and the CRCheckOutDualModeActivity path.
            isCheckOut = intent.getBooleanExtra(ConstantValues.CHECK_IN, false);
            isLockerRoom = intent.getBooleanExtra("LockerRoom", false);
            isShowApFromDb = intent.getBooleanExtra("IsShowFromDB", false);
        }
        if (isLockerRoom) {
            toolbarText.setText("Select Cloakroom(Check-Out)");
        } else {
            toolbarText.setText("Select Check-Out");
        }
    }

    private void initView() {
        toolbarText = findViewById(R.id.tv_toolbar_text_check_out);
        noApToShowLayout = findViewById(R.id.rl_no_ap_to_show11);
        recyclerView = findViewById(R.id.rv_check_out_access_points);
    }


    private void makeServerCallToFetchOutAccessPoint() {
        // The request asks for the first page (page 0) of at most 20 active ("status" 1) "Out"
        // points. For example, a locker-room request also carries isLockerRoom 1, plus the ten
        // field names that limit which attributes come back.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", 1);
            jsonObject.put("page", 0);
            jsonObject.put("limit", 20);
            jsonObject.put("entryType", "Out");
            if (isLockerRoom) {
                jsonObject.put("isLockerRoom", 1);
            }

            JSONArray fields = new JSONArray();
            fields.put("serialNo");
            fields.put("accessNo");
            fields.put("name");
            fields.put("subLocId");
            fields.put("beaconMajorId");
            fields.put("beaconMinorId");
            fields.put("isConference");
            fields.put("agcId");
            fields.put("agcMode");
            fields.put("dynamicCoord");
            jsonObject.put("fields", fields);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This dialog is dismissed in handleFetchAccessPointResponse or in handleServerError.
        ProgressDialogUtility.show(this, "Fetching Access Point..");
        // The tag must match the case labels in serverCallResponse and serverCallError; responses
        // under any other tag fall through the switch and are ignored.
        new ServerCall().makeServerCall(this, "FETCH_ACCESS_POINT", jsonObject, "/api/AccessPoints/fetchV2");
    }

    @Override
    public void serverCallResponse(String response, String TAG) {
        switch (TAG) {
            case "FETCH_ACCESS_POINT":
                // UI updates are skipped once the activity is finishing, so views are not touched
                // after the screen is closing.
                if (!isFinishing()) {
                    handleFetchAccessPointResponse(response);
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String TAG) {
        switch (TAG) {
            case "FETCH_ACCESS_POINT":
                if (!isFinishing()) {
                    handleServerError(error);
                }
                break;
        }
    }

    //handle the FETCH_ACCESS_POINT response
    private void handleFetchAccessPointResponse(String response) {
        ProgressDialogUtility.dismiss();
        Gson gson = new Gson();
        // Gson maps the JSON body onto AccessPointModel. getResponse may be null when the body has
        // no list, which the check below handles.
        AccessPointModel accessPointModel = gson.fromJson(response, AccessPointModel.class);
        accessPointList = accessPointModel.getResponse();
        if (accessPointList != null && accessPointList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);
            setRecyclerView(accessPointList);
        } else {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setRecyclerView(List<AccessPointModel.Response> accessPointLists) {
        // A new layout manager and adapter are set on every load, so each load replaces the
        // previous list contents.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        // isCheckOut is passed on so the adapter acts in the same mode this screen was opened
        // with.
        ShowCheckOutAdapter recyclerViewAdapter = new ShowCheckOutAdapter(this, accessPointLists, isCheckOut);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    private void handleServerError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        recyclerView.setVisibility(View.GONE);
        noApToShowLayout.setVisibility(View.VISIBLE);
        // networkResponse is null when no HTTP reply arrived, such as a timeout or no connection,
        // which leads to the generic error branch.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                // A 401 status shows the session-expired dialog. Any other status puts its code in
                // the title, so a 500 shows "Error 500".
                case 401:
                    MyUtility.alertDialogForAgcId(this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
        }
    }

}
