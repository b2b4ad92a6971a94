/*
 * Collects a username, password and serial number for the monitor-pod mode, sends them as a JSON
 * body built by JsonUtility in a POST through VolleyRequestUtility, and on success stores the
 * returned connection details in shared preferences before opening MonitorPodActivity. The
 * activity registers itself as the Volley listener, so the reply comes back through
 * volleyRequestResponse or volleyRequestError. The progress dialog shown before the request is
 * dismissed in both callbacks. The toolbar back arrow clears the saved mode choice and returns to
 * PodTypeActivity.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.JsonUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMonitorPod extends AppCompatActivity implements View.OnClickListener,
        VolleyRequestUtility.VolleyRequestListener {
    private Toolbar toolbar;
    private Button done;
    private EditText userName;
    private EditText password;
    private EditText serialNo;
    /**
     * These four are filled only by a successful reply in handleAccessPointResponse and then
     * written to preferences; MonitorPodActivity reads the preference copies, not these fields.
     */
    private String agcId;
    private String locationIp;
    private String accessToken;
    private String subDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_monitor_pod);
        // initView has to run before initListener and setUpToolbar, since both use the views it
        // looks up.
        initView();
        initListener();
        setUpToolbar();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_monitor_pod);
        done = (Button) findViewById(R.id.btn_mp_next);
        userName = (EditText) findViewById(R.id.et_username_mp);
        password = (EditText) findViewById(R.id.et_password_mp);
        serialNo = (EditText) findViewById(R.id.et_serial_no_mp);
    }

    private void setUpToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.backgroundColor), PorterDuff.Mode.SRC_ATOP);
        // An exception here, such as a null action bar, is printed and onCreate goes on to set the
        // navigation listener.
        try {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing AutoSelectMode lets PodTypeActivity stay on its selection screen; if
                // the key remained, its autoSelectMode would forward straight back to this login
                // screen.
                PreferenceUtility.removeKey(LoginMonitorPod.this, "AutoSelectMode", "My_Shared_Preference");
                startActivity(new Intent(LoginMonitorPod.this, PodTypeActivity.class));
                finish();
            }
        });
    }

    private void initListener() {
        done.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the done button is given this listener, so btn_mp_next is the one id handled.
        switch (view.getId()) {
            case R.id.btn_mp_next:
                onClickDone();
                break;
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one with a toast, so with all three
     * blank only the username message appears. Only when all are filled does it show the dialog,
     * save USERNAME and SERIAL_NO, and send the POST; the password goes into the request body but
     * is not saved.
     */
    private void onClickDone() {
        MyUtility.hideKeyboard(this);
        String username = userName.getText().toString();
        String pass = password.getText().toString();
        String serialNumber = serialNo.getText().toString();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "Please enter username", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pass)) {
            Toast.makeText(this, "Please enter password", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(serialNumber)) {
            Toast.makeText(this, "Please enter serial number", Toast.LENGTH_SHORT).show();
            return;
        } else {
            ProgressDialogUtility.show(this, "Processing");
            // These two values are saved before any reply arrives, so they stay stored even when
            // the request then fails.
            PreferenceUtility.setPrefValue(this, "USERNAME", username, "My_Shared_Preference");
            PreferenceUtility.setPrefValue(this, "SERIAL_NO", serialNumber, "My_Shared_Preference");
            JSONObject jsonObject = JsonUtility.getConfigureAgcJSON(LoginMonitorPod.this, "", username, pass, serialNumber);
            VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
            // The tag MONITOR_POD_REQUEST is handed back as flag in both callbacks; neither
            // callback branches on it.
            volleyRequestUtility.volleyRequest(LoginMonitorPod.this, Request.Method.POST, "https://platform.example/api/Trans/get", jsonObject, "MONITOR_POD_REQUEST");
        }
    }

    @Override
    public void volleyRequestResponse(JSONObject responseObject, String flag) {
        // The reply is turned into text and parsed again in handleAccessPointResponse, which also
        // dismisses the dialog.
        String response = responseObject.toString();
        handleAccessPointResponse(response);
    }

    @Override
    public void volleyRequestError(VolleyError volleyError, String flag) {
        ProgressDialogUtility.dismiss();
        NetworkResponse networkResponse = volleyError.networkResponse;
        // The status code is checked only when the error carries a response body; a 400 adds a
        // toast, and every error, whatever its status, still ends with the generic alert below.
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 400:
                    Toast.makeText(this, "400 Error", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        showAlertDialog("Something went wrong. Please try later.");
    }

    /**
     * Expects msg.requestProcesses.response holding AgcId, LocationIp, AccessToken and
     * SubDirectory. If any of these is missing, the inner catch reads msg.error instead and shows
     * a fixed text for code "31014" or the server's own message for any other code. A reply that
     * has no msg object reaches the outer catch and shows "Server is not responding".
     */
    private void handleAccessPointResponse(String response) {
        try {
            // Dismissed first so the dialog closes on every path below, including the failure
            // paths.
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject responseObject = jsonObject.getJSONObject("msg");
            try {
                JSONObject request = responseObject.getJSONObject("requestProcesses");
                JSONObject responses = request.getJSONObject("response");
                agcId = responses.getString("AgcId");
                locationIp = responses.getString("LocationIp");
                accessToken = responses.getString("AccessToken");
                subDirectory = responses.getString("SubDirectory");
                // These four keys are what MonitorPodActivity reads to build its socket URL and
                // path and its registration payload.
                PreferenceUtility.setPrefValue(this, "AGC_ID", agcId, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(this, "LOCATION_IP", locationIp, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", accessToken, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(this, "SUB_DIRECTORY", subDirectory, "My_Shared_Preference");
                startActivity(new Intent(this, MonitorPodActivity.class));
                // Finishing keeps this login screen off the back stack, so pressing back on the
                // monitor screen does not return here.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    JSONObject error = responseObject.getJSONObject("error");
                    String code = error.getString("code");
                    String message = error.getString("message");
                    if (code.equals("31014")) {
                        showAlertDialog("Invalid Access Point");
                    } else {
                        showAlertDialog(message);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (JSONException e) {
            showAlertDialog("Server is not responding");
            e.printStackTrace();
        }
    }

    /**
     * All error alerts go through MyUtility.alertDialogForAgcId with the title "Error".
     */
    private void showAlertDialog(String msg) {
        MyUtility.alertDialogForAgcId(this, "Error", msg);
    }

}
