/*
 * Lets the user search for a guest by typing a query, shows the matching users in a list, and adds
 * a picked user to the shared participant list kept in MyUtility. Each keystroke schedules a
 * delayed check, and a search runs only after typing pauses. Only one search request is out at a
 * time: pendingHostQuery holds its trimmed text until the reply comes back, and a reply for an
 * outdated query is dropped and the current query is sent instead. If nothing matches, a button
 * sends the raw query to the user details screen as a mobile number, email or name. Replies for
 * user lookup and OTP generation are also routed here, by the method-name string given to
 * ServerCall, and move on to the capture or verification screens.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Adapter.ConferenceHostDetailAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.CreateMeetingModel;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;
import com.rilixtech.CountryCodePicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerCall reports back through serverCallResponse or serverCallError, passing the same
 * method-name string given to makeServerCall, so that string picks the handler.
 */
public class ConferenceSearchGuest extends AppCompatActivity implements ServerCall.ServerCallListener {

    private CountryCodePicker countryCodePicker;
    private SearchView searchView;
    /**
     * Time of the latest keystroke, which the delayed search check compares against to tell
     * whether typing has paused.
     */
    private long userLastTime;
    /**
     * Latest untrimmed query text. It stays null until the first text change or submit, and it is
     * read again when replies arrive, not captured when the request is sent.
     */
    private String searchedQueryData;
    /**
     * Trimmed text of the search in flight. Null means no search is in flight, and any non-null
     * value blocks new searches.
     */
    private String pendingHostQuery;
    /**
     * Empty means not loaded yet. The first search fills it from preferences.
     */
    private String truMeLocationId = "";
    private TextView searchHostText;
    private TextView noHostFoundText;
    private RecyclerView recyclerView;
    private ConferenceHostDetailAdapter adapter;
    /**
     * Current search results. It is replaced wholesale on each successful reply, and
     * getAdapterPosition indexes into it, so it must match what the adapter shows.
     */
    private List<HostDetailModel.HostData> list = new ArrayList<>();
    /**
     * Replaced by MyUtility's shared list whenever that list is set, so additions go to the shared
     * list.
     */
    private List<HostDetailModel.HostData> addedParticipantList = new ArrayList<>();
    private ImageView backImage;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private CreateMeetingModel meetingModel;
    private Button searchGuestButton;
    private boolean isPreInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before the layout is inflated.
        hideHeader();
        setContentView(R.layout.activity_conference_search_guest);
        initView();
        getIntentValue();
        // Must run after initView, because it uses countryCodePicker.
        setDefaultCountryCode();
    }

    private void initView() {
        searchHostText = findViewById(R.id.tv_search_host);
        noHostFoundText = findViewById(R.id.tv_no_host_found);
        recyclerView = findViewById(R.id.rv_enter_host);
        backImage = findViewById(R.id.iv_back_enter_host_detail);
        progressBar = findViewById(R.id.pb_host_details);
        toolbar = findViewById(R.id.toolbar_enter_host);
        searchGuestButton = findViewById(R.id.btn_search_con);
        countryCodePicker = findViewById(R.id.ccp_search_guest);
        setSupportActionBar(toolbar);
        // Up navigation is off. The back image below finishes the screen, since onBackPressed is
        // swallowed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Search Guest Here");

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setDefaultCountryCode() {
        // A saved ISO code is applied only when the key exists and is non-empty. Otherwise the
        // picker keeps its own default.
        if (PreferenceUtility.containkey(this, "DefaultIsoCode", "My_Shared_Preference")) {
            String country = PreferenceUtility.getValues(this, "My_Shared_Preference", "DefaultIsoCode");
            if (country != null && !country.equals("")) {
                countryCodePicker.setDefaultCountryUsingNameCode(country);
                // Switches the current selection to the default just set.
                countryCodePicker.resetToDefaultCountry();
            }
        }
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            // May be null if the caller sent no MeetingModel extra. It is passed to the adapter as
            // is.
            meetingModel = (CreateMeetingModel) getIntent().getSerializableExtra("MeetingModel");
            isPreInvite = intent.getBooleanExtra("IsPreInvite", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_host_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.host_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Search Guest Here");
        // Opens the search field right away instead of showing a collapsed icon.
        searchView.onActionViewExpanded();

        // The close button clears the results and the query but keeps the field expanded. The list
        // is cleared in place and then the adapter is notified so it redraws.
        View searchCloseBtn = searchView.findViewById(R.id.search_close_btn);
        searchCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((list != null) && (!list.isEmpty())) {
                    list.clear();
                }
                searchView.setQuery("", false);
                searchView.setIconifiedByDefault(false);
                searchView.onActionViewExpanded();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // One-character queries are not sent. Returning false lets SearchView carry out
                // its own submit handling as well.
                if (s.length() > 1) {
                    searchedQueryData = s;
                    makeServerCallToVerifyHost();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text empties the results at once, without waiting for a search.
                if(s.length() == 0){
                    if ((list != null) && (!list.isEmpty())) {
                        list.clear();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                searchedQueryData = s;
                // Debounce: each change posts a check 900 ms later that searches only if more than
                // 550 ms have passed since the last keystroke. For example, with keystrokes at 0
                // and 500 ms, the first check at 900 sees 400 ms and skips, and the second check
                // at 1400 sees 900 ms and searches.
                userLastTime = System.currentTimeMillis();
                // Search only once the user has stopped typing for a moment
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // This reads the field at run time, so it checks the latest query
                                // rather than the text typed when it was posted.
                                if (searchedQueryData.length() > 1 && ((System.currentTimeMillis() - userLastTime) > 550)) {
                                    makeServerCallToVerifyHost();
                                }
                            }
                        },
                        900);
                return false;
            }
        });
        return true;
    }

    private void makeServerCallToVerifyHost() {
        // The list is hidden and the spinner shown even when the call returns early, so a query
        // waiting behind an in-flight one still shows as loading.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Only one search is in flight at a time; a newer query is sent when it answers.
        if(pendingHostQuery != null)
            return;
        // Loaded lazily. A null from preferences is stored as is, and after that this check no
        // longer matches.
        if (truMeLocationId != null && truMeLocationId.equalsIgnoreCase("")) {
            truMeLocationId = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // The trimmed query is sent and also recorded below, so the reply handler compares
            // trimmed forms.
            jsonObject.put("filterData", searchedQueryData.trim());
            jsonObject.put("locationId", truMeLocationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pendingHostQuery = searchedQueryData.trim();
        ServerCall serverCall = new ServerCall();
        // GET_HOST_RESPONSE routes the reply to the matching case in serverCallResponse and
        // serverCallError.
        serverCall.makeServerCall(this, "GET_HOST_RESPONSE", jsonObject, "/api/AppUsers/fetch1");
    }

    @Override
    public void serverCallResponse(String response, String methodName) {
        // Replies that arrive while the activity is closing are ignored.
        if (isFinishing())
            return;
        switch (methodName) {

            case "GENERATE_OTP":
                handleGenerateOTPResponse(response);
                break;

            case "GET_USER":
                handleGetUserResponse(response);
                break;

            case "GET_HOST_RESPONSE":
                // The in-flight marker is released first, so the resend below is not blocked by
                // its own lock.
                String sentQuery = pendingHostQuery;
                pendingHostQuery = null;
                // The reply is stale if the trimmed current text differs from what was sent. For
                // example, if "ab" was sent and the user typed "abc" meanwhile (its debounced call
                // was blocked), the "ab" reply is dropped and "abc" is sent. "ab " against "ab"
                // counts as equal, so that reply is kept.
                if(sentQuery != null && !sentQuery.equals(searchedQueryData.trim())){
                    // Uses the untrimmed length, the same test as the debounce and submit paths.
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
                    // The server reply is reshaped into flat objects whose keys match
                    // HostDetailModel.HostData, so Gson can map them.
                    JSONArray jsonArray2 = new JSONArray();
                    JSONObject jsonObject1 = new JSONObject(response);
                    // A missing status or response array throws and lands in the catch below,
                    // which shows the no-result state.
                    int status = jsonObject1.getInt("status");
                    JSONArray jsonArray = jsonObject1.getJSONArray("response");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        String value = jsonArray
                                .getJSONObject(j)
                                .getString("id");
                        JSONObject object = jsonArray.getJSONObject(j).getJSONObject("data");

                        String firstName = "";
                        String lastName = null;
                        String name = "";
                        try {
                            // If lastName is missing, getString throws and the catch falls back to
                            // firstName alone. If firstName is missing too, the fallback throws
                            // and aborts the whole parse.
                            firstName = object.getString("firstName");
                            lastName = object.getString("lastName");
                            if (lastName != null)
                                name = firstName + " " + lastName;
                            else
                                name = firstName;
                        } catch (Exception e) {
                            name = object.getString("firstName");
                            e.printStackTrace();
                        }

                        JSONObject object1 = null;
                        String mobileNo = "";
                        try {
                            // Only the first mobile entry is used. If there is none, mobileNo
                            // stays empty and object1 stays null, so countryCode also stays empty.
                            object1 = (JSONObject) object.getJSONArray("mobileNos").get(0);
                            mobileNo = object1.getString("mobileNo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String countryCode = "";
                        try {
                            if (object1 != null)
                                countryCode = object1.getString("countryCode");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String image = "";
                        try {
                            // Only the first image is kept, or an empty string if there are none.
                            image = ((String) object.getJSONArray("images").get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        JSONObject object2 = new JSONObject();
                        object2.put("countryCode", countryCode);
                        object2.put("name", name);
                        // The same server id fills both userId and orgUserId.
                        object2.put("userId", value);
                        object2.put("images", image);
                        object2.put("mobileNo", mobileNo);
                        object2.put("orgUserId", value);
                        jsonArray2.put(object2);
                    }

                    // The envelope is rebuilt with the original status so the model parse sees the
                    // same shape the server used.
                    jsonObject1 = new JSONObject();

                    jsonObject1.put("status", status);
                    jsonObject1.put("response", jsonArray2);
                    HostDetailModel hostDetailModel = gson.fromJson(jsonObject1.toString(), HostDetailModel.class);
                    list = hostDetailModel.getResponse();
                    status = hostDetailModel.getStatus();

                    // Status 1 with results shows the list and hides the manual-search button.
                    // Status 1 with no results shows the not-found text and the button. Any other
                    // status only hides the list and leaves the other views as they were.
                    if (status == 1) {
                        if (!list.isEmpty()) {
                            searchHostText.setVisibility(View.GONE);
                            noHostFoundText.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            searchGuestButton.setVisibility(View.GONE);

                            setRecyclerView(list);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            searchHostText.setVisibility(View.GONE);
                            noHostFoundText.setVisibility(View.VISIBLE);
                            searchGuestButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recyclerView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    searchHostText.setVisibility(View.GONE);
                    noHostFoundText.setVisibility(View.VISIBLE);
                    searchGuestButton.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Status 1 saves the found user and moves on to image capture or the details screen. Status 0
     * starts image capture for a new user. Statuses 2 and 3 show an error, and any other status
     * only dismisses the progress dialog.
     */
    private void handleGetUserResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            GetUserModel userModel;
            switch (status) {
                case 1:
                    try {
                        Gson gson = new Gson();
                        userModel = gson.fromJson(jsonObject.toString(), GetUserModel.class);
                        String userImage = "", firstName = "", lastName = "";
                        try {
                            userImage = userModel.getResponse().getData().getImages().get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Id, first name and version are read without their own guards. A failure
                        // here is logged by the outer catch and the screen stays open.
                        String userId = userModel.getResponse().getId();
                        firstName = userModel.getResponse().getData().getFirstName();
                        String userName = firstName;
                        try {
                            lastName = userModel.getResponse().getData().getLastName();
                            if (lastName == null) {
                                lastName = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With an empty last name, the result ends in a space. For example, "Ann"
                        // becomes "Ann ".
                        userName = userName + " " + lastName;

                        int versionNo = userModel.getResponse().getHeader().getVersionNo();
                        String compayName = "";
                        try {
                            compayName = userModel.getResponse().getData().getCompanyName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String emailID = "";
                        try {
                            emailID = userModel.getResponse().getData().getEmailIds().get(0).getEmailId();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        List<GetUserModel> getUserModelList = new ArrayList<>();
                        getUserModelList.add(userModel);
                        // The user is stored as a one-element JSON list.
                        PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList), "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(this, "mobileNo", searchedQueryData, "CREATE_USER_INFO");
                        PreferenceUtility.setPrefValue(this, "countryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");

                        // The checks run in order: no image first, then an empty first name, then
                        // full details.
                        if (userImage.equals("")) {
                            Intent intent = new Intent(this, ConferenceCaptureImage.class).putExtra("UpdateUser", true);
                            startActivity(intent);
                            // setUpdateUserValues finishes this activity, so it is called after
                            // the next screen has been started.
                            setUpdateUserValues(versionNo, userId, userName, compayName, true, emailID);
                        } else if (firstName.equals("")) {
                            Intent intent = new Intent(this, ConferenceUserDetailsActivity.class)
                                    .putExtra("ImageAvailable", true)
                                    .putExtra("UpdateUser", true);
                            startActivity(intent);
                            MyUtility.setUserImageBase64(userImage);
                            // The name is stored empty in this branch, while the image is kept in
                            // MyUtility.
                            setUpdateUserValues(versionNo, userId, "", compayName, true, emailID);
                        } else {
                            Intent intent = new Intent(this, ConferenceUserDetailsActivity.class)
                                    .putExtra("ImageAvailable", true)
                                    .putExtra("UpdateUser", true);
                            startActivity(intent);
                            MyUtility.setUserImageBase64(userImage);
                            setUpdateUserValues(versionNo, userId, userName, compayName, true, emailID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    Intent intent = new Intent(this, ConferenceCaptureImage.class).putExtra("UpdateUser", false);
                    startActivity(intent);
                    // Fields are stored as blank placeholders with the version 0 and the update
                    // flag false.
                    setUpdateUserValues(0, "", "", "", false, "");
                    break;
                case 2:
                case 3:
                    MyUtility.alertDialogForAgcId(this, "Error", "Error from server. Please try later.");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the user fields to the CREATE_USER_INFO preferences, clears the cached names and then
     * finishes. Callers must start their next screen before calling it.
     */
    private void setUpdateUserValues(int versionNo, String userId, String userName,
                                     String companyName, boolean updateUser, String emailID) {
        // Set all credentials to shared preference before complete
        PreferenceUtility.setPrefValue(this, "mobileNo", searchedQueryData, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "countryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "VersionNo", String.valueOf(versionNo), "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "userId", userId, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "EmailId", emailID, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "UserName", userName, "CREATE_USER_INFO");
        PreferenceUtility.setPrefValue(this, "CompanyName", companyName, "CREATE_USER_INFO");
        PreferenceUtility.setBooleanValue(this, "UpdateUser", updateUser, "CREATE_USER_INFO");
        // Removes the first and last names cached in the TruMe_Access_Point preferences.
        PreferenceUtility.removeKey(this, "UserFirstName", "TruMe_Access_Point");
        PreferenceUtility.removeKey(this, "UserLastName", "TruMe_Access_Point");
        finish();
    }

    /**
     * Status 1 opens OTP verification with the request id. Status 0 shows the server's error text.
     * Other statuses only dismiss the progress dialog.
     */
    private void handleGenerateOTPResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            switch (status) {
                case 1:
                    String requestID = jsonObject.getJSONObject("response").getString("requestId");
                    Intent intent = new Intent(this, ConferenceUserVerifyOTP.class)
                            .putExtra("requestId", requestID)
                            .putExtra("mobileNo", countryCodePicker.getSelectedCountryCode() + searchedQueryData)
                            .putExtra("mobNoOnly", searchedQueryData)
                            .putExtra("countryCode", countryCodePicker.getSelectedCountryCode());
                    startActivity(intent);
                    PreferenceUtility.setPrefValue(this, "MemberCountryCode", countryCodePicker.getSelectedCountryCode(), "CREATE_USER_INFO");
                    finish();
                    break;
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new layout manager and adapter are built on each result set. The adapter gets this
     * activity and the meeting model.
     */
    private void setRecyclerView(List<HostDetailModel.HostData> modelList) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter = new ConferenceHostDetailAdapter(this, modelList, false, meetingModel);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void serverCallError(VolleyError error, String methodName) {
        switch (methodName) {
            // OTP errors take the same path as user-lookup errors.
            case "GENERATE_OTP":
            case "GET_USER":
                handleGetUserError(error);
                break;
            case "GET_HOST_RESPONSE":
                String sentQuery = pendingHostQuery;
                pendingHostQuery = null;
                // On a stale error the current query is resent, but only when it is longer than
                // one character. Otherwise, unlike the success path, an error dialog is shown.
                if(sentQuery != null && !sentQuery.equals(searchedQueryData.trim())
                        && searchedQueryData.length() > 1){
                    makeServerCallToVerifyHost();
                    break;
                }
                progressBar.setVisibility(View.GONE);
                handleGetUserError(error);
                break;
        }
    }

    private void handleGetUserError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        // If the server replied, its status code goes in the dialog title, for example "Error
        // 500". With no reply, a generic message is shown.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
            }
            // No dialog is shown while the activity is closing.
            if (isFinishing())
                return;

            MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
        } else {
            if (isFinishing())
                return;

            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clicks on the search item are consumed here so the default handling does not act on
        // them.
        if (item.getItemId() == R.id.host_search)
            return true;
        return super.onOptionsItemSelected(item);
    }

    private void hideHeader() {
        // Fullscreen without a status bar, and the screen stays on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * pos indexes the current results, which must be the list the adapter shows. The guest is
     * marked with consent level 1, appended to the shared list (reusing it when set), and the
     * screen closes. Nothing here checks whether the guest is already in the list.
     */
    public void getAdapterPosition(int pos, CreateMeetingModel model) {
        HostDetailModel.HostData hostData = list.get(pos);
        hostData.setConsentLevel(1);
        if (MyUtility.getHostDataList() != null) addedParticipantList = MyUtility.getHostDataList();
        addedParticipantList.add(hostData);
        MyUtility.setHostDataList(addedParticipantList);
        finish();
    }

    /**
     * Sorts the raw query to open the details screen. Digits only means a mobile number, checked
     * against the picker's country. A valid email address means email. Anything else counts as a
     * name. For example, "+15550100" is not digits only, so it goes on to the email test and then
     * to the name path.
     */
    public void onClickSearchGuest(View view) {
        if (MyUtility.checkConnection(this)) {
            if (TextUtils.isEmpty(searchedQueryData)) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please enter mobile number or email.");
            } else {
                if (TextUtils.isDigitsOnly(searchedQueryData)) {
                    if (validationToGetUser()) {
                        startActivity(new Intent(this, ConferenceUserDetailsActivity.class)
                                .putExtra("IsMobile", true)
                                .putExtra("Data", searchedQueryData)
                                .putExtra("CountryCode", countryCodePicker.getSelectedCountryNameCode()));
                        finish();
                    }
                } else if (MyUtility.isEmailValid(searchedQueryData)) {
                    startActivity(new Intent(this, ConferenceUserDetailsActivity.class)
                            .putExtra("IsEmail", true)
                            .putExtra("Data", searchedQueryData));
                    finish();
                } else {
                    startActivity(new Intent(this, ConferenceUserDetailsActivity.class)
                            .putExtra("IsName", true)
                            .putExtra("Data", searchedQueryData));
                    finish();
                }
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
        }
    }

    /**
     * Looks up a user by the full number. The reply comes back under GET_USER, and the progress
     * dialog shown here is dismissed by the response or error handler.
     */
    private void makeServerCallToGetUser() {
        MyUtility.hideKeyboard(this);
        ProgressDialogUtility.show(this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + searchedQueryData);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "GET_USER", jsonObject, "/api/AppUsers/getUser");
    }

    private boolean validationToGetUser() {
        // The phone utility returns null when the number is not valid for the given country.
        Phonenumber.PhoneNumber enterMobileNumber = getValidPhone(searchedQueryData, countryCodePicker.getSelectedCountryNameCode());
        if (enterMobileNumber == null) {
            MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid mobile number.");
            return false;
        }
        return true;
    }

    public Phonenumber.PhoneNumber getValidPhone(String inputPhoneNumber, String country_code) {
        PhoneNumberUtility purposePhoneNumberUtil = new PhoneNumberUtility();
        return purposePhoneNumberUtil.getValidPhoneNumber(inputPhoneNumber, country_code);
    }

    private void generateOTP() {
        MyUtility.hideKeyboard(this);
        makeSeverCallToGenerateOTP();
    }

    /**
     * Requests an OTP for the dialing code plus the typed digits. The reply comes back under
     * GENERATE_OTP.
     */
    private void makeSeverCallToGenerateOTP() {
        ProgressDialogUtility.show(this, "Processing..");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + searchedQueryData);
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "GENERATE_OTP", jsonObject, "/api/AppUsers/genOtp");
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {

        // Without a call to super, the press is swallowed. The screen closes only through calls to
        // finish, such as the back image's click handler.
        return;
    }
}
