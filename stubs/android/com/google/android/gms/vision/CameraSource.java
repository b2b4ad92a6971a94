// Stand-in for com.google.android.gms.vision.CameraSource of Google Play services' vision API
// (play-services-vision). There is no camera here: the picture comes from the image file (PNG or
// JPEG) named by the system property trume.camera.image.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Once started, a background thread reads the image file every FRAME_PERIOD_MS (the file is read
 * again each time, so the picture can be switched) and hands it to the detector as a Frame. With
 * no file named, or one that does not decode, no frame is delivered. Facing, preview size, frame
 * rate and focus are accepted and ignored: both cameras see the same picture.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    public static final String IMAGE_PROPERTY = "trume.camera.image";
    private static final long FRAME_PERIOD_MS = 300;
    private static final String TAG = "CameraSource";

    private final Detector<?> mDetector;
    private Thread mThread;
    private volatile Bitmap mCurrentFrame;

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliverFrames();
                }
            }, TAG);
            mThread.setDaemon(true);
            mThread.start();
        }
        return this;
    }

    private void deliverFrames() {
        while (!Thread.currentThread().isInterrupted()) {
            Bitmap bitmap = readImage();
            if (bitmap != null) {
                mCurrentFrame = bitmap;
                try {
                    mDetector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from receiver.", t);
                }
            }
            try {
                Thread.sleep(FRAME_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Bitmap readImage() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + path, e);
            return null;
        }
    }

    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mCurrentFrame = null;
    }

    public void release() {
        stop();
        mDetector.release();
    }

    /**
     * Hands the current frame to the callback as JPEG bytes, on the main thread. Nothing happens
     * while no frame has been delivered. The callers pass no shutter callback.
     */
    public void takePicture(ShutterCallback shutter, final PictureCallback jpeg) {
        Bitmap frame = mCurrentFrame;
        if (frame == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                jpeg.onPictureTaken(data);
            }
        });
    }

    public interface ShutterCallback {
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final Detector<?> mDetector;

        public Builder(Context context, Detector<?> detector) {
            mDetector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(mDetector);
        }
    }
}
