/*
 * Shows a full-screen, always-on notice for a suspended location, and its button resets the app's
 * stored data while keeping the location identity. The button clears the database values, the
 * cache and three preference stores, then closes the task's activities. It then writes four saved
 * location values back and opens the self-registration login.
 */
package com.dorvetec.mobile.android.truMePod;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Utility.ClearAppCacheUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

public class LocationSuspendedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //show the activity in full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_location_suspended);
    }

    public void onClickGoToHome(View view) {

        MyDbHelper db = MyDbHelper.getInstance(this);
        db.deleteValues();

        ClearAppCacheUtility.deleteCache(this);

        // These four values are read before the stores are cleared, since clearing would lose
        // them; they are written back below.
        String URL = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL");

        String OrgName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ORG_NAME");
        String locName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOC_NAME");
        String locId = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID");
        PreferenceUtility.clearPreferences(this, "TruMe_Access_Point");
        PreferenceUtility.clearPreferences(this, "My_Shared_Preference");
        PreferenceUtility.clearPreferences(this, "CREATE_USER_INFO");
        // Closes this activity and those below it with the same affinity; the method keeps
        // running, so the writes and the launch below still happen.
        finishAffinity();

        PreferenceUtility.setPrefValue(this, "LOCATION_ID", locId, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(this, "locationURL", URL, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(this, "ORG_NAME", OrgName, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(this, "LOC_NAME", locName, "TruMe_Access_Point");

        startActivity(new Intent(this, LoginSelfRegistration.class));
    }
}
