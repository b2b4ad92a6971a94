/*
 * start stores the source and a pending-start flag, then startIfReady runs the camera only when
 * that flag and the surface flag are both set. surfaceCreated sets the surface flag and retries,
 * so whichever of the two comes last starts the camera. stop clears the pending flag and stops any
 * stored source.
 */
package com.dorvetec.mobile.android.truMePod.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview in a SurfaceView that fills this view, and starts and stops the camera
 * source that feeds the detectors. A start asked for before the surface exists waits for it.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    private CameraSource mCameraSource;
    /**
     * Set by start and cleared once the camera starts or by stop, so a later re-created surface
     * does not restart the camera by itself.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        mCameraSource = cameraSource;
        mStartRequested = true;
        startIfReady();
    }

    /**
     * The overlay is ignored; this is the same as start(cameraSource).
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        start(cameraSource);
    }

    public void stop() {
        // Cleared first so that a surface created after stop does not start the camera.
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            // If this throws, the flag stays set and the next surfaceCreated tries again.
            mCameraSource.start(mSurfaceView.getHolder());
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // Only logged, because surfaceCreated cannot throw the checked IOException.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child coordinates are relative to this view, so each child fills it from 0,0.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
