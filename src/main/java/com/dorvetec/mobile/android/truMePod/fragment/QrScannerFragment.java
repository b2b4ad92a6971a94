/*
 * Runs a kiosk camera screen that reads QR codes and, in face mode, also captures a face image,
 * then posts either one as an access request. onCreateView reads the settings, builds a Mobile
 * Vision CameraSource and starts the preview. QR hits arrive through onScanned and go to
 * handleBarcodeScan. In face mode a MultiDetector also feeds each frame to MyFaceDetector, which
 * checks face size, head turn and either a blink or a run of counted frames before it grabs the
 * frame; the frame is then rotated, cropped and encoded on a handler and sent by
 * makeSeverCallForFace. Static flags such as isCallingServer and disableFaceDetection allow one
 * face capture at a time, and count does the same for QR requests.
 */
package com.dorvetec.mobile.android.truMePod.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeGraphicTracker;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeTrackerFactory;
import com.dorvetec.mobile.android.truMePod.camera.barcode.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.barcode.GraphicOverlay;
import com.dorvetec.mobile.android.truMePod.camera.barcode.ScannerOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the barcode tracker listener for QR hits, as the alert listener for the "ScanQrError"
 * code and as the progress dialog listener for cancel; the last two only reset count so that
 * scanning can resume.
 */
public class QrScannerFragment extends Fragment implements BarcodeGraphicTracker.BarcodeGraphicTrackerListener, MyUtility.AlertDialogListener, ProgressDialogUtility.ProgressDialogListener {

    /**
     * Request code handed to the Play services error dialog.
     */
    private final int RC_HANDLE_GMS = 9001;
    private CameraSource mCameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;

    /**
     * Static so that hideProgressBar works without an instance; it points at the view of whichever
     * instance last ran initView.
     */
    private static SpinKitView spinKitView;
    /**
     * Guard for QR requests: at 0 a scan may start a request, and any other value drops further
     * scans until something sets it back to 0.
     */
    private int count = 0;
    /**
     * Created with the fragment, so it posts to that thread's looper; crop, encode and upload work
     * queued here is discarded by onPause.
     */
    private Handler handler = new Handler();
    /**
     * Item count from the arguments bundle; 0 keeps itemCount out of both request bodies.
     */
    private int packageCount = 0;
    private boolean isCameraFacingFront;

    private boolean isCheckIn;
    private boolean isCheckout;
    private boolean dualMode;
    private MultiDetector multiDetector;
    /**
     * Set when a face capture is handed off and cleared by onResume, setFaceValue or a failed
     * crop; while it is true no further frame is captured.
     */
    private static boolean isCallingServer = false;
    private TextView showQRText;
    private boolean isConference;
    private boolean isLockerRoom;
    private ScannerOverlay scannerOverlay, scannerOverlayForConference;
    private boolean isStartFace;
    private boolean isLivelinessDetection;

    private static int serverCallCount = 0;
    private boolean isHighResolution;
    /**
     * Latched by the first frame that reaches the capture step, so later frames of the same face
     * skip it; it is also cleared when the face leaves the frame.
     */
    private static boolean disableFaceDetection = false;
    private static Bitmap croppedBitmap;
    /**
     * Each prompt flag makes its message post only once; the branch that sets one clears the
     * others, so the next change of state posts again.
     */
    private static boolean isTooClose = false, isTooFar = false, blinkEyes = false, noFaceInFrame = false, standStill = false, setBrightness = false;
    /**
     * Frames counted for the current face; without liveness, capture waits until this reaches 4.
     */
    private int frameCount = 0;
    /**
     * Min starts at 1 and max at 0, so the first eye reading sets both and the spread starts at
     * zero.
     */
    private float eyeLeftMax = 0.0f, eyeLeftMin = 1.0f, eyeRightMax = 0.0f, eyeRightMin = 1.0f;
    /**
     * Face id that the eye ranges belong to; a new id restarts them, and it is set to 0 when no
     * face is seen.
     */
    private int lastFaceId = 0;
    /**
     * Posts listener prompts and brightness changes to the main thread, because detect runs on the
     * camera source's detection thread.
     */
    private Handler sendDataHandler = new Handler(Looper.getMainLooper());
    private BarcodeDetector barcodeDetector;
    private FaceDetector faceDetector;
    private BarcodeTrackerFactory barcodeFactory;

    /**
     * Thresholds compared with Face.getWidth(): narrower than tooFarWidth is ignored, up to
     * farWidth asks the user to come closer, wider than nearWidth asks them to step back, and in
     * between capture may start.
     */
    private int farWidth = 110, tooFarWidth = 80, nearWidth = 320;
    private OnFragmentInteractionListener mListener;
    private static String serverResponseCount = "";

    /**
     * Front camera unless the stored camera preference asks for the back one.
     */
    private int cameraMode = CameraSource.CAMERA_FACING_FRONT;

    /**
     * All mode flags stay false here, which gives QR-only scanning with no check-in or check-out
     * credentials chosen.
     */
    public QrScannerFragment() {
        this.isCameraFacingFront = true;
    }

    /**
     * The mode flags live only in fields, not in the arguments bundle, so an instance rebuilt
     * through the no-arg constructor starts with all of them false.
     */
    @SuppressLint("ValidFragment")
    public QrScannerFragment(boolean isCheckIn, boolean isCheckout, boolean dualMode, boolean isStartFace, boolean isConference, boolean isLockerRoom) {
        this.isCameraFacingFront = true;
        this.isStartFace = isStartFace;
        this.isCheckIn = isCheckIn;
        this.isCheckout = isCheckout;
        this.dualMode = dualMode;
        this.isConference = isConference;
        this.isLockerRoom = isLockerRoom;
    }


    /**
     * Order matters: the views must be bound before createCameraSource touches the overlays, and
     * getFaceSettings must set isHighResolution before calcFarNearWidth scales the thresholds and
     * createCameraSource picks the preview size.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qr_scanner, container, false);

        initView(view);

        getFaceSettings();

        calcFarNearWidth();

        getBundleValue();

        count = 0;

        createCameraSource();
        startCameraSource();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the overlay that fits the mode, and clearing the two static flags lets a face be
        // captured again after returning to this screen.
        hideOverlay();

        disableFaceDetection = false;
        isCallingServer = false;
    }

    /**
     * Reads PackageCount, which Bundle.getInt returns as 0 when the key is absent.
     */
    private void getBundleValue() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            packageCount = bundle.getInt("PackageCount");
        }
    }

    private void initView(View view) {
        preview = view.findViewById(R.id.camera_preview);
        graphicOverlay = view.findViewById(R.id.overlay);
        spinKitView = view.findViewById(R.id.spin_kit);
        showQRText = view.findViewById(R.id.tv_show_qr);
        scannerOverlay = view.findViewById(R.id.scanner_overlay);
        scannerOverlayForConference = view.findViewById(R.id.scanner_overlay_for_conference);
    }

    /**
     * Conference and locker-room modes share the conference overlay and the prompt text; plain QR
     * mode shows only the standard overlay; face mode hides all three.
     */
    private void hideOverlay() {

        if (!isStartFace) {

            if (isConference) {

                showQRText.setVisibility(View.VISIBLE);
                scannerOverlay.setVisibility(View.GONE);
                scannerOverlayForConference.setVisibility(View.VISIBLE);

            } else if (isLockerRoom) {

                showQRText.setVisibility(View.VISIBLE);
                scannerOverlay.setVisibility(View.GONE);
                scannerOverlayForConference.setVisibility(View.VISIBLE);
            } else {
                showQRText.setVisibility(View.GONE);
                scannerOverlayForConference.setVisibility(View.GONE);
                scannerOverlay.setVisibility(View.VISIBLE);
            }
        } else {

            showQRText.setVisibility(View.GONE);
            scannerOverlayForConference.setVisibility(View.GONE);
            scannerOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Scales each threshold by 1.5 and truncates: 110 becomes 165, 80 becomes 120 and 320 becomes
     * 480.
     */
    private void calcFarNearWidth() {
        if (isHighResolution) {
            farWidth = (int) (farWidth * 1.5);
            tooFarWidth = (int) (tooFarWidth * 1.5);
            nearWidth = (int) (nearWidth * 1.5);
        }
    }

    /**
     * Liveness comes from the access-point store and defaults to false without writing anything;
     * high resolution defaults to false, and that default is written back to the shared store.
     */
    private void getFaceSettings() {
        //get Liveliness Value
        if (PreferenceUtility.containkey(getActivity(), ConstantValues.FACE_LIVELINESS_LOCATION, "TruMe_Access_Point"))
            isLivelinessDetection = PreferenceUtility.getBooleanValues(getActivity(), "TruMe_Access_Point", ConstantValues.FACE_LIVELINESS_LOCATION);
        else
            isLivelinessDetection = false;

        if (PreferenceUtility.containkey(getActivity(), ConstantValues.HIGH_RESOLUTION, "My_Shared_Preference")) {
            isHighResolution = PreferenceUtility.getBooleanValues(getActivity(), "My_Shared_Preference", ConstantValues.HIGH_RESOLUTION);
        } else {
            isHighResolution = false;
            PreferenceUtility.setBooleanValue(getActivity(), ConstantValues.HIGH_RESOLUTION, false, "My_Shared_Preference");
        }
    }

    /**
     * Face mode feeds both detectors through a MultiDetector, with the face detector wrapped so
     * that each frame passes the checks in MyFaceDetector; QR mode feeds only the barcode
     * detector. The preview is 640x480 in face mode unless high resolution is on, and 1280x960
     * otherwise.
     */
    private void createCameraSource() {
        int picHeight = 960;
        int picWidth = 1280;
        //get Camera Value
        if (PreferenceUtility.containkey(getActivity(), ConstantValues.CameraModeAccessPoint, "TruMe_Access_Point")) {
            boolean useBackCamera = PreferenceUtility.getBooleanValues(getActivity(), "TruMe_Access_Point", ConstantValues.CameraModeAccessPoint);
            if (useBackCamera) {
                cameraMode = CameraSource.CAMERA_FACING_BACK;
                isCameraFacingFront = false;
            }
        }

        if (isStartFace) {
            scannerOverlay.setVisibility(View.GONE);
            showQRText.setText("Show QR/Face");

            if (!isHighResolution) {
                picWidth = 640;
                picHeight = 480;
            }

            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
            barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
            barcodeDetector.setProcessor(
                    new MultiProcessor.Builder<>(barcodeFactory).build());

            // ALL_CLASSIFICATIONS supplies the eye-open probabilities the blink check reads, and
            // prominent-face-only makes the main face the one detect reads at index 0.
            faceDetector = new FaceDetector.Builder(getActivity())
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setProminentFaceOnly(true)
                    .build();
            // Only logs a warning; the camera source is built either way.
            if (!faceDetector.isOperational()) {
                Log.w("FaceTracker", "Detector dependencies are not yet available.");
            }

            multiDetector = new MultiDetector.Builder()
                    .add(barcodeDetector)
                    .add(new MyFaceDetector(faceDetector))
                    .build();

            mCameraSource = new CameraSource.Builder(getActivity(), multiDetector)
                    .setFacing(cameraMode)
                    .setRequestedPreviewSize(picWidth, picHeight)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(true)
                    .build();
        } else {
            scannerOverlay.setVisibility(View.VISIBLE);
            scannerOverlayForConference.setVisibility(View.GONE);
            showQRText.setText("Show truMe QR");
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
            barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
            barcodeDetector.setProcessor(
                    new MultiProcessor.Builder<>(barcodeFactory).build());

            mCameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setFacing(cameraMode)
                    .setRequestedPreviewSize(1280, 960)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(true)
                    .build();
        }
    }

    /**
     * The Play services error dialog is shown when the check fails, but the preview is still
     * started. If starting throws IOException, the source is released and set to null, so
     * onDestroyView then has nothing to release.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(getActivity());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(
                            getActivity(), code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (mCameraSource != null) {
            try {
                preview.start(mCameraSource, graphicOverlay);
            } catch (IOException e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Wraps the face detector so that the MultiDetector calls this detect for every frame; every
     * path returns the wrapped detector's faces unchanged, and prompts, brightness and capture
     * happen only as side effects.
     */
    public class MyFaceDetector extends Detector {
        private FaceDetector mDelegate;

        private MyFaceDetector(FaceDetector delegate) {
            mDelegate = delegate;
        }

        public SparseArray detect(Frame frame) {

            SparseArray<Face> faces = mDelegate.detect(frame);

            // Only the first face is used.
            if (faces.size() >= 1) {
                Face currentFace = faces.valueAt(0);

                // Faces narrower than tooFarWidth return before any prompt or state change, so
                // distant passers-by are ignored.
                if (currentFace.getWidth() < tooFarWidth) {
                    return faces;
                }

                // Head yaw must lie strictly between -24 and 24 degrees; a turned head returns
                // before any prompt or capture.
                if (!(currentFace.getEulerY() > -24) || !(currentFace.getEulerY() < 24)) {
                    return faces;
                }

                // Brightness is raised once per face presence; the flag is cleared when the face
                // leaves the frame.
                if (!setBrightness) {
                    setBrightness = true;
                    sendDataHandler.post(new Runnable() {
                        public void run() {
                            setBrightness(ConstantValues.MAX_BRIGHTNESS);
                        }
                    });

                }
                // With the default thresholds, a width of 100 lands here (above 80, below 110) and
                // posts the come-closer prompt once.
                if (currentFace.getWidth() > tooFarWidth && currentFace.getWidth() < farWidth) {
                    if (!isTooFar) {
                        isTooFar = true;
                        isTooClose = blinkEyes = noFaceInFrame = false;
                        sendDataHandler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onFragmentInteraction("Too Far, Please Come Closer.", false);
                                }
                            }
                        });
                    }
                    return faces;
                } else if (currentFace.getWidth() > nearWidth) {
                    if (!isTooClose) {
                        isTooClose = true;
                        blinkEyes = isTooFar = noFaceInFrame = false;
                        sendDataHandler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onFragmentInteraction("Too Close, Please Step Back", false);
                                }
                            }
                        });
                    }
                    return faces;
                } else {
                    // Here the width is in the capture range, for example 200 by default. A new
                    // face id restarts blink tracking and the frame count.
                    if (lastFaceId != currentFace.getId()) {
                        lastFaceId = currentFace.getId();
                        eyeLeftMin = 1.0f;
                        eyeLeftMax = 0.0f;
                        frameCount = 0;
                        eyeRightMin = 1.0f;
                        eyeRightMax = 0.0f;
                    }
                    // Liveness path: each eye's lowest and highest open probability are widened
                    // frame by frame, and capture waits until both spans reach 0.65 with the left
                    // eye back at 0.8 or more. For example, left readings of 0.9, then 0.1, then
                    // 0.85 give a span of 0.8 with the eye open again, so the ranges reset and
                    // capture goes ahead; until then each frame returns early.
                    if (isLivelinessDetection) {
                        float currentleftEyeValue = currentFace.getIsLeftEyeOpenProbability();
                        float currentrightEyeValue = currentFace.getIsRightEyeOpenProbability();
                        if (currentleftEyeValue > eyeLeftMax) {
                            eyeLeftMax = currentleftEyeValue;
                        }
                        if (currentleftEyeValue < eyeLeftMin) {
                            eyeLeftMin = currentleftEyeValue;
                        }
                        if (currentrightEyeValue > eyeRightMax) {
                            eyeRightMax = currentrightEyeValue;
                        }
                        if (currentrightEyeValue < eyeRightMin) {
                            eyeRightMin = currentrightEyeValue;
                        }

                        // The blink prompt is posted once, on the first frame in the capture range
                        // with liveness on.
                        if (!blinkEyes) {
                            blinkEyes = true;
                            isTooClose = isTooFar = noFaceInFrame = false;
                            sendDataHandler.post(new Runnable() {
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction("Please blink your eyes for 1 second", false);
                                    }
                                }
                            });
                        }
                        // A blink is seen once both eyes have swung far enough between closed and open
                        if ((eyeLeftMax - eyeLeftMin) >= 0.65f && (eyeRightMax - eyeRightMin) >= 0.65f) {
                            if (currentleftEyeValue >= 0.8f) { // left eye is open again

                                // Resetting here means any later capture attempt for this face
                                // needs a fresh blink.
                                eyeLeftMin = 1.0f;
                                eyeLeftMax = 0.0f;
                                frameCount = 0;
                                eyeRightMin = 1.0f;
                                eyeRightMax = 0.0f;

                            } else {
                                frameCount++;
                                return faces;
                            }
                        } else {
                            frameCount++;
                            return faces;
                        }
                    } else {
                        // Without liveness, the same face id must be counted in range four times:
                        // the first four such frames increment the count and return, and the fifth
                        // goes on to capture and posts the stand-still prompt once.
                        if (frameCount < 4) {
                            frameCount++;
                            return faces;
                        } else {
                            if (!standStill) {
                                standStill = true;
                                sendDataHandler.post(new Runnable() {
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction("Please Stand Still", false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Both flags must be clear: disableFaceDetection limits capture to one frame
                    // per face presence, and isCallingServer keeps it from overlapping a capture
                    // still being processed.
                    if (!disableFaceDetection) {
                        disableFaceDetection = true;
                        if (!isCallingServer) {

                            isCallingServer = true;

                            // The frame's bytes are wrapped as NV21 at the frame's size,
                            // compressed to a quality-100 JPEG and decoded again, to get a Bitmap
                            // that can be rotated and cropped.
                            final YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21,
                                    frame.getMetadata().getWidth(), frame.getMetadata().getHeight(), null);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            yuvImage.compressToJpeg(new Rect(0, 0, frame.getMetadata().getWidth(),
                                    frame.getMetadata().getHeight()), 100, byteArrayOutputStream);
                            byte[] byteForBitmap = byteArrayOutputStream.toByteArray();
                            Bitmap imageBitmap = BitmapFactory.decodeByteArray(byteForBitmap, 0,
                                    byteForBitmap.length);

                            sendImageToServer(imageBitmap, faces);
                        }
                    }
                }
            } else {
                // With no face, the prompt flags and disableFaceDetection are cleared, and an
                // empty message is posted once to clear the prompt. isCallingServer is left as it
                // is, so a capture still in flight keeps blocking new ones.
                if (!noFaceInFrame) {
                    noFaceInFrame = true;
                    isTooClose = isTooFar = blinkEyes = standStill = disableFaceDetection = setBrightness = false;
                    sendDataHandler.post(new Runnable() {
                        public void run() {

                            if (mListener != null) {
                                mListener.onFragmentInteraction("", false);
                            }
                        }
                    });
                }

                // Tracking restarts from scratch for whoever appears next.
                lastFaceId = 0;
                eyeLeftMin = 1.0f;
                eyeLeftMax = 0.0f;
                frameCount = 0;
                eyeRightMin = 1.0f;
                eyeRightMax = 0.0f;
            }
            return faces;
        }

        /**
         * These three delegate straight to the wrapped face detector.
         */
        public boolean isOperational() {
            return mDelegate.isOperational();
        }

        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

        public final void release() {
            mDelegate.release();
        }
    }

    /**
     * Runs on handler, off the detection thread. A landscape frame is turned upright, 270 degrees
     * for the front camera and 90 for the back, before it is cropped with the face box from the
     * same detection. faces is read at index 0; detect calls this only after it has found a face.
     */
    private void sendImageToServer(final Bitmap imageBitmap, final SparseArray<Face> faces) {

        handler.post(new Runnable() {
            public void run() {

                Bitmap faceBitmap = imageBitmap;

                if (faceBitmap.getWidth() > faceBitmap.getHeight()) {

                    if (isCameraFacingFront)
                        faceBitmap = MyUtility.rotateBitmap(imageBitmap, 270.0f);
                    else
                        faceBitmap = MyUtility.rotateBitmap(imageBitmap, 90.0f);
                }

                Face currentFaceById = faces.valueAt(0);

                // The crop uses the face size, clipped to the bitmap's edges. For example, with a
                // bitmap 480 wide and a face at x 100 with width 200, 300 is within 480, so the
                // width is 200.
                int cX = Math.max(0, Math.round(currentFaceById.getPosition().x));
                int cY = Math.max(0, Math.round(currentFaceById.getPosition().y));
                int cWidth = Math.min(Math.round(currentFaceById.getWidth()), faceBitmap.getWidth() - cX);
                int cHeight = Math.min(Math.round(currentFaceById.getHeight()), faceBitmap.getHeight() - cY);

                // If the face box starts at or beyond the right or bottom edge, the width or
                // height comes out zero or negative and createBitmap throws, which the catch below
                // handles.
                try {
                    croppedBitmap = Bitmap.createBitmap(faceBitmap, cX, cY, cWidth, cHeight);
                    croppedBitmap = MyUtility.resizeBitmapForFace(croppedBitmap, 90);
                    String imageBase64Value = MyUtility.bitmapToBase64(croppedBitmap);
                    makeSeverCallForFace(imageBase64Value);
                } catch (Exception e) {
                    isCallingServer = false;
                    disableFaceDetection = false;
                    croppedBitmap = null;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Credentials are chosen with dualMode first, then check-in, then check-out; with none of
     * these set, both stay empty. A missing latitude sets both coordinates to 0.0. The spinner
     * shown here stays visible until hideProgressBar is called.
     */
    private void makeSeverCallForFace(String imageBitmap) {
        spinKitView.setVisibility(View.VISIBLE);
        JSONObject parameters = new JSONObject();

        String agcId = "";
        String accessPoint = "";

        if (dualMode) {
            agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID");
            accessPoint = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT");
        } else if (isCheckIn) {
            agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID_CHECK_IN");
            accessPoint = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT_CHECK_IN");
        } else if (isCheckout) {
            agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID_CHECK_OUT");
            accessPoint = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT_CHECK_OUT");
        }

        String currentLatitude = PreferenceUtility.getValues(getActivity(), "TruMe_Access_Point", "CurrentLatitude");
        String currentLongitude = PreferenceUtility.getValues(getActivity(), "TruMe_Access_Point", "CurrentLongitude");

        if (currentLatitude.equals("")) {
            currentLatitude = "0.0";
            currentLongitude = "0.0";
        }

        try {
            parameters.put("data", imageBitmap);
            parameters.put("ts", System.currentTimeMillis());
            parameters.put("type", "FaceImg");
            parameters.put("requestId", UUID.randomUUID().toString());
            parameters.put("agcId", agcId);
            parameters.put("accPoi", accessPoint);
            parameters.put("devId", MyUtility.getDevId(getActivity()));
            parameters.put("devType", "kiosk");
            parameters.put("lat", currentLatitude);
            parameters.put("longi", currentLongitude);

            if (packageCount != 0) {
                parameters.put("itemCount", packageCount);
            }

        } catch (JSONException e) {
            // A JSON error is only printed; the request still goes out with the fields added
            // before it.
            e.printStackTrace();
        }

        ServerCall serverCall = new ServerCall();
        // ServerCall gets the "FACE_RESPONSE" tag along with the request path and body.
        serverCall.makeServerCall(getActivity(), "FACE_RESPONSE", parameters, "/api/AccessRequests/newRequestV2");
    }

    /**
     * Parses both values as epoch milliseconds, formats and re-parses them with the same
     * formatter, and returns the gap in whole seconds, truncated. For example, "1000" and "61500"
     * give 60500 ms, so 60. A non-numeric value prints the error and returns 0, and an expTime
     * earlier than empEntryTime gives a negative result.
     */
    public static long getEmpLocationDuration(String empEntryTime, String expTime) {
        long difference = 0;
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            String newEmpEntryTime = sdf.format(new Date(Long.parseLong(empEntryTime)));
            String newExpTime = sdf.format(new Date(Long.parseLong(expTime)));

            Date d1 = sdf.parse(newEmpEntryTime);
            Date d2 = sdf.parse(newExpTime);

            difference = d2.getTime() - d1.getTime();
            difference = TimeUnit.MILLISECONDS.toSeconds(difference);

        } catch (Exception e) {

            e.printStackTrace();
        }
        return difference;
    }

    /**
     * Ignores the bundle and only reopens QR scanning by resetting count.
     */
    public void putArguments(Bundle bundle) {
        count = 0;
    }

    private boolean isRotateImage() {
        if (PreferenceUtility.containkey(getActivity(), "IS_ROTATE_IMAGE", "TruMe_Access_Point")) {
            return PreferenceUtility.getBooleanValues(getActivity(), "TruMe_Access_Point", "IS_ROTATE_IMAGE");
        } else {
            return false;
        }
    }

    /**
     * Receives scans through the tracker listener; the handling moves to the UI thread because it
     * shows a dialog or a toast.
     */
    @Override
    public void onScanned(final Barcode barcode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBarcodeScan(barcode.displayValue);
            }
        });
    }


    /**
     * Treats any active network as connected; if the lookup throws, it reports true so the scan
     * still goes ahead.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo() != null;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Only a scan that arrives while count is 0 sends a request; repeat reports are dropped until
     * count is reset by the error alert, a dialog cancel, putArguments or a new view. If showing
     * the dialog or sending the request throws, count goes back to 0 at once.
     */
    private void handleBarcodeScan(String barcode) {

        if (isNetworkConnected()) {
            if (count == 0) {
                count++;
                try {
                    ProgressDialogUtility.showWithCancel(getActivity(), "Please wait..", this, "");
                    makeSeverCallForNewRequest(barcode, "ScanQrResult");
                } catch (Exception e) {
                    count = 0;
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Posts to the stored base URL plus the request path, passing requestType as the tag that
     * VolleyRequestUtility receives. Credentials and coordinates follow the same rules as in
     * makeSeverCallForFace; a JSON error resets count, but the request is still sent.
     */
    private void makeSeverCallForNewRequest(String barcode, String requestType) {

        String devId = MyUtility.getDevId(getActivity());

        String locationURL = PreferenceUtility.getValues(getActivity(), "TruMe_Access_Point", "locationURL");

        locationURL = locationURL + "/api/AccessRequests/newRequestV2";

        String agcId = "";
        String accessPoint = "";

        if (dualMode) {
            agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID");
            accessPoint = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT");
        } else if (isCheckIn) {
            agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID_CHECK_IN");
            accessPoint = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT_CHECK_IN");
        } else if (isCheckout) {
            agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID_CHECK_OUT");
            accessPoint = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT_CHECK_OUT");
        }

        String currentLatitude = PreferenceUtility.getValues(getActivity(), "TruMe_Access_Point", "CurrentLatitude");
        String currentLongitude = PreferenceUtility.getValues(getActivity(), "TruMe_Access_Point", "CurrentLongitude");

        if (currentLatitude.equals("")) {
            currentLatitude = "0.0";
            currentLongitude = "0.0";
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("data", barcode);
            jsonObject.put("agcId", agcId);
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("requestId", UUID.randomUUID().toString());
            jsonObject.put("type", "QR");
            jsonObject.put("device", "");
            jsonObject.put("accPoi", accessPoint);
            jsonObject.put("devId", devId);
            jsonObject.put("devType", "kiosk");
            jsonObject.put("lat", currentLatitude);
            jsonObject.put("longi", currentLongitude);

            if (packageCount != 0) {
                jsonObject.put("itemCount", packageCount);
            }

        } catch (JSONException e) {
            count = 0;
            e.printStackTrace();
        }
        VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();

        volleyRequestUtility.volleyRequest(getActivity(), Request.Method.POST, locationURL, jsonObject, requestType);
    }


    @Override
    public void alertReceiveListener(String requestCode) {
        // Only the "ScanQrError" code reopens QR scanning; other codes are ignored.
        switch (requestCode) {
            case "ScanQrError":
                count = 0;
                break;
        }
    }


    @Override
    public void onDestroyView() {
        // Releases the camera source, which createCameraSource builds again on the next
        // onCreateView.
        super.onDestroyView();
        try {
            if (mCameraSource != null) {
                mCameraSource.release();
                mCameraSource = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Stops the preview, drops queued crop and upload work, closes the progress dialog and
        // releases the detectors. Each group sits in its own try, so a failure in the first group
        // does not skip the releases.
        super.onPause();
        try {
            if (preview != null)
                preview.stop();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            ProgressDialogUtility.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (barcodeDetector != null)
                barcodeDetector.release();
            if (faceDetector != null)
                faceDetector.release();
            if (multiDetector != null)
                multiDetector.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host becomes the prompt listener only if it implements the interface; otherwise
        // prompts are dropped, since each post checks for null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClickCancelDialog(String requestCode) {
        // Cancelling the wait dialog reopens QR scanning.
        count = 0;
    }

    /**
     * Receives prompt text from detect; an empty string means the face left the frame. Each call
     * shown passes false as the second argument.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String text, boolean getImage);
    }

    /**
     * Static so that it can reopen face capture without an instance; it clears all the static
     * capture and prompt flags, including isCallingServer, and drops the last cropped bitmap.
     */
    public static void setFaceValue() {
        disableFaceDetection = false;
        croppedBitmap = null;
        isTooClose = isTooFar = blinkEyes = noFaceInFrame = standStill = setBrightness = false;
        isCallingServer = false;
    }

    /**
     * Maps 0 to 255 onto the window's 0 to 1 brightness: 255 gives 1.0 and 128 about 0.5. It
     * affects only this activity's window; errors, such as having no activity, are printed and
     * ignored.
     */
    private void setBrightness(int level) {
        float brightness = level / (float) 255;
        WindowManager.LayoutParams lp;

        try {
            lp = Objects.requireNonNull(getActivity()).getWindow().getAttributes();
            lp.screenBrightness = brightness;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the spinner of the last instance whose view was created; before any onCreateView,
     * spinKitView is null and this throws.
     */
    public static void hideProgressBar() {

        spinKitView.setVisibility(View.GONE);
    }
}
