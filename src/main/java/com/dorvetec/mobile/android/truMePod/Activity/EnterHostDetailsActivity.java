/*
 * A full-screen kiosk screen where a visitor searches for a host by name and sees matches fetched
 * from the server. Typing is debounced before a search request is sent. Only one request is in
 * flight at a time: pendingHostQuery records what was sent, and a reply for outdated text is
 * dropped and the current text is sent instead. Results are parsed with Gson and shown through
 * HostDetailAdapter, or a no-host message is shown. A repeating 60-second inactivity prompt,
 * driven by the shared handler, sends the visitor back to EnterMobileActivity if they answer No or
 * do not answer within 10 seconds.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.Adapter.HostDetailAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterHostDetailsActivity extends AppCompatActivity implements ServerCall.ServerCallListener {

    private TextView searchHostText, noHostFoundText;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private HostDetailAdapter adapter;
    private SearchView searchView;
    /**
     * Latest text typed or submitted, read when a debounce check fires and when a reply arrives,
     * to decide whether that reply is still current.
     */
    private String searchedQueryData;
    /**
     * Trimmed query of the request in flight, or null when none is pending; while it is non-null,
     * new searches only show the spinner.
     */
    private String pendingHostQuery;
    private ProgressBar progressBar;
    /**
     * Replaced by each successful response; setRecyclerView hands this same list object to the
     * adapter, so clearing it and calling notifyDataSetChanged empties the shown rows.
     */
    private List<HostDetailModel.HostData> list = new ArrayList<>();
    /**
     * Time of the most recent keystroke, used by the debounce check in onQueryTextChange.
     */
    private long userLastTime;
    /**
     * Both come from intent extras: isOfficeLoc is passed to the adapter, and hideBack makes the
     * back image reopen EnterMobileActivity instead of only finishing.
     */
    boolean isOfficeLoc, hideBack;
    private ImageView backImage;
    /**
     * An empty value makes makeServerCallToVerifyHost load the location id from preferences.
     */
    private String truMeLocationId  = "";

    /**
     * Carries only the inactivity timer and its 10-second follow-up, so onPause can clear all of
     * them at once.
     */
    private Handler handler = new Handler();
    private AlertDialog alertDialog;
    /**
     * Stays true from when each prompt is shown until the user taps Yes; the 10-second check reads
     * it to decide whether to leave the screen.
     */
    private boolean cancelDialog = true;
    /**
     * Kept in a field so the timer can post itself again every 60 seconds.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_enter_host_details);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        getIntentValue();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which removes every callback on handler, so each resume starts a
        // single fresh timer and pause/resume cycles never stack timers.
        closeActivityIn60Sec();
    }

    private void initView()
    {
        searchHostText = findViewById(R.id.tv_search_host);
        noHostFoundText = findViewById(R.id.tv_no_host_found);
        recyclerView = findViewById(R.id.rv_enter_host);
        backImage = findViewById(R.id.iv_back_enter_host_detail);
        progressBar = findViewById(R.id.pb_host_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar_enter_host);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Search Host Here");

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With hideBack set, the screen reopens EnterMobileActivity rather than returning
                // to whatever was behind it.
                if (hideBack)
                {
                    Intent intent = new Intent(EnterHostDetailsActivity.this, EnterMobileActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    finish();
                }
            }
        });
    }

    private void getIntentValue()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            try {
                isOfficeLoc = intent.getBooleanExtra("OfficeLoc", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                hideBack = intent.getBooleanExtra("HideBack", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A missing extra becomes "", so the preference fallback in
                // makeServerCallToVerifyHost applies.
                truMeLocationId = intent.getStringExtra("truMeLocationId") != null
                        ? intent.getStringExtra("truMeLocationId") : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_host_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.host_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setIconifiedByDefault(false);
        // Keeps the search field expanded and editable without the user first tapping an icon.
        searchView.onActionViewExpanded();

        // Replaces the close button's default behaviour: it clears results and text but leaves the
        // field expanded.
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list != null && !list.isEmpty())
                    list.clear();
                searchView.setQuery("", false);
                searchView.setIconifiedByDefault(false);
                searchView.onActionViewExpanded();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submits only queries of two or more characters; returning false keeps
                // SearchView's default submit handling.
                if (query.length() > 1) {
                    searchedQueryData = query;
                    makeServerCallToVerifyHost();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text also clears the shown results immediately, without waiting for
                // the debounce.
                if (newText.length() == 0)
                {
                    if (list != null && !list.isEmpty())
                        list.clear();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                searchedQueryData = newText;
                userLastTime = System.currentTimeMillis();
                // Search only once the user has stopped typing for a moment
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the check runs, so it searches the current text,
                        // not the text that queued the check.
                        if (searchedQueryData.length() > 1) {
                            if((System.currentTimeMillis() - userLastTime) > 450) {
                                makeServerCallToVerifyHost();
                            }
                        }

                    }
                }, 500);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.host_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void makeServerCallToVerifyHost()
    {
        // Hides the list and shows the spinner even when the call below returns early because a
        // request is pending.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Only one search is in flight at a time; a newer query is sent when it answers.
        if(pendingHostQuery != null)
            return;
        // Falls back to the stored access-point location id when no id came with the intent.
        if (truMeLocationId != null && truMeLocationId.equalsIgnoreCase(""))
            truMeLocationId = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID");
        JSONObject postJsonObject = new JSONObject();
        try {
            postJsonObject.put("meeting", 1);
            postJsonObject.put("filterData", searchedQueryData.trim());
            postJsonObject.put("locationId", truMeLocationId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set just before sending; both reply handlers compare it with the current text to spot
        // stale replies.
        pendingHostQuery = searchedQueryData.trim();
        new ServerCall().makeServerCall(this,  "GET_HOST_RESPONSE", postJsonObject,
                "/api/OrgUsers/getFacilitators");
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        switch (tag)
        {
            case "GET_HOST_RESPONSE":
                // If the text changed while the request was out, the reply is dropped. Example:
                // "jo" was sent and the field now reads "john", so a request for "john" is sent.
                // If the field is now shorter than two characters, only the spinner is hidden.
                String sentQuery = pendingHostQuery;
                pendingHostQuery = null;
                if(sentQuery != null && !sentQuery.equals(searchedQueryData.trim())){
                    if(searchedQueryData.length() > 1){
                        makeServerCallToVerifyHost();
                    }else{
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                }
                // A status other than 1 changes nothing else, so the list stays hidden. Any
                // exception while parsing or reading the list shows the no-host message.
                progressBar.setVisibility(View.GONE);
                Gson gson = new Gson();
                try {
                    HostDetailModel hostDetailModel = gson.fromJson(response, HostDetailModel.class);
                    list = hostDetailModel.getResponse();
                    if (hostDetailModel.getStatus() == 1)
                    {
                        if (!list.isEmpty())
                        {
                            searchHostText.setVisibility(View.GONE);
                            noHostFoundText.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            setRecyclerView(list);
                        }
                        else
                        {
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

    @Override
    public void serverCallError(VolleyError error, String tag) {
        switch (tag)
        {
            case "GET_HOST_RESPONSE":
                String sentQuery = pendingHostQuery;
                pendingHostQuery = null;
                // Same stale-reply check as the success path, except that when the current text is
                // too short it falls through and shows the error dialog.
                if(sentQuery != null && !sentQuery.equals(searchedQueryData.trim())
                        && searchedQueryData.length() > 1){
                    makeServerCallToVerifyHost();
                    break;
                }
                progressBar.setVisibility(View.GONE);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null)
                {
                    // A 401 only hides the spinner, with no dialog; other HTTP codes show the code
                    // in the title.
                    if (response.statusCode != 401)
                    {
                        // Skips the dialog when the activity is already closing.
                        if(!isFinishing())
                        {
                            MyUtility.alertDialogForAgcId(EnterHostDetailsActivity.this,
                                    "Error " + response.statusCode, "Server is not responding");
                        }

                    }
                }
                else
                {
                    if(!isFinishing())
                    {
                        MyUtility.alertDialogForAgcId(EnterHostDetailsActivity.this,
                                "Error", "Server is not responding");
                    }

                }
                break;
        }
    }

    /**
     * Builds a new adapter for each result set, wrapping the list just received.
     */
    private void setRecyclerView(List<HostDetailModel.HostData> list)
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter = new HostDetailAdapter(this, list, isOfficeLoc);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    // Every 60 seconds ask whether to continue; without an answer within 10 seconds go back to the start screen
    private void closeActivityIn60Sec()
    {
        // After 60 seconds it dismisses any earlier prompt and shows a non-cancelable Yes/No
        // prompt. It then checks again 10 seconds later and posts itself for the next minute.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                if(null != alertDialog && alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EnterHostDetailsActivity.this)
                        .setCancelable(false)
                        .setMessage( R.string.do_you_want_to_continue )
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(EnterHostDetailsActivity.this, EnterMobileActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();

                // Ten seconds after the prompt, it is dismissed; unless Yes was tapped,
                // cancelDialog is still true and the screen returns to EnterMobileActivity with
                // the keyboard hidden.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != alertDialog && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (cancelDialog) {
                            Intent intent = new Intent(EnterHostDetailsActivity.this, EnterMobileActivity.class);
                            startActivity(intent);
                            MyUtility.hideKeyboard(EnterHostDetailsActivity.this);
                            finish();
                        }
                    }
                }, 10000);

                // Re-posted immediately after the prompt is shown, so prompts keep coming every 60
                // seconds while the screen stays resumed.
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);
    }

    /**
     * Left empty so the system back button does nothing; the back image is the only way out.
     */
    @Override
    public void onBackPressed() {

    }
}
