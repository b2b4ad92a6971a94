/*
 * Hands each barcode that the camera's MultiProcessor sees for the first time its own
 * BarcodeGraphicTracker, and every tracker shares one listener, so every new barcode reaches the
 * same onScanned callback.
 */
package com.dorvetec.mobile.android.truMePod.camera.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker for each new barcode, all reporting to the same listener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeGraphicTracker.BarcodeGraphicTrackerListener mListener;

    public BarcodeTrackerFactory(GraphicOverlay graphicOverlay,
                                 BarcodeGraphicTracker.BarcodeGraphicTrackerListener listener) {
        mListener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Makes a new tracker for each detected barcode, so several barcodes in view lead to
        // several onScanned calls.
        return new BarcodeGraphicTracker(mListener);
    }
}
