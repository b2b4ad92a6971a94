package com.dorvetec.mobile.android.truMePod;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView never creates its surface, so a camera preview that waits for it would
 * never start. As on a device, the surface is created once the view is attached to a window.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewCreated extends ShadowSurfaceView {

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(getFakeSurfaceHolder());
        }
    }
}
