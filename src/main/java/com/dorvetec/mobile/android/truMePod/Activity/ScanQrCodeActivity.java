/*
 * Runs a full-screen QR scanner: a Play services BarcodeDetector limited to QR codes feeds the
 * camera preview, and each detection reaches onScanned through the tracker factory, which passes
 * the decoded text to handleBarcodeScan on the UI thread. That text is posted, with the agc and
 * access point ids, to the stored location URL, and the JSON reply comes back in
 * volleyRequestResponse or volleyRequestError under the "ScanQrResult" tag. The count field makes
 * sure only one request is in flight at a time. It goes to 1 when a request is sent and back to 0
 * on a reply, an error, a parse failure or dismissal of the error alert. Camera facing and whether
 * the navigation buttons show come from the "TruMe_Access_Point" preferences. The camera source is
 * rebuilt on every onResume, and the preview is stopped in onPause.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeGraphicTracker;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeTrackerFactory;
import com.dorvetec.mobile.android.truMePod.camera.barcode.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.barcode.GraphicOverlay;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQrCodeActivity extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeGraphicTrackerListener,
        View.OnClickListener, MyUtility.AlertDialogListener, VolleyRequestUtility.VolleyRequestListener{

    /**
     * Request code handed to the Play services error dialog when the services are not available.
     */
    private static final int RC_HANDLE_GMS= 9001;
    private CameraSource mCameraSource;
    private CameraSourcePreview preview;
    private LinearLayout buttonLayout;
    private ImageView imageView;
    private ImageView switchCamera;
    private Toolbar toolbar;
    /**
     * Gate for server calls: 0 means a new scan may be sent and 1 means a request is pending, so
     * repeated detections while a reply is awaited are dropped instead of each posting a new
     * request.
     */
    private int count = 0;
    /**
     * Created along with the activity and used only to hide the result image 3000 ms after it is
     * shown.
     */
    private Handler handler = new Handler();
    private GraphicOverlay graphicOverlay;
    private BarcodeDetector barcodeDetector;
    /**
     * Passed straight to CameraSource.Builder.setFacing, where 0 and 1 match CAMERA_FACING_BACK
     * and CAMERA_FACING_FRONT. Within an instance it is only ever raised to 1; switching back
     * works because recreate() builds a new instance that starts at 0.
     */
    private int cameraMode = 0;//0=back camera, 1=front camera

    private TextView accessPointNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // making this activity, full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scan_qr_code);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        initView();
        initListener();
        // Read once at creation, so changes to these preferences show only after the activity is
        // recreated.
        setAccessPointNo();
    }

    private void initView() {
        preview = (CameraSourcePreview) findViewById(R.id.camera_preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.overlay);
        buttonLayout = (LinearLayout)findViewById(R.id.ll_button_layout_scanqr);
        imageView = (ImageView)findViewById(R.id.iv_show_image);
        switchCamera = (ImageView)findViewById(R.id.iv_switch_camera1);
        toolbar = (Toolbar)findViewById(R.id.toobar_scan_qr);
        accessPointNo = (TextView)findViewById(R.id.tv_access_point_no);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void initListener() {
        switchCamera.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens the gate each time the screen returns, so a request left pending when the
        // activity paused cannot block scanning.
        count = 0;
        //in full mode the navigation buttons are hidden
        if(PreferenceUtility.containkey(this,"FullMode","TruMe_Access_Point")) {
            // There are three cases. A stored FullMode of true hides the buttons and records
            // OpenScanQrActivity as true; a stored false changes neither. No FullMode key at all
            // shows the buttons and records false.
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",
                    "FullMode")) {
                buttonLayout.setVisibility(View.GONE);
                PreferenceUtility.setBooleanValue(this,"OpenScanQrActivity",
                        true,"TruMe_Access_Point");
            }
        }else {
            buttonLayout.setVisibility(View.VISIBLE);
            PreferenceUtility.setBooleanValue(this,"OpenScanQrActivity",
                    false,"TruMe_Access_Point");
        }

        // Both steps run on every resume and pair with preview.stop() in onPause;
        // createCameraSource releases the previous source and detector before building new ones.
        createCameraSource();
        callCameraSource();
    }

    private void setAccessPointNo(){
        String serialNo = PreferenceUtility.getValues(this,"My_Shared_Preference","SERIAL_NO");
        String accessNo =  PreferenceUtility.getValues(this,"My_Shared_Preference","ACCESS_POINT");
        // For example, serial "12" and access point "3" are shown as "12/3".
        accessPointNo.setText(String.format("%s/%s",serialNo,accessNo));
    }

    @Override
    public void onScanned(final Barcode barcode) {
        // handleBarcodeScan shows toasts and dialogs and changes count, which the Volley callbacks
        // also change, so the work is moved onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBarcodeScan(barcode.displayValue);
            }
        });
    }

    private void handleBarcodeScan(String data){
        //check internet Connection
        if(isNetworkConnected() == false){
            // Offline scans are dropped with a toast without touching count, so the next detection
            // of the same code tries again.
            Toast.makeText(ScanQrCodeActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first detection while the gate is open is sent; later ones are ignored until a
        // reply, an error or the alert sets count back to 0. If showing the dialog or building the
        // request throws, the gate reopens at once.
        if(count == 0) {
            count = count + 1;
            try {
                ProgressDialogUtility.show(this, "Processing");
                makeSeverCallForNewRequest(data, "ScanQrResult");
            } catch (Exception e) {
                count = 0;
                e.printStackTrace();
            }
        }
    }

    private void makeSeverCallForNewRequest(String data, String identifier){
        String locationUrl = PreferenceUtility.getValues(this,"TruMe_Access_Point", "locationURL");
        // For example, a stored locationURL of "X" gives "X/api/AccessRequests/newRequestV2".
        String url = locationUrl + "/api/AccessRequests/newRequestV2";
        String agcId =  PreferenceUtility.getValues(this,"My_Shared_Preference","AGC_ID");
        String accessPointId = PreferenceUtility.getValues(this, "My_Shared_Preference",
                "ACCESS_POINT");
        // From this screen the "device" field is always sent as an empty string.
        String elevatorId = "";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", data);
            jsonObject.put("agcId", agcId);
            // Each request carries the current epoch milliseconds and a fresh random UUID, so two
            // scans of the same code produce distinct requests.
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("requestId", UUID.randomUUID().toString());
            jsonObject.put("type","QR");
            jsonObject.put("device",elevatorId);
            jsonObject.put("accPoi",accessPointId);
        } catch (JSONException e) {
            count = 0;
            e.printStackTrace();
        }

        VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
        // The reply comes back through volleyRequestResponse or volleyRequestError on this
        // activity, matched by the identifier tag, which here is "ScanQrResult".
        volleyRequestUtility.volleyRequest(this, com.android.volley.Request.Method.POST, url, jsonObject, identifier);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_switch_camera1:
                onClickSwitchCamera();
                break;
        }
    }

    /**
     * Only shows an alert, since the user is already on this screen.
     */
    public void onClickScanQR_SQRA(View view) {
        MyUtility.alertDialogForAgcId(ScanQrCodeActivity.this,"",
                "You are already on Scanner Page.");
    }

    private void onClickSwitchCamera() {
        // Toggles the stored QrCameraMode; with no stored value, the first press picks true, the
        // front camera. Each branch calls recreate(), which runs onCreate and onResume again so
        // that createCameraSource reads the new value into a fresh cameraMode.
        if(PreferenceUtility.containkey(ScanQrCodeActivity.this, "QrCameraMode",
                "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(ScanQrCodeActivity.this,
                    "TruMe_Access_Point", "QrCameraMode")) {
                PreferenceUtility.setBooleanValue(this, "QrCameraMode", false, "TruMe_Access_Point");
                recreate();
            } else {
                PreferenceUtility.setBooleanValue(this, "QrCameraMode", true, "TruMe_Access_Point");
                recreate();
            }
        }else {
            PreferenceUtility.setBooleanValue(this, "QrCameraMode", true, "TruMe_Access_Point");
            recreate();
        }
    }

    public void onClickAccessPoint_SQRA(View view) {
        // Opens the login screen with "AccessPoint" as ActivityToOpen and FLAG_ACTIVITY_CLEAR_TOP,
        // then finishes this screen so it does not stay in the back stack.
        startActivity(new Intent(ScanQrCodeActivity.this,LoginAccessPoint.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("ActivityToOpen","AccessPoint"));
        finish();
    }

    public void onClickSelfRegistration_SQRA(View view) {
        // Same pattern as the access point button, without an extra.
        startActivity(new Intent(ScanQrCodeActivity.this,LoginSelfRegistration.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Creates the camera source with a QR code detector.
     */
    private void createCameraSource() {

        //check mode for camera front/back
        if(PreferenceUtility.containkey(this,"QrCameraMode","TruMe_Access_Point")){
            //true = start front camera, false = start back camera
            if(PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point","QrCameraMode")){
                // Only a stored true selects the front camera; an absent or false value keeps the
                // default 0, the back camera.
                cameraMode = 1;
            }
        }

        // This runs on every onResume, so the previous camera source and detector are released
        // first; otherwise each resume would leave the earlier ones open.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }

        barcodeDetector = new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // The factory gets this activity as its listener, which is how detections reach onScanned;
        // the MultiProcessor creates a tracker for each barcode it detects.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay,
                ScanQrCodeActivity.this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // Asks for 1280x720 at 15 fps with autofocus, facing the way cameraMode selects.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(cameraMode)
                .setRequestedPreviewSize(1280, 720)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    /**
     * Checks Google Play services and starts the camera source, if it exists.
     */
    private void callCameraSource() {

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // When Play services are missing or unusable, the error dialog is shown, but starting the
        // preview below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (mCameraSource != null) {
            try {
                // On IOException the source is released and nulled, so the preview stays empty
                // until the next onResume rebuilds it.
                preview.start(mCameraSource, graphicOverlay);
            } catch (IOException e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops the preview started in onResume and closes any progress dialog so it does not
            // outlive the screen; an exception from either is printed and swallowed.
            preview.stop();
            ProgressDialogUtility.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The detector is released only while a camera source still exists; if starting the
        // preview failed and nulled mCameraSource, this branch is skipped.
        if (mCameraSource != null) {
            barcodeDetector.release();
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * Back presses are swallowed, which keeps the scanner on screen.
     */
    @Override
    public void onBackPressed() {
        //Do not do back press
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Reports connected whenever any active network exists; it does not test whether the
        // server can be reached.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void volleyRequestResponse(JSONObject response, String tag) {
        switch (tag) {
            case "ScanQrResult":
                // The isFinishing check keeps the dialog and image code from running on an
                // activity that is closing; count is reset inside handleScannedBarcodeResponse.
                if (!isFinishing()) {
                    ProgressDialogUtility.dismiss();
                    handleScannedBarcodeResponse(response.toString());
                }
                break;
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String tag) {
        switch (tag) {
            case "ScanQrResult":
                if (!isFinishing()) {
                    // Reopens the gate and shows an alert tagged "ScanQrError"; dismissing that
                    // alert reaches alertReceiveListener, which clears count again.
                    count = 0;
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialog(ScanQrCodeActivity.this, "ScanQrError",
                            ScanQrCodeActivity.this,
                            "Error", "Something went wrong. Please try again.");
                }
                break;
        }
    }

    private void handleScannedBarcodeResponse(String response){
        // The gate reopens as soon as a reply arrives, so a new scan can be sent while the result
        // image is still showing; the delayed runnables clear count again after 3000 ms.
        count = 0;
        String responseBase64,status;
        try {
            JSONObject jsonObject = new JSONObject(response);
            status = jsonObject.getString("status");
            switch (status){
                // Status "1" shows responseBase64 decoded to a bitmap, and "0" shows errorBase64.
                // An empty string, or any other status, leaves the image view unchanged.
                case "1"://status 1

                    try {
                        responseBase64 = jsonObject.getString("responseBase64");
                        if (responseBase64 != null && !responseBase64.equals("")) {
                            Bitmap bitmap = MyUtility.stringToBitmap(responseBase64);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            // Clears and hides the image 3000 ms after it was shown.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    count = 0;
                                    imageView.setImageDrawable(null);
                                    imageView.setVisibility(View.GONE);
                                }
                            }, 3000);
                        }
                    }catch (Exception ignored){
                        count = 0;
                        ignored.printStackTrace();
                    }

                    break;
                case "0"://status 0

                    try {
                        // A missing errorBase64 key throws JSONException, which is caught just
                        // below and reopens the gate.
                        responseBase64 = jsonObject.getString("errorBase64");
                        if (responseBase64 != null && !responseBase64.equals("")) {
                            Bitmap bitmap = MyUtility.stringToBitmap(responseBase64);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    count = 0;
                                    imageView.setImageDrawable(null);
                                    imageView.setVisibility(View.GONE);
                                    count = 0;
                                }
                            }, 3000);
                        }
                    }catch (JSONException e){
                        count = 0;
                        e.printStackTrace();
                    }

                    break;
            }
        } catch (JSONException e) {
            count = 0;
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void alertReceiveListener(String alertFor) {
        // Only the "ScanQrError" alert changes state here, by reopening the gate.
        switch (alertFor){
            case "ScanQrError":
                count = 0;
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trume_menu_dual_scanner, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open EnterPinActivity: dual mode passes ActivityName "DualMode" and FullMode
        // true, and logout passes Logout true. Other items go to the superclass. Unlike the
        // navigation buttons, these items leave this screen in the back stack.
        int id = item.getItemId();

        switch (id){
            case R.id.menu_dual_mode:
                startActivity(new Intent(ScanQrCodeActivity.this,EnterPinActivity.class)
                        .putExtra("ActivityName","DualMode")
                        .putExtra("FullMode",true));
                break;

            case R.id.menu_logout:
                startActivity(new Intent(ScanQrCodeActivity.this,EnterPinActivity.class)
                        .putExtra("Logout",true));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
