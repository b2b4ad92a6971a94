/*
 * Turns every broadcast it receives into one boolean. It asks ConnectivityStatusUtility whether
 * the context is connected and passes the answer to the callback given at construction.
 */
package com.dorvetec.mobile.android.truMePod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvetec.mobile.android.truMePod.Utility.ConnectivityStatusUtility;

/**
 * Registered for CONNECTIVITY_ACTION; tells its callback whether a network is connected.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    /**
     * Required to be non-null: onReceive calls it without a check.
     */
    private NetworkChangeCallback networkChangeCallback;

    public interface NetworkChangeCallback {
        void onNetworkChanged(boolean connected);
    }

    public NetworkStateChangeReceiver(NetworkChangeCallback networkChangeCallback) {
        this.networkChangeCallback = networkChangeCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent and its extras are ignored and the state is read fresh each time, so repeated
        // broadcasts simply report the current value again.
        networkChangeCallback.onNetworkChanged(ConnectivityStatusUtility.isConnected(context));
    }
}
