/*
 * Shows the entry access points a user can pick for check-in, loaded either from a local SQLite
 * table or from a server endpoint, as chosen by an intent extra. onCreate reads the extras and may
 * forward straight to another screen. Otherwise onResume loads the list each time the screen comes
 * to the foreground. The server path shows a progress dialog and sends a JSON request, and the
 * result comes back through the ServerCallListener callbacks, matched on the request-type string.
 * Either path fills a RecyclerView through ShowCheckInAdapter, or shows the no-access-point layout
 * when the list is empty or the call fails; retry repeats the same load.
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
import com.dorvetec.mobile.android.truMePod.Adapter.ShowCheckInAdapter;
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

public class CheckInLoginActivity extends AppCompatActivity implements ServerCall.ServerCallListener
{
    private TextView toolbarText;
    private  RelativeLayout noApToShowLayout;
    private  RecyclerView recyclerView;
    private boolean isCheckIn;
    private boolean isLockerRoom;
    /**
     * Chooses the data source for every load: true reads the local access-level table, false calls
     * the server.
     */
    private boolean isShowApFromDb;
    /**
     * Replaced by each server response; it can become null when the parsed response has no list.
     */
    private List<AccessPointModel.Response> accessPointList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_check_in_login);
        // initView must run before getIntentValue, because getIntentValue writes to toolbarText
        // and would otherwise dereference a null view.
        initView();
        getIntentValue();
        // If the saved check-in key exists, this screen is skipped for the check-in screen, or for
        // the cloakroom's package count that leads to it, chosen by isCheckIn. Because
        // finish() is called inside onCreate, onResume never runs, so no access points are loaded.
        if (PreferenceUtility.containkey(this,"LOGIN_ACCESS_POINT_CHECK_IN",
                "My_Shared_Preference"))
        {
            if(isCheckIn)
            {
                startActivity(new Intent(this,CheckInDualModeActivity.class));
                finish();
            }
            else {
                startActivity(new Intent(this,SelectPackagesActivity.class).putExtra("CheckIn", true));
                finish();
            }

        }

    }

    private void hideHeader()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    private void getIntentValue()
    {
        Intent intent = getIntent();
        if (intent!=null)
        {
            // Missing extras default to false, so an intent without them gives check-in off, no
            // cloakroom and a server load.
            isCheckIn = intent.getBooleanExtra(ConstantValues.CHECK_IN,false);
            isLockerRoom = intent.getBooleanExtra("LockerRoom",false);
            isShowApFromDb = intent.getBooleanExtra("IsShowFromDB",false);
        }
        if(isLockerRoom)
        {
            toolbarText.setText("Select Cloakroom(Check-In)");
        }
        else {
            toolbarText.setText("Select Check-In");
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, so the list is reloaded each time and the server
        // path shows a new progress dialog.
        super.onResume();
        if (isShowApFromDb)
        {
            getAccessPointFromDB();
        }
        else
        {
            makeServerCallToFetchInAccessPoint();
        }
    }

    private void getAccessPointFromDB()
    {
        // Columns are read by position, so these setters depend on the column order of the table
        // behind getAccessLevelData; column 16 is not read.
        Cursor cursor = MyDbHelper.getInstance(this).getAccessLevelData();
        List<AccessPointModel.Response> accessList = new ArrayList<>();
        while (cursor.moveToNext())
        {
            AccessPointModel.Response response = new AccessPointModel.Response();
            response.setAccessNo(cursor.getInt(1));
            response.setName(cursor.getString(2));
            response.setAgcId(cursor.getString(3));
            response.setBeaconMajorId(cursor.getString(4));
            response.setBeaconMinorId(cursor.getString(5));
            response.setAgcMode(cursor.getInt(6));
            response.setStatus(cursor.getString(7));
            response.setSerialNo(cursor.getString(8));
            response.setEntryType(cursor.getString(9));
            response.setIsConference(cursor.getString(10));
            response.setSubLocId(cursor.getString(11));
            response.setType(cursor.getString(12));
            response.setAccessAllowed(cursor.getString(13));
            response.setAppQrOnly(cursor.getInt(14));
            response.setVehicleType(cursor.getString(15));
            response.setDynamicCoord(cursor.getInt(17));
            // Only entry ("In") access points are shown here
            if(response.getEntryType() != null &&
                    response.getEntryType().equalsIgnoreCase("In"))
            {
                    accessList.add(response);

            }
        }
        cursor.close();
        // For example, if every row has entryType "Out" or null, accessList stays empty and only
        // the no-access-point layout is shown.
        if(accessList.size()>0)
        {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);
            setRecyclerView(accessList);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initView()
    {
        toolbarText = (TextView) findViewById(R.id.tv_toolbar_text_check_in);
        noApToShowLayout = (RelativeLayout) findViewById(R.id.rl_no_ap_to_show1);
        recyclerView = (RecyclerView) findViewById(R.id.rv_check_in_access_points);
    }

    private void makeServerCallToFetchInAccessPoint()
    {
        // Asks for page 0 with a limit of 20, and this class sends no request for later pages. The
        // "fields" array names the columns the request asks for.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("status",1);
            jsonObject.put("page",0);
            jsonObject.put("limit",20);
            jsonObject.put("entryType","In");
            // The isLockerRoom key is sent only when true; otherwise it is left out of the body
            // rather than sent as 0.
            if (isLockerRoom)
            {
                jsonObject.put("isLockerRoom",1);
            }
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
            jsonArray.put("dynamicCoord");
            jsonObject.put("fields",jsonArray);
        }
        catch (JSONException e)
        {
            // A JSONException is only logged, and the request below is still sent with whatever
            // keys were already added.
            e.printStackTrace();
        }
        ProgressDialogUtility.show(this,"Fetching Access Point..");
        ServerCall serverCall = new ServerCall();
        // The request-type string must match the case labels in serverCallResponse and
        // serverCallError, or the reply is ignored.
        serverCall.makeServerCall(this,"FETCH_ACCESS_POINT",
                jsonObject,"/api/AccessPoints/fetchV2");
    }


    /**
     * Because hardware back does nothing, this on-screen handler is the way to leave the screen
     * from here.
     */
    public void onClickBackButton(View view)
    {
        finish();
    }

    // Hardware back navigation is disabled on this screen
    @Override
    public void onBackPressed()
    {
    }

    public void onClickRetry(View view)
    {
        // Retries the same source as onResume, so a screen opened for the database never falls
        // back to the server.
        if (isShowApFromDb)
        {
            getAccessPointFromDB();
        }
        else
        {
            makeServerCallToFetchInAccessPoint();
        }
    }

    /**
     * Server replies arrive here by request type; unknown types fall through the switch and are
     * ignored.
     */
    @Override
    public void serverCallResponse(String response, String requestType)
    {
        switch (requestType)
        {
            case "FETCH_ACCESS_POINT":
                // Once the activity is finishing, the reply is dropped so that no views are
                // touched and no dialog is shown on a closing screen.
                if (!isFinishing())
                    handleFetchAccessPointResponse(response);
                break;

        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestType)
    {
        switch (requestType)
        {
            case "FETCH_ACCESS_POINT":
                if (!isFinishing())
                    handleServerError(error);
                break;
        }
    }

    private void handleFetchAccessPointResponse(String response)
    {
        ProgressDialogUtility.dismiss();
        // Gson maps the JSON body onto AccessPointModel; a body without the response list leaves
        // getResponse null, which the check below treats like an empty list.
        AccessPointModel accessPointModel = new Gson().fromJson(response,AccessPointModel.class);
        accessPointList= accessPointModel.getResponse();
        if(accessPointList!= null &&accessPointList.size()>0)
        {
            recyclerView.setVisibility(View.VISIBLE);
            noApToShowLayout.setVisibility(View.GONE);
            setRecyclerView(accessPointList);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
            noApToShowLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call builds a new layout manager and adapter, so a reload replaces the whole list.
     * isCheckIn is passed to the adapter along with the items.
     */
    private void setRecyclerView(List<AccessPointModel.Response> accessPointList)
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        ShowCheckInAdapter accessPointsLoginAdapter = new ShowCheckInAdapter(this,
                accessPointList,isCheckIn);
        recyclerView.setAdapter(accessPointsLoginAdapter);
    }

    /**
     * The list is hidden on any error, even one that was showing earlier, and the no-access-point
     * layout takes its place. A 401 with a body gives a session-expired dialog, and other codes
     * with a body give, for example, the title "Error 500". A missing response or body gives a
     * plain "Error" dialog.
     */
    private void handleServerError(VolleyError error)
    {
        ProgressDialogUtility.dismiss();
       recyclerView.setVisibility(View.GONE);
       noApToShowLayout.setVisibility(View.VISIBLE);
        NetworkResponse networkResponse = error.networkResponse;
        if(networkResponse != null && networkResponse.data != null)
        {
            switch (networkResponse.statusCode)
            {
                case 401:
                    MyUtility.alertDialogForAgcId(this, "Session Expired",
                            "Your Session has been expired. Please login again");
                    break;
                default:
                    if(!isFinishing())
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode,
                                "Server is not responding");
                    break;
            }
        }
        else
        {
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
        }
    }

    /**
     * Shows an error dialog titled "Error" with the given message, through the same helper the
     * error handler uses.
     */
    private void showAlertDialog(String msg)
    {
        MyUtility.alertDialogForAgcId(this,
                "Error",msg);
    }

}
