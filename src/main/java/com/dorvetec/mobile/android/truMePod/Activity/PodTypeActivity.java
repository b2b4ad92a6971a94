/*
 * Start screen that offers three modes: self registration, access point and monitor pod. A choice
 * is saved in shared preferences as AutoSelectMode "1", "2" or "3" before the matching login
 * screen opens. On later launches autoSelectMode reads that key and forwards straight to the same
 * screen, so this screen appears again only after the key is removed, as LoginMonitorPod's back
 * arrow does.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

public class PodTypeActivity extends AppCompatActivity implements View.OnClickListener {

    private Button registerPod;
    private Button accessPoint;
    private Button monitorPod;
    private TextView versionNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pod_type);
        initView();
        initListeners();
        autoSelectMode();
    }

    private void initView() {
        versionNo = (TextView) findViewById(R.id.tv_app_version);
        registerPod = (Button) findViewById(R.id.btn_self_registration);
        accessPoint = (Button) findViewById(R.id.btn_access_point);
        monitorPod = (Button) findViewById(R.id.btn_monitor_pod);
        versionNo.setText("ver 3.0.4");
    }

    private void initListeners() {
        /*Adding listener to register pod button*/
        registerPod.setOnClickListener(this);
        /*Adding listener to access point  button*/
        accessPoint.setOnClickListener(this);
        /*Adding listener to monitor pod button*/
        monitorPod.setOnClickListener(this);
    }

    /**
     * Runs at the end of onCreate, after the views and listeners are set up. A stored value other
     * than "1", "2" or "3" matches no case, and this screen stays open. Finishing after each
     * forward keeps this screen off the back stack.
     */
    private void autoSelectMode() {
        if (PreferenceUtility.containkey(PodTypeActivity.this, "AutoSelectMode", "My_Shared_Preference")) {
            String podMode = PreferenceUtility.getValues(PodTypeActivity.this, "My_Shared_Preference", "AutoSelectMode");
            switch (podMode) {
                case "1":
                    startActivity(new Intent(this, LoginSelfRegistration.class));
                    finish();
                    break;
                case "2":
                    startActivity(new Intent(this, LoginAccessPoint.class));
                    finish();
                    break;
                case "3":
                    startActivity(new Intent(this, LoginMonitorPod.class));
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_self_registration:
                // Each saved number must match its case in autoSelectMode, or the next launch
                // would not forward to the same login screen.
                PreferenceUtility.setPrefValue(this, "AutoSelectMode", "1", "My_Shared_Preference");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;
            case R.id.btn_access_point:
                PreferenceUtility.setPrefValue(this, "AutoSelectMode", "2", "My_Shared_Preference");
                startActivity(new Intent(this, LoginAccessPoint.class));
                finish();
                break;
            case R.id.btn_monitor_pod:
                PreferenceUtility.setPrefValue(this, "AutoSelectMode", "3", "My_Shared_Preference");
                startActivity(new Intent(this, LoginMonitorPod.class));
                finish();
                break;

        }
    }
}
