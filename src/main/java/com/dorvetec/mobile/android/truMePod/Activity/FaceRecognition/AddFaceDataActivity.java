/*
 * Registers a user's face by uploading cropped face images taken from the front camera. Each
 * preview frame passes through MyDetector, which runs the face detector and captures every fourth
 * frame that contains a face while the captureImage gate is open (false). The frame is turned into
 * a bitmap, cropped to the face, resized, Base64-encoded and posted to the server. The capture
 * button opens the gate, and each capture closes it until the UPDATE_FACE response or error
 * reopens it. The camera frame thread and the main thread share captureImage, progressCount,
 * frameCount and croppedBitmap. After three accepted uploads a success dialog appears, and its
 * callback finishes the activity and returns to a mobile-entry screen.
 */
package com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.JavaClasses.CustomProgressBar;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.OverlayWithHoleImageView;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.CameraSourcePreview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of its own requests through serverCallResponse and serverCallError. It gets
 * the registration-complete dialog's callback through alertReceiveListener and the orientation
 * choice through onReceiveAlertResponse.
 */
public class AddFaceDataActivity extends AppCompatActivity implements ServerCall.ServerCallListener, MyUtility.AlertDialogListener, AlertDialogBuilderUtility.AlertDialogResponseListener {
    /**
     * Stays null until createCameraSource runs. It is set back to null if the preview fails to
     * start, after which startCameraSource no longer tries it.
     */
    private CameraSource mCameraSource = null;
    private CameraSourcePreview mPreview;
    private FaceDetector faceDetector;
    /**
     * Capture gate, where true means no new frame may be captured. It starts closed until
     * onClickAddFaceData opens it, and each capture closes it until a server result or a failed
     * crop reopens it.
     */
    private boolean captureImage = true;
    private boolean eyeOpen = false;
    private TextView displayInfo;
    private LinearLayout progressBarLayout;
    private LinearLayout captureImageLayout;
    private CustomProgressBar customProgressBar;
    private ImageView showFace;
    private ImageView faceResponseImage;
    private Bitmap croppedBitmap;
    private CountDownTimer countDownTimer;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main looper. sendImageToServer uses it to move cropping and uploading off the camera frame
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Read from the "ShortId" extra with a default of 0. It is sent as "userId" in uploads and as
     * "shortId" in retrain requests.
     */
    private int shortId;
    private String userId;
    private String orgUserId;
    /**
     * Counts the face-bearing frames skipped since the last capture attempt, staying between 0 and
     * 3.
     */
    private int frameCount = 0;
    private boolean addFace;
    private boolean employeeReg;
    /**
     * Passed as the size argument to resizeBitmapForFace before a cropped face is encoded for
     * upload.
     */
    public static final int faceSizeConstant = 120;
    private TextView faceTitle;
    private SharedPreferences preferences;
    private RelativeLayout showImageLayout;
    boolean firstImage;
    private OverlayWithHoleImageView overlay;
    /**
     * Number of uploads the server accepted with status 1. A successful retrain resets it to 0,
     * and reaching 3 ends registration in MyDetector.
     */
    private int progressCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the layout is laid out fullscreen from the
        // start.
        hideHeader();
        setContentView(R.layout.activity_add_face_data);
        initView();
        // Builds faceDetector and the camera source here, but the camera only starts in onResume,
        // which always follows onCreate.
        createCameraSource();
        getIntentValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview on every resume, while onPause stops it, so the camera runs only
        // while the activity is in the foreground.
        startCameraSource();
    }

    private void initView() {
        faceResponseImage = findViewById(R.id.iv_face_response);
        faceTitle = findViewById(R.id.tv_face_title);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview1);
        displayInfo = findViewById(R.id.tv_display_info1);
        progressBarLayout = findViewById(R.id.ll_progress_bar);
        captureImageLayout = findViewById(R.id.ll_capture_image);
        customProgressBar = findViewById(R.id.progress_bar1);
        // The maximum of 3 matches the progressCount at which MyDetector ends registration.
        customProgressBar.setMax(3);
        customProgressBar.setProgress(progressCount);
        showImageLayout = findViewById(R.id.rl_showing_image);
        showFace = findViewById(R.id.iv_show_face);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to 0, false or null.
            shortId = intent.getIntExtra("ShortId", 0);
            addFace = intent.getBooleanExtra("AddFace", false);
            employeeReg = intent.getBooleanExtra("EmployeeReg", false);
            orgUserId = intent.getStringExtra("orgUserId");
            userId = intent.getStringExtra("userId");
            // FRS is enabled only for a present, non-empty orgUserId, and the outcome is shown as
            // a toast in the ENABLE_FRS branch of serverCallResponse.
            if (orgUserId != null && !orgUserId.equals("")) {
                makeServerCallToEnableEmployeeFRS();
            }
        }
    }

    private void makeServerCallToEnableEmployeeFRS() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("orgUserId", orgUserId);
            // The location id is read from the "TruMe_Access_Point" preferences file.
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "ENABLE_FRS", jsonObject, "/api/OrgUsers/enableEmployeeFrs");
    }

    private void createCameraSource() {
        Context context = getApplicationContext();
        // The prominent-face-only setting limits detections to the single most prominent face,
        // which is why sendImageToServer can take valueAt(0).
        faceDetector = new FaceDetector.Builder(context).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).setMode(FaceDetector.ACCURATE_MODE).setProminentFaceOnly(true).build();
        // Setup continues even when the detector is not operational; only a warning is logged.
        if (!faceDetector.isOperational()) {
            Log.w("FaceTracker", "Detector dependencies are not yet available.");
        }
        // Frames are routed through MyDetector rather than the face detector directly, so the
        // capture logic sees every frame. The requested 1280x720 at 8 fps is a request, and the
        // camera picks the closest supported size.
        mCameraSource = new CameraSource.Builder(getApplicationContext(),new MyDetector(faceDetector)).setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedPreviewSize(1280, 720).setRequestedFps(8.0f).setAutoFocusEnabled(true).build();
    }

    private void startCameraSource() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // When Play services are unavailable an error dialog is shown if one exists, but the
        // camera start below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);

            if (dlg != null) {
                dlg.show();
            }
        }

        // A source dropped by an earlier start failure is not retried.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e("FaceTrackerActivity", "Unable to start camera source.", e);
                // Releasing and nulling the source makes later resumes skip the start.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void alertReceiveListener(String tag) {
        faceDetector.release();
        mPreview.stop();
        finish();
        // employeeReg selects the screen to return to. CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance of that screen and clears the activities above it.
        if (employeeReg) {
            startActivity(new Intent(this, EmployeeEnterMobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            startActivity(new Intent(this, FaceEnterMobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker();
        }

        private class GraphicFaceTracker extends Tracker<Face> {
            GraphicFaceTracker() {
            }

            @Override
            public void onUpdate(Detector.Detections<Face> detections, final Face face) {
            }

            @Override
            public void onMissing(Detector.Detections<Face> detections) {
            }

            @Override
            public void onDone() {
            }

            @Override
            public void onNewItem(int id, Face face) {
            }

            private void getPicture() {
                CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] bytes) {
                        if (progressCount == 10) {
                            faceDetector.release();
                            MyUtility.alertDialog(AddFaceDataActivity.this, "FACE_REGISTRATION_DIALOG", AddFaceDataActivity.this, "Great", "Face registration completed successfully.");
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap mutableImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    mutableImage = rotateBitmap(mutableImage, 270);
                                    mutableImage = MyUtility.resizeBitmapForFace(mutableImage, 400);
                                    Frame frame = new Frame.Builder().setBitmap(mutableImage).build();
                                    SparseArray<Face> faces = faceDetector.detect(frame);
                                    if (faces.size() >= 1) {
                                        Face face = faces.valueAt(0);
                                        int width = Math.round(mutableImage.getWidth() > face.getPosition().x + face.getWidth() ? face.getWidth() : mutableImage.getWidth() - 5);
                                        int height = Math.round(mutableImage.getHeight() > face.getPosition().y + face.getHeight() ? face.getHeight() : mutableImage.getHeight() - 5);
                                        try {
                                            croppedBitmap = Bitmap.createBitmap(mutableImage, Math.round(face.getPosition().x),
                                                    Math.round(face.getPosition().y), width, height);

                                        } catch (Exception ex) {
                                            captureImage = false;
                                            ex.printStackTrace();
                                            return;
                                        }
                                    }
                                    String base64StringImage;
                                    try {
                                        base64StringImage = MyUtility.bitmapToBase64(croppedBitmap);
                                    } catch (Exception ex) {
                                        base64StringImage = MyUtility.bitmapToBase64(mutableImage);
                                    }
                                    
                                    //sending image to server
                                    
                                    makeSeverCallForNewRequest(base64StringImage);
                                }
                            });
                        }
                    }
                };
                try {
                    mCameraSource.takePicture(null, pictureCallback);
                } catch (Exception ex) {
                    Log.e("Take Pik error", ex.getLocalizedMessage());
                }
            }

            /**
             * Rotates the whole bitmap with filtering; for 270 degrees the width and height swap,
             * so 1280x720 becomes 720x1280.
             */
            private Bitmap rotateBitmap(Bitmap source, float angle) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                        matrix, true);
            }

        }
    }

    public void onClickAddFaceData(View view) {
        // Swaps the capture button for the progress bar and opens the gate, so the next fourth
        // face frame is captured.
        captureImageLayout.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.VISIBLE);
        captureImage = false;
    }

    /**
     * Asks the server to delete the stored face data for shortId. On status 1 the RETRAIN_FACE
     * branch resets the progress count to 0.
     */
    public void onClickRetrainFace(View view) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shortId", shortId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "RETRAIN_FACE", jsonObject, "/api/AppUsers/delFace");
    }

    public void onClickCancel(View view) {
        // Unlike alertReceiveListener, this does not release the detector itself; onDestroy does
        // that.
        finish();
        if (employeeReg) {
            startActivity(new Intent(this, EmployeeEnterMobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            startActivity(new Intent(this, FaceEnterMobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    public void onClickHorizontal(View view) {
        // The tag passed here decides in onReceiveAlertResponse which orientation setting is
        // stored.
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use remote access.", "Ok", "Cancel", "HorizontalClick");
    }

    public void onClickVertical(View view) {
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use remote access.", "Ok", "Cancel", "VerticalClick");
    }

    @Override
    public void onReceiveAlertResponse(boolean isPositive, String tag) {
        faceTitle.setVisibility(View.VISIBLE);
        showImageLayout.setVisibility(View.GONE);
        // A positive answer stores FIRST_FACE_SCAN as true, and IS_ROTATE_IMAGE as true for the
        // horizontal tag and false for the vertical one. Both known tags and a negative answer
        // open the capture gate.
        if (isPositive) {
            switch (tag) {
                case "HorizontalClick":
                    captureImage = false;
                    PreferenceUtility.setBooleanValue(this, "FIRST_FACE_SCAN", true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(this, "IS_ROTATE_IMAGE", true, "TruMe_Access_Point");
                    break;
                case "VerticalClick":
                    captureImage = false;
                    PreferenceUtility.setBooleanValue(this, "FIRST_FACE_SCAN", true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(this, "IS_ROTATE_IMAGE", false, "TruMe_Access_Point");
                    break;
            }
        } else {
            captureImage = false;
        }
    }

    /**
     * Runs on the main thread through handler and receives the decoded frame with its non-empty
     * detections from MyDetector. It crops the first face, uploads crops that are wide enough, and
     * reopens the gate on every path that sends nothing.
     */
    private void sendImageToServer(final Bitmap bitmap, final SparseArray<Face> faces) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap mutableImage = bitmap;
                // A landscape frame is turned to portrait, so a 1280x720 frame becomes 720x1280
                // before cropping.
                if (mutableImage.getWidth() > mutableImage.getHeight()) {
                    mutableImage = MyUtility.rotateBitmap(bitmap, 270);
                }
                // The caller only passes arrays holding at least one face, so valueAt(0) has an
                // entry.
                Face face = faces.valueAt(0);
                // When the face box ends inside the image, its own width is used, e.g. x=100 and
                // width 300 in a 720-wide image gives 300. Otherwise the crop runs from the face
                // position to the image edge.
                int width = Math.round(mutableImage.getWidth() > face.getPosition().x + face.getWidth() ? face.getWidth() : mutableImage.getWidth() - Math.round(face.getPosition().x));
                // Same rule as the width: y=200 and height 400 in a 1280-high image gives 400,
                // because 1280 > 600.
                int height = Math.round(mutableImage.getHeight() > face.getPosition().y + face.getHeight() ? face.getHeight() : mutableImage.getHeight() - Math.round(face.getPosition().y));
                try {
                    // createBitmap throws if the rectangle does not fit inside the image, for
                    // example with a negative face position. Then the gate reopens and nothing is
                    // sent.
                    croppedBitmap = Bitmap.createBitmap(mutableImage, Math.round(face.getPosition().x),
                            Math.round(face.getPosition().y), width, height);

                } catch (Exception ex) {
                    captureImage = false;
                    croppedBitmap = null;
                    ex.printStackTrace();
                }
                try {
                    // Only crops wider than 180 pixels are uploaded. A 150-wide crop, from a face
                    // too small in the frame, just reopens the gate for the next attempt.
                    if (croppedBitmap != null && croppedBitmap.getWidth() > 180) {
                        // The gate stays closed after a send until the UPDATE_FACE response or
                        // error reopens it.
                        croppedBitmap = MyUtility.resizeBitmapForFace(croppedBitmap, faceSizeConstant);
                        String base64StringImage = MyUtility.bitmapToBase64(croppedBitmap);
                        makeSeverCallForNewRequest(base64StringImage);
                        croppedBitmap = null;
                    } else {
                        captureImage = false;
                    }

                }catch (Exception ex) {
                    croppedBitmap = null;
                    captureImage = false;
                }
            }
        });
    }

    private boolean isRotateImage() {
        if (PreferenceUtility.containkey(this, "IS_ROTATE_IMAGE", "TruMe_Access_Point")) {
            return PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "IS_ROTATE_IMAGE");
        } else {
            return false;
        }
    }

    /**
     * Builds the upload body: shortId goes under "userId", the device id comes from MyUtility, and
     * devType is fixed to "kiosk". The result returns under the UPDATE_FACE tag.
     */
    private void makeSeverCallForNewRequest(String base64StringImage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", shortId);
            jsonObject.put("imageB64", base64StringImage);
            jsonObject.put("devId", MyUtility.getDevId(this));
            jsonObject.put("devType", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerCall serverCall = new ServerCall();
        serverCall.makeServerCall(this, "UPDATE_FACE", jsonObject, "/api/AppUsers/updateFace");
    }

    @Override
    public void serverCallResponse(String response, String requestTag) {
        switch (requestTag) {
            case "UPDATE_FACE":
                // Responses arriving while the activity finishes are ignored entirely, so the gate
                // and the progress count are left untouched.
                if (!isFinishing()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        // An accepted image reopens the gate and advances the bar. At the third
                        // acceptance the next frame in MyDetector ends registration.
                        if(status == 1){
                            captureImage = false;
                            progressCount++;
                            customProgressBar.setProgress(progressCount);
                        }else if (status == 0){
                            // A rejection reopens the gate and shows the server's error text,
                            // except for the image-limit case below.
                            captureImage = false;
                            String error = jsonObject.getString("error");
                            // At the server's image limit the layout goes back to the capture
                            // button and the gate closes, so the user can retrain before trying
                            // again.
                            if (error.equalsIgnoreCase("MAX_FACE_DATA")){
                                captureImage = true;
                                MyUtility.alertDialogForAgcId(this,"Error","You have captured maximum number of images. Please delete existing images.");
                                progressBarLayout.setVisibility(View.GONE);
                                captureImageLayout.setVisibility(View.VISIBLE);
                            }else {
                                MyUtility.alertDialogForAgcId(this,"Error",error);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "RETRAIN_FACE":
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if(status == 1){
                        // The count resets even when no dialog is shown, so three new accepted
                        // images are needed after a successful delete.
                        progressCount = 0;
                        customProgressBar.setProgress(progressCount);
                        if (!isFinishing()) {
                            MyUtility.showCustomErrorDialog(this,"Face Data Deleted!","Face data removed successfully. You may recapture images now.");
                        }
                    }else if (status == 0){
                        if (!isFinishing()) {
                            MyUtility.showCustomErrorDialog(this,"Alert!","No face found for deletion. Please capture images first.");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "ENABLE_FRS":
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    // Only statuses 1 and 0 produce a toast; other values are ignored.
                    switch (status) {
                        case 1:
                            if (!isFinishing()) {
                                Toast.makeText(this, "Enable FRS Success", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 0:
                            if (!isFinishing()) {
                                Toast.makeText(this, "Enable FRS Failed", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestTag) {
        // Reopens the capture gate so a network or server error on an upload does not stop
        // capturing.
        if ("UPDATE_FACE".equals(requestTag)) {
            captureImage = false;
        }
        // The gate is reopened before the error dialog is shown.
        handleServerResponseError(error);
    }

    private void handleServerResponseError(VolleyError error) {
        // A 401 with a body shows no dialog.
        ProgressDialogUtility.dismiss();
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            int statusCode = response.statusCode;
            if (statusCode == 401) {
            } else {
                if (!isFinishing()) {
                    MyUtility.alertDialogForAgcId(this, "Error " + statusCode, "Server is not responding");
                }
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while this window is shown, so the camera screen does not sleep
        // during capture.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Exceptions from stopping the preview are caught and logged so the pause completes.
            mPreview.stop();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Exceptions from releasing the detector are caught and logged.
            faceDetector.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the face detector for the camera source, which calls detect for each preview frame on
     * its frame thread. Besides returning the detections, detect drives the capture and completion
     * logic. isOperational and setFocus are forwarded to the wrapped detector.
     */
    public class MyDetector extends Detector {

        private Detector mDelegate;

        private MyDetector(Detector delegate) {
            mDelegate = delegate;
        }

        @Override
        public SparseArray detect(Frame frame) {

             // Uses the faceDetector field, which is the same object createCameraSource passes in
             // as the delegate.
             SparseArray<Face> faces = faceDetector.detect(frame);

            // Three accepted images end the registration, matching the progress bar maximum of 3.
            // This runs on the camera's frame thread, so the dialog is posted to the main looper,
            // once: the closed gate keeps later frames from posting it again.
            if (progressCount==3) {
                // A closed gate at this count means the dialog was already posted or an upload is
                // still in flight, so the frame just passes through.
                if (captureImage) return faces;
                captureImage = true;
                faceDetector.release();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MyUtility.showCustomSuccessDialog(AddFaceDataActivity.this, "FACE_REGISTRATION_DIALOG", AddFaceDataActivity.this, "Great Job!", "Face registration completed successfully.");
                    }
                });
                return faces;
            }
            if (faces.size()>=1){
                // only every fourth frame with a face is captured
                if (frameCount<3){
                    frameCount++;
                    return faces;
                }
                // The counter resets even when the gate is closed, so a capture needs a fourth
                // face frame that arrives while the gate is open.
                frameCount = 0;
                if (!captureImage) {
                    // Closing the gate before the work keeps frames that arrive during the crop
                    // and upload from starting a second capture.
                    captureImage = true;
                    // The frame buffer is wrapped as NV21 at the metadata size, compressed to JPEG
                    // at quality 100 over the full frame, then decoded back into a Bitmap for
                    // cropping.
                    YuvImage yuv = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, frame.getMetadata().getWidth(), frame.getMetadata().getHeight(), null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuv.compressToJpeg(new Rect(0, 0, frame.getMetadata().getWidth(), frame.getMetadata().getHeight()), 100, out);
                    byte[] bytes = out.toByteArray();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    sendImageToServer(bitmap,faces);
                    }
            }
                return faces;
        }

        @Override
        public boolean isOperational() {

            // Forwarded to the wrapped detector, so the camera source sees the same readiness as
            // the face detector.
            return mDelegate.isOperational();
        }

        @Override
        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

    }

}
