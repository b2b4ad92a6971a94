/*
 * Fetches the app configuration from the server and spreads its fields over two preference files,
 * "TruMe_Access_Point" and "My_Shared_Preference". makeServerCallToGetConfiguration sends an empty
 * JSON body tagged "GET_CONFIG_RESPONSE". ServerCall answers through serverCallResponse or
 * serverCallError with that tag, and only a successful reply reaches handleGetConfigResponse. Each
 * field is read in its own try block, so a missing or mistyped field skips only its own
 * preferences. A suspended location opens LocationSuspendedActivity and finishes this one.
 * Location permissions are requested with a request code that onRequestPermissionsResult matches.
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
import com.dorvetec.mobile.android.truMePod.LocationSuspendedActivity;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements ServerCall.ServerCallListener {

    /**
     * Request code for the location permission request; onRequestPermissionsResult acts only on
     * replies carrying this value, 1.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Collects only the location permissions not yet granted and asks for them in one request.
     * With coarse granted and fine denied, only fine is requested. When both are granted, nothing
     * is requested.
     */
    private void checkLocationPermission() {
        int perm1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int perm2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();


        if (perm1 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (perm2 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!listPermissionsNeeded.isEmpty())
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CHECK_SETTINGS);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code used in checkLocationPermission.
        if (requestCode == REQUEST_CHECK_SETTINGS)
            try {
                // A cancelled request delivers an empty grantResults array, so this read throws
                // and the catch only prints the stack trace.
                int indexOfPerm1 = grantResults[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void makeServerCallToGetConfiguration() {

        JSONObject jsonObj = new JSONObject();
        // The call ID set here must match the case label in serverCallResponse, or the reply is
        // ignored.
        new ServerCall().makeServerCall(this, "GET_CONFIG_RESPONSE", jsonObj, "/api/AppConfigs/getConfig");

    }

    @Override
    public void serverCallResponse(String strResponse, String callID) {
        // Replies that arrive after the activity has started finishing are dropped, as are unknown
        // call IDs, so nothing is stored for them.
        if (!isFinishing()) {
            switch (callID) {
                case "GET_CONFIG_RESPONSE":
                    handleGetConfigResponse(strResponse);
                    break;
            }
        }
    }

    /**
     * Defaults apply when fields are absent: passType "0", locationId empty, and both OTP flags
     * false. GenerateOTP ends true only when otpReq and otpService are both true.
     */
    private void handleGetConfigResponse(String strResponse) {
        JSONObject jsonObj = null;
        String passType = "0", locationId = "";
        boolean otpRequired = false;
        boolean isOtpServiceOn = false;
        // The progress dialog is closed first, so it goes away even if parsing fails.
        ProgressDialogUtility.dismiss();
        try {
            jsonObj = new JSONObject(strResponse);
            // If otpReq or otpService is missing, a JSONException jumps past the PassType write,
            // and the OTP flags stay false.
            otpRequired = jsonObj.getBoolean("otpReq");
            isOtpServiceOn = jsonObj.getBoolean("otpService");
            try {
                // A missing passConfig falls to the inner catch, which stores the default "0". An
                // empty string is also turned into "0".
                passType = jsonObj.getString("passConfig");
                if (passType.equals(""))
                    passType = "0";
                PreferenceUtility.setPrefValue(this, "PassType", passType, "TruMe_Access_Point");
            } catch (Exception e) {
                PreferenceUtility.setPrefValue(this, "PassType", passType, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the response did not parse, jsonObj is still null, so each getter from here on throws
        // NullPointerException inside its own try. This block then stores AutoLogAccess false, and
        // the later blocks write only their defaults. Any logAccess value other than "1" also
        // gives false.
        try {
            String autoLogAccess = jsonObj.getString("logAccess");
            if (autoLogAccess.equals("1"))
                PreferenceUtility.setBooleanValue(this, "AutoLogAccess", true, "My_Shared_Preference");
            else if (autoLogAccess.equals("0"))
                PreferenceUtility.setBooleanValue(this, "AutoLogAccess", false, "My_Shared_Preference");
            else {
                PreferenceUtility.setBooleanValue(this, "AutoLogAccess", false, "My_Shared_Preference");
            }
        } catch (Exception e) {
            PreferenceUtility.setBooleanValue(this, "AutoLogAccess", false, "My_Shared_Preference");
            e.printStackTrace();
        }

        try {
            boolean useFrs = jsonObj.getBoolean("useFrs");
            PreferenceUtility.setBooleanValue(this, ConstantValues.USE_FRS, useFrs, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int eventDuration = jsonObj.getInt("eventDuration");
            // The number is stored as its decimal string, so 30 becomes "30".
            PreferenceUtility.setPrefValue(this, ConstantValues.EVENT_DURATION, String.valueOf(eventDuration), "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String defaultCountryIsoCode = jsonObj.getString("defCountryIsoCode");
            PreferenceUtility.setPrefValue(this, "DefaultIsoCode", defaultCountryIsoCode, "My_Shared_Preference");
            String subDirectory = jsonObj.getString("subDir");
            PreferenceUtility.setPrefValue(this, "SUB_DIRECTORY", subDirectory, "My_Shared_Preference");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // locationId is kept in a local and written only in the last block, so it is still
            // stored when locationIp is missing.
            locationId = jsonObj.getString("locationId");
            String locationIp = jsonObj.getString("locationIp");
            PreferenceUtility.setPrefValue(this, "GetConfigLocationIp", locationIp, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String orgName = jsonObj.getString("orgName");
            String locationAddress = jsonObj.getString("locAddress");
            PreferenceUtility.setPrefValue(this, "OrgName", orgName, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(this, "LocAddress", locationAddress, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String locType = jsonObj.getString("locType");
            PreferenceUtility.setPrefValue(this, "LocType", locType, "TruMe_Access_Point");
            // OVERRIDE_HOST is set only when locType is present.
            PreferenceUtility.setBooleanValue(this, "OVERRIDE_HOST", true, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int isLocationSuspended = jsonObj.getInt("isSuspended");
            if (isLocationSuspended == 1) {
                startActivity(new Intent(this, LocationSuspendedActivity.class));
                // The activity finishes, but the rest of this method still runs and stores the
                // remaining fields.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String latitude = jsonObj.getString("latitude");
            String longitude = jsonObj.getString("longitude");
            PreferenceUtility.setPrefValue(this, "LocLatitude", latitude, "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(this, "LocLongitude", longitude, "TruMe_Access_Point");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray profileTypeJsonArray = jsonObj.getJSONArray("profileTypeArray");
            // An empty array leaves any ProfileType stored earlier unchanged. A non-empty one is
            // stored as its JSON text.
            if (profileTypeJsonArray.length() > 0) {
                PreferenceUtility.setPrefValue(this, "ProfileType", profileTypeJsonArray.toString(), "TruMe_Access_Point");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int covid19 = 0;
        try {
            covid19 = jsonObj.getInt("covid19");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or non-integer covid19 leaves 0, so only an explicit 1 turns the form flag on.
        if (covid19 == 1) {
            PreferenceUtility.setBooleanValue(this, ConstantValues.FILL_COVID19_FORM, true, "TruMe_Access_Point");
        } else {
            PreferenceUtility.setBooleanValue(this, ConstantValues.FILL_COVID19_FORM, false, "TruMe_Access_Point");
        }
        int mobNoCheckin = 0;
        try {
            mobNoCheckin = jsonObj.getInt("mobNoCheckin");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored as a string; it is "0" when the field is missing.
        PreferenceUtility.setPrefValue(this, ConstantValues.CHECKIN_WITH_MOBILE, String.valueOf(mobNoCheckin), "TruMe_Access_Point");

        try {
            PreferenceUtility.setPrefValue(this, "LOCATION_ID", locationId, "TruMe_Access_Point");
            // LastLogin records the current time in epoch milliseconds. BaseActivity is set to
            // "YES" on every handled reply, even one that failed to parse.
            PreferenceUtility.setPrefValue(this, "LastLogin", String.valueOf(System.currentTimeMillis()), "TruMe_Access_Point");
            PreferenceUtility.setPrefValue(this, "BaseActivity", "YES", "TruMe_Access_Point");
            if (otpRequired && isOtpServiceOn)
                PreferenceUtility.setBooleanValue(this, "GenerateOTP", true, "TruMe_Access_Point");
            else
                PreferenceUtility.setBooleanValue(this, "GenerateOTP", false, "TruMe_Access_Point");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serverCallError(VolleyError response, String callID) {
        if (!isFinishing()) {
            switch (callID) {
                // A failed config call leaves every preference as it was.
                case "GET_CONFIG_RESPONSE":
                    break;
            }
        }
    }
}
