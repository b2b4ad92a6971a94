/*
 * Screen where a visitor enters a host's mobile number (or name) and the app looks the host up on
 * the server before moving on to pass creation. A lookup starts either from the Next button or
 * automatically once ten characters are typed while the picker shows country code 91.
 * makeServerCallToVerifyHost sends the number with a location id, taken from the intent for office
 * locations or from stored preferences otherwise. ServerCall returns the result through
 * serverCallResponse or serverCallError. A match opens CreatePassActivity and no match shows an
 * alert. While the screen is resumed, a handler repeats an inactivity prompt every minute, and
 * onPause removes all of its pending posts.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.rilixtech.CountryCodePicker;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterHostNewActivity extends AppCompatActivity implements ServerCall.ServerCallListener {

    private EditText mMobile;
    private CountryCodePicker countryCodePicker;
    private String mobNumber;
    /**
     * Read from the "OfficeLoc" extra and passed on to CreatePassActivity unchanged.
     */
    boolean isOfficeLoc;
    /**
     * An empty string means "fill from preferences when the request is built". If the
     * office-location extra is absent, getStringExtra leaves this null, and null is not replaced.
     */
    private String truMeLocationId;
    private View backButtonLayout;
    /**
     * Main-thread handler that holds both the one-minute prompt and the ten-second timeout;
     * onPause clears both through removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * True while a continue prompt is waiting for an answer. "Yes" sets it false, and the
     * ten-second check reads it to decide whether to cancel.
     */
    private boolean cancelDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_enter_host_new);
        initView();
        // The watcher is attached once here. Later setText("") calls in onResume and onPause still
        // fire it, but with length 0, so they never trigger a lookup.
        onTextChange();
        getIntentValue();
        MyUtility.toggleShow(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any number left from a previous visit each time the screen returns.
        mMobile.setText("");
        // Starts the prompt cycle on every resume. Since onPause removes all handler posts, a
        // pause/resume pair does not stack two cycles.
        timeValidation();
    }

    private void initView() {
        countryCodePicker = findViewById(R.id.et_country_code_em1);
        mMobile = findViewById(R.id.et_mobile_number_em1);
        backButtonLayout = findViewById(R.id.back_btn_layout);
        mMobile.requestFocus();
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            // "HideBack" only hides the on-screen back control; the system back key is already
            // ignored by onBackPressed.
            if (intent.getBooleanExtra("HideBack", false)) {
                backButtonLayout.setVisibility(View.GONE);
            }
            isOfficeLoc = intent.getBooleanExtra("OfficeLoc", false);
            // Reset before the office check so non-office launches fall back to the stored
            // LOCATION_ID.
            truMeLocationId = "";
            if (isOfficeLoc) {
                truMeLocationId = intent.getStringExtra("truMeLocationId");
            }
        }
    }

    private void onTextChange() {
        mMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit. Example: with code 91 selected, typing the tenth digit fires
                // one lookup; deleting a digit and retyping it fires another. Other country codes
                // need the Next button. This path does not trim the text, unlike onClickNext.
                mobNumber = mMobile.getText().toString();
                if (countryCodePicker.getSelectedCountryCode().equals("91")) {
                    if (mobNumber.length() == 10) {
                        if (MyUtility.checkConnection(EnterHostNewActivity.this)) {
                            makeServerCallToVerifyHost();
                        } else {
                            MyUtility.alertDialogForAgcId(EnterHostNewActivity.this, "Internet Error", "No internet connection");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }


    /**
     * Returns to the previous screen by finishing this one.
     */
    public void onClickBack(View view) {

        finish();

    }

    /**
     * Starts over at EnterMobileActivity; finishAffinity closes this activity and those below it
     * in the task.
     */
    public void onClickCancel(View view) {
        startActivity(new Intent(this, EnterMobileActivity.class));
        finishAffinity();
    }

    /**
     * Left empty so the hardware back key does nothing here.
     */
    @Override
    public void onBackPressed() {

    }


    public void onClickNext(View view) {
        // Stored in the field that makeServerCallToVerifyHost reads, so it must be set before
        // validation and the request.
        mobNumber  = mMobile.getText().toString().trim();
        if (validationToGetUser()) {
            if (MyUtility.checkConnection(this)) {
                makeServerCallToVerifyHost();
            } else {
                MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
            }
        }
    }

    private void makeServerCallToVerifyHost() {
        MyUtility.hideKeyboard(this);

        ProgressDialogUtility.show(EnterHostNewActivity.this, "Processing");
        // LOCATION_ID under "TruMe_Access_Point" is the value EnterLocationCodeActivity saves from
        // its location-code response.
        if (truMeLocationId != null && truMeLocationId.equalsIgnoreCase(""))
            truMeLocationId = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID");
        JSONObject jsonObject = new JSONObject();

        try {
            // The request sends the entered text as "filterData", limited to the resolved
            // location.
            jsonObject.put("meeting", 1);
            jsonObject.put("filterData", mobNumber);
            jsonObject.put("locationId", truMeLocationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Asynchronous; the outcome arrives in serverCallResponse or serverCallError under the
        // same "GET_HOST_RESPONSE" tag.
        new ServerCall().makeServerCall(this,"GET_HOST_RESPONSE",jsonObject,"/api/OrgUsers/getFacilitators");
    }


    private boolean validationToGetUser() {
        boolean isvalidate = true;
        // Only an empty entry is rejected; any other text is sent as typed.
        if (TextUtils.isEmpty(mobNumber)) {
            isvalidate = false;
            MyUtility.alertDialogForAgcId(this, "Error", "Please enter host mobile number or name");
        }
        return isvalidate;
    }

    @Override
    public void serverCallResponse(String response, String Tag) {
        switch (Tag) {
            case "GET_HOST_RESPONSE":
                // Skips UI work when the response arrives after the activity has started
                // finishing.
                if (!isFinishing()) {
                    handleHostResponse(response);
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String Tag) {
        switch (Tag) {
            case "GET_HOST_RESPONSE":
                if (!isFinishing()) {
                    handleHostError(error);
                }
                break;
        }
    }

    /**
     * Acts on the "status" field: "1" moves on and "0" offers a retry. Any other status, or
     * unparsable JSON, only dismisses the progress dialog.
     */
    private void handleHostResponse(String response) {

        ProgressDialogUtility.dismiss();

        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            switch (status) {
                case "1":
                    // The first host found goes along as HostData. The picker's current code
                    // travels with it, because the typed number has no country prefix.
                    startActivity(new Intent(EnterHostNewActivity.this, CreatePassActivity.class)
                            .putExtra("SubLocation", false)
                            .putExtra("Facilitator", true)
                            .putExtra("HostData", object.getJSONArray("response").getJSONObject(0).toString())
                            .putExtra("OfficeLoc", isOfficeLoc)
                            .putExtra("HostCountryCode", countryCodePicker.getSelectedCountryCode()));
                    break;
                case "0":
                    // Not cancelable, so the user must press Ok, which clears the field for a new
                    // entry.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("Host not found")
                            .setMessage("No host found with this number.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    mMobile.setText("");
                                }
                            }).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleHostError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        // No response body (for example, no server reply) gives a "try again" alert. A 401 gives
        // none. Every other HTTP status gives a "try again later" alert.
        if (error.networkResponse == null || error.networkResponse.data == null) {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(EnterHostNewActivity.this, "Error", "Something went wrong. Please try again.");
        } else {
            NetworkResponse response = error.networkResponse;
            switch (response.statusCode) {
                case 401: // no alert for unauthorized responses
                    break;
                default:
                    if (!isFinishing())
                        MyUtility.alertDialogForAgcId(EnterHostNewActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }
    }

    // Every minute asks whether to continue; without a "Yes" within 10 seconds the transaction is cancelled.
    private void timeValidation() {
        // The Runnable is kept in a field so it can post itself again at the end of each run.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {

                // Removes a prompt still showing from an earlier round before building a new one.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Each new prompt starts as unanswered.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EnterHostNewActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(EnterHostNewActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                // "No" cancels at once; the pending ten-second check then finds
                                // the dialog gone and cancelledDialog still true, but the activity
                                // is already finishing.
                                startActivity(new Intent(EnterHostNewActivity.this, EnterMobileActivity.class));
                                finish();
                            }
                        }).show();
                // Timeline after resume: prompt at 60 s, timeout check at 70 s, next prompt at 120
                // s, and so on.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }

                        // An answered "Yes" only closes the dialog; the cycle continues with the
                        // next prompt.
                        if (!cancelDialog)
                            return;
                        Toast.makeText(EnterHostNewActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(EnterHostNewActivity.this, EnterMobileActivity.class));
                        finish();
                    }
                }, 10000);
                // Re-arms the cycle, so it repeats every 60 seconds until onPause clears the
                // handler.
                handler.postDelayed(runnable, 60000);

            }
        }, 60000);
    }


    @Override
    protected void onPause() {
        super.onPause();
        mMobile.setText("");
        MyUtility.hideKeyboard(this);
        try {
            // A null token removes every pending post on this handler, both prompts and timeouts.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Phonenumber.PhoneNumber getValidPhone(String number, String countryCode) {
        PhoneNumberUtility utils = new PhoneNumberUtility();
        return utils.getValidPhoneNumber(number, countryCode);
    }
}
