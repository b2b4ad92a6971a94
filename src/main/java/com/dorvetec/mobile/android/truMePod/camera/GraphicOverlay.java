package com.dorvetec.mobile.android.truMePod.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The transparent layer laid over the face camera preview. The face screens draw nothing on it.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
