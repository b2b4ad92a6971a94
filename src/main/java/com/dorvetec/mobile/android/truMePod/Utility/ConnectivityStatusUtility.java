/*
 * Reports whether the device currently has a connected active network, using the platform
 * ConnectivityManager.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityStatusUtility {

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
