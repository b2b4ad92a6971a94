/*
 * Lets the user search employees by typing into the action bar's SearchView and lists the matches
 * in a RecyclerView. Text changes are debounced, and queries of four or more characters are posted
 * through ServerCall to the org-user fetch path, along with the location id stored in preferences.
 * Only one request is in flight at a time: pendingQuery holds it, and when its answer or error
 * arrives, isNewerQueryPending either lets it through or sends the newer text and drops the stale
 * result. Accepted answers are parsed into EmployeeDetailModel objects and shown on the UI thread,
 * either as a fresh adapter or as a "No Employee Found" message. Errors and lost connectivity hide
 * the progress bar and raise an alert.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Adapter.EmployeeDetailAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.EmployeeDetailModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers come back through ServerCall's listener and Volley's listener, both keyed by the
 * GET_PARTICIPANTS tag; the alert listener has an empty body, so closing an alert triggers nothing
 * here.
 */
public class EmployeeSearchActivity extends BaseActivity implements VolleyRequestUtility.VolleyRequestListener, ServerCall.ServerCallListener, MyUtility.AlertDialogListener {

    private SearchView searchView;
    private RecyclerView recyclerView;
    private TextView searchEmployeeName;
    private String locationId;
    private EmployeeDetailAdapter adapter;
    /**
     * Latest text in the search box, set on every change and on submit. The debounce runnable and
     * isNewerQueryPending read it when they run, not when they were scheduled.
     */
    private String searchedQueryData;
    /**
     * Query of the request now in flight, or null when none is. It is set just before a request is
     * sent and cleared when that request's answer or error is checked.
     */
    private String pendingQuery;
    /**
     * Wall-clock time of the most recent text change, compared by the debounce check.
     */
    private long userLastTime;
    private ImageView backImage;
    private TextView orgName, locAddress;
    private RelativeLayout progressBarLayout;
    /**
     * Results of the last parsed answer. Each answer replaces it with a new list, which is then
     * handed to a new adapter.
     */
    private List<EmployeeDetailModel> empResponse;
    /**
     * Passed to ServerCall as the tag and matched as a string literal in both response switches,
     * so the two must stay equal.
     */
    private static String GET_PARTICIPANTS = "GET_PARTICIPANTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_search_employee);
        // Views are looked up here; the SearchView itself only exists after onCreateOptionsMenu
        // inflates the menu.
        initView();
        getIntentValue();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                intent.getIntExtra("orgIndex", 0);
                intent.getIntExtra("locationIndex", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_add_location);
        backImage = findViewById(R.id.iv_back_enter_host_detail);
        Toolbar toolbar = findViewById(R.id.toolbar_add_location);
        progressBarLayout = findViewById(R.id.rl_progress_bar);
        searchEmployeeName = findViewById(R.id.tv_search_emp);
        // The toolbar becomes the action bar so search_menu is inflated into it. The up arrow is
        // turned off because backImage closes the screen instead.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeeSearchActivity.this.finish();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The view is expanded and de-iconified at creation, so the search field is open without a
        // tap; the maximum width lets it span the toolbar.
        searchView=(SearchView)searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Type first 4 letters");
        searchView.onActionViewExpanded();
        searchView.setIconified(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit needs at least four characters, matching the hint; shorter submits do
                // nothing. Returning false lets the SearchView also carry out its default action.
                if (query.length() > 3) {
                    searchedQueryData = query;
                    recyclerView.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.VISIBLE);
                    searchEmployeeName.setVisibility(View.GONE);
                    if (MyUtility.checkConnection(EmployeeSearchActivity.this)) {
                        makeServerCallToGetOrgUser(searchedQueryData);
                    } else {
                        // Offline, the progress bar is hidden and the list shown again, so the
                        // screen is not left spinning behind the alert.
                        progressBarLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        MyUtility.alertDialogForAgcId(EmployeeSearchActivity.this, "Internet Error", "No internet connection");
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // Emptying the box clears empResponse, the list last passed to the adapter,
                    // and notifies the adapter so the old results go away.
                    if (newText.length() == 0) {
                        if (empResponse != null && !empResponse.isEmpty()) {
                            empResponse.clear();
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    searchedQueryData = newText;
                    // Debounce: every change stamps the time and schedules a check 500 ms later,
                    // and only a check that finds no newer change within the last 350 ms searches.
                    // Keys at t=0 and t=200: the first check runs at 500, sees 300 ms, and skips;
                    // the second runs at 700, sees 500 ms, and searches.
                    userLastTime = System.currentTimeMillis();
                    // Search only once the user has stopped typing for a while
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Uses the current searchedQueryData, so the latest text is sent, not
                            // the text that scheduled this runnable.
                            if (searchedQueryData.length() > 3 && (System.currentTimeMillis() - userLastTime) > 350) {
                                recyclerView.setVisibility(View.GONE);
                                progressBarLayout.setVisibility(View.VISIBLE);
                                searchEmployeeName.setVisibility(View.GONE);
                                if (MyUtility.checkConnection(EmployeeSearchActivity.this)) {
                                    makeServerCallToGetOrgUser(searchedQueryData);
                                } else {
                                    progressBarLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    MyUtility.alertDialogForAgcId(EmployeeSearchActivity.this, "Internet Error", "No internet connection");
                                }
                            }
                        }
                    }, 500);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Builds the fetch body and sends it with the GET_PARTICIPANTS tag. If a request is already in
     * flight, it returns at once and leaves the progress bar showing; the newer text is picked up
     * by isNewerQueryPending when the earlier answer arrives.
     */
    private void makeServerCallToGetOrgUser(String filterKey) {
        // Only one search is in flight at a time; a newer query is sent when it answers.
        if (pendingQuery != null)
            return;
        String url = PreferenceUtility.getValues(EmployeeSearchActivity.this, "TruMe_Access_Point", "locationURL") + "/api/OrgUsers/fetch";
        // Body fields: filterData is the typed text, locationId comes from the TruMe_Access_Point
        // preferences, and orgStatus is the fixed string "1".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("filterData", filterKey);
            jsonObject.put("locationId", PreferenceUtility.getValues(EmployeeSearchActivity.this, "TruMe_Access_Point", "LOCATION_ID"));
            jsonObject.put("orgStatus", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (MyUtility.checkConnection(EmployeeSearchActivity.this)) {
            ServerCall serverCall = new ServerCall();
            // pendingQuery is set only when the request is actually sent, so an offline attempt
            // leaves nothing in flight and does not block later searches.
            pendingQuery = filterKey;
            serverCall.makeServerCall(EmployeeSearchActivity.this, GET_PARTICIPANTS, jsonObject, "/api/OrgUsers/fetch");
        } else {
            progressBarLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            MyUtility.alertDialogForAgcId(EmployeeSearchActivity.this, "Internet Error", "No internet connection");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item is consumed here because the SearchView handles its own input.
        if(id == R.id.action_search){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setRecyclerView(List<EmployeeDetailModel> empResponse) {
        // A new layout manager and adapter are made on each accepted answer, replacing whatever
        // the list showed before.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter = new EmployeeDetailAdapter(this, empResponse);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void alertReceiveListener(String tag) {

    }

    @Override
    public void serverCallResponse(String response, String tag) {
        switch (tag) {
            case "GET_PARTICIPANTS" : {
                // isFinishing is checked first, and the && short-circuits, so a closing screen
                // neither clears pendingQuery nor starts another request.
                if (!isFinishing() && !isNewerQueryPending()) {
                    handleEmployeeResponse(response);
                }
                break;
            }
        }
    }

    @Override
    public void serverCallError(VolleyError volleyError, String tag) {
        // An error for a stale query is dropped just like a stale answer, and the newer query is
        // sent instead of showing the alert.
        if (!isFinishing() && !isNewerQueryPending()) {
            showSearchError();
        }
    }

    /**
     * Clears the query in flight. When the user has typed a newer one since, that one is sent and
     * this answer is dropped.
     */
    private boolean isNewerQueryPending() {
        String sentQuery = pendingQuery;
        pendingQuery = null;
        // Example: "john" was sent and the box now reads "john", so the answer is used. If the box
        // reads "johnny", this returns true and "johnny" is sent next; pendingQuery is already
        // null, so that call is not blocked.
        if (sentQuery == null || sentQuery.equals(searchedQueryData))
            return false;
        // If the newer text is under four characters, nothing is sent, and the progress bar gives
        // way to the list again.
        if (searchedQueryData.length() > 3) {
            makeServerCallToGetOrgUser(searchedQueryData);
        } else {
            progressBarLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void showSearchError() {
        // View changes are posted with runOnUiThread, so this may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtility.dismiss();
                progressBarLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                MyUtility.alertDialogForAgcId(EmployeeSearchActivity.this, "Error", "Something went wrong. Please try later.");
            }
        });
    }

    @Override
    public void volleyRequestResponse(JSONObject response, String tag) {
        switch (tag) {
            case "GET_PARTICIPANTS" : {
                // Unlike serverCallResponse, this path neither checks nor clears pendingQuery.
                if (!isFinishing()) {
                    handleEmployeeResponse(response.toString());
                }
                break;
            }
        }
    }

    @Override
    public void volleyRequestError(VolleyError volleyError, String tag) {

    }

    /**
     * Expects an object whose "response" array holds entries with a "data" object and an "orgUser"
     * object. Optional fields fall back to empty strings, while a missing required one sends the
     * whole answer to showSearchError.
     */
    private void handleEmployeeResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray array = jsonObject.getJSONArray("response");
            // A fresh list is built, so the list from the previous answer is not changed by this
            // parse.
            empResponse = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObjectResponse = array.getJSONObject(i);
                JSONObject jsonObjectData = jsonObjectResponse.getJSONObject("data");

                String countryCode = "", mobileNo = "";
                try {
                    // Only the first mobileNos entry is used. mobileNo is assigned before
                    // countryCode is read, so an entry without a countryCode still keeps its
                    // number.
                    JSONArray jsonArrayMobileNo = jsonObjectData.getJSONArray("mobileNos");
                    if (jsonArrayMobileNo.length() > 0) {
                        if (jsonArrayMobileNo.length() > 0) {
                            mobileNo = jsonArrayMobileNo.getJSONObject(0).getString("mobileNo");
                            countryCode = jsonArrayMobileNo.getJSONObject(0).getString("countryCode");
                        }
                    }
                }catch (Exception e){}

                String image = "";
                try {
                    // Only the first image string is kept; a missing or empty array leaves image
                    // empty.
                    JSONArray jsonArrayImages = jsonObjectData.getJSONArray("images");
                    if (jsonArrayImages.length() > 0) {
                        if (jsonArrayImages.length() > 0) {
                            image = jsonArrayImages.getString(0);
                        }
                    }
                }catch (Exception e){}

                // firstName, lastName and gender are each optional and default to an empty string
                // on their own.
                String firstName = "";
                try {
                    firstName = jsonObjectData.getString("firstName");
                }catch (Exception e){}

                String lastName = "";
                try {
                    lastName = jsonObjectData.getString("lastName");
                }catch (Exception e){}

                String gender = "";
                try {
                    gender = jsonObjectData.getString("gender");
                }catch (Exception e){}

                // orgUser, its "data" and "_id", and data.userId below have no fallback. A missing
                // one throws JSONException, which ends the whole parse with showSearchError and no
                // list update.
                JSONObject orgUser = array.getJSONObject(i).getJSONObject("orgUser");
                JSONObject orgUserData = orgUser.getJSONObject("data");
                String orgUserId = array.getJSONObject(i).getJSONObject("orgUser").getString("_id");
                String managerId = "", managerName = "", managerMobileNo = "", manaagerEmailId = "", reportingManangerOrgUserId = "", rmnCountryCode = "";
                // Reporting manager fields are read in order; the first missing one leaves the rest empty
                try{
                    JSONObject reportingManager = orgUserData.getJSONObject("reportingManager");
                    managerId = reportingManager.getString("userId");
                    managerName = reportingManager.getString("name");
                    managerMobileNo = reportingManager.getString("mobileNo");
                    reportingManangerOrgUserId = reportingManager.getString("orgUserId");
                    rmnCountryCode = reportingManager.getString("countryCode");
                    manaagerEmailId = reportingManager.getString("emailId");
                }catch (Exception e){}

                EmployeeDetailModel model = new EmployeeDetailModel();
                model.setOrgUserId(orgUserId);
                model.setId(orgUserData.getString("userId"));
                model.setCountryCode(countryCode);
                model.setMobileNo(mobileNo);
                model.setFirstName(firstName);
                model.setLastName(lastName);
                model.setImage(image);
                model.setRmanagerId(managerId);
                model.setRmanagerName(managerName);
                model.setRmCountryCode(rmnCountryCode);
                model.setRmMobileNo(managerMobileNo);
                model.setRmemailId(managerMobileNo);
                model.setRmemailId(manaagerEmailId);
                model.setRmorguserId(reportingManangerOrgUserId);
                model.setGender(gender);
                empResponse.add(model);
            }
            // The views are updated on the UI thread. An empty array leads to the "No Employee
            // Found" text instead of an adapter, and both branches dismiss the progress dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!empResponse.isEmpty()) {
                        progressBarLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        searchEmployeeName.setVisibility(View.GONE);
                        setRecyclerView(empResponse);
                        ProgressDialogUtility.dismiss();
                    } else {
                        ProgressDialogUtility.dismiss();
                        progressBarLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        searchEmployeeName.setVisibility(View.VISIBLE);
                        searchEmployeeName.setText("No Employee Found");
                    }
                }
            });
        } catch (JSONException e) {
            showSearchError();
            e.printStackTrace();
        }
    }
}
