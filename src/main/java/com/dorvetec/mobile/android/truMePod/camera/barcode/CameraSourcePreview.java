package com.dorvetec.mobile.android.truMePod.camera.barcode;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * The QR scanner's camera preview: the face screens' preview, started with the scanner's overlay.
 */
public class CameraSourcePreview extends com.dorvetec.mobile.android.truMePod.camera.CameraSourcePreview {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        start(cameraSource);
    }
}
