/*
 * Lets the user pick an access point type. Check-in always opens LoginAccessPoint, while cloak
 * room, meeting room and parking are refused with an alert when the stored location type flag is
 * true. The flag is read again on every onResume, so a change made on another screen applies on
 * return.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvetec.mobile.android.truMePod.Activity.Parking.LoginParkingActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

public class SelectAccessPointType extends AppCompatActivity {

    /**
     * Cached copy of the LOCATION_TYPE boolean from the "TruMe_Access_Point" preferences, read by
     * the three restricted click handlers.
     */
    private boolean isGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_select_access_point_type);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isGlobal = PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
    }

    public void onClickCheckIn(View view) {
        startActivity(new Intent(SelectAccessPointType.this, LoginAccessPoint.class));
    }

    public void onClickCloakRoom(View view) {
        if(isGlobal){
            MyUtility.alertDialogForAgcId(SelectAccessPointType.this,"Alert!",
                    "This feature is not active. Please contact us to upgrade.");
        }else {
            // Records that the locker room screen was opened. finishAffinity then closes this
            // activity and the ones below it in the task that share its affinity.
            PreferenceUtility.setBooleanValue(this, "OpenLockerRoomActivity", true, "TruMe_Access_Point");
            startActivity(new Intent(SelectAccessPointType.this, LockerRoomActivity.class));
            finishAffinity();
        }
    }

    public void onClickMeetingRoom(View view) {
        if(isGlobal){
            MyUtility.alertDialogForAgcId(SelectAccessPointType.this,"Alert!",
                    "This feature is not active. Please contact us to upgrade.");
        }else {
            // Reuses the check-in login screen, marked with AccessType "Meeting".
            startActivity(new Intent(SelectAccessPointType.this, LoginAccessPoint.class)
                    .putExtra("AccessType", "Meeting"));
        }
    }

    private void hideHeader() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on; both window flags are set before setContentView in onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickParking(View view) {
        if(isGlobal){
            MyUtility.alertDialogForAgcId(SelectAccessPointType.this,"Alert!",
                    "This feature is not active. Please contact us to upgrade.");
        }else {
            startActivity(new Intent(SelectAccessPointType.this, LoginParkingActivity.class));
        }
    }

    /**
     * The hardware back key is ignored; this screen is left through onClickBack instead.
     */
    @Override
    public void onBackPressed() {
    }
}
