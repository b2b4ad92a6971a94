/*
 * Shows a full-screen camera preview for photographing an identity document and passes the photo
 * on to ShowCapturedDocument. onCreate reads the document type from the intent to set the heading.
 * onResume builds a face detector and camera source, starts the preview, clears the stored
 * document image and starts a 60-second inactivity prompt. The capture button takes a picture,
 * stores its bytes with MyUtility and moves on. onPause releases the detector and camera and
 * cancels the timers, so each resume rebuilds them. The rotate button flips a stored camera
 * preference and recreates the activity.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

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
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.ShowCapturedDocument;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.GraphicOverlay;

public class CaptureDocumentActivity extends AppCompatActivity implements View.OnClickListener {

    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    /**
     * Front-facing by default. createCameraSource switches to the back camera when the
     * CameraModeFront preference is true.
     */
    private int cameraMode = CameraSource.CAMERA_FACING_FRONT;


    private final static int RC_HANDLE_GMS = 9001;


    private com.google.android.gms.vision.face.FaceDetector detector;
    private AlertDialog alertDialog;
    /**
     * Holds the inactivity timers. It is created with the activity, so its callbacks run on the
     * main thread.
     */
    private Handler handler = new Handler();
    /**
     * The repeating 60-second prompt, kept in a field so it can post itself again.
     */
    private Runnable runnable;
    /**
     * True until the user answers Yes to the latest prompt. While it is true, a prompt left for 10
     * seconds sends the user back to EnterMobileActivity.
     */
    private boolean cancelDialog = true;
    private String docType;
    private TextView captureDocumentText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_capture_document);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        getIntentValue();
    }


    @Override
    protected void onResume() {
        super.onResume();

        createCameraSource();
        startCameraSource();

        // Clears any image left from an earlier capture before a new one can be taken.
        MyUtility.setDocumentImageData(null);

        closeActivityIn60Sec();
    }

    private void initView() {
        captureDocumentText = findViewById(R.id.tv_capture_document);
        preview = (CameraSourcePreview) findViewById(R.id.cda_preview);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                docType = intent.getStringExtra("docType");
                // A missing docType extra throws NullPointerException here, and the exception is
                // only logged. That case and any unmatched type keep the layout's own heading.
                // Matching ignores case, so "pan" and "PAN" both match.
                if (docType.equalsIgnoreCase("Aadhaar")) {
                    captureDocumentText.setText("Capture Aadhaar Image");
                } else if (docType.equalsIgnoreCase("Pan")) {
                    captureDocumentText.setText("Capture PAN Image");
                } else if (docType.equalsIgnoreCase("Passport")) {
                    captureDocumentText.setText("Capture Passport Image");
                } else if (docType.equalsIgnoreCase("DL")) {
                    captureDocumentText.setText("Capture Driving Licence");
                } else if (docType.equalsIgnoreCase("VoterId")) {
                    captureDocumentText.setText("Capture Voter ID Image");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void createCameraSource() {

        // A true CameraModeFront flag selects the back camera; a missing key or false keeps the
        // front camera. The field is never reset to front here, so onClickRotate relies on
        // recreate() for a fresh value.
        if (PreferenceUtility.containkey(this, "CameraModeFront", "TruMe_Access_Point")) {
            boolean isFrontCamera = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraModeFront");
            if (isFrontCamera)
                cameraMode = CameraSource.CAMERA_FACING_BACK;
        }

        Context context = getApplicationContext();

        detector = getDetector(context);
        // Each face the detector finds gets its own GraphicFaceTracker through the factory.
        Detector.Processor processor = new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build();
        detector.setProcessor(processor);

        // A detector whose dependencies are not yet available is still used; this only logs a
        // warning.
        if (!detector.isOperational()) {
            Log.w("FaceDetector", "Face detector dependencies are not yet available.");
        }

        // Asks for a 1920x1080 preview at 15 fps with autofocus, using the facing chosen above.
        cameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(1920, 1080)
                .setFacing(cameraMode)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private com.google.android.gms.vision.face.FaceDetector getDetector(Context context) {
        // Reuses an existing detector. onPause releases it and sets it to null, so each resume
        // gets a new one.
        if (detector != null) {
            return detector;
        }
        com.google.android.gms.vision.face.FaceDetector.Builder builder = new com.google.android.gms.vision.face.FaceDetector.Builder(context);


        builder.setMode(1);
        builder.setTrackingEnabled(true);
        // the later mode call overrides the earlier one
        builder.setMode(0);
        builder.setClassificationType(1);
        return builder.build();
    }

    private void startCameraSource() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // When Play services is unavailable, the resolution dialog is shown, but the preview is
        // still started below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null) {
            getWindowManager().getDefaultDisplay().getRotation();

            try {
                preview.start(cameraSource);
            } catch (Exception e) {
                e.printStackTrace();
                // After a failed start, the camera source is released and set to null. A later
                // capture then hits a null source, and getPicture only logs the error.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Toggles CameraModeFront and recreates the activity so createCameraSource picks the other
     * camera. On first use the key is absent, so it becomes true and the back camera opens. The
     * next tap stores false and brings the front camera back.
     */
    public void onClickRotate(View view) {
        if (PreferenceUtility.containkey(this, "CameraModeFront", "TruMe_Access_Point")) {
            boolean isFrontCamera = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraModeFront");
            if (isFrontCamera) {
                PreferenceUtility.setBooleanValue(this, "CameraModeFront", false, "TruMe_Access_Point");
                this.recreate();
            } else {
                PreferenceUtility.setBooleanValue(this, "CameraModeFront", true, "TruMe_Access_Point");
                this.recreate();
            }
        } else {
            PreferenceUtility.setBooleanValue(this, "CameraModeFront", true, "TruMe_Access_Point");
            this.recreate();
        }
    }

    public void onClickCapture(View view) {
        // getPicture uses only fields of the outer activity, so a fresh tracker instance works
        // here.
        new GraphicFaceTracker().getPicture();

    }

    public void onClickCancel(View view) {
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back cannot return to them once EnterMobileActivity starts.
        finishAffinity();
        startActivity(new Intent(CaptureDocumentActivity.this, EnterMobileActivity.class));
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Without a call to super, the system back button does nothing. The screen is left only
     * through onClickBack, onClickCancel, a capture or the inactivity prompt.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            ProgressDialogUtility.dismiss();
            // Removing all handler callbacks stops the inactivity prompt and its 10-second
            // follow-up whenever the screen leaves the foreground.
            handler.removeCallbacksAndMessages(null);
            preview.stop();
            detector.release();
            detector = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This sits outside the try, so the camera source is released even when an earlier step
        // throws.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onDestroy() {
        ProgressDialogUtility.dismiss();
        super.onDestroy();
    }

    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker();
        }
    }

    public class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;


        @Override
        public void onUpdate(Detector.Detections<Face> detections, final Face face) {
            // Frames with more than one face are skipped. A single face passes on only with a yaw
            // between -12 and 12 degrees inclusive.
            if (detections.getDetectedItems().size() > 1) {
                return;
            }

            if (!((face.getEulerY() < -12.0) || (face.getEulerY() > 12.0f))) {
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);

            }

        }

        /**
         * Takes a still with the activity's camera source. A null source throws inside the try,
         * and the error is only logged.
         */
        public void getPicture() {

            CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {

                @Override
                public void onPictureTaken(final byte data[]) {
                    // Face detection stops before the screen is left. The image bytes are then
                    // handed over through MyUtility to ShowCapturedDocument along with the
                    // docType.
                    detector.release();
                    MyUtility.setDocumentImageData(data);
                    ProgressDialogUtility.show(CaptureDocumentActivity.this, "Processing");
                    startActivity(new Intent(CaptureDocumentActivity.this, ShowCapturedDocument.class).putExtra("docType",docType));
                    finish();

                }
            };
            try {
                cameraSource.takePicture(null, pictureCallback);
            } catch (Exception e) {
                Log.e("Take Pik error", "Taking the picture failed", e);
            }
        }


        @Override
        public void onMissing(Detector.Detections<Face> detections) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onNewItem(int faceId, Face item) {
        }

        /**
         * Rotates about the origin and builds a new bitmap covering the rotated bounds, with
         * filtering on. For example, an angle of 90 turns a 1920x1080 source into 1080x1920.
         */
        public Bitmap rotateBitmap(Bitmap source, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        }

    }

    /**
     * After each resume: at 60 s a non-cancelable confirmation dialog appears and the next prompt
     * is scheduled for 120 s. At 70 s the dialog is dismissed and, unless Yes was tapped, the user
     * is sent to EnterMobileActivity. Tapping No does that at once.
     */
    private void closeActivityIn60Sec() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Closes a dialog still on screen from an earlier prompt before building a new
                // one.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset on every prompt, so a Yes given to an earlier prompt does not carry over.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(CaptureDocumentActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(CaptureDocumentActivity.this, EnterMobileActivity.class));
                                finish();
                            }
                        }).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog)
                            return;
                        startActivity(new Intent(CaptureDocumentActivity.this, EnterMobileActivity.class));
                        MyUtility.hideKeyboard(CaptureDocumentActivity.this);
                        finish();
                    }
                }, 10 * 1000);

                // The prompt reposts itself here, so it repeats every 60 seconds while the screen
                // stays resumed.
                handler.postDelayed(runnable, 60 * 1000);
            }
        }, 60 * 1000);
    }

}
