package com.dorvetec.mobile.android.truMePod.camera.barcode;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracks one barcode and reports it to the listener when it first appears. The call comes on the
 * camera's frame thread.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private final BarcodeGraphicTrackerListener mListener;

    BarcodeGraphicTracker(BarcodeGraphicTrackerListener listener) {
        mListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        mListener.onScanned(item);
    }

    public interface BarcodeGraphicTrackerListener {
        void onScanned(Barcode barcode);
    }
}
