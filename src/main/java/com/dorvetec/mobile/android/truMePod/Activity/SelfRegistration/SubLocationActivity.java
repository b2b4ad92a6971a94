/*
 * Shows a searchable list of sub-locations passed in through the launching Intent and guards the
 * screen with an inactivity prompt. onCreate wires the toolbar, back and skip controls, reads the
 * extras and starts a 60-second timer. The SearchView filters whatever list SelectOfficeAdapter
 * currently holds. A fetch to /api/LocOffices/fetch, built by queryRunnable, returns through
 * serverCallResponse or serverCallError, and a good reply rebuilds the adapter from the parsed
 * JSON. One handler carries both the repeating prompt and its auto-cancel, so onPause and onResume
 * clear and restart them together.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Adapter.SelectOfficeAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubLocationActivity extends AppCompatActivity implements ServerCall.ServerCallListener {

    private RecyclerView recyclerView;
    /**
     * Carries the inactivity prompt runnable and its 10-second auto-cancel, so removing all of its
     * messages stops both at once.
     */
    private Handler handler = new Handler();
    /**
     * Latest prompt runnable, kept so onResume can post it again at once while a prompt is on
     * screen.
     */
    private Runnable runnable;
    /**
     * Set true each time a prompt is shown and false only by its Yes button; the auto-cancel reads
     * it to decide whether to end the session.
     */
    private boolean cancelDialog = true;
    /**
     * From the SubLocation extra; chooses whether the back image restarts the task at
     * EnterMobileActivity or just finishes.
     */
    private boolean subLoc = false;
    private List<SubLocationModel> locationModelList;
    private TextView skip;
    private SelectOfficeAdapter adapter;
    private ImageView backImage;
    private SearchView searchView;
    /**
     * Sent as filterData in the fetch request.
     */
    private String filteredSubLocation;
    private long delay = 2000;
    /**
     * Gate for the fetch: cleared when a request is sent and set again by either server callback,
     * so this runnable keeps at most one SUB_LOCATION request outstanding.
     */
    private boolean isQueryChanged = true;
    private long editTextLastWord = 0;
    private android.os.Handler queryHandler = new android.os.Handler();
    private Runnable queryRunnable  = new Runnable() {

        @Override
        public void run() {

            // The progress dialog has to be shown on the main thread, so the request is built and
            // sent there whatever thread runs this runnable.
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isQueryChanged){
                        isQueryChanged = false;
                        JSONObject jsonObject = createJsonToGetSubLocation();
                        ProgressDialogUtility.show(SubLocationActivity.this, "Please wait..");
                        new ServerCall().makeServerCall(SubLocationActivity.this,"SUB_LOCATION", jsonObject, "/api/LocOffices/fetch");
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    };
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sub_location);
        initView();
        getIntentValue();
        // Starts the inactivity prompt loop. It is restarted in onResume after each pause.
        timeValidation();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_soa);
        skip         = findViewById(R.id.tv_sl_skip);
        Toolbar toolbar = findViewById(R.id.toolbar1);
        backImage = findViewById(R.id.iv_back_sub_loc);
        setSupportActionBar(toolbar);
        // The up arrow is hidden, and with onBackPressed empty the back image is the visible way
        // out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Search");
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With subLoc, finishAffinity closes every activity of this task before
                // EnterMobileActivity starts; otherwise only this screen closes and the previous
                // one shows again.
                if (subLoc){
                    finishAffinity();
                    startActivity(new Intent(SubLocationActivity.this, EnterMobileActivity.class));
                }else {
                    finish();
                }
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             // Passes SubLocation=false on and finishes, so back from CreatePassActivity does not
             // return here.
             startActivity(new Intent(SubLocationActivity.this, CreatePassActivity.class).putExtra("SubLocation", false));
             finish();

            }
        });
    }

    /**
     * Each try guards one group of extras, so a bad extra is logged and the screen still opens.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                subLoc = intent.getBooleanExtra("SubLocation", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                locationModelList = intent.getParcelableArrayListExtra("SubLocationList");
                // A missing list returns early, which also skips the showSkip check, so Skip stays
                // visible.
                if (locationModelList == null) return;
                // An empty list attaches no adapter; the search listeners check adapter for null
                // for this case.
                if (locationModelList.size() > 0) setRecyclerViewAdapter(locationModelList);
                // Defaults to true, so only an explicit false hides Skip.
                boolean isShowSkip = intent.getBooleanExtra("showSkip", true);
                if (!isShowSkip){
                    skip.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any earlier adapter with a new one over the given list, so later search filtering
     * works on the newest results.
     */
    private void setRecyclerViewAdapter(List<SubLocationModel> locationModelList) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        adapter = new SelectOfficeAdapter(this, locationModelList);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * System back is swallowed; the screen is left through the back image, Skip, or the inactivity
     * prompt.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem     = menu.findItem(R.id.action_search);
        searchView      = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters locally as well; returning false lets SearchView run its
                // default search action with the searchable info set above.
                if(adapter != null) adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke against the adapter's own list; no server call is
                // made here.
                if (adapter != null) adapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }
   

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item expands its own action view, so the click is consumed here.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes both the repeating prompt and any pending 10-second auto-cancel. onResume
        // restarts them.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so the timer posted in onCreate is not doubled by the restart below.
        handler.removeCallbacksAndMessages(null);
        if (alertDialog != null && alertDialog.isShowing()) {
            // The auto-cancel was removed in onPause, so reposting the runnable replaces the open
            // prompt with a fresh one and a new 10-second window.
            handler.post(runnable);
        } else {
            timeValidation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SubLocationOnDestroy","Yes");
    }

    /**
     * Example: the prompt appears at 60 s; unless Yes is tapped, the auto-cancel at 70 s returns
     * to EnterMobileActivity; in every case the next prompt is queued for 120 s.
     */
    private void timeValidation() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInSubLocation","Yes");
                // An older prompt that is still open is closed first, so only one shows at a time.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset so a Yes on an earlier prompt does not carry over to this one.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(SubLocationActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(SubLocationActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(SubLocationActivity.this, EnterMobileActivity.class));
                                finish();
                            }
                        }).show();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 10 s after the prompt even if Yes was tapped; in that case it only
                        // dismisses.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog) return;
                        Toast.makeText(SubLocationActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(SubLocationActivity.this, EnterMobileActivity.class));
                        finish();
                    }
                }, 10000);
                //wait for another minute
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);

    }

    /**
     * Request body: page 0 with pageSize 100, status Active, scoped to the LOCATION_ID stored
     * under the TruMe_Access_Point preferences.
     */
    private JSONObject createJsonToGetSubLocation() {
        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put("pageSize", 100);
            jsonObj.put("page", 0);
            jsonObj.put("filterData", filteredSubLocation);
            jsonObj.put("status", "Active");
            jsonObj.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }


    @Override
    public void serverCallResponse(String response, String tag) {
        switch (tag){
            case "SUB_LOCATION":
                // Re-arms the gate so the next fetch can go out.
                isQueryChanged = true;
                ProgressDialogUtility.dismiss();
                handleSubLocationResponse(response);
                break;

        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        switch (tag){
            case "SUB_LOCATION":
                // On error the gate is re-armed and the list on screen stays as it was.
                isQueryChanged = true;
                ProgressDialogUtility.dismiss();
                break;
        }
    }

    /**
     * Builds into a local list and replaces the adapter only after every entry parses, so a
     * missing id, name or address throws a JSONException that drops the whole reply and keeps the
     * old list.
     */
    private void handleSubLocationResponse(String response) {
        try {
            List<SubLocationModel> locationModelList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            // Any status other than 1 is ignored.
            if(jsonObject.getInt("status") == 1){
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    String id = jsonObject1.getString("id");
                    JSONObject jsonData = jsonObject1.getJSONObject("data");
                    String name = jsonData.getString("name");
                    String address = jsonData.getString("address");
                    // isPrivate and passConfig default to 0 and are read separately, so a missing
                    // config object or a missing key leaves 0 for that value.
                    int isPrivate = 0;
                    int pass = 0;
                    SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();
                    try {
                        JSONObject object = jsonData.getJSONObject("config");
                        try {
                            isPrivate = object.getInt("isPrivate");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            pass = object.getInt("passConfig");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // truMeLocationId is optional and is left empty when absent.
                    String truMeLoc = "";
                    try {
                        truMeLoc = jsonData.getString("truMeLocationId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    config.setIsPrivate(isPrivate);
                    config.setPassConfig(pass);
                    SubLocationModel model = new SubLocationModel();
                    model.setAddress(address);
                    model.setId(id);
                    model.setName(name);
                    model.setTruMeLocationId(truMeLoc);
                    model.setConfig(config);
                    locationModelList.add(model);
                }
                // An empty result keeps the previous list on screen.
                if (!locationModelList.isEmpty())setRecyclerViewAdapter(locationModelList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
