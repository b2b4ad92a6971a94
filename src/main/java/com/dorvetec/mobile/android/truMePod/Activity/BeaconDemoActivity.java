/*
 * Advertises a fixed Bluetooth LE beacon while this screen is in the foreground, and can start
 * FindBeaconService from the layout. onCreate asks for any missing location permission, onResume
 * builds and starts a transmitter on a background thread, and onPause stops it. The transmitter
 * lives in a single field, so each start first stops the previous one.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.Manifest;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.service.FindBeaconService;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class BeaconDemoActivity extends AppCompatActivity {

    private BeaconTransmitter beaconTransmitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_demo);
        checkLocationPermission();
    }

    /**
     * As in BaseActivity, only the permissions not yet granted are requested, here with request
     * code 1. Nothing happens when both are granted.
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
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Building and starting the transmitter runs off the main thread through AsyncTask's
        // default executor. Major and minor are both "5005".
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                startTransmittingBeacon("5005", "5005");
            }
        });

    }

    @Override
    protected void onPause() {
        // Advertising stops whenever the screen leaves the foreground, and onResume starts it
        // again.
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
        }
        super.onPause();
    }

    private void startTransmittingBeacon(String major, String minor) {

        Beacon beacon  = new Beacon.Builder()
                .setId1("35303264-3431-6130-2d38-3764302d3131") // UUID for beacon
                .setId2(major) // Major for beacon
                .setId3(minor) // Minor for beacon
                .setManufacturer(8)
                .setTxPower(-59) // Power in dB
                .build();

        // Fields are read by position: bytes 2-3 must hold 0215, bytes 4-19 carry id1, bytes 20-21
        // id2, bytes 22-23 id3, and byte 24 the power value. This fits the 16-byte id1 and the
        // 2-byte major and minor set above.
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");


        // Stopping the old transmitter before replacing the field keeps repeated resumes from
        // leaving an earlier advertisement running with nothing left to stop it.
        if (beaconTransmitter != null) {
            beaconTransmitter.stopAdvertising();
        }
        beaconTransmitter = new BeaconTransmitter(getApplicationContext(), beaconParser);
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsToSend) {
                super.onStartSuccess(settingsToSend);
                // The result appears as a short toast posted through a Handler. Success and
                // failure differ only in the message; the error code is not shown.
                new Handler().post(new Runnable() {
                    public void run() {
                        Toast.makeText(BeaconDemoActivity.this, "Beacon started successfully", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onStartFailure(final int errorCode) {
                super.onStartFailure(errorCode);
                new Handler().post(new Runnable() {
                    public void run() {
                        Toast.makeText(BeaconDemoActivity.this, "Beacon started Failed", Toast.LENGTH_SHORT).show();
                    }
                });

            }

        });
    }

    /**
     * Takes a View parameter so the layout can bind it as a click handler; it starts
     * FindBeaconService.
     */
    public void onClickStartService(View view) {
        startService(new Intent(this, FindBeaconService.class));
    }

    public void onClickStartLocation(View view) {

    }
}
