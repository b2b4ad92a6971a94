/*
 * Shows the parking access points that this kiosk can log in to, or skips straight to the parking
 * entry or checkout screen when one is already stored in preferences. onCreate makes that check,
 * and calling finish() there means onResume never runs. Otherwise onResume, and the retry button,
 * post a fetch request through ServerCall with a progress dialog showing. The reply comes back
 * through the ServerCallListener callbacks, tagged "FETCH_ACCESS_POINT". These dismiss the dialog
 * and show either the access point list or the empty layout.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

import android.content.Intent;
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
import com.dorvetec.mobile.android.truMePod.Adapter.ParkingAccessPointAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginParkingActivity extends AppCompatActivity implements ServerCall.ServerCallListener{

    private RecyclerView recyclerView;
    /**
     * Replaced by the server's list on each successful fetch, and it can become null when the
     * reply carries no list.
     */
    private List<AccessPointModel.Response> accessPointList = new ArrayList<>();
    private RelativeLayout noApToShowLayout;
    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_parking);

        //for keeping screen active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();

        // checking for all access point if it has already
        // login or not
        // and sending into enter mobile on security pc
        // if access point has not logout

        // Checking weather access point logged in or not
        if (PreferenceUtility.containkey(this,ConstantValues.LOGIN_ACCESS_POINT_PARKING, "My_Shared_Preference")){
            startActivity(new Intent(this, ParkingEnterMobile.class));
            finish();
        }
        // Checking for checkout access pont
        else if (PreferenceUtility.containkey(this,ConstantValues.LOGIN_ACCESS_POINT_OUT_PARKING, "My_Shared_Preference")){
            startActivity(new Intent(this, ParkingCheckOutActivity.class));
            finish();
        }
    }

    /**
     * Left empty so the hardware back button does nothing here, while onClickBackButton can still
     * close the screen.
     */
    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled on this screen
    }

    /**
     * handling on button click
     */
    public void onClickBackButton(View view){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Make sever call to fetch access point
        makeServerCallToFetchAccessPoint();
    }

    /**
     * Making server call to fetch all the access point
     */
    private void makeServerCallToFetchAccessPoint() {
        // Asks for active (status 1) parking access points, page 0 with a limit of 20, so at most
        // 20 entries are listed. "fields" limits which properties come back.
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("status",1);
            jsonObject.put("page",0);
            jsonObject.put("limit",20);
            jsonObject.put("accessPtType","parking");

            JSONArray jsonArray = new JSONArray();
            jsonArray.put("serialNo");
            jsonArray.put("accessNo");
            jsonArray.put("name");
            jsonArray.put("subLocId");
            jsonArray.put("beaconMajorId");
            jsonArray.put("beaconMinorId");
            jsonArray.put("isConference");
            jsonArray.put("agcId");
            jsonArray.put("agcMode");
            jsonArray.put("vehicleType");
            jsonArray.put("parkingType");
            jsonObject.put("fields",jsonArray);

        }catch (JSONException e){
            // The request is still sent even if building it failed partway, with whatever keys
            // were already set.
            e.printStackTrace();
        }

        // Shown before the call and dismissed in both the response handler and the error handler.
        ProgressDialogUtility.show(this,"Fetching Access Point..");
        // This activity is the listener, and the request type tag is how the callbacks below tell
        // this reply apart.
        new ServerCall().makeServerCall(this,
                "FETCH_ACCESS_POINT",
                jsonObject,
                "/api/AccessPoints/fetchV2");
    }

    /**
     * Initializing different view here
     */
    private void initView(){
        noApToShowLayout = findViewById(R.id.rl_no_ap_to_show);
        recyclerView = findViewById(R.id.rv_access_points);
        toolbarTitle = findViewById(R.id.tv_toolbar_text);
    }

    public void onClickRetry(View view){
        // making new server call
        makeServerCallToFetchAccessPoint();
    }

    @Override
    public void serverCallResponse(String response, String requestType) {
        switch (requestType){
            case "FETCH_ACCESS_POINT":
                // Skips UI work when the activity is already closing, for example after a redirect
                // from onCreate.
                if (!isFinishing())
                    handleFetchAccessPointResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestType) {
        switch (requestType){
            case "FETCH_ACCESS_POINT":
                if (!isFinishing())
                    handleServerError(error);
                break;
        }
    }

    /**
     *
     * @param response
     *          :   handling response of fetch access point from server
     */
    private void handleFetchAccessPointResponse(String response) {
        ProgressDialogUtility.dismiss();

        // Gson maps the JSON reply onto AccessPointModel. A null or empty list falls through to
        // the empty layout below.
        AccessPointModel accessPointResponse = new Gson().fromJson(response, AccessPointModel.class);
        accessPointList = accessPointResponse.getResponse();

        if (accessPointList !=null && accessPointList.size()>0) {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);
            setRecyclerView(accessPointList);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     *
     * @param error
     *          :   handling error response from fetch access point
     */
    private void handleServerError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        // Any failure hides the list, whatever the status code, so stale entries are never left on
        // screen.
        recyclerView.setVisibility(View.GONE);
        noApToShowLayout.setVisibility(View.VISIBLE);

        // Volley leaves networkResponse null when no HTTP reply arrived, such as on a timeout or
        // no connection. That case goes to the generic message.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    MyUtility.alertDialogForAgcId(this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing())
                        MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
                    break;
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
        }

    }
    /**
     *
     * @param accessPoints
     *          :   setting access point in recyclerview
     */
    private void setRecyclerView(List<AccessPointModel.Response> accessPoints) {
        // A new layout manager and adapter are built on every successful fetch, so the rows always
        // match the latest reply.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        ParkingAccessPointAdapter adapter = new ParkingAccessPointAdapter(this, accessPoints);
        recyclerView.setAdapter(adapter);
    }
}
