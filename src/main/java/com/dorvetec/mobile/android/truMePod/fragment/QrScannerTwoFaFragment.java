/*
 * Runs a camera screen that scans QR codes and, once a face check is armed, guides a person into
 * frame and uploads a cropped face image. onCreateView reads preferences, scales the distance
 * thresholds and builds one CameraSource whose frames feed a MultiDetector holding a QR
 * BarcodeDetector and the wrapping MyFaceDetector, then starts the preview. A decoded QR travels
 * through onScanned to the UI thread and is posted as a new access request, with the count gate
 * allowing one request until something resets it. Face frames pass through MyFaceDetector, which
 * checks face width against the thresholds, optionally waits for a blink, then turns the frame
 * into a bitmap for sendImageToServer and the verify call. Progress lives in static flags that the
 * static reset methods and the detector both change, and guidance text reaches the host activity
 * through OnFragmentInteractionListener on the main thread.
 */
package com.dorvetec.mobile.android.truMePod.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScannerTwoFaFragment extends Fragment implements BarcodeGraphicTracker.BarcodeGraphicTrackerListener, MyUtility.AlertDialogListener, ProgressDialogUtility.ProgressDialogListener {


    /**
     * These flags are static so that stopFaceDetection and setFaceValue can reset them without an
     * instance; each one marks that its guidance message was already posted, so the detector posts
     * a message once per state change instead of on every frame.
     */
    private static boolean isTooFar;
    private static boolean isTooClose;
    private static boolean blinkEyes;
    private static boolean noFaceInFrame;
    private static boolean standStill;
    private static boolean disableFaceDetection;
    private static boolean setBrightness;
    /**
     * Holds the face crop only while sendImageToServer encodes it; it is set back to null after
     * the upload call or on failure.
     */
    private static Bitmap croppedBitmap;
    private static boolean isScanFace;
    /**
     * Request code passed to the Play services error dialog in startCameraSource.
     */
    private final int RC_HANDLE_GMS = 9001;
    private CameraSourcePreview preview;
    private BarcodeDetector barcodeDetector;
    private BarcodeTrackerFactory barcodeFactory;
    private FaceDetector faceDetector;
    private MultiDetector multiDetector;
    /**
     * Created without a Looper, so it binds to the thread that builds the fragment;
     * sendImageToServer posts its crop and upload work here, and onPause drops any of that work
     * still pending.
     */
    private Handler handler = new Handler();
    private CameraSource mCameraSource;
    private boolean isLivelinessDetection;
    private OnFragmentInteractionListener mListener;
    private GraphicOverlay graphicOverlay;
    private TextView showQRText;
    /**
     * Static so that the static hideProgressBar can reach it; it refers to the view from the
     * latest initView call.
     */
    private static SpinKitView spinKitView;
    private boolean isHighResolution;
    /**
     * Gate for QR requests: handleBarcodeScan sends only while it is 0 and raises it to 1, so
     * repeated detections of the same code send nothing until a cancel, an error alert, a reset
     * method or a new view sets it back to 0.
     */
    private static int count;
    private int packageCount = 0;
    private ScannerOverlay scannerOverlay;


    /**
     * Per-face blink tracking: the minimums start at 1 and the maximums at 0, so the first
     * probability read for a face sets both ends of each range.
     */
    private int frameCount = 0;
    private float eyeLeftMax = 0;
    private float eyeLeftMin = 1;
    private float eyeRightMax = 0;
    private float eyeRightMin = 1;
    private int lastFaceId = 0;
    /**
     * Detection runs off the main thread, so listener callbacks and the window brightness change
     * are posted to the main Looper through this handler.
     */
    private Handler sendDataHandler = new Handler(Looper.getMainLooper());
    private String accessId;

    //Low resolution(640x480) variable
    private int farWidth = 110;
    private int tooFarWidth = 80;
    private int nearWidth = 320;
    /**
     * Stays at this initial value unless the access point preference selects the back camera in
     * createCameraSource.
     */
    private int cameraMode = 1;

    private ScannerOverlay scannerOverlayForConference;


    public QrScannerTwoFaFragment() {
        // Required empty public constructor
    }

    /**
     * Same reset as setFaceValue except that face scanning ends up off; it also clears the QR
     * gate.
     */
    public static void stopFaceDetection() {
        count = 0;
        isScanFace = false;
        disableFaceDetection = false;
        croppedBitmap = null;
        isTooClose = false;
        isTooFar = false;
        blinkEyes = false;
        noFaceInFrame = false;
        standStill = false;
        setBrightness = false;
    }

    /**
     * Arms face scanning and clears all guidance flags and the QR gate, so the next face starts
     * from the width checks.
     */
    public static void setFaceValue() {
        count = 0;
        isScanFace = true;
        disableFaceDetection = false;
        croppedBitmap = null;
        isTooClose = false;
        isTooFar = false;
        blinkEyes = false;
        noFaceInFrame = false;
        standStill = false;
        setBrightness = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: getFaceSettings must set isHighResolution before calcFarNearWidth and
        // createCameraSource read it, and initView must run before createCameraSource touches the
        // overlay and text views.
        View view = inflater.inflate(R.layout.fragment_qr_scanner_two_fa, container, false);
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
        // Hides both scanner overlays each time the fragment returns to the foreground.
        hideOverlay();
    }

    private void getBundleValue() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives 0, and a count of 0 leaves itemCount out of the new request.
            packageCount = bundle.getInt("PackageCount");
        }
    }

    private void initView(View view) {
        preview = (CameraSourcePreview) view.findViewById(R.id.camera_preview);
        graphicOverlay = (GraphicOverlay) view.findViewById(R.id.overlay);
        spinKitView = (SpinKitView) view.findViewById(R.id.spin_kit);
        showQRText = view.findViewById(R.id.tv_show_qr);
        scannerOverlay = view.findViewById(R.id.scanner_overlay);
        scannerOverlayForConference = view.findViewById(R.id.scanner_overlay_for_conference);

    }

    private void hideOverlay() {
        scannerOverlayForConference.setVisibility(View.GONE);
        scannerOverlay.setVisibility(View.GONE);
    }

    /**
     * With high resolution each limit is multiplied by 1.5 and truncated, for example far 110 to
     * 165, too far 80 to 120 and near 320 to 480, to match the larger preview.
     */
    private void calcFarNearWidth() {
        if (isHighResolution) {
            farWidth = (int) (farWidth * 1.5);
            tooFarWidth = (int) (tooFarWidth * 1.5);
            nearWidth = (int) (nearWidth * 1.5);
        }
    }

    /**
     * Liveliness defaults to off when its key is missing; the high resolution flag defaults to off
     * and is also written back as false, so the key exists on later reads.
     */
    private void getFaceSettings() {
        if (PreferenceUtility.containkey(getActivity(), ConstantValues.FACE_LIVELINESS_LOCATION,
                "TruMe_Access_Point")) {
            isLivelinessDetection = PreferenceUtility.getBooleanValues(getActivity(), "TruMe_Access_Point",
                    ConstantValues.FACE_LIVELINESS_LOCATION);
        } else {
            isLivelinessDetection = false;
        }

        if (PreferenceUtility.containkey(getActivity(), ConstantValues.HIGH_RESOLUTION,
                "My_Shared_Preference")) {
            isHighResolution = PreferenceUtility.getBooleanValues(getActivity(), "My_Shared_Preference",
                    ConstantValues.HIGH_RESOLUTION);
        } else {
            isHighResolution = false;
            PreferenceUtility.setBooleanValue(getActivity(), ConstantValues.HIGH_RESOLUTION, false,
                    "My_Shared_Preference");
        }
    }

    private void createCameraSource() {
        if (PreferenceUtility.containkey(getActivity(), ConstantValues.CameraModeAccessPoint, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(getActivity(), "TruMe_Access_Point", ConstantValues.CameraModeAccessPoint)) {
                cameraMode = CameraSource.CAMERA_FACING_BACK;
            }
        }
        scannerOverlay.setVisibility(View.GONE);
        showQRText.setText("Show QR/Face");


        int width, height;
        // Both preview sizes keep a 4:3 shape, and the width limits were scaled to match the size
        // chosen here.
        if (isHighResolution) {
            width = 1280;
            height = 960;
        } else {
            width = 640;
            height = 480;
        }
        barcodeDetector =
                new BarcodeDetector.Builder(getActivity())
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        // MultiProcessor gives each tracked QR code its own tracker from the factory, which calls
        // onScanned on this fragment.
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());
        // All classifications are needed for the eye-open probabilities that the blink check
        // reads; prominent face only keeps the detector to one main face.
        faceDetector = new FaceDetector.Builder(getActivity())
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setProminentFaceOnly(true)
                .build();
        // The face detector may still lack its dependencies; this is only logged, and the camera
        // source is built anyway.
        if (!faceDetector.isOperational()) {
            Log.w("FaceTracker", "Detector dependencies are not yet available.");
        }
        // Every camera frame goes to both the barcode detector and MyFaceDetector, so QR scanning
        // and face checks run on the same frames.
        multiDetector =
                new MultiDetector.Builder()
                        .add(barcodeDetector)
                        .add(new MyFaceDetector(faceDetector))
                        .build();
        mCameraSource = new CameraSource.Builder(getActivity(), multiDetector)
                .setFacing(cameraMode)
                .setRequestedPreviewSize(width, height)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void startCameraSource() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity());

        // When Play services are unavailable the resolution dialog is shown, but the code still
        // goes on to start the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }
        if (mCameraSource != null) {
            try {
                preview.start(mCameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("QrScannerTwoFaFragment", "Unable to start camera source.", e);
                Toast.makeText(getActivity(), "Unable to start camera", Toast.LENGTH_SHORT).show();
                // Releasing and clearing the source on failure means onDestroyView finds null and
                // skips a second release.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void sendImageToServer(final Bitmap bitmap, final SparseArray<com.google.android.gms.vision.face.Face> faceSparseArray) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap1 = bitmap;
                // A landscape frame is rotated 270 degrees before cropping, so a 640x480 frame
                // becomes 480x640.
                if (bitmap1.getWidth() > bitmap1.getHeight()) {
                    bitmap1 = MyUtility.rotateBitmap(bitmap, 270f);
                }
                // Only called after the detector found at least one face, so index 0 exists.
                Face face = faceSparseArray.valueAt(0);
                int width, height;
                // When the face box runs past a bitmap edge, the crop is clipped to the bitmap.
                int left = Math.max(0, Math.round(face.getPosition().x));
                int top = Math.max(0, Math.round(face.getPosition().y));
                // The crop is clipped to the bitmap: with a 480-wide bitmap, a face at x 400 and
                // 200 wide gives left 400 and width min(200, 80) = 80, and a face at x -10 gives
                // left 0.
                width = Math.min(Math.round(face.getWidth()), bitmap1.getWidth() - left);
                height = Math.min(Math.round(face.getHeight()), bitmap1.getHeight() - top);
                try {
                    croppedBitmap = Bitmap.createBitmap(bitmap1, left, top, width, height);
                } catch (Exception e) {
                    // Clearing disableFaceDetection lets the detector capture another frame after
                    // a failed crop.
                    disableFaceDetection = false;
                    croppedBitmap = null;
                    e.printStackTrace();
                }
                try {
                    // Resizes the crop to the size 90, Base64 encodes it and posts it; any failure
                    // here also clears disableFaceDetection so a later frame can be captured.
                    croppedBitmap = MyUtility.resizeBitmapForFace(croppedBitmap, 90);
                    String base64Image = MyUtility.bitmapToBase64(croppedBitmap);
                    makeSeverCallForFace(base64Image);
                    croppedBitmap = null;
                } catch (Exception e) {
                    croppedBitmap = null;
                    disableFaceDetection = false;
                }
            }
        });
    }

    private void makeSeverCallForFace(String base64Image) {
        // The spinner stays visible until something calls hideProgressBar.
        spinKitView.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("accessId", accessId);
            jsonObject.put("message", base64Image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        // Sends the access id and image under the FACE_RESPONSE tag, which the ServerCall side
        // uses for the response.
        serverCall.makeServerCall(getActivity(), "FACE_RESPONSE", jsonObject, "/api/AccessRequests/verifyFaceV2");
    }

    /**
     * Needs the view to exist, since a non-empty accessId hides showQRText; an empty or missing id
     * leaves face scanning as it was.
     */
    public void putArguments(Bundle bundle) {
        count = 0;
        if (bundle != null) {
            accessId = bundle.getString("accessId", "");
            if (accessId != null && !accessId.equals("")) {
                isScanFace = true;
                showQRText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScanned(final Barcode barcode) {
        // The detector calls back off the main thread, so the toast, the progress dialog and the
        // request are started on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBarcodeScan(barcode.displayValue);
            }
        });
    }

    /**
     * Reports a connection whenever an active network exists; if the lookup throws, it returns
     * true and the scan goes ahead.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void handleBarcodeScan(String barcodeValue) {
        // A QR scan turns face checking off, so MyFaceDetector passes frames through until face
        // scanning is armed again.
        isScanFace = false;
        if (!isNetworkConnected()) {
            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (count == 0) {
            count = count + 1;
            try {
                // The dialog's cancel comes back to onClickCancelDialog, which reopens the count
                // gate.
                ProgressDialogUtility.showWithCancel(getActivity(), "Please wait..", this, "");
                makeSeverCallForNewRequest(barcodeValue, "ScanQrResult");
            } catch (Exception e) {
                // A failure while starting the request reopens the gate so the next scan can try
                // again.
                count = 0;
                e.printStackTrace();
            }
        }
    }

    private void makeSeverCallForNewRequest(String barcodeValue, String tag) {
        String devId = MyUtility.getDevId(getActivity());
        // The base URL comes from the stored locationURL, so the request goes to whichever server
        // the access point was set up with.
        String locationURL = PreferenceUtility.getValues(getActivity(), "TruMe_Access_Point", "locationURL");
        String url = locationURL + "/api/AccessRequests/newRequestV2";
        String agcId = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "AGC_ID");
        String accPoi = PreferenceUtility.getValues(getActivity(), "My_Shared_Preference", "ACCESS_POINT");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", barcodeValue);
            jsonObject.put("agcId", agcId);
            jsonObject.put("ts", System.currentTimeMillis());
            // Each request carries a fresh random UUID and the current time in milliseconds.
            jsonObject.put("requestId", UUID.randomUUID().toString());
            jsonObject.put("type", "QR");
            jsonObject.put("device", "");
            jsonObject.put("accPoi", accPoi);
            jsonObject.put("devId", devId);
            jsonObject.put("devType", "kiosk");

            if (packageCount != 0) {
                jsonObject.put("itemCount", packageCount);
            }

        } catch (JSONException e) {
            // A JSON error reopens the gate, but the request below is still sent with whatever
            // fields were added.
            count = 0;
            e.printStackTrace();
        }
        new VolleyRequestUtility().volleyRequest(getActivity(), Request.Method.POST, url, jsonObject, tag);
    }

    @Override
    public void alertReceiveListener(String tag) {
        // Only the ScanQrError alert reopens the QR gate; other tags are ignored here.
        switch (tag) {
            case "ScanQrError":
                count = 0;
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // The source is released only when the view goes; onPause stops the preview and
            // releases the detectors.
            if (mCameraSource != null) {
                mCameraSource.release();
                mCameraSource = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            preview.stop();
            // Removing pending callbacks drops any queued crop and upload from sendImageToServer.
            handler.removeCallbacksAndMessages(null);
            ProgressDialogUtility.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // All three detectors are released, and the camera source itself stays until
            // onDestroyView.
            barcodeDetector.release();
            faceDetector.release();
            multiDetector.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener or attaching throws, so every guidance
        // message has a target while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runnables posted after detaching check mListener for null, so their messages are dropped
        // instead of failing.
        mListener = null;
    }

    @Override
    public void onClickCancelDialog(String tag) {
        count = 0;
    }

    private void setBrightness(int brightness) {
        // Maps a 0 to 255 level onto the window's 0 to 1 brightness scale, for example 255 gives
        // 1.0 and 128 gives about 0.502.
        float brightnessValue = ((float) brightness) / 255;
        try {
            WindowManager.LayoutParams lp = Objects.requireNonNull(getActivity()).getWindow().getAttributes();
            lp.screenBrightness = brightnessValue;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideProgressBar() {
        spinKitView.setVisibility(View.GONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Carries a guidance message for the person in front of the camera; every call in this
         * class passes false for the second argument.
         */
        void onFragmentInteraction(String thumbMessage, boolean isScanStillWithFar);
    }

    /**
     * Wraps the face detector so each frame's results are returned unchanged while this class runs
     * the distance, blink and capture steps on them; focus, operational state and release go
     * straight to the wrapped detector.
     */
    public class MyFaceDetector extends Detector {
        private FaceDetector mDelegate;

        private MyFaceDetector(FaceDetector face) {
            mDelegate = face;
        }

        @Override
        public SparseArray detect(final Frame frame) {
            SparseArray<com.google.android.gms.vision.face.Face> origFaces = mDelegate.detect(frame);
            // When face scanning is off, frames pass straight through, so QR detection keeps
            // working unaffected.
            if (isScanFace) {
                // Once a frame has been captured, no further frames are checked until a failure, a
                // face loss or a reset method clears this flag.
                if (disableFaceDetection) {
                    return origFaces;
                }
                if (origFaces.size() >= 1) {
                    final Face face = origFaces.valueAt(0);    // We use only first face for detection
                    // Faces narrower than the too-far limit are ignored without any message, for
                    // example below 80 pixels at 640x480.
                    if (face.getWidth() < tooFarWidth) {
                        return origFaces;
                    }

                    // Screen brightness is raised once per face session; this flag is cleared
                    // again when the face leaves the frame.
                    if (!setBrightness) {
                        setBrightness = true;
                        sendDataHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBrightness(ConstantValues.MAX_BRIGHTNESS);
                            }
                        });
                    }

                    // A width between the too-far and far limits, for example 100 at 640x480, asks
                    // the person to come closer and stops here for this frame.
                    if (face.getWidth() > tooFarWidth && face.getWidth() < farWidth) {
                        if (!isTooFar) {
                            isTooFar = true;
                            isTooClose = false;
                            blinkEyes = false;
                            noFaceInFrame = false;
                            sendDataHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction("Too Far, Please Come Closer.", false);
                                    }
                                }
                            });
                        }
                        return origFaces;
                    }
                    // Wider than the near limit, for example 350 at 640x480, asks the person to
                    // step back.
                    if (face.getWidth() > nearWidth) {
                        if (!isTooClose) {
                            isTooClose = true;
                            blinkEyes = false;
                            isTooFar = false;
                            noFaceInFrame = false;
                            sendDataHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction("Too Close, Please Step Back", false);
                                    }
                                }
                            });
                        }
                        return origFaces;
                    }
                    // resetting if new face detected
                    if (lastFaceId != face.getId()) {
                        lastFaceId = face.getId();
                        eyeLeftMin = 1;
                        eyeLeftMax = 0;
                        frameCount = 0;
                        eyeRightMin = 1;
                        eyeRightMax = 0;
                    }
                    if (isLivelinessDetection) {

                        float eyeLeft = face.getIsLeftEyeOpenProbability();
                        float eyeRight = face.getIsRightEyeOpenProbability();
                        if (eyeLeft > eyeLeftMax) {
                            eyeLeftMax = eyeLeft;
                        }
                        if (eyeLeft < eyeLeftMin) {
                            eyeLeftMin = eyeLeft;
                        }
                        if (eyeRight > eyeRightMax) {
                            eyeRightMax = eyeRight;
                        }
                        if (eyeRight < eyeRightMin) {
                            eyeRightMin = eyeRight;
                        }
                        if (!blinkEyes) {
                            blinkEyes = true;
                            isTooClose = false;
                            isTooFar = false;
                            noFaceInFrame = false;
                            sendDataHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction("Please blink your eyes for 1 second", false);
                                    }
                                }
                            });
                        }
                        // a blink is seen once both eyes have swung between open and closed
                        if ((eyeLeftMax - eyeLeftMin) >= 0.65f && (eyeRightMax - eyeRightMin) >= 0.65) {
                            // With both ranges wide enough, an open left eye means the blink has
                            // finished, so the trackers reset and the frame goes on to capture;
                            // for example a left range of 0.1 to 0.95 and a current left value of
                            // 0.9 captures, while a current value of 0.3 waits for the eyes to
                            // reopen.
                            if (eyeLeft >= 0.8f) {
                                eyeLeftMin = 1f;
                                eyeLeftMax = 0;
                                frameCount = 0;
                                eyeRightMin = 1f;
                                eyeRightMax = 0;
                            } else {
                                ++frameCount;
                                return origFaces;
                            }
                        } else {
                            ++frameCount;
                            return origFaces;
                        }
                    } else {
                        // Without the blink check, a face has to pass the distance checks on four
                        // frames first: each of those raises frameCount and returns, so the fifth
                        // frame goes on to capture.
                        if (frameCount >= 4) {
                            if (!standStill) {
                                standStill = true;
                                sendDataHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction("Please Scan Your Face", false);
                                        }
                                    }
                                });
                            }
                        } else {
                            ++frameCount;
                            return origFaces;
                        }
                    }
                    if (!disableFaceDetection) {
                        disableFaceDetection = true;

                        // The grayscale buffer is read as NV21 and compressed to a full-frame JPEG
                        // at quality 100, then decoded back into a Bitmap for cropping.
                        YuvImage yuvimage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, frame.getMetadata().getWidth(), frame.getMetadata().getHeight(), null);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        yuvimage.compressToJpeg(new Rect(0, 0, frame.getMetadata().getWidth(), frame.getMetadata().getHeight()), 100, baos);
                        byte[] byteArray = baos.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        sendImageToServer(bitmap, origFaces);
                    }
                } else {
                    // Losing the face resets every flag, including the capture lock and brightness
                    // flag, so the next face starts over from the width checks; the message is
                    // posted once until a face reappears.
                    if (!noFaceInFrame) {
                        noFaceInFrame = true;
                        isTooClose = false;
                        isTooFar = false;
                        blinkEyes = false;
                        standStill = false;
                        disableFaceDetection = false;
                        setBrightness = false;
                        sendDataHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onFragmentInteraction("Please Scan Your Face", false);
                                }
                            }
                        });
                    }
                    // The blink ranges and frame count also restart, so a new face never inherits
                    // a partial blink or count.
                    lastFaceId = 0;
                    eyeLeftMin = 1;
                    eyeLeftMax = 0;
                    frameCount = 0;
                    eyeRightMin = 1;
                    eyeRightMax = 0;
                }
            }
            return origFaces;
        }

        @Override
        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

        @Override
        public boolean isOperational() {
            return mDelegate.isOperational();
        }

        @Override
        public final void release() {
            mDelegate.release();
        }
    }

}
