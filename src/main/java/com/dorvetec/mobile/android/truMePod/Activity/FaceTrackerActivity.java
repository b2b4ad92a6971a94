/*
 * Runs face detection on every front-camera preview frame and turns a detected face into a
 * cropped, Base64-encoded image that is posted to the server as an access request. Frames from the
 * camera pass through MyDetector, which runs the face detector and, on every fourth frame that has
 * a face, turns the frame into a Bitmap and hands it to sendImageToServer. sendImageToServer
 * rotates and crops the face, then builds the request. The shared captureImage flag allows one
 * capture at a time: it is set when a capture starts and cleared on a failed crop, a too-small
 * face, a server reply, a server error or onResume. A second capture route, in the tracker
 * classes, takes a still picture, runs detection on it again and sends that crop through the same
 * request method.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.GraphicOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that detects a face with the front facing camera, crops it and sends it to the server
 * for matching.
 */
public class FaceTrackerActivity extends AppCompatActivity implements ServerCall.ServerCallListener {
    /**
     * Face size in pixels. A crop must be wider than 1.5 times this value (180 px) before it is
     * sent, and it is then resized with this value.
     */
    public static final int faceSizeConstant = 120;
    /**
     * Built in createCameraSource, set to null if the preview cannot start, and released in
     * onDestroy.
     */
    private CameraSource mCameraSource = null;
    /**
     * Bound to the thread that creates the activity. sendImageToServer posts its crop-and-send
     * work here, and onPause clears this queue.
     */
    Handler  handler = new Handler();
    boolean firstImage;
    /**
     * Capture gate shared by the detector thread and the main thread. While it is true, new frames
     * and tracker updates do not start another capture. Each exit path of a capture sets it back
     * to false.
     */
    private boolean captureImage;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private TextView displayInfo;
    private TextView faceTitle;
    private Bitmap croppedBitmap;
    private ImageView faceResponseImage;
    private CountDownTimer countDownTimer;
    private FaceDetector faceDetector;
    /**
     * Counts consecutive face frames since the last capture check, from 0 up to 3. Frames without
     * a face leave it unchanged.
     */
    private int frameCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_face_tracker);

        // Views are looked up before the camera source is built. The camera itself is only started
        // later, in onResume.
        initView();
        createCameraSource();
        getIntentValue();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.e("FaceTrackerActivity", "onCreate");
    }

    private void setCountdown(){
        // 20-second timer that ticks once per second. When it finishes, it returns to
        // DualModeActivity.
        countDownTimer = new CountDownTimer(20000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Subtracting the whole minutes leaves the seconds within the current minute, and
                // toSeconds truncates. For example, 14500 ms left gives 14 - 0 = 14 seconds.
                displayInfo.setText(String.format("You have "+String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))+ " seconds to scan your face"));
            }

            @Override
            public void onFinish() {
                // CLEAR_TOP together with REORDER_TO_FRONT brings an existing DualModeActivity
                // forward. finishAffinity then closes this activity along with the others of its
                // affinity in the task.
                startActivity(new Intent(FaceTrackerActivity.this, DualModeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finishAffinity();
            }

        }.start();
    }

    private void getIntentValue(){
        getIntent();

    }

    private void initView(){
        faceResponseImage = (ImageView) findViewById(R.id.iv_face_response);
        faceTitle =  (TextView) findViewById(R.id.tv_face_title);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview1);
        displayInfo = (TextView) findViewById(R.id.tv_display_info1);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay1);
    }


    /**
     * Creates the face detector and the front camera source that feeds frames to it.
     */
    private void createCameraSource() {

        Context context = getApplicationContext();

        // A face detector is created to track the most prominent face.  An associated
        // multi-processor instance is set to receive the face detection results.

        faceDetector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setProminentFaceOnly(true)
                .build();
        // The processor is attached to faceDetector itself. MyDetector, which the camera actually
        // feeds, calls faceDetector.detect directly.
        faceDetector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                        .build());

        if (!faceDetector.isOperational()) {
            // Note: The first time that an app using face API is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.

            Log.w("FaceTracker", "Detector dependencies are not yet available.");
        }

        // Every camera frame goes to MyDetector, which wraps faceDetector. The 1024x720 size and 8
        // fps are requests only, and the camera picks the nearest supported values. At 8 fps,
        // checking every fourth face frame allows about two capture checks per second.
        mCameraSource = new CameraSource.Builder(getApplicationContext()
                ,new MyDetector(faceDetector))
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedPreviewSize(1024, 720)
                .setRequestedFps(8.0f)
                .setAutoFocusEnabled(true)
                .build();

    }

    /**
     * Hands the crop, encode and request to handler, so they run on the handler's thread rather
     * than the detector thread. faces must hold at least one face. Its first entry gives the crop
     * rectangle, which is applied after the bitmap is rotated 270 degrees.
     */
    private void sendImageToServer(final Bitmap takeBitmap, final SparseArray<Face> faces){

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = MyUtility.rotateBitmap(takeBitmap, 270);

                Face thisFace = faces.valueAt(0);

                // The face width is used when its right edge fits inside the bitmap, otherwise the
                // width from the face position to the bitmap edge. For example, a 720 px wide
                // bitmap with a face at x=100 and width 300 gives 300. With the face at x=500, the
                // result is 220, so the crop ends at the edge. A negative face position still
                // throws into the catch below.
                int validCropWidth = Math.round(bitmap.getWidth() > thisFace.getPosition().x+thisFace.getWidth() ? thisFace.getWidth() : bitmap.getWidth()-Math.round(thisFace.getPosition().x));
                // Same rule as the width, using the y position and the bitmap height.
                int validCropHeight = Math.round(bitmap.getHeight() > thisFace.getPosition().y+thisFace.getHeight() ? thisFace.getHeight() : bitmap.getHeight()-Math.round(thisFace.getPosition().y));

                try {
                    // createBitmap throws if the rectangle starts at a negative position or runs
                    // past the bitmap. The catch then sets captureImage back to false so the next
                    // frame can try again.
                    croppedBitmap = Bitmap.createBitmap(bitmap , (int) Math.round(thisFace.getPosition().x), (int) Math.round(thisFace.getPosition().y), validCropWidth, validCropHeight);
                }catch (Exception e) {
                    captureImage = false;
                    croppedBitmap = null;
                    e.printStackTrace();
                }


                // This second try covers failures in resizing, encoding and building the request.
                // Each of them sets captureImage back to false.
                try{
                    // Only faces large enough are sent for matching
                    if (croppedBitmap != null && croppedBitmap.getWidth() > faceSizeConstant*1.5) {
                        croppedBitmap = MyUtility.resizeBitmapForFace(croppedBitmap, faceSizeConstant);
                        String data = MyUtility.bitmapToBase64(croppedBitmap);
                        // captureImage stays true after sending, so no new capture starts until
                        // serverCallResponse or serverCallError clears it.
                        makeSeverCallForNewRequest(data, "FaceImg", "QRFaceResponse");
                        croppedBitmap = null;
                    }else {
                        captureImage = false;
                    }
                }catch (Exception e){
                    croppedBitmap = null;
                    captureImage = false;
                }
            }
        });

    }

    /**
     * Builds the request body: the Base64 image, the current epoch milliseconds, the image type, a
     * random UUID as the request id, and two values from shared preferences. If a put throws, the
     * partly filled object is still sent. The reply comes back through the listener methods below.
     */
    private void makeSeverCallForNewRequest(String photo, String imageFormat, final String requestType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data",photo);
            jsonObject.put("ts",System.currentTimeMillis());
            jsonObject.put("type",imageFormat);
            jsonObject.put("requestId", UUID.randomUUID().toString());
            jsonObject.put("agcId",PreferenceUtility.getValues(this,"My_Shared_Preference","AGC_ID"));
            jsonObject.put("accPoi",PreferenceUtility.getValues(this,"My_Shared_Preference","ACCESS_POINT"));

        }catch (JSONException e){
            e.printStackTrace();
        }

        ServerCall serverCall = new ServerCall();
        // The call type "FACE" is handed back to serverCallResponse and serverCallError as
        // serverCallType.
        serverCall.makeServerCall(this,"FACE",jsonObject,"/api/AccessRequests/newRequestV2");

    }

    @Override
    public void serverCallResponse(String serverResponse, String serverCallType) {
        try {
            // The progress dialog is dismissed before parsing, so it also closes when parsing
            // fails.
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(serverResponse);

            String status = jsonObject.getString("status");

            switch (status){
                case "0":
                    captureImage = false;
                    if (!isFinishing()){
                        // Posted to the main looper so the toast is shown on the UI thread
                        // whichever thread delivered the reply.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FaceTrackerActivity.this,"Face Matching Failed",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;

                case "1":
                    // responseBase64 is decoded into a bitmap and shown over the preview.
                    String faceResponseString = jsonObject.getString("responseBase64");
                    faceResponseImage.setVisibility(View.VISIBLE);
                    faceResponseImage.setImageBitmap(MyUtility.stringToBitmap(faceResponseString));

                    // captureImage stays true for the 2000 ms delay, so no new face is sent while
                    // the returned image is on screen. After the delay the image is cleared, the
                    // title is reset and capture is allowed again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faceResponseImage.setImageBitmap(null);
                            faceResponseImage.setVisibility(View.GONE);
                            firstImage = false;
                            faceTitle.setText("Please stand still");
                            croppedBitmap = null;
                            captureImage = false;
                        }
                    }, 2000);
                    break;
            }


        }catch (JSONException e){
            // Reached when the reply is not valid JSON or lacks status or responseBase64. The view
            // is reset and capture is allowed again.
            faceResponseImage.setImageBitmap(null);
            faceResponseImage.setVisibility(View.GONE);
            firstImage = false;
            faceTitle.setText("Please, open your eyes to scan face");
            captureImage = false;
            e.printStackTrace();
        }
    }

    @Override
    public void serverCallError(VolleyError error, String serverCallType) {
        // The UI work is posted to the main looper and skipped once the activity is finishing.
        // Otherwise it resets the title, allows capture again and shows a "Server is not
        // responding" dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()){
                    ProgressDialogUtility.dismiss();
                    firstImage = false;
                    faceTitle.setText("Please, open your eyes to scan face");
                    captureImage = false;
                    MyUtility.alertDialogForAgcId(FaceTrackerActivity.this,"Error","Server is not responding.");
                }
            }
        });
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started again on every resume.
        startCameraSource();
        // A capture still in progress at pause time, whose queued work onPause dropped, would
        // otherwise leave this flag true and block every later capture.
        captureImage = false;
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The preview is stopped while paused. Removing the handler callbacks drops any queued
        // crop-and-send runnables.
        mPreview.stop();
        // A capture dropped here leaves captureImage true until onResume clears it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the resources associated with the camera source and stops the countdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
        // faceDetector is always built in onCreate, so it is released here without a null check.
        faceDetector.release();
        if(countDownTimer!= null){
            countDownTimer.cancel();
        }
        Log.e("FaceTrackerActivity", "onDestroy");
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // When Play services is unavailable, its error dialog is shown with request code 9001, but
        // the method still goes on to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (mCameraSource != null) {
            try {
                // If this throws an IOException, the camera source is released and set to null, so
                // later resumes skip starting it.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e("FaceTrackerActivity", "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Graphic Face Tracker
    //==============================================================================================

    /**
     * Factory for creating a face tracker to be associated with a new face.  The multiprocessor
     * uses this factory to create face trackers as needed.
     */
    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            // Each new face gets its own tracker, which keeps a reference to the shared overlay.
            return new GraphicFaceTracker(mGraphicOverlay);
        }

        /**
         * Face tracker that takes a picture of the detected face and sends it to the server.
         */
        private class GraphicFaceTracker extends Tracker<Face> {
            private GraphicOverlay mOverlay;

            GraphicFaceTracker(GraphicOverlay overlay) {
                mOverlay = overlay;
            }

            @Override
            public void onNewItem(int faceId, Face item) {

            }

            /**
             * Takes a picture of the face unless a capture is already in progress.
             */
            @Override
            public void onUpdate(Detector.Detections<Face> detectionResults, final Face face) {
                // Uses the same captureImage flag as MyDetector, so a capture started by either
                // route blocks the other.
                if (!captureImage){
                    captureImage = true;

                    int left = (int) face.getPosition().x;
                    int top = (int) face.getPosition().y;
                    int width = (int) face.getWidth();

                    getPicture(left,top,width);
                }
            }

            @Override
            public void onMissing(Detector.Detections<Face> detectionResults) {
            }

            /**
             * Called when the face is assumed to be gone for good. Resets the title text.
             */
            @Override
            public void onDone() {
                // Posted to the main looper so the title view is changed on the UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faceTitle.setText("Please, open your eyes to scan face");
                    }
                },1);
            }

            /**
             * Asks the camera for a still JPEG. The callback decodes it, rotates it 270 degrees,
             * resizes it with a limit of 400, runs faceDetector on it again, crops the first face
             * found and sends that crop.
             */
            private void getPicture( int left, int top, int width){

                CameraSource.PictureCallback pictureCallback = new CameraSource.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] bytes) {
                        // This handler binds to the looper of the thread that delivers the
                        // picture, so the decoding and the request run on that thread.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bmp= BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                Bitmap newBitmap = rotateBitmap(bmp, 270);

                                newBitmap = MyUtility.resizeBitmapForFace(newBitmap, 400);
                                Frame frame = new Frame.Builder().setBitmap(newBitmap).build();

                                SparseArray<Face> faces = faceDetector.detect(frame);
                                // When the still has no face, nothing is sent and capture is
                                // re-armed. If encoding the crop throws, the whole resized still is
                                // sent instead.
                                if (faces.size() >= 1) {

                                    Face thisFace = faces.valueAt(0);
                                    // When the face fits inside the bitmap, its own width is used.
                                    // For example, a 400 px wide bitmap with a face at x=50 and
                                    // width 200 gives 200. Otherwise the bitmap width minus 5 is
                                    // used. The height follows the same rule.
                                    int validCropWidth = Math.round(newBitmap.getWidth() > thisFace.getPosition().x+thisFace.getWidth() ? thisFace.getWidth() : newBitmap.getWidth()-5);
                                    int validCropHeight = Math.round(newBitmap.getHeight() > thisFace.getPosition().y+thisFace.getHeight() ? thisFace.getHeight() : newBitmap.getHeight()-5);

                                    try {
                                        // A rectangle that starts at a negative position or runs
                                        // past the bitmap throws here, which allows capture again
                                        // and sends nothing.
                                        croppedBitmap = Bitmap.createBitmap(newBitmap , (int) Math.round(thisFace.getPosition().x), (int) Math.round(thisFace.getPosition().y), validCropWidth, validCropHeight);
                                    }catch (Exception e){
                                        captureImage = false;
                                        e.printStackTrace();
                                        return;
                                    }
                                } else {
                                    captureImage = false;
                                    return;
                                }

                                String data;

                                try {
                                    data = MyUtility.bitmapToBase64(croppedBitmap);
                                }catch (Exception e){
                                    data = MyUtility.bitmapToBase64(newBitmap);
                                }

                                // As in the frame route, captureImage stays true until the server
                                // reply or error clears it.
                                makeSeverCallForNewRequest(data, "FaceImg", "QRFaceResponse");
                            }
                        });
                    }
                };

                try {
                    // If mCameraSource was set to null after a failed start, this call throws. The
                    // catch then allows capture again.
                    mCameraSource.takePicture(null, pictureCallback);
                }catch (Exception e){
                    Log.e("Take Pik error", "Unable to take picture.", e);
                    captureImage = false;
                }
            }

            /**
             * Returns a new bitmap rotated by angle, with filtering. A 270-degree turn swaps the
             * sides, so 1024x720 becomes 720x1024.
             */
            private Bitmap rotateBitmap(Bitmap source, float angle)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                        matrix, true);
            }
        }
    }




    /**
     * Sits between the camera source and faceDetector and receives every preview frame. detect
     * runs face detection, and on every fourth face frame it encodes the frame as a JPEG, decodes
     * that into a Bitmap and passes it to sendImageToServer. The detections are returned unchanged
     * in every case.
     */
    public class MyDetector extends Detector {

        /**
         * Used only for isOperational and setFocus. detect calls the outer faceDetector field,
         * which is the object passed in by createCameraSource.
         */
        private Detector mDelegate;

        private MyDetector(Detector delegate) {
            mDelegate = delegate;
        }

        @Override
        public SparseArray detect(Frame frame) {
            SparseArray<Face> faceSparseArray = faceDetector.detect(frame);

            if (faceSparseArray.size()>=1){

                // Only every fourth frame with a face is considered for capture
                if (frameCount < 3){
                    ++frameCount;
                    return faceSparseArray;
                }

                frameCount = 0;

                if (!captureImage){
                    // The flag is set before the frame is converted, so frames that arrive before
                    // sendImageToServer finishes skip capture.
                    captureImage = true;

                    // The frame's image buffer is read as NV21 at the width and height given in
                    // the frame metadata.
                    YuvImage image = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21,
                            frame.getMetadata().getWidth(), frame.getMetadata().getHeight(), null);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole frame area is compressed at JPEG quality 100, then decoded back
                    // into a Bitmap for cropping.
                    image.compressToJpeg(new Rect(0, 0, frame.getMetadata().getWidth(), frame.getMetadata().getHeight()), 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    sendImageToServer(bm,faceSparseArray);
                }
            }

            return faceSparseArray;
        }

        @Override
        public boolean isOperational() {
            // Operational status and focus both come from the wrapped detector.
            return mDelegate.isOperational();
        }

        @Override
        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

    }

}
