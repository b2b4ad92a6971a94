/*
 * Shows a full-screen camera preview behind a circular overlay, runs a face detector over the
 * frames, and on a capture tap takes a picture, hands its bytes to MyUtility and opens the details
 * screen. The camera source and detector are built in onResume and released in onPause. One
 * Handler drives an idle prompt: 60 seconds after each arming a Yes/No dialog appears, and unless
 * Yes is tapped within 10 seconds the activity returns to the mobile entry screen. Which camera is
 * used comes from a stored "CameraMode" preference that the rotate button flips before recreating
 * the activity.
 */
package com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration;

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

public class EmployeeCaptureImage extends AppCompatActivity {
    /**
     * Request code passed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private CameraSource cameraSource = null;
    private CameraSourcePreview mPreview;
    private OverlayWithHoleImageView overlay;
    private int count = 0;
    private String userId, mNo, countryCode, lName, fName;
    private boolean generateOtp;
    /**
     * The Handler is created with the activity on the main thread, so the prompt, its timeout and
     * the dialog calls all run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Assigned in timeValidation, which onCreate calls before onResume, so it is non-null when
     * onResume removes and reposts it.
     */
    private Runnable runnable;
    /**
     * True from the moment a prompt is shown until Yes is tapped; the 10-second timeout reads it
     * to decide whether to leave the screen.
     */
    private boolean cancelDialog = true;
    /**
     * Starts as 1, the front-facing value of CameraSource, and is switched to back only when the
     * stored preference is true; recreate gives a fresh instance, so it never has to be switched
     * back.
     */
    private int cameraMode = 1;
    private boolean updateUser, sendValue = false;
    private int versionNo;
    /**
     * Built lazily by getDetector and released and nulled in onPause, so each resume builds a new
     * one.
     */
    private FaceDetector detector;
    private SharedPreferences preferences;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_employee_capture_image);
        initView();
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timeValidation();

    }

    @Override
    protected void onResume() {
        super.onResume();
        createCameraSource();
        startCameraSource();
        // Removing first keeps a single prompt cycle pending; without it, each resume would add
        // another 60-second prompt alongside the one posted in onCreate.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 60 * 1000);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Get all the necessary views and parameters
        super.onWindowFocusChanged(hasFocus);
        // The overlay only has a measured width once the window is laid out and focused. With a
        // width of 1080 and a margin of 100 the hole rect is (100, 100, 980, 980) and the radius
        // is 440. The width is used for both right and bottom, so the hole is square.
        if (hasFocus) {
            overlay = (OverlayWithHoleImageView) findViewById(R.id.overlay_with_hole);
            int leftMargin, rightMargin, topMargin, bottomMargin;
            leftMargin = topMargin = getResources().getInteger(R.integer.overlayMargin);
            rightMargin = bottomMargin = overlay.getWidth()
                    - getResources().getInteger(R.integer.overlayMargin);

            RectF circle = new RectF(leftMargin, topMargin, rightMargin,
                    bottomMargin);
            int cornerRadius = (overlay.getWidth() / 2)
                    - getResources().getInteger(R.integer.overlayMargin);
            overlay.setCircle(circle, cornerRadius);
        }
    }

    private void initView() {
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);

    }

    private void timeValidation() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                // Closes any prompt still open from an earlier cycle before showing a new one.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset for each prompt so an earlier Yes does not carry over into this cycle.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EmployeeCaptureImage.this).setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(EmployeeCaptureImage.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EmployeeCaptureImage.this, EmployeeEnterMobile.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();


                // Timeout for this prompt: if the first prompt shows at 60 s, this check runs at
                // 70 s and the next prompt at 120 s. If Yes was tapped, cancelDialog is false and
                // nothing happens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (cancelDialog) {
                            Toast.makeText(EmployeeCaptureImage.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(EmployeeCaptureImage.this, EmployeeEnterMobile.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, 10000);
                // Re-arms the same runnable; besides onResume, this is the only place the cycle is
                // renewed after the first post.
                handler.postDelayed(runnable, 60 * 1000);
            }

        }, 60 * 1000);
    }


    /**
     * The UpdateUser flag decides which extras are read; versionNo falls back to -1 and userId is
     * only read in the update case.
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

    // Create camera source
    private void createCameraSource() {

        // The key's presence is checked first; a missing key or a false value leaves cameraMode at
        // its current value.
        if (PreferenceUtility.containkey(EmployeeCaptureImage.this, "CameraMode", "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(EmployeeCaptureImage.this, "TruMe_Access_Point", "CameraMode")) {
                cameraMode = CameraSource.CAMERA_FACING_BACK;
            }
        }


        Context context = getApplicationContext();
        // After onPause has nulled the field, this returns a newly built detector.
        detector = getDetector(context);

        //using MultiProcessor to track faces. Set a new instance of the GraphicFaceTrackerFactory from the MultiProcessor
        detector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                        .build());

        if (!detector.isOperational()) {
            // The detector becomes operational once its native library is available on the device.
            Log.w("FaceDetector", "Face detector dependencies are not yet available.");
        }
        // The preview size and frame rate are requests; the camera source may pick the closest
        // supported values.
        cameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(1280, 720)
                .setFacing(cameraMode)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    // Set up the detector
    private FaceDetector getDetector(Context context) {

        if (detector != null) {
            return detector;
        } else {
            // A face detector is created with its associated settings
            return new FaceDetector.Builder(context)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setTrackingEnabled(true)
                    .setMode(FaceDetector.FAST_MODE)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).build();
        }
    }

    // Starting the Camera Source
    private void startCameraSource() {
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getApplicationContext());
        // When Play services is missing or outdated, an error dialog is shown but startup still
        // continues below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            try {
                // If the preview cannot start, the source is released and nulled, so the capture
                // path has no camera source to use.
                mPreview.start(cameraSource);
            } catch (Exception e) {
                e.printStackTrace();
                cameraSource.release();
                cameraSource = null;
            }

        }

    }


    public void onClickCapture(View view) {

        // The tracker instance only serves to reach getPicture, which uses the activity's
        // cameraSource. The progress dialog shown first is dismissed in onPause, or when taking
        // the picture fails.
        ProgressDialogUtility.show(EmployeeCaptureImage.this, "Processing");
        new GraphicFaceTracker().getPicture();
    }

    public void onClickRotate(View view) {

        // A missing key counts as front-facing, so the first tap stores true (back camera).
        // recreate then runs onPause and a new onCreate/onResume that reads the new value.
        if (PreferenceUtility.containkey(EmployeeCaptureImage.this, "CameraMode", "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(EmployeeCaptureImage.this, "TruMe_Access_Point", "CameraMode")) {
                PreferenceUtility.setBooleanValue(EmployeeCaptureImage.this, "CameraMode", false, "TruMe_Access_Point");
                recreate();
            } else {
                PreferenceUtility.setBooleanValue(EmployeeCaptureImage.this, "CameraMode", true, "TruMe_Access_Point");
                recreate();
            }
        } else {
            PreferenceUtility.setBooleanValue(EmployeeCaptureImage.this, "CameraMode", true, "TruMe_Access_Point");
            recreate();
        }


    }

    /**
     * Leaves the screen without capturing and returns to the mobile entry screen.
     */
    public void onClickCancel(View view) {
        Intent enterMobileIntent = new Intent(EmployeeCaptureImage.this, EmployeeEnterMobile.class);
        startActivity(enterMobileIntent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The preview is stopped before the detector is released, since the camera source
            // feeds frames to it. If any step here throws, the rest of the try is skipped, but
            // cameraSource is still released below.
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
        // Clears both the pending 60-second prompt and any 10-second timeout; onResume reposts
        // only the prompt.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Back presses are ignored, so the screen is left only via cancel, No, the timeout or a
     * capture.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The MultiProcessor calls create once for each newly tracked face ID.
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
        public void onNewItem(int i, Face face) {
        }

        @Override
        public void onUpdate(Detector.Detections<Face> detections, Face face) {
            // Frames holding more than one face are ignored.
            if (detections.getDetectedItems().size() > 1) {
                return;
            }
            // Runs only for faces turned no more than 12 degrees left or right; it reads the
            // face's top-left position and the display size.
            if (!(face.getEulerY() < -12 || face.getEulerY() > 12)) {
                int centerX = Math.round(face.getPosition().x);
                int centerY = Math.round(face.getPosition().y);

                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
            }


        }

        @Override
        public void onMissing(Detector.Detections<Face> detections) {

        }

        @Override
        public void onDone() {

        }


        public void getPicture() {

            CameraSource.PictureCallback callback = new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes) {
                    // The capture is done, so the detector is released before leaving the screen.
                    detector.release();
                    // keep the captured image for the details screen
                    MyUtility.setImageData(bytes);
                    // CLEAR_TOP makes an existing details activity lower in the stack come to the
                    // top instead of stacking a second one.
                    Intent intent = new Intent(getApplicationContext(), EmployeeDetailsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            };

            try {

                // No shutter callback is passed; the JPEG bytes arrive asynchronously in the
                // callback above.
                cameraSource.takePicture(null, callback);

            } catch (Exception e) {
                Log.e("Take Pik error", "Taking the picture failed", e);
                // Only on failure is the progress dialog dismissed here; on success it is
                // dismissed by onPause when the activity finishes.
                ProgressDialogUtility.dismiss();
            }

        }

        /**
         * Rotates the whole bitmap with filtering, so a 90-degree turn of a 1280x720 image yields
         * a 720x1280 bitmap.
         */
        public Bitmap rotateBitmap(Bitmap original, float degrees) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        }
    }

}
