/*
 * Lets the user search for meeting hosts by typing into a toolbar SearchView and shows the matches
 * from the server in a RecyclerView. Keystrokes are debounced through a delayed Handler before
 * makeServerCallToVerifyHost posts the query with a location id through ServerCall. The server
 * answers through serverCallResponse or serverCallError, both keyed by the "GET_HOST_RESPONSE"
 * identity. pendingHostQuery keeps one request in flight and re-sends for the newest text when an
 * answer arrives for text the user has since changed. The CreateMeetingModel read from the
 * launching intent is handed to each adapter built for the results.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Adapter.ConferenceHostDetailAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.CreateMeetingModel;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceSearchHost extends AppCompatActivity implements ServerCall.ServerCallListener {

    private TextView noHostFoundText, searchHostText;
    private RecyclerView recyclerView;
    private ImageView backImage;
    private ProgressBar progressBar;
    /**
     * Current results, replaced by each parsed response; the close button and the empty-text path
     * clear it and then notify the adapter.
     */
    private List<HostDetailModel.HostData> list = new ArrayList<>();
    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * Latest text from the search view, read later by the debounce runnable and by both callbacks
     * to decide whether an answer is stale.
     */
    private String searchedQueryData;
    /**
     * Trimmed query of the request in flight, or null when none is pending; while non-null, new
     * searches are held back.
     */
    private String pendingHostQuery;
    /**
     * Time of the most recent text change, checked by the delayed runnable to drop calls while
     * typing continues.
     */
    private long userLastTime;
    private ConferenceHostDetailAdapter adapter;
    /**
     * Starts empty and is filled from preferences on the first search that finds it empty.
     */
    private String truMeLocationId= "";
    /**
     * Stays null if the intent carries no "MeetingModel" extra; it is passed as-is to the adapter.
     */
    private CreateMeetingModel meetingModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are applied before the layout is set.
        hideHeader();
        setContentView(R.layout.activity_conference_search_host);
        initView();
        getIntentValue();
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if(intent != null){
            meetingModel = (CreateMeetingModel) intent.getSerializableExtra("MeetingModel");
        }
    }

    private void initView() {
        searchHostText = (TextView) findViewById(R.id.tv_search_host);
        noHostFoundText = (TextView) findViewById(R.id.tv_no_host_found);
        recyclerView = (RecyclerView) findViewById(R.id.rv_enter_host);
        backImage = (ImageView) findViewById(R.id.iv_back_enter_host_detail);
        progressBar = (ProgressBar) findViewById(R.id.pb_host_details);
        toolbar = findViewById(R.id.toolbar_enter_host);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is available here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Search Host Here");

        /*search closing from app*/
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConferenceSearchHost.this.finish();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_host_menu, menu);
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.host_search).getActionView();
        searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Search Host Here");
        // Opens the search field straight away so the user can type without tapping the icon
        // first.
        searchView.onActionViewExpanded();

        /*closing searchview from searchview*/
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(list != null && !list.isEmpty()){
                    list.clear();
                }
                searchView.setQuery("", false);
                searchView.setIconifiedByDefault(false);
                searchView.onActionViewExpanded();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // One-character queries are ignored; returning false lets the SearchView carry out
                // its default submit handling.
                if(query.length() > 1){
                    searchedQueryData = query;
                    makeServerCallToVerifyHost();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptied text clears the shown results; no search is sent because the runnable
                // below needs more than one character.
                if(newText.length() == 0){
                    if(list != null && !list.isEmpty()){
                        list.clear();
                    }
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                    // Debounce: each change posts a check 700 ms later, and the check runs only if
                    // more than 450 ms have passed since the latest change. Changes at t=0 and
                    // t=300 give checks at 700 (400 ms since last, skipped) and 1000 (700 ms,
                    // sent). The runnable reads the field when it runs, so it always searches the
                    // newest text.
                    searchedQueryData = newText;
                    userLastTime = System.currentTimeMillis();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (searchedQueryData.length() > 1 && (System.currentTimeMillis() - userLastTime) > 450)
                                makeServerCallToVerifyHost();
                        }
                    }, 700);

                return false;
            }

        });
        return true;
    }

    private void makeServerCallToVerifyHost() {
        // The list is hidden and the spinner shown even when the request is only queued behind one
        // in flight.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Only one search is in flight at a time; a newer query is sent when it answers.
        if(pendingHostQuery != null)
            return;
        // The location id is looked up once, while it is still the empty string.
        if(truMeLocationId != null && truMeLocationId.equalsIgnoreCase(""))
            truMeLocationId = PreferenceUtility.getValues(ConferenceSearchHost.this,"TruMe_Access_Point","LOCATION_ID");
        JSONObject object = new JSONObject();
        // A JSONException is only logged, and the request is still sent with whatever fields were
        // set.
        try {
            object.put("meeting",1);
            object.put("filterData",searchedQueryData.trim());
            object.put("locationId",truMeLocationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Recorded before sending so the callbacks can tell which query this answer belongs to.
        pendingHostQuery = searchedQueryData.trim();
        new ServerCall().makeServerCall(ConferenceSearchHost.this,"GET_HOST_RESPONSE", object,"/api/OrgUsers/getFacilitators");
    }

    @Override
    public void serverCallResponse(String response, String identity) {
        switch (identity) {
            case "GET_HOST_RESPONSE":
                // Clears the in-flight mark first so the re-send below is not blocked by its own
                // guard.
                String sentQuery = pendingHostQuery;
                pendingHostQuery = null;
                // Stale answer: if "jo" was sent but the field now reads "joh", this result is
                // dropped and "joh" is requested. The length test uses the untrimmed text while
                // the comparison uses the trimmed text.
                if(sentQuery != null && !sentQuery.equals(searchedQueryData.trim())){
                    if(searchedQueryData.length() > 1){
                        makeServerCallToVerifyHost();
                    }else{
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                }

                progressBar.setVisibility(View.GONE);
                Gson gson = new Gson();
                try {
                    HostDetailModel hostDetailModel = gson.fromJson(response, HostDetailModel.class);
                    // The list is replaced before the status is checked. With any status other
                    // than 1, the recycler stays hidden from the request step and nothing else is
                    // shown.
                    list = hostDetailModel.getResponse();
                    if(hostDetailModel.getStatus() == 1){
                        if(!list.isEmpty()){
                            searchHostText.setVisibility(View.GONE);
                            noHostFoundText.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            setRecyclerView(list);
                        }else{
                            searchHostText.setVisibility(View.GONE);
                            noHostFoundText.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    searchHostText.setVisibility(View.GONE);
                    noHostFoundText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void setRecyclerView(List<HostDetailModel.HostData> list) {
        // A new layout manager and adapter are built for every result set rather than updating the
        // old adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(ConferenceSearchHost.this));
        recyclerView.setHasFixedSize(true);
        adapter = new ConferenceHostDetailAdapter(ConferenceSearchHost.this, list, true,
                meetingModel);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void serverCallError(VolleyError error, String identity) {
        switch (identity) {
            case "GET_HOST_RESPONSE":
                String sentQuery = pendingHostQuery;
                pendingHostQuery = null;
                // Mirrors the success path: a changed query long enough to search is re-sent
                // instead of reporting the error. A changed query that is too short falls through
                // to the error dialog.
                if(sentQuery != null && !sentQuery.equals(searchedQueryData.trim())
                        && searchedQueryData.length() > 1){
                    makeServerCallToVerifyHost();
                    break;
                }
                progressBar.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // A 401 response only hides the spinner and shows no dialog.
                    if(response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Skips the dialog once the activity is finishing, since there would be no
                        // live window to show it in.
                        if(!this.isFinishing()){
                            MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
                        }
                    }
                } else {
                    if(!this.isFinishing()){
                        MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes clicks on the search item so they are not passed to the default handling.
        if (item.getItemId() == R.id.host_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* hide header bar*/
    private void hideHeader() {
        // Fullscreen hides the status bar, and the second flag keeps the screen on while this
        // activity is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
