/*
 * Base activity that, on each resume, starts or stops device location tracking from stored
 * settings. Tracking runs only when DUAL_DYANMIC_COORDINATES in My_Shared_Preference is "1" and
 * LocationTracking, saved from the server config, is "2"; any other pair stops updates. Before
 * tracking, any missing coarse or fine location permission is requested, and LocationUtilityNew
 * fetches the current location once permission is in place. The ServerCallListener callbacks take
 * no action.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.LocationUtilityNew;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

import java.util.ArrayList;
import java.util.List;

public class LocationBaseActivity extends AppCompatActivity implements ServerCall.ServerCallListener {
    /**
     * One code serves both the permission request and onActivityResult; a result with this code
     * and RESULT_OK also fetches the location.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        String isDynamic = PreferenceUtility.getValues(LocationBaseActivity.this, "My_Shared_Preference", ConstantValues.DUAL_DYANMIC_COORDINATES);
        String locationTracking = PreferenceUtility.getValue(this, "LocationTracking");
        // Both strings must match exactly; for example, isDynamic "1" with LocationTracking "0"
        // stops updates.
        if (isDynamic.equals("1") && locationTracking.equals("2")) {
            checkLocationPermission();
        } else {
            try {
                // Stopping is wrapped, so a failure inside LocationUtilityNew is only printed and
                // the resume carries on.
                LocationUtilityNew.getInstance().stopLocationUpdatesWithoutCounter();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.onResume();
    }

    private void checkLocationPermission() {
        List<String> mPermissionArrayList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissionArrayList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissionArrayList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Only the missing permissions are requested. With both already granted, the location is
        // fetched right away.
        if (!mPermissionArrayList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionArrayList.toArray(new String[mPermissionArrayList.size()]), REQUEST_CHECK_SETTINGS);
        } else {
            LocationUtilityNew.getInstance().getCurrentLocation(this);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
            LocationUtilityNew.getInstance().getCurrentLocation(this);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                try {
                    // Only the first result is checked, which is the coarse permission when both
                    // were missing. A cancelled request can return an empty array, and the index
                    // error that follows is caught.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        LocationUtilityNew.getInstance().getCurrentLocation(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void serverCallResponse(String response, String requestType) {
        // All results are ignored; even GET_CONFIG_RESPONSE has no handling here.
        if (!LocationBaseActivity.this.isFinishing()) {
            switch (requestType) {
                case "GET_CONFIG_RESPONSE":

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestType) {
        if (!LocationBaseActivity.this.isFinishing()) {
            switch (requestType) {
                case "GET_CONFIG_RESPONSE":

                    break;
                default:
                    break;
            }
        }
    }

}
