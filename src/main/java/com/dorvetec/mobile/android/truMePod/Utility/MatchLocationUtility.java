/*
 * Measures the distance in metres between two latitude/longitude pairs, given as decimal strings,
 * with Location.distanceBetween. Each method first replaces a range of 0 with 500 metres.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.location.Location;

public class MatchLocationUtility {

    /**
     * True only when the distance is strictly below range, e.g. 499.9 m against the default 500.
     * False when any coordinate fails to parse.
     */
    public static boolean isGeoRangeMatched(String lat1, String long1, String lat2, String long2, int range) {
        if(range==0)    range=500;  //Default geofence value
        float[] result = new float[1];
        try {
            Location.distanceBetween(Double.parseDouble(lat1), Double.parseDouble(long1), Double.parseDouble(lat2), Double.parseDouble(long2), result);
            if(result[0]<range)
                return true;
            else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns the measured distance whether or not it is within range, or 0.0 on a parse failure.
     */
    public static float getDistance(String lat1, String long1, String lat2, String long2, int range) {
        try {
            if (range == 0)    range = 500;  //Default geofence value for pod
            float[] result = new float[1];
            Location.distanceBetween(Double.parseDouble(lat1), Double.parseDouble(long1), Double.parseDouble(lat2), Double.parseDouble(long2), result);
            if (result[0] < range) {
                return result[0];
            } else {
                return result[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Returns the same distance. On failure it returns result[0], which stays 0.0 when parsing
     * fails before distanceBetween writes it.
     */
    public static float getGeoRange(String lat1, String long1, String lat2, String long2, int range) {
        float[] result = new float[1];
        if(range==0)    range=500;  //Default geofence value
        try {
            Location.distanceBetween(Double.parseDouble(lat1), Double.parseDouble(long1), Double.parseDouble(lat2), Double.parseDouble(long2), result);
            if (result[0] < range) {
                return result[0];
            } else {
                return result[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result[0];
        }
    }
}
