package com.dorvetec.mobile.android.truMePod.camera.barcode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The QR scanner's camera preview: the face screens' preview, which also takes the scanner's
 * overlay in start(cameraSource, overlay).
 */
public class CameraSourcePreview extends com.dorvetec.mobile.android.truMePod.camera.CameraSourcePreview {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
