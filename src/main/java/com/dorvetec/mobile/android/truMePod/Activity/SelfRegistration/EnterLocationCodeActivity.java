/*
 * First-launch setup screen that exchanges a location code for this device's location settings.
 * onClickNext posts the code to a remote endpoint. handleLocationResponse reads
 * msg.requestProcesses.response and stores the URL, location id, organisation name, location name
 * and a global flag under "TruMe_Access_Point", then opens LoginSelfRegistration. If the stored
 * locationURL already exists, onCreate goes straight to login. A response carrying msg.error shows
 * an alert whose callback, alertReceiveListener, clears the field.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.JsonUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterLocationCodeActivity extends AppCompatActivity implements VolleyRequestUtility.VolleyRequestListener, MyUtility.AlertDialogListener {

    private EditText mLocationCode;
    private TextView versionNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate because requestWindowFeature must run before any content is
        // set.
        removeTitleBar();
        super.onCreate(savedInstanceState);
        // A saved locationURL means setup was already done, so the user skips straight to login.
        if (PreferenceUtility.containkey(this,"locationURL","TruMe_Access_Point")) {
            Intent i = new Intent(this, LoginSelfRegistration.class);
            startActivity(i);
            finish();
        }
        setContentView(R.layout.activity_enter_location_code);
        initView();

    }

    private void initView() {
        mLocationCode = findViewById(R.id.et_location_code);
        versionNo = findViewById(R.id.tv_elc_app_version);
        // The version label is a fixed string, not read from the package.
        versionNo.setText("ver 3.0.4");
    }

    public void onClickNext(View view){

        String locationcode = mLocationCode.getText().toString().trim();

        // Connectivity is checked first, so with no network an empty field gets the internet error
        // rather than the empty-code error.
        if (MyUtility.checkConnection(this)) {
            if (TextUtils.isEmpty(locationcode)) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please enter location code.");
            } else {
                JSONObject jsonObject = JsonUtility.getLocationCodeJSON(this, locationcode);
                ProgressDialogUtility.show(EnterLocationCodeActivity.this, "Processing");
                mLocationCode.clearFocus();
                // The reply returns through volleyRequestResponse or volleyRequestError with the
                // "GET_LOCATION_URL" tag.
                new VolleyRequestUtility().volleyRequest(this, Request.Method.POST, "https://platform.example/api/Trans/get", jsonObject, "GET_LOCATION_URL");
            }
        } else {
            MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
        }
    }


    @Override
    public void volleyRequestResponse(JSONObject object,String tag) {
        switch (tag) {
            case "GET_LOCATION_URL":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismiss();
                    handleLocationResponse(object);
                }
                break;
        }
    }

    private void handleLocationResponse(JSONObject object) {
        JSONObject jsonObject = null;
        try {
            // If "msg" is missing, jsonObject stays null and the error check below throws, is
            // caught and logged, and no alert is shown.
            jsonObject = new JSONObject(object.toString()).getJSONObject("msg");
            JSONObject response = jsonObject.getJSONObject("requestProcesses").getJSONObject("response");
            String locationName = response.getString("locationName");
            String url = response.getString("url");
            try {
                // "global" is optional: if it is missing or not a boolean, LOCATION_TYPE is stored
                // as false.
                boolean type = response.getBoolean("global");
                PreferenceUtility.setBooleanValue(EnterLocationCodeActivity.this, ConstantValues.LOCATION_TYPE, type, "TruMe_Access_Point");
            } catch (Exception e) {
                PreferenceUtility.setBooleanValue(EnterLocationCodeActivity.this, ConstantValues.LOCATION_TYPE, false, "TruMe_Access_Point");
                e.printStackTrace();
            }
            try {
                // Stored on its own so that a missing locationId does not stop the rest;
                // EnterHostNewActivity reads this key when it builds host lookups.
                PreferenceUtility.setPrefValue(EnterLocationCodeActivity.this, "LOCATION_ID", response.getString("locationId"), "TruMe_Access_Point");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing orgName, url or locationName throws before navigation. The global flag and
            // locationId written above stay saved in that case.
            String orgName = response.getString("orgName");
            PreferenceUtility.setPrefValue(EnterLocationCodeActivity.this, "locationURL", url, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(EnterLocationCodeActivity.this, "ORG_NAME", orgName, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(EnterLocationCodeActivity.this, "LOC_NAME", locationName, "TruMe_Access_Point");

            Intent intent = new Intent(this, LoginSelfRegistration.class);
            startActivity(intent);
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Runs after the success path as well; only a present "error" object with a "message"
            // leads to the invalid-code alert.
            JSONObject error = jsonObject.getJSONObject("error");
            error.getString("message");
            // The "INVALID_LOCATION_CODE" tag comes back through alertReceiveListener when the
            // alert is acknowledged.
            MyUtility.alertDialog(EnterLocationCodeActivity.this, "INVALID_LOCATION_CODE", this, "Error", "Invalid Location Code. Please try again.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String tag) {
        switch (tag) {
            case "GET_LOCATION_URL":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismiss();
                    // Any request failure gets the same generic alert, whatever the status code.
                    MyUtility.alertDialogForAgcId(EnterLocationCodeActivity.this, "Error", "Something went wrong. Please try later.");
                }
                break;
        }
    }

    @Override
    public void alertReceiveListener(String alertType) {
        switch (alertType) {
            case "INVALID_LOCATION_CODE":
                mLocationCode.setText("");
                mLocationCode.requestFocus();
                break;
            }
    }

    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while this setup screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
