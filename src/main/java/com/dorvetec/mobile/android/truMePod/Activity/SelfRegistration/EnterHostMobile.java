/*
 * Lets a visitor start a pass either by typing a host's mobile number or by picking a visit type.
 * When the country code is 91 and exactly ten digits are typed, the full number is sent to the
 * server, and the reply either opens pass creation with the host's data or shows a host-not-found
 * dialog. The building option reads sub-locations from the local database and, from their count
 * and their private and pass settings, opens pass creation, host details or a sub-location picker.
 * The residence option opens host details directly. An idle timer is armed in onResume and cleared
 * in onPause; it keeps asking whether to continue and returns to mobile entry when no one answers.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.rilixtech.CountryCodePicker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterHostMobile extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener {

    /**
     * Main-thread handler shared by every idle-timer task; onPause clears all of them at once
     * through it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the repeating prompt task most recently posted by timeValidation, so
     * removeCallbacks(runnable) removes only that task and not a pending 10-second timeout.
     */
    private Runnable runnable;
    private CountryCodePicker countryCodePicker;
    private EditText mMobile;
    /**
     * Typed digits without the country code, refreshed on every text change; the request body puts
     * the selected country code in front of them.
     */
    private String mobNumber;
    private RadioGroup radioGroup;
    private RadioButton residencePass, buildingPass;
    private View hideView;
    private LinearLayout residenceLayout;
    private String locType;
    /**
     * The continue prompt currently shown, kept so the next tick can dismiss it before building a
     * new one.
     */
    private AlertDialog alertDialog;
    /**
     * Set to true each time a prompt appears and to false only by its Yes button; the 10-second
     * timeout cancels the transaction only while it is still true.
     */
    private boolean cancelDialog = true;
    /**
     * Rebuilt from scratch on every load and passed to the next screen as a parcelable list extra.
     */
    private List<SubLocationModel> subLocationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_enter_host_mobile);
        // initView must run before initListener and setLabel, because both use the views it looks
        // up.
        initView();
        initListener();
        setLabel();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        residencePass.setChecked(false);
        buildingPass.setChecked(false);
        hideView.setVisibility(View.VISIBLE);
        mMobile.setText("");
        timeValidation();
    }

    private void initView() {
        countryCodePicker = findViewById(R.id.et_country_code_em1);
        mMobile = findViewById(R.id.et_mobile_number_em1);
        radioGroup = findViewById(R.id.rg_visit_type);
        residencePass = findViewById(R.id.rb_residence_pass);
        buildingPass = findViewById(R.id.rb_building_pass);
        residenceLayout = findViewById(R.id.ll_residence_pass);
        hideView = findViewById(R.id.viewHide);
        setRadioGroup();
    }

    /**
     * Each option works like a button: it acts once and then its check is cleared.
     */
    private void setRadioGroup() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_building_pass:
                        // RadioGroup reports only changes of the checked id, so clearing the check
                        // lets the same option fire again on a later tap.
                        buildingPass.setChecked(false);
                        // Restarts the one-minute idle countdown so the visitor gets a full minute
                        // after choosing; a pending 10-second timeout is not removed here.
                        handler.removeCallbacks(runnable);
                        timeValidation();
                        getSubLocationFromDB();
                        break;
                    case R.id.rb_residence_pass:
                        // Opens host details with no extras, then clears the check so the option
                        // can be used again.
                        startActivity(new Intent(EnterHostMobile.this, EnterHostDetailsActivity.class));
                        residencePass.setChecked(false);
                        break;
                }
            }
        });
    }

    private void initListener() {

        mMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mobNumber = mMobile.getText().toString();
                // Lookup starts only for country code 91 and a length of exactly ten. For example,
                // typing the tenth digit sends one request, an eleventh digit sends nothing, and
                // deleting and retyping the tenth digit sends another. Other country codes never
                // start a lookup from here.
                if (countryCodePicker.getSelectedCountryCode().equals("91") && mobNumber.length() == 10) {
                    // When there is no connection, an internet-error alert is shown and no request
                    // is sent.
                    if (MyUtility.checkConnection(EnterHostMobile.this))
                        makeServerCallToVerifyHost();
                    else
                        MyUtility.alertDialogForAgcId(EnterHostMobile.this, "Internet Error",
                                "No internet connection");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Opens mobile entry and finishes this activity together with those below it in the task, so
     * back navigation cannot return here.
     */
    public void onClickCancel(View view) {
        startActivity(new Intent(this, EnterMobileActivity.class));
        this.finishAffinity();
    }

    /**
     * Hides the keyboard and shows a progress dialog, which the response or error handler
     * dismisses. The body holds the country code joined to the digits (91 plus 9876543210 gives
     * 919876543210), the event type and the stored location id. A JSONException from put is only
     * logged, and the request still goes out with whatever fields were added. The reply comes back
     * tagged GET_HOST_RESPONSE.
     */
    private void makeServerCallToVerifyHost() {
        MyUtility.hideKeyboard(this);
        ProgressDialogUtility.show(this, "Processing");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode()+mobNumber);
            jsonObject.put("eventType", "Meeting");
            jsonObject.put("locationId", PreferenceUtility.getValues(EnterHostMobile.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall()
                .makeServerCall(
                        EnterHostMobile.this,
                        "GET_HOST_RESPONSE",
                        jsonObject,
                        "/api/OrgUsers/getValidOrgUser"
                );
    }

    @Override
    public void serverCallResponse(String response, String urlType) {
        // Routes each reply by its request tag; the isFinishing checks keep a closing activity
        // from starting screens or dialogs.
        switch (urlType) {
            case "GET_HOST_RESPONSE":
                if (!isFinishing())
                    handleHostResponse(response);
                break;
            case "SUB_LOCATION":
                if (!isFinishing())
                    handleGetSubLocationResponse(response);
                break;

        }
    }

    @Override
    public void serverCallError(VolleyError error, String urlType) {
        // Both tags share one error handler, which also dismisses the progress dialog.
        switch (urlType) {
            case "GET_HOST_RESPONSE":
                if (!isFinishing())
                    handleHostError(error);
                break;
            case "SUB_LOCATION":
                if (!isFinishing())
                    handleHostError(error);
                break;

        }
    }

    /**
     * Expects an array of entries with an id and a data object holding name, address, an optional
     * config with isPrivate and passConfig, and an optional truMeLocationId. If status is not 1,
     * the list stays empty and nothing else happens.
     */
    private void handleGetSubLocationResponse(String response) {
        ProgressDialogUtility.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            subLocationList = new ArrayList<>();
            if (status == 1) {
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String id, name, address;
                    String truMeLocationId = "";
                    int isPrivate = 0;
                    int passConfig = 0;
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    id = jsonObject1.getString("id");
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("data");
                    name = jsonObject2.getString("name");
                    address = jsonObject2.getString("address");

                    SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();

                    // Nested tries give separate defaults. A missing config leaves both values at
                    // 0. A missing isPrivate leaves only that value at 0, and passConfig is still
                    // read. A missing truMeLocationId leaves an empty string. A missing id, name
                    // or address instead throws into the outer catch and drops the whole list.
                    try {
                        JSONObject jsonObject3 = jsonObject2.getJSONObject("config");
                        try {
                            isPrivate = jsonObject3.getInt("isPrivate");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        passConfig = jsonObject3.getInt("passConfig");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        truMeLocationId = jsonObject2.getString("truMeLocationId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    config.setIsPrivate(isPrivate);
                    config.setPassConfig(passConfig);

                    SubLocationModel subLocationModel = new SubLocationModel();
                    subLocationModel.setAddress(address);
                    subLocationModel.setId(id);
                    subLocationModel.setName(name);
                    subLocationModel.setTruMeLocationId(truMeLocationId);
                    subLocationModel.setConfig(config);
                    subLocationList.add(subLocationModel);
                }
                if (!subLocationList.isEmpty()) {


                    // With exactly one entry, isPrivate 1 opens pass creation at position 0.
                    // isPrivate 0 with passConfig 0 or 1 does the same. passConfig 2 stores the
                    // model in MyUtility and opens host details as an office location. Any other
                    // value opens nothing. Two or more entries open the picker.
                    if (subLocationList.size() == 1) {
                        switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                            case 0:
                                switch (subLocationList.get(0).getConfig().getPassConfig()) {
                                    case 0:
                                    case 1:
                                        startActivity(new Intent(EnterHostMobile.this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", ((ArrayList<? extends Parcelable>) subLocationList)).putExtra("Position", 0).putExtra("SubLocation", true));
                                        break;
                                    case 2:
                                        MyUtility.setSubLocationModel(subLocationList.get(0));
                                        startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", true).putExtra("OfficeLoc",true));
                                        break;
                                }
                                break;
                            case 1:
                                startActivity(new Intent(EnterHostMobile.this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", ((ArrayList<? extends Parcelable>) subLocationList)).putExtra("Position", 0).putExtra("SubLocation", true));
                                break;
                        }
                    } else
                        startActivity(new Intent(EnterHostMobile.this, SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<SubLocationModel>) subLocationList).putExtra("showSkip", false));

                } else
                    Toast.makeText(this, "No Location to show", Toast.LENGTH_SHORT).show();

                // Clears the building check after routing so the option can be chosen again.
                buildingPass.setChecked(false);
            }
        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * The status is read as a string. Values other than "1" and "0" open nothing and show nothing.
     */
    private void handleHostResponse(String response) {
        ProgressDialogUtility.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");

            switch (status) {
                case "1":
                    // The host object of the reply goes on as HostData.
                    startActivity(new Intent(EnterHostMobile.this, CreatePassActivity.class).putExtra("SubLocation", false).putExtra("Facilitator", true).putExtra("HostData", jsonObject.getJSONObject("response").toString()));
                    break;
                case "0":
                    // The dialog cannot be dismissed without pressing Ok, so the visitor has to
                    // acknowledge the failed lookup.
                    new AlertDialog.Builder(EnterHostMobile.this)
                            .setCancelable(false)
                            .setTitle("Host not found")
                            .setMessage("No host found with this number.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Emptying the field means the next ten typed digits start a
                                    // fresh lookup.
                                    mMobile.setText("");
                                }
                            }).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply with a body and an HTTP status other than 401 shows that status code. A 401 shows
     * nothing here. A failure with no response or body, such as a timeout, shows a generic
     * message.
     */
    private void handleHostError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        if (error.networkResponse != null && error.networkResponse.data != null) {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse.statusCode != 401) {
                if (!isFinishing())
                    MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Something went wrong. Please try again later.");
            }
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        }
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Rejects an empty number or one shorter than ten digits with an alert, and returns true
     * otherwise.
     */
    private boolean validationToGetUser() {
        if (TextUtils.isEmpty(mobNumber)) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter host mobile number");
            return false;
        }
        if (mobNumber.length() < 10) {
            MyUtility.alertDialogForAgcId(this, "Invalid number", "Please enter a valid a 10 digit number");
            return false;
        }

        return true;
    }

    private void setLabel() {
        // Only the stored value "Residence" (in any letter case) gives the residential labels; any
        // other value gives the office wording.
        locType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LocType");
        if (locType.equalsIgnoreCase("Residence")) {
            residencePass.setText("Meeting a resident");
            buildingPass.setText("Visiting the complex");
        } else {
            residencePass.setText("Meeting an employee");
            buildingPass.setText("Visiting office");
        }
    }

    @Override
    public void alertReceiveListener(String listener) {
        // Only the "LoginFailure" key acts: it clears the stored login key and returns to login.
        // Other keys are ignored.
        switch (listener) {
            case "LoginFailure":
                PreferenceUtility.removeKey(EnterHostMobile.this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                this.finish();
                break;
        }
    }

    // Every minute asks whether to continue; without an answer within 10 seconds the transaction is cancelled.
    private void timeValidation() {
        // Each call posts a new task and stores it in runnable. Trace: the prompt appears at 60 s
        // and the timeout check runs at 70 s. A Yes at 65 s makes the check return; with no
        // answer, the check dismisses the prompt and leaves. The next prompt comes at 120 s.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                // Dismisses a leftover prompt so at most one stays on screen.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset for each prompt, so a Yes given to an earlier prompt does not carry over.
                cancelDialog = true;

                // Only building the dialog is guarded; the timeout and the repost below are
                // scheduled either way.
                if (!isFinishing())
                    alertDialog = new AlertDialog.Builder(EnterHostMobile.this)
                            .setCancelable(false)
                            .setMessage(R.string.do_you_want_to_continue)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    cancelDialog = false;
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No cancels at once instead of waiting for the timeout.
                            Toast.makeText(EnterHostMobile.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(EnterHostMobile.this, EnterMobileActivity.class));
                            finish();
                        }
                    }).show();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // Yes was pressed in time, so the visitor stays on this screen.
                        if (!cancelDialog) {
                            return;
                        }
                        Toast.makeText(EnterHostMobile.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(EnterHostMobile.this, EnterMobileActivity.class));
                        finish();
                    }
                }, 10000);
                // Reposts itself, so the prompt repeats every minute until onPause clears the
                // handler.
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);
    }

    @Override
    protected void onPause() {
        // removeCallbacksAndMessages(null) drops every pending task, the repeating prompt and any
        // 10-second timeout alike, so no prompt or cancel fires over another screen. onResume arms
        // the timer again.
        super.onPause();
        try {
            residencePass.setChecked(false);
            buildingPass.setChecked(false);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a request body for page index 0 of up to 100 active sub-locations of the stored
     * location.
     */
    private JSONObject createJsonToGetSubLocation() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pageSize", 100);
            jsonObject.put("page", 0);
            jsonObject.put("status", "Active");
            jsonObject.put("locationId", PreferenceUtility.getValues(EnterHostMobile.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Reads the cached rows by column position: 1 address, 2 name, 3 id, 4 truMeLocationId, 5
     * passConfig, 6 isPrivate. Column 0 is not read. The cursor is closed once every row has been
     * read.
     */
    private void getSubLocationFromDB() {
        subLocationList = new ArrayList<>();
        Cursor cursor = MyDbHelper.getInstance(this).getSubLocData();
        while (cursor.moveToNext()) {
            SubLocationModel model = new SubLocationModel();
            SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();
            model.setAddress(cursor.getString(1));
            model.setName(cursor.getString(2));
            model.setId(cursor.getString(3));
            model.setTruMeLocationId(cursor.getString(4));
            config.setPassConfig(cursor.getInt(5));
            config.setIsPrivate(cursor.getInt(6));
            model.setConfig(config);
            subLocationList.add(model);
        }
        cursor.close();
        if (subLocationList != null && !subLocationList.isEmpty()) {

            // List.sort is a default method added in API 24, so only those devices sort by
            // lower-cased name; older ones keep the database order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(SubLocationModel o1, SubLocationModel o2) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    }
                });
            }

            // Routes like the server path, but with HideBack false and, for host details, the
            // entry's truMeLocationId. An empty cache opens nothing.
            if (subLocationList.size() == 1) {
                switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                    case 0:
                        switch (subLocationList.get(0).getConfig().getPassConfig()) {
                            case 0:
                            case 1:
                                startActivity(new Intent(EnterHostMobile.this, CreatePassActivity.class)
                                        .putParcelableArrayListExtra("subLocation", ((ArrayList<? extends Parcelable>) subLocationList))
                                        .putExtra("Position", 0)
                                        .putExtra("SubLocation", true)
                                        .putExtra("HideBack", false));
                                break;
                            case 2:
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", false).putExtra("OfficeLoc", true).putExtra("truMeLocationId",subLocationList.get(0).getTruMeLocationId()));
                                break;
                        }
                        break;
                    case 1:
                        startActivity(new Intent(EnterHostMobile.this, CreatePassActivity.class).putParcelableArrayListExtra("subLocation", ((ArrayList<? extends Parcelable>) subLocationList)).putExtra("Position", 0).putExtra("SubLocation", true).putExtra("HideBack", false));
                        break;
                }
            } else
                startActivity(new Intent(EnterHostMobile.this, SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<SubLocationModel>) subLocationList).putExtra("SubLocation", false));
        }
    }
}
