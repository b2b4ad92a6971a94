/*
 * Lists the departments stored in the local SQLite sub-location table, lets the user pick some,
 * and posts the pending employee registration JSON from MyUtility with those ids to the server.
 * When the server reports success, an animated tick replaces the list, and a face-enrolment button
 * appears when the server asks for it. The adapter sends the chosen ids back through
 * getSubLocationIds. onClickDone reads both those ids and the employee object. An inactivity timer
 * asks every 60 seconds whether to continue, and sends the user back to mobile entry if Yes is not
 * tapped within 10 seconds.
 */
package com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.AddFaceDataActivity;
import com.dorvetec.mobile.android.truMePod.Adapter.SelectDepartmentAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's callback for the selected ids and as the ServerCall listener for results
 * tagged "EMPLOYEE_REGISTRATION".
 */
public class EmployeeSelectDepartment extends AppCompatActivity
        implements SelectDepartmentAdapter.DataTransferInterface, ServerCall.ServerCallListener
{
    private RecyclerView recyclerView ;
    private TextView skip;
    private ImageView backImage,   tickImage;
    /**
     * Holds every row read from the database, while sortedDepartmentList holds the filtered and
     * sorted subset that is actually shown.
     */
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    private Handler handler = new Handler();
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * Reset to true each time the prompt appears; only a tap on Yes sets it false, which lets the
     * 10-second check return without leaving.
     */
    private boolean cancelDialog = true;
    private String userId,orgUSerId;
    private Button enableFrs ;
    private SelectDepartmentAdapter adapter;
    /**
     * Empty until the adapter first reports a selection, and onClickDone treats an empty list as
     * nothing selected.
     */
    private List<String> subLocIds = new ArrayList<>();
    private LinearLayout mainLayout;
    private RelativeLayout showTickLayout;
    /**
     * Employee JSON taken from MyUtility; onClickDone adds keys to it in place before it is sent.
     */
    private JSONObject object ;
    private boolean isSendImage;
    /**
     * 0 means no id came back from the server, and onClickEnableFRS refuses to open face enrolment
     * while it stays 0.
     */
    private int shortId = 0;  //for frs authentication
    private List<SubLocationModel> sortedDepartmentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_employee_select_department);
        // Must run before getSubLocationFromDB, because that method ends in setRecyclerView, which
        // uses the views found here.
        initView();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSubLocationFromDB();

        // The employee object is only needed once Done is tapped, so loading it after the list is
        // enough.
        getIntentValue();
    }

    private void getIntentValue()
    {
        object = MyUtility.getEmployeeObject();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes every pending callback, so each resume starts a fresh 60-second
        // countdown instead of stacking a second one.
        timeValidation();
    }

    private void initView()
    {
        recyclerView = findViewById(R.id.rv_soa);
        skip = findViewById(R.id.tv_sl_skip);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        backImage = findViewById(R.id.iv_back_sub_loc);
        mainLayout = findViewById(R.id.ll_main_layout);
        showTickLayout = findViewById(R.id.rl_show_tick);
        tickImage = findViewById(R.id.iv_tick);
        enableFrs = findViewById(R.id.btn_enable_frs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Search");


        backImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // finishAffinity clears this task's activities before the mobile entry screen is
                // opened again.
                finishAffinity();
                startActivity(new Intent(EmployeeSelectDepartment.this, EmployeeEnterMobile.class));
            }
        });

        skip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a fresh adapter over the same list with true for isAll; what that flag
                // changes is decided inside the adapter.
                setRecyclerView(true);
            }
        });
    }

    private void getSubLocationFromDB()
    {
        MyDbHelper myDbHelper = MyDbHelper.getInstance(this);
        // Columns read by index: 1 address, 2 name, 3 id, 4 TruMe location id, 5 pass config, 6
        // private flag, 8 conference flag; column 7 is not read.
        Cursor rows = myDbHelper.getSubLocData();

        while(rows.moveToNext())
        {
            SubLocationModel subLocationModel = new SubLocationModel() ;
            SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();

                subLocationModel.setAddress(rows.getString(1));
                subLocationModel.setName(rows.getString(2));
                subLocationModel.setId(rows.getString(3));
                subLocationModel.setTruMeLocationId(rows.getString(4));
                config.setPassConfig(rows.getInt(5));
                config.setIsPrivate(rows.getInt(6));
                config.setConference(rows.getInt(8));
                subLocationModel.setConfig(config);
                subLocationList.add(subLocationModel);
        }
        rows.close();

        if(!subLocationList.isEmpty())
        {
            // If every row is filtered out, the same error alert is shown as for an empty table,
            // and the list is left without an adapter.
            sortedDepartmentList = removeConferenceDepartment(subLocationList);
            if(!sortedDepartmentList.isEmpty())
            {
                // List.sort exists only from API 24 on; older devices show the departments in
                // database order.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) //for sorting the list.
                {
                    sortedDepartmentList.sort(new Comparator<SubLocationModel>() {
                        @Override
                        public int compare(SubLocationModel subLocationModel, SubLocationModel t1) {
                            // Names are compared in lower case, so "admin" sorts before "Billing"
                            // even though uppercase letters sort first in plain comparison.
                            return subLocationModel.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
                        }
                    });
                }
                setRecyclerView(false);
            }
            else {
                AlertDialogBuilderUtility.createAlertDialog(this, "Error","No Department to show");
            }
        }
        else
        {
            AlertDialogBuilderUtility.createAlertDialog(this, "Error","No Department to show");
        }
    }

    private List<SubLocationModel> removeConferenceDepartment(List<SubLocationModel> subLocationList)
    {
        List<SubLocationModel> departmentList = new ArrayList<>();

        for(int i=0; i<subLocationList.size(); i++)
        {
            // A row is kept only when its conference flag is not 1 and its TruMe location id is
            // null or empty. For example, conference 0 with id "" is kept, conference 0 with id
            // "X1" is dropped, and conference 1 is dropped whatever its id.
            if(subLocationList.get(i).getConfig().getConference() != 1)
            {
                if(subLocationList.get(i).getTruMeLocationId() == null || subLocationList.get(i).getTruMeLocationId().equals(""))
                {
                    departmentList.add(subLocationList.get(i));
                }
            }
        }
        return departmentList;
    }


    //Fill recycler with sub location data
    private void setRecyclerView(boolean isAll)
    {
        // Each call installs a new layout manager and a new adapter, so an earlier selection shown
        // on screen is not carried over.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Passing this as the transfer interface is what routes the selected ids into
        // getSubLocationIds.
        SelectDepartmentAdapter adapter = new SelectDepartmentAdapter(this, sortedDepartmentList, this, isAll);
        recyclerView.setAdapter(adapter);
    }

    //remove all callBacks from handler
    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes both the repeating 60-second prompt and any pending 10-second
        // deadline.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SubLocationOnDestroy","Yes");
    }

    private void timeValidation()
    {
        // The runnable is stored in the field as it is created so that its own body can post it
        // again below.
        handler.postDelayed(runnable = new Runnable() // for 60 sec. show alertDialog
        {
            @Override
            public void run()
            {
                Log.d("HandlerInSubLocation", "Yes");

                // Dismissing the earlier prompt first keeps at most one prompt on screen.
                if (alertDialog != null && alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
                cancelDialog = true;

                alertDialog = new AlertDialog.Builder(EmployeeSelectDepartment.this)
                        .setCancelable(false).setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Toast.makeText(EmployeeSelectDepartment.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(EmployeeSelectDepartment.this, EmployeeEnterMobile.class));
                                finish();
                            }
                        }).show();

                // Sets a deadline 10 seconds after the prompt: if Yes was not tapped, the activity
                // leaves. With a resume at time 0, the prompt appears at 60 s, the deadline falls
                // at 70 s, and the next prompt comes at 120 s.
                handler.postDelayed(new Runnable() // for 10 sec. from 60 sec.
                {
                    @Override
                    public void run()
                    {
                        if (alertDialog != null && alertDialog.isShowing())
                        {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog)
                        {
                            return;
                        }
                        else
                        {
                            Toast.makeText(EmployeeSelectDepartment.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(EmployeeSelectDepartment.this, EmployeeEnterMobile.class));
                            finish();
                        }
                    }
                }, 10000);
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);

    }

    /** Interface method start**/
    @Override
    public void getSubLocationIds(List<String> subLocIds)
    {
        // Keeps the adapter's list reference instead of a copy, so it always reflects the
        // adapter's latest report.
        this.subLocIds = subLocIds;
    }

    /**
     * Takes a View as a click handler does; the employee object must already be loaded by
     * getIntentValue.
     */
    public void onClickDone(View view)
    {
        if(subLocIds.size() > 0)
        {
            try {
                // The selected ids are sent as a JSON array under "subLocIds".
                JSONArray subLocIds = new JSONArray(this.subLocIds);
                object.put("subLocIds", subLocIds);
                if(MyUtility.isEmployeeVerificationStatus())
                {
                    object.put("mobVerification", true);
                }
                else{
                    object.put("mobVerification", false);
                }

                // emailVerification is set only for a non-empty emailId; otherwise the key is left
                // as it was. If emailId is absent, the JSONException skips the remaining puts, but
                // the request below is still sent.
                if(!object.getString("emailId").equals(""))
                {
                    object.put("emailVerification", true);
                }


            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The progress dialog stays open until a response or error handler dismisses it.
            ProgressDialogUtility.show(EmployeeSelectDepartment.this, "Processing..");
            ServerCall serverCall = new ServerCall();
            serverCall.makeServerCall(EmployeeSelectDepartment.this, "EMPLOYEE_REGISTRATION", object,
                    "/api/OrgUsers/createNewEmployee");
        }
        else
            AlertDialogBuilderUtility.createAlertDialog(EmployeeSelectDepartment.this, "Error",
                    "Please select department to continue.");
    }

    @Override
    public void serverCallResponse(String response, String tag)
    {
        switch (tag)
        {
            case "EMPLOYEE_REGISTRATION":
            {
                // A reply can arrive after the timer or a button has already finished the
                // activity; in that case nothing more is handled.
                if(isFinishing())
                    return;

                handleEmployeeResponse(response);
            }
            break;
        }
    }

    private void handleEmployeeResponse(String response)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(response);
            // Status "1" means success, "0" carries a message in "error", and any other value
            // leaves the screen unchanged.
            switch (jsonObj.getString("status"))
            {
                case "1":
                {
                    try {
                        // If useFrs is missing, the exception is caught: the button stays hidden
                        // and shortId stays 0.
                        if(jsonObj.getBoolean("useFrs")){
                            enableFrs.setVisibility(View.VISIBLE);
                            shortId = jsonObj.getInt("shortId");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        // Read in its own try block so that a missing id or userId still lets the
                        // success tick show.
                        JSONObject response1 = jsonObj.getJSONObject("response");
                        orgUSerId = response1.getString("id");
                        JSONObject data = response1.getJSONObject("data");
                        userId = data.getString("userId");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    ProgressDialogUtility.dismiss();
                    mainLayout.setVisibility(View.GONE);
                    showTickLayout.setVisibility(View.VISIBLE);
                    ((Animatable) tickImage.getDrawable()).start();

                }
                break;

                case "0":
                {
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(EmployeeSelectDepartment.this, "Error", jsonObj.getString("error"));
                }
                break;
            }
        } catch (JSONException e)
        {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
            // Covers a body that is not JSON or has no status field.
            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag)
    {
        switch (tag)
        {
            case "EMPLOYEE_REGISTRATION":
            {
                if(isFinishing())
                    return;

                handleServerResponseError(error);
            }
            break;
        }
    }

    private void handleServerResponseError(VolleyError error)
    {
        ProgressDialogUtility.dismiss();
        // Volley gives no networkResponse when no HTTP reply arrived, such as on a timeout or lost
        // connection, so those cases get the generic message.
        NetworkResponse errResp = error.networkResponse;
        if(errResp != null && errResp.data != null)
        {
            int sc = errResp.statusCode;

            if(!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error "+ errResp.statusCode, "Server is not responding");
        }
        else
        {
            if(!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    public void onClickTickFinish(View view)
    {
        // Same exit as the back arrow: clear the task and return to mobile entry.
        finishAffinity();
        startActivity(new Intent(EmployeeSelectDepartment.this, EmployeeEnterMobile.class));
    }

    public void onClickEnableFRS(View view)
    {
        if(shortId != 0)
        {
            // Hands the short id, the registration flag, userId and the org user id from the
            // success response to face enrolment, then closes this screen.
            startActivity(new Intent(this, AddFaceDataActivity.class).putExtra("ShortId", shortId)
                    .putExtra("EmployeeReg",true).putExtra("userId",userId).putExtra("orgUserId",orgUSerId));
            finish();
        }
        else
            MyUtility.alertDialogForAgcId(this, "Error", "Short Id is missing. Please contact admin.");

    }
}
