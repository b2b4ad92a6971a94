package com.dorvetec.mobile.android.truMePod.Utility;

public class LocationUtility {

    /**
     * Note the order: longitude first, then latitude.
     */
    public interface MyLocationListener {
        void onReceiveLocation(String longitude, String latitude);
    }
}
