/*
 * Shows a camera preview with a circular cut-out overlay, runs a face detector on the frames, and
 * on a capture tap takes one photo, stores its bytes through MyUtility and moves to
 * CreateNewUserActivity. The camera source and detector are built in onResume and released in
 * onPause, so each return to the screen gets fresh ones. The camera facing comes from the
 * CameraMode preference, which the rotate button toggles before recreating the activity. A shared
 * Handler drives a recurring one-minute prompt that returns to EnterMobileActivity if Yes is not
 * tapped within ten seconds.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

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

public class CaptureImageActivity extends AppCompatActivity {


    private FaceDetector detector;
    private CameraSource cameraSource = null;
    private CameraSourcePreview mPreview;
    /**
     * Request code handed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private int count = 0;
    private Handler handler = new Handler();
    /**
     * Set true each time the continue prompt appears and set false only by its Yes button; the
     * ten-second check reads it to decide whether to cancel.
     */
    private boolean cancelDialog = true;
    /**
     * Holds the one-minute prompt task created in timeValidation; onResume removes and reposts
     * this same object, so onCreate assigns it before the first onResume.
     */
    private Runnable runnable;
    /**
     * Passed to setFacing, where 1 is the front camera; createCameraSource sets it to 0, the back
     * camera, when CameraMode is true. A recreated activity starts again at 1.
     */
    private int cameraMode = 1;

    private boolean generateOtp;

    private AlertDialog alertDialog;
    private OverlayWithHoleImageView overlay;

    private boolean updateUser;
    private String mNo, userId, fName, lName;
    private int versionNo;
    private SharedPreferences preferences;
    private boolean sendValue = false;
    private String countryCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_image);
        initView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        generateOtp = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "GenerateOTP");
        timeValidation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both are rebuilt on every resume because onPause releases them and nulls the fields. The
        // timer then restarts from zero, and removing first leaves one pending copy instead of
        // onCreate's post plus this one.
        createCameraSource();
        startCameraSource();
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 60000);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            overlay = (OverlayWithHoleImageView) findViewById(R.id.overlay_with_hole);
            // The hole is a square that uses the width for both sides, inset by the margin. For
            // example, with width 1080 and margin 40 the rect is (40, 40, 1040, 1040) and the
            // radius is 540 - 40 = 500.
            overlay.setCircle(new RectF(getResources().getInteger(R.integer.overlayMargin),
                            getResources().getInteger(R.integer.overlayMargin),
                            overlay.getWidth() - getResources().getInteger(R.integer.overlayMargin),
                            overlay.getWidth() - getResources().getInteger(R.integer.overlayMargin)),
                    (overlay.getWidth() / 2) - getResources().getInteger(R.integer.overlayMargin));
        }
    }

    private void initView() {
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
    }

    // Every minute asks whether to continue; cancels the transaction if not confirmed within 10 seconds
    private void timeValidation() {
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {

                // Closes a prompt still on screen before a new one is built, so only one is shown
                // and alertDialog refers to it.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(CaptureImageActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(CaptureImageActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(CaptureImageActivity.this, EnterMobileActivity.class));
                                finish();
                            }
                        }).show();

                // Ten seconds after the prompt appears, this check closes it. It cancels the
                // transaction unless Yes set cancelDialog to false; after a Yes it just returns
                // and the cycle continues.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog)
                            return;

                        Toast.makeText(CaptureImageActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(CaptureImageActivity.this, EnterMobileActivity.class));
                        finish();
                    }
                }, 10000);

                // Reposting itself makes the prompt recur every 60 seconds until onPause clears
                // the handler.
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);
    }

    /**
     * Reads the country code and mobile number from the extras. When UpdateUser is true it also
     * reads the user id and VersionNo, which becomes -1 when absent; any exception is only
     * printed.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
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

        // On first use the key is absent, so cameraMode keeps its default of 1.
        if (PreferenceUtility.containkey(this, "CameraMode", "TruMe_Access_Point")) {
            boolean mode = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraMode");
            if (mode) {
                cameraMode = 0;
            }
        }

        Context context = getApplicationContext();

        detector = getDetector(context);
        // MultiProcessor asks the factory for one GraphicFaceTracker per detected face, so each
        // face's updates reach its own tracker's onUpdate.
        detector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                .build());

        // A non-operational detector is only logged; the camera source is still built, so preview
        // and capture go ahead even though no faces are reported yet.
        if (!detector.isOperational()) {

            Log.w("FaceDetector", "Face detector dependencies are not yet available.");
        }

        cameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(1280, 720)
                .setFacing(cameraMode)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private FaceDetector getDetector(Context context) {
        // Returns the existing detector when the field is already set. A new one is built when the
        // field is null.
        if (detector != null) {
            return detector;
        } else {
            FaceDetector detect = new FaceDetector.Builder(context)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setTrackingEnabled(true)
                    .setMode(FaceDetector.FAST_MODE)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .build();

            return detect;
        }
    }

    private void startCameraSource() {

        // When Play services is not available, the library's resolution dialog is shown, but the
        // preview still tries to start below.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null) {
            int rotation = getWindowManager().getDefaultDisplay()
                    .getRotation();
            // On failure the source is released and nulled, so a later capture tap throws inside
            // getPicture and lands in its catch, which shows a toast.
            try {
                mPreview.start(cameraSource);
            } catch (Exception e) {
                e.printStackTrace();
                cameraSource.release();
                cameraSource = null;
                Toast.makeText(this, "Unable to start camera", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onClickCapture(View view) {
        // The new tracker is only a way to reach getPicture, which uses the activity's
        // cameraSource and detector rather than any tracker state.
        GraphicFaceTracker graphicFaceTracker = new GraphicFaceTracker();

        // The progress dialog stays up until onPause dismisses it, which happens when the callback
        // finishes this activity, or until taking the picture fails.
        ProgressDialogUtility.show(this, "Processing");
        graphicFaceTracker.getPicture();

    }

    /**
     * Flips the stored CameraMode, treating a missing key like false, so the first tap stores true
     * (back camera). recreate then runs onPause, which releases the current camera, and a fresh
     * onResume builds one with the new facing.
     */
    public void onClickRotate(View view) {
        if (PreferenceUtility.containkey(this, "CameraMode", "TruMe_Access_Point")) {
            boolean correct = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraMode");
            if (correct) {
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

    /**
     * Goes back to number entry; finish keeps this screen off the back stack.
     */
    public void onClickCancel(View view) {
        startActivity(new Intent(this, EnterMobileActivity.class));
        finish();
    }


    /**
     * Per-face tracker that the MultiProcessor drives with detection updates. The activity also
     * uses it for getPicture.
     */
    public class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;

        /**
         * Returns early on frames with more than one face, or when the yaw from getEulerY is
         * outside -12 to 12 degrees; a yaw of 15, for example, returns at once. Past those checks
         * it rounds the face position to whole pixels and reads the display size.
         */
        @Override
        public void onUpdate(Detector.Detections<Face> detections, Face face) {
            //return if there is multiple face
            if (detections.getDetectedItems().size() > 1)
                return;

            //check if head is tilt
            if (face.getEulerY() < -12 || face.getEulerY() > 12) {
                return;
            }

            int faceCenterX = Math.round(face.getPosition().x);
            int faceCenterY = Math.round(face.getPosition().y);
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
        }

        public void getPicture() {

            // The callback runs once the image bytes arrive. It releases the detector, hands the
            // bytes to MyUtility for the next screen and finishes, which leads to onPause
            // dismissing the progress dialog.
            CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] arlImgData) {
                    detector.release();
                    MyUtility.setImageData(arlImgData);

                    Intent intent = new Intent(getApplicationContext(), CreateNewUserActivity.class);
                    // CLEAR_TOP removes any activities above an existing CreateNewUserActivity in
                    // the task instead of stacking another instance on top.
                    startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            };
            try {
                cameraSource.takePicture(null, pictureCallback);
            } catch (Exception e) {
                Log.e("Take Pik error", "takePicture failed", e);
                ProgressDialogUtility.dismiss();
                Toast.makeText(CaptureImageActivity.this, "Unable to take picture", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Rotates about the origin and lets createBitmap size the result to the rotated bounds,
         * with filtering on. For example, 90 degrees turns a 1280x720 bitmap into 720x1280.
         */
        public Bitmap rotateBitmap(Bitmap bitmapOriginal, float degrees) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmapOriginal, 0, 0, bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), matrix, true);
        }

        /**
         * Losing a face, the end of tracking and a new face need no handling here.
         */
        @Override
        public void onMissing(Detector.Detections<Face> detections) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onNewItem(int faceId, Face item) {
        }

    }

    /**
     * Supplies the MultiProcessor with a new GraphicFaceTracker for each face it starts tracking.
     */
    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker();
        }
    }

    /**
     * The preview stops before the detector is released, and detector is nulled so getDetector
     * builds a new one on resume. All three calls share one catch, so a failure in stop skips the
     * detector release. Clearing every handler message stops both the prompt cycle and any pending
     * ten-second check while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back is ignored, so the screen is left only through capture, cancel, No or the prompt
     * timeout.
     */
    @Override
    public void onBackPressed() {
    }
}
