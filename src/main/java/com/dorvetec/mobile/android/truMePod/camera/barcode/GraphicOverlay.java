package com.dorvetec.mobile.android.truMePod.camera.barcode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The transparent layer laid over the QR scanner preview: the face screens' overlay. The scanner
 * screens draw nothing on it.
 */
public class GraphicOverlay extends com.dorvetec.mobile.android.truMePod.camera.GraphicOverlay {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
