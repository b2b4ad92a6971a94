/*
 * Runs a face-detecting camera preview behind a circular overlay and hands a captured photo to the
 * next screen. onResume builds a FaceDetector and a CameraSource and starts the preview. onPause
 * stops and releases both and clears every pending handler callback, so each resume starts from
 * fresh objects. A MultiProcessor gives each detected face its own GraphicFaceTracker, while the
 * capture button uses a separate tracker instance only to reach getPicture on the shared
 * cameraSource. The camera facing comes from the CameraMode preference, which the rotate button
 * flips, and the periodic continue prompt runs on the same handler.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.OverlayWithHoleImageView;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.GraphicOverlay;

/**
 * Camera screen with a face overlay. It captures one picture, stores its bytes in MyUtility and
 * moves on to ConferenceUserDetailsActivity. A repeating prompt sends an idle user back to ConferenceRoomActivity.
 */
public class ConferenceCaptureImage extends AppCompatActivity {
    private String userId, mNo, countryCode;
    private int versionNo;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private CameraSource cameraSource = null;
    /**
     * cancelDialog is true while a prompt waits for an answer; Yes sets it false, so the 10-second
     * check leaves the user on this screen.
     */
    private boolean updateUser, generateOtp, cancelDialog;
    private SharedPreferences preferences;
    private String fName, lName;
    private int count = 0;
    private OverlayWithHoleImageView overlay;
    private CameraSourcePreview mPreview;
    /**
     * Main-thread handler that carries both the 60-second prompt and its 10-second check.
     */
    private Handler handler = new Handler();
    /**
     * Assigned in timeValidation, which onCreate calls before onResume reposts it.
     */
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * Switched to CAMERA_FACING_BACK only when the preference is true; a fresh instance starts at
     * 1 again, which is how recreate() in onClickRotate returns from the back camera.
     */
    private int cameraMode = 1;
    private FaceDetector detector;
    private boolean sendValue = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelDialog = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_conference_capture_image);
        initView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Armed here and again in onResume, since onPause removes every pending callback.
        timeValidation();

    }

    @Override
    protected void onResume() {
        super.onResume();
        createCameraSource();
        startCameraSource();
        // Removing before reposting leaves exactly one pending prompt; without it, the post from
        // onCreate and this one would both run and each repost itself, giving two prompts a
        // minute.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 60000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on focus because the overlay has a measured width only after layout, and runs
            // again each time focus returns. The hole is a square inset by the margin, so a width
            // of 1080 and a margin of 40 give RectF(40, 40, 1040, 1040) with radius 500.
            overlay = (OverlayWithHoleImageView) findViewById(R.id.overlay_with_hole);
            overlay.setCircle(new RectF(getResources().getInteger(R.integer.overlayMargin), getResources().getInteger(R.integer.overlayMargin),
                            overlay.getWidth() - getResources().getInteger(R.integer.overlayMargin),
                            overlay.getWidth() - getResources().getInteger(R.integer.overlayMargin)),
                    ((overlay.getWidth() / 2) - getResources().getInteger(R.integer.overlayMargin)));
        }

    }

    private void initView() {
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
    }

    private void timeValidation() {
        // Asks every 60 seconds whether to continue. Yes keeps the user here and No returns to
        // ConferenceRoomActivity. No answer within 10 seconds also returns.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                // Dismisses a prompt still on screen and re-arms cancelDialog, so each cycle
                // starts with an unanswered dialog.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(ConferenceCaptureImage.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // No leaves at once; finish leads to onPause, whose
                            // removeCallbacksAndMessages drops the pending 10-second check.
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ConferenceCaptureImage.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(ConferenceCaptureImage.this, ConferenceRoomActivity.class));
                                finish();

                            }
                        })
                        .show();

                // Fermer la boite de dialogue après 10 secondes si le user n'a pas repondu non ou oui
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();

                        // For example, the prompt shows at 60 s and the user taps Yes at 65 s, so
                        // this check at 70 s finds cancelDialog false and stays; the next prompt
                        // appears at 120 s.
                        if (!cancelDialog)
                            return;

                        Toast.makeText(ConferenceCaptureImage.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();

                        startActivity(new Intent(ConferenceCaptureImage.this, ConferenceRoomActivity.class));
                        finish();
                    }
                }, 10000);
                // Relancer dans une minute
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);
    }


    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // With UpdateUser true, the extras also supply userId and VersionNo, which
                // defaults to -1 when absent; otherwise only countryCode and mobileNo are read.
                updateUser = intent.getBooleanExtra("UpdateUser", false);
                if (updateUser) {
                    userId = intent.getStringExtra("userId");
                    mNo = intent.getStringExtra("mobileNo");
                    versionNo = intent.getIntExtra("VersionNo", -1);
                    countryCode = intent.getStringExtra("countryCode");
                } else {
                    countryCode = intent.getStringExtra("countryCode");
                    mNo = intent.getStringExtra("mobileNo");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void createCameraSource() {

        //Check if mode back/front is activated
        if (PreferenceUtility.containkey(this, "CameraMode", "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraMode")) {
                cameraMode = CameraSource.CAMERA_FACING_BACK;
            }
        }
        Context context = getApplicationContext();
        // onPause nulls detector, so each resume builds a new one here.
        detector = getDetector(context);
        // Each face the detector tracks gets its own GraphicFaceTracker from the factory.
        detector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());

        // A detector that is not yet operational is only logged; the camera source is still built.
        if (!detector.isOperational()) {
            Log.w("FaceDetector", "Face detector dependencies are not yet available.");
        }

        // Size and frame rate are requests; CameraSource picks the nearest values the camera
        // supports.
        cameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(1280, 720)
                .setFacing(cameraMode)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();

    }

    private FaceDetector getDetector(Context context) {
        if (detector != null)
            return detector;
        else
            return new FaceDetector.Builder(context)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setTrackingEnabled(true)
                    .setMode(FaceDetector.FAST_MODE)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).build();
    }

    private void startCameraSource() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // Missing or outdated Play services bring up the error dialog but do not stop the attempt
        // to start the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null)
        {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // If starting fails, the source is released and nulled, so a later capture lands in
            // getPicture's catch and shows the toast.
            try {
                    mPreview.start(cameraSource);
                } catch (Exception e) {
                e.printStackTrace();
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    public void onClickCapture(View view) {
        // The progress dialog is dismissed by onPause once the next screen takes over, or in
        // getPicture's catch when capture fails.
        ProgressDialogUtility.show(this, "Processing");
        new GraphicFaceTracker().getPicture();
    }

    public void onClickRotate(View view) {
        // A missing key counts as false, so the first press selects the back camera; each branch
        // stores the flipped value and recreate() rebuilds the screen through onCreate and
        // onResume with it.
        if (PreferenceUtility.containkey(this, "CameraMode", "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraMode")) {
                PreferenceUtility.setBooleanValue(this, "CameraMode", false, "TruMe_Access_Point");
                recreate();
            } else {
                PreferenceUtility.setBooleanValue(this, "CameraMode", true, "TruMe_Access_Point");
                recreate();
            }
        } else {
            PreferenceUtility.setBooleanValue(this, "CameraMode", true, "TruMe_Access_Point");
            recreate();
        }
    }

    public void onClickCancel(View view) {
        startActivity(new Intent(ConferenceCaptureImage.this, ConferenceRoomActivity.class));
        finish();
    }

    /**
     * Back is ignored; the screen is left only through cancel, the prompt's No, its timeout or a
     * capture.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // detector may already be released or null, for example after onPictureTaken; the try
        // keeps that from skipping the camera release and handler clearing below.
        try {
            ProgressDialogUtility.dismiss();
            mPreview.stop();
            detector.release();
            detector = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        // Clearing every callback stops the prompt and any pending timeout while the screen is
        // paused; onResume re-arms only the prompt.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * An inner, non-static class, so the trackers it creates can call the activity's
     * getWindowManager.
     */
    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker();
        }
    }


    public class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;

        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            // Frames with more than one face are ignored, as is a face turned more than 12 degrees
            // either way about the vertical axis; an EulerY of 15 or -13 returns, while 8
            // continues.
            if (detectionResults.getDetectedItems().size() > 1)
                return;

            if (face.getEulerY() < -12.0 || face.getEulerY() > 12) {
                return;
            }

            int CenterX = Math.round(face.getPosition().x), get_position = Math.round(face.getPosition().y);
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
        }

        @Override
        public void onNewItem(int id, Face item) {

        }

        @Override
        public void onDone() {
        }


        public void getPicture() {
            CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes) {
                    // Stores the JPEG bytes in MyUtility before moving on, so the next screen can
                    // read them.
                    detector.release();

                    MyUtility.setImageData(bytes);
                    // CLEAR_TOP removes any activities above an existing
                    // ConferenceUserDetailsActivity in the task, and finish drops the camera
                    // screen.
                    startActivity(new Intent(getApplicationContext(), ConferenceUserDetailsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            };

            try {
                // Fails once the camera has been released. The error is logged and shown to the user.
                cameraSource.takePicture(null, pictureCallback);
            } catch (Exception exp) {
                Log.e("Take Pik error", "takePicture failed", exp);
                ProgressDialogUtility.dismiss();
                Toast.makeText(ConferenceCaptureImage.this, "Unable to take picture", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Rotates about the origin, and createBitmap shifts the result into view, so 90 degrees
         * turns a 1280x720 bitmap into 720x1280; filtering smooths angles that are not right
         * angles.
         */
        public Bitmap rotateBitmap(Bitmap source, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
    }


}
