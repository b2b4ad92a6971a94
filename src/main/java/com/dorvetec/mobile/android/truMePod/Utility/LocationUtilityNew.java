package com.dorvetec.mobile.android.truMePod.Utility;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kiosk's own position while location tracking is on (LocationBaseActivity). Each fix from
 * the platform LocationManager (GPS and network providers) is stored and reported:
 * - TruMe_Access_Point CurrentLatitude / CurrentLongitude: the current position, put in the kiosk
 *   QR code;
 * - My_Shared_Preference FIRST_LOCATION_TRACK (set once, at the first fix) and LAST_LOCATION_TRACK
 *   (every fix), both epoch milliseconds as decimal strings, and LAST_LOCATION_TRACK_LATITUDE /
 *   LAST_LOCATION_TRACK_LONGITUDE, which the kiosks show as the tracking duration;
 * - POST AppConstants.LOCATION_TRACKING with tag "LOCATION_TRACKING". The reply goes to the
 *   Activity's ServerCallListener, which stores its inGeoAddress.
 */
public class LocationUtilityNew implements LocationListener {

    /**
     * Minimum time between updates from a provider.
     */
    private static final long UPDATE_INTERVAL = 30000;

    private static LocationUtilityNew instance;
    private LocationManager locationManager;
    private Activity activity;

    public static synchronized LocationUtilityNew getInstance() {
        if (instance == null) {
            instance = new LocationUtilityNew();
        }
        return instance;
    }

    /**
     * Starts (or restarts, for a new Activity) updates from every enabled provider and reports
     * the last known position at once when there is one. Without location permission nothing
     * starts.
     */
    public void getCurrentLocation(Activity activity) {
        stopLocationUpdatesWithoutCounter();
        this.activity = activity;
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                        lastLocation = location;
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }

    /**
     * Stops the updates and forgets the Activity. The stored track is kept.
     */
    public void stopLocationUpdatesWithoutCounter() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        activity = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (activity == null) return;
        Context context = activity;
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String now = String.valueOf(System.currentTimeMillis());

        PreferenceUtility.setPrefValue(context, "CurrentLatitude", latitude, "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(context, "CurrentLongitude", longitude, "TruMe_Access_Point");
        if (!PreferenceUtility.checkKey(context, ConstantValues.FIRST_LOCATION_TRACK)) {
            PreferenceUtility.putKeyValue(context, ConstantValues.FIRST_LOCATION_TRACK, now);
        }
        PreferenceUtility.putKeyValue(context, ConstantValues.LAST_LOCATION_TRACK, now);
        PreferenceUtility.putKeyValue(context, ConstantValues.LAST_LOCATION_TRACK_LATITUDE, latitude);
        PreferenceUtility.putKeyValue(context, ConstantValues.LAST_LOCATION_TRACK_LONGITUDE, longitude);

        if (!activity.isFinishing() && MyUtility.checkConnection(context)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lat", latitude);
                jsonObject.put("longi", longitude);
                jsonObject.put("agcId", PreferenceUtility.getValues(context, "My_Shared_Preference", "AGC_ID_DYNAMIC"));
                jsonObject.put("accessPoint", PreferenceUtility.getValues(context, "My_Shared_Preference", "ACCESS_POINT_DYNAMIC"));
                jsonObject.put("devId", MyUtility.getDevId(context));
                jsonObject.put("locationId", PreferenceUtility.getValues(context, "TruMe_Access_Point", "LOCATION_ID"));
                jsonObject.put("ts", now);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ServerCall().makeServerCall(context, "LOCATION_TRACKING", jsonObject, AppConstants.LOCATION_TRACKING);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
