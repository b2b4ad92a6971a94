/*
 * Background scanner built on the AltBeacon library. onCreate takes the app-wide BeaconManager,
 * adds an iBeacon-layout parser, registers this service as the range notifier and starts ranging.
 * The library then calls didRangeBeaconsInRegion with each batch it sees. onDestroy undoes the
 * ranging and the registration in reverse order. onBind returns null, so the service can only be
 * started, not bound.
 */
package com.dorvetec.mobile.android.truMePod.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Ranges iBeacon-layout beacons (the layout BeaconDemoActivity advertises) in a region matching
 * any identifier, and logs each beacon found. Started by BeaconDemoActivity.onClickStartService.
 */
public class FindBeaconService extends Service implements RangeNotifier {

    private static final String TAG = "FindBeaconService";
    /**
     * Null identifiers make the region match any beacon. The same final instance is passed to
     * start and to stop, so the stop call refers to the ranging that was started.
     */
    private final Region region = new Region("FindBeaconRegion", null, null, null);
    private BeaconManager beaconManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // In AltBeacon layout syntax, m:2-3=0215 requires those two bytes to equal 0215. The i:
        // fields read three identifiers of 16, 2 and 2 bytes, which come back as id1, id2 and id3.
        // p:24-24 is the one-byte measured power used for distance estimates.
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.addRangeNotifier(this);
        beaconManager.startRangingBeacons(region);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // An empty batch simply logs nothing; each call gets only the beacons seen in that ranging
        // cycle.
        for (Beacon beacon : beacons) {
            // getDistance is the library's estimate in meters, derived from signal strength
            // against the advertised measured power, so it varies between readings.
            Log.d(TAG, "Beacon " + beacon.getId1() + " major " + beacon.getId2() + " minor " + beacon.getId3()
                    + " at " + beacon.getDistance() + " m");
        }
    }

    @Override
    public void onDestroy() {
        // Ranging is stopped before the notifier is removed, so no callback reaches this service
        // while it is being destroyed.
        beaconManager.stopRangingBeacons(region);
        beaconManager.removeRangeNotifier(this);
        super.onDestroy();
    }
}
