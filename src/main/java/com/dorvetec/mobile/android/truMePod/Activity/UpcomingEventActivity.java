/*
 * Shows upcoming events for the stored access point and sub-location, and closes itself when the
 * user stops answering a periodic prompt. onCreate sends one request through ServerCall. The
 * result returns in serverCallResponse or serverCallError, which build UpcomingEventModel rows for
 * the RecyclerView, show the empty-state text, or show an error dialog. Separately, one Handler
 * drives a repeating "continue?" dialog whose unanswered timeout finishes the activity. The
 * prompt, its timeout and the next cycle share that handler's queue, so onPause and onResume clear
 * them all at once.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Adapter.UpcomingEventAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.UpcomingEventModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingEventActivity extends AppCompatActivity implements ServerCall.ServerCallListener {
    private RecyclerView recyclerView;
    private Toolbar appbar;
    private TextView noUpcomingEvent;

    /**
     * alertDialog is the current continue prompt and errorDialog the current error alert. Each is
     * dismissed before its replacement is built, so at most one of each is showing.
     */
    private AlertDialog alertDialog;
    private Handler handler = new Handler();
    /**
     * Holds the prompt task so that it can post itself again for the next cycle.
     */
    private Runnable runnable;
    /**
     * Set true when a prompt appears and false only by that prompt's Yes button. The 5-second
     * check finishes the activity while it is still true.
     */
    private boolean cancelDialog = true;
    private AlertDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so the window setup comes
        // first.
        removeTitleBar();
        setContentView(R.layout.activity_upcoming_event);
        initView();
        setAppBar();
        // Shows a progress dialog that stays up until one of the server callbacks dismisses it.
        makeServerCallToGetUpcomingEvent();
        // The prompt cycle is started here. onPause removes it, and onResume reposts it.
        closeActivityIn60Sec();
    }

    private void initView() {
        appbar = findViewById(R.id.viewprofile_appbar);
        recyclerView = findViewById(R.id.rv_upcoming_event);
        noUpcomingEvent = findViewById(R.id.tv_no_upcoming_event);
    }

    private void setAppBar() {
        appbar.setTitle("");
        setSupportActionBar(appbar);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
        // Tints the back arrow with colorMain; the toolbar title is set to empty text before the
        // toolbar becomes the action bar.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.colorMain), PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void makeServerCallToGetUpcomingEvent() {
        ProgressDialogUtility.show(this, "Please Wait..");
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body carries accessPt as an integer parsed from the stored ACCESS_POINT
            // value, and subLocId as the stored string.
            jsonObject.put("accessPt", Integer.parseInt(PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT")));
            jsonObject.put("subLocId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "ConferenceSubLocId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        // Results come back to this activity through ServerCallListener. The callbacks do not
        // check the tag, since this is the only request made here.
        serverCall.makeServerCall(this, "UPCOMING_EVENT", jsonObject, "/api/AppEvents/upcomingEvents");
    }


    private void setRecyclerView(List<UpcomingEventModel> upcomingEventModelList) {
        // Each call builds a fresh layout manager and adapter around the parsed list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        UpcomingEventAdapter upcomingEventAdapter = new UpcomingEventAdapter(this, upcomingEventModelList);
        recyclerView.setAdapter(upcomingEventAdapter);
    }


    // Every 20 seconds asks whether to continue; closes the screen if not answered within 5 seconds.
    private void closeActivityIn60Sec() {
        handler.postDelayed(runnable = new

                Runnable() {
                    @Override
                    public void run() {
                        Log.d("HandlerInVerifyOTP", "Yes");

                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // Reset for every prompt, so each prompt needs its own Yes.
                        cancelDialog = true;
                        alertDialog = new AlertDialog.Builder(UpcomingEventActivity.this)
                                .setCancelable(false)
                                .setMessage(R.string.do_you_want_to_continue)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        cancelDialog = false;
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).show();

                        // For a prompt shown at time t, this check runs at t+5 s and the next
                        // prompt at t+20 s. A Yes tapped before t+5 s sets cancelDialog false, so
                        // the check only dismisses.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }

                                if (cancelDialog) {
                                    finish();
                                }

                            }
                        }, 5000);
                        handler.postDelayed(runnable, 20000);
                    }
                }, 20000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Removes the pending prompt, its timeout and the next cycle, so no dialog appears and
            // finish does not run while paused.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first matters because onCreate has already posted a cycle. Without it, the
        // first resume would leave two prompt cycles running side by side.
        handler.removeCallbacksAndMessages(null);
        closeActivityIn60Sec();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        // A response that arrives after the activity has started finishing, for instance after a
        // prompt timed out, is ignored.
        if (!isFinishing()) {
            ProgressDialogUtility.dismiss();
            handleUpcomingEventResponse(response);
        }
    }

    @Override
    public void serverCallError(VolleyError e, String tag) {
        if (!isFinishing()) {
            handleUpcomingEventError(e);
        }
    }

    private void handleUpcomingEventResponse(String response) {
        List<UpcomingEventModel> upcomingEventModelList = new ArrayList<>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            // Expects {"response": [...]}, where each entry has a host object with image, name,
            // eventDate and eventEndDate. A missing key there aborts the whole list and shows the
            // error alert instead.
            JSONArray jsonArray = jsonObject.getJSONArray("response");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                JSONObject hostObject = object.getJSONObject("host");

                int participants = 0;
                // The member count is optional. If AppEvent, data or participants is missing, the
                // exception is logged and the count keeps whatever was tallied so far, 0 if
                // nothing was read. Roles are compared ignoring case, so roles Host, member and
                // Member give 2.
                try {
                    JSONObject AppEventObject = object.getJSONObject("AppEvent");
                    JSONObject dataObject = AppEventObject.getJSONObject("data");
                    JSONArray participantsArray = dataObject.getJSONArray("participants");

                    for (int j = 0; j < participantsArray.length(); j++) {
                        JSONObject participantObject = participantsArray.getJSONObject(j);
                        String role = participantObject.getString("role");
                        if (role.equalsIgnoreCase("Member")) {
                            participants = participants + 1;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                UpcomingEventModel model = new UpcomingEventModel();
                model.setImage(hostObject.getString("image"));
                model.setName(hostObject.getString("name"));
                model.setEventDate(hostObject.getString("eventDate"));
                model.setEventEndDate(hostObject.getString("eventEndDate"));
                model.setNoOfParticipants(participants);


                upcomingEventModelList.add(model);
            }

            // An empty response array hides the list and shows the no-upcoming-event text.
            if (!upcomingEventModelList.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                setRecyclerView(upcomingEventModelList);
                noUpcomingEvent.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                noUpcomingEvent.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showAlert("Something went wrong. Please try again later.");
        }
    }

    private void handleUpcomingEventError(VolleyError e) {
        ProgressDialogUtility.dismiss();
        NetworkResponse response = e.networkResponse;
        // A 401 that has a response body shows nothing. Any other status, or an error with no
        // response or no body, shows the generic alert.
        if (null != response && null != response.data) {
            switch (response.statusCode) {
                case 401:

                    break;

                default:
                    if (!isFinishing())
                        showAlert("Something went wrong. Please try again later.");
                    break;
            }
        } else {
            if (!isFinishing())
                showAlert("Something went wrong. Please try again later.");
        }
    }

    private void showAlert(String text) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        // Non-cancelable, so it closes only through OK. OK just dismisses the dialog and leaves
        // the screen open.
        errorDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }


}
