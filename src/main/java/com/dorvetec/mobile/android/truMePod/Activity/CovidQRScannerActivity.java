/*
 * Runs a kiosk screen that reads QR codes from the camera, checks each one as an RSA-signed JWT,
 * and forwards accepted codes to a location server for an access decision. onCreate fills in the
 * header (logo, organisation name, access point label) from preferences or the local database.
 * onResume builds a fresh QR-only detector and camera source, and onPause stops the preview and
 * releases the detector. Detections arrive in onScanned, which uses the shared count field to
 * handle one code at a time: it verifies the token with decryptFile, checks its claims, then posts
 * it through makeSeverCallForNewRequest. The Volley callbacks clear count, dismiss the progress
 * dialog and, on a reply, show the server-supplied result image for four seconds.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeGraphicTracker;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeTrackerFactory;
import com.dorvetec.mobile.android.truMePod.camera.barcode.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.barcode.GraphicOverlay;
import com.dorvetec.mobile.android.truMePod.camera.barcode.ScannerOverlay;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.io.DecodingException;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives detections from the barcode tracker through onScanned and HTTP results through the
 * Volley listener callbacks, and routes both to the UI thread before touching views or count.
 */
public class CovidQRScannerActivity extends BaseActivity implements BarcodeGraphicTracker.BarcodeGraphicTrackerListener, VolleyRequestUtility.VolleyRequestListener {
    private Toolbar toolbar;
    private CameraSource mCameraSource = null;
    private CameraSourcePreview preview;
    private BarcodeDetector barcodeDetector;
    private GraphicOverlay graphicOverlay;
    private ScannerOverlay scannerOverlay;
    private ImageView orgLogo,scannedQrUserImage,cameraSwitch;
    private TextView orgName,accessPointNo;
    private boolean isGlobal;
    private BarcodeTrackerFactory barcodeFactory;
    /**
     * Request code passed to the Play services error dialog that is shown when the services are
     * unavailable.
     */
    private final int RC_HANDLE_GMS = 9001;
    /**
     * Raw text of the scan being handled; it is verified locally and then sent unchanged as the
     * request's data field.
     */
    private String scannedQRString;
    // Non-zero while a scanned code is being processed, so further scans are ignored
    private  int count=0;
    /**
     * Created on the main thread, so the delayed runnables that hide the result image run on the
     * UI thread; onPause clears all of its pending callbacks.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Front camera unless the CameraModeCovid preference is true; createCameraSource reads the
     * preference and onClickRotate flips it.
     */
    private int cameraMode = CameraSource.CAMERA_FACING_FRONT;


    /**
     * Binds views from the content layout, so it must run after setContentView, then installs the
     * toolbar as the action bar so onCreateOptionsMenu can populate it.
     */
    private void initView() {
        accessPointNo = findViewById(R.id.tv_covid_scanner_title);
        preview = findViewById(R.id.camera_preview);
        graphicOverlay = findViewById(R.id.overlay);
        scannerOverlay = findViewById(R.id.scanner_overlay);
        orgLogo = findViewById(R.id.iv_loc_logo_dm);
        orgName = findViewById(R.id.tv_orgName);
        scannedQrUserImage = findViewById(R.id.iv_show_image11);
        toolbar = findViewById(R.id.toolbar_home1);
        cameraSwitch = findViewById(R.id.iv_camera_switch);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Prefers the stored access point name; when it is null or empty, it falls back to the serial
     * number and access point joined by a slash, e.g. serial "K7" and access point "2" give
     * "K7/2".
     */
    private void setAccessPointNo() {
        String accessPoint = PreferenceUtility.getValues(CovidQRScannerActivity.this, "My_Shared_Preference", "ACCESS_POINT_NAME");
        if((accessPoint!=null) && (!accessPoint.equals(""))){
            accessPointNo.setText(accessPoint);
        }else {
            String serialNo = PreferenceUtility.getValues(CovidQRScannerActivity.this, "My_Shared_Preference", "SERIAL_NO");
            String accessNo = PreferenceUtility.getValues(CovidQRScannerActivity.this, "My_Shared_Preference", "ACCESS_POINT");
            accessPointNo.setText(String.format("%s/%s", serialNo, accessNo));
        }
    }


    /**
     * Android only allows the no-title request before content is added, so onCreate calls this
     * before setContentView; the keep-screen-on flag holds the display awake while the activity is
     * visible.
     */
    private void removeTitleBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Chooses the logo source from the LOCATION_TYPE flag: a global location reads an encoded
     * image string from the local database, otherwise the image is fetched from the location
     * server.
     */
    private void setLocationLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(CovidQRScannerActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if(isGlobal) {
            Cursor c = MyDbHelper.getInstance(CovidQRScannerActivity.this).getCompanyLogo();
            String img = null;
            // Walks every row and keeps the first column of the last one, so with several logo
            // rows the final row wins, and with none img stays null and the layout's logo is kept.
            while (c.moveToNext()) {
                img = c.getString(0);
            }
            c.close();
            if (img!=null && !img.equals("") ) {
                orgLogo.setImageBitmap(MyUtility.stringToBitmap(img));
            }
        }else {
            // Builds the logo URL from the stored location base URL; Glide caches it on disk and
            // shows the bundled app logo both while loading and if the fetch fails.
            String imageName = PreferenceUtility.getValues(CovidQRScannerActivity.this, "TruMe_Access_Point",
                    "locationURL")+"/img/company-logo.png";
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo).error(R.drawable.trume_logo);
            Glide.with(CovidQRScannerActivity.this).load(imageName).apply(requestOptions).into(orgLogo);
        }

    }

    private void setOrgName(){
        String name = PreferenceUtility.getValues(CovidQRScannerActivity.this, "TruMe_Access_Point", "ORG_NAME");
        orgName.setText(name);
    }

    /**
     * Must run before startCameraSource, which only starts a non-null mCameraSource.
     */
    private void createCameraSource(){
        // Only a stored true switches to the back camera; a missing key or false leaves the
        // front-facing default.
        boolean isCameraMode = PreferenceUtility.containkey(this, ConstantValues.CameraModeCovid, "TruMe_Access_Point");
        if (isCameraMode){
            boolean status = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.CameraModeCovid);
            if(status){
                cameraMode = CameraSource.CAMERA_FACING_BACK;
            }
        }
        Context context = this;
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        barcodeFactory = new BarcodeTrackerFactory(graphicOverlay,CovidQRScannerActivity.this);
        // MultiProcessor gives each detected QR code its own tracker from the factory, and the
        // factory is given this activity, which implements the tracker listener interface.
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());
        // Requests 1280x960 frames at 15 fps with autofocus; the camera may pick the nearest
        // supported size instead.
        mCameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(cameraMode)
                .setRequestedPreviewSize(1280, 960)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();

    }

    /**
     * Shows the Play services error dialog when the check fails, but still goes on to try starting
     * the preview.
     */
    private void startCameraSource() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            Dialog dialog = googleApiAvailability.getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dialog != null) {
                dialog.show();
            }
        }
        if (mCameraSource != null) {
            try {
                preview.start(mCameraSource, graphicOverlay);
            } catch (IOException e) {
                // If the preview cannot open the camera, the source is released and dropped so the
                // camera is not left held; scanning then stays off until the next onResume
                // rebuilds it.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the window feature request must precede setContentView, and the header
        // setup calls need the views bound by initView.
        super.onCreate(savedInstanceState);
        removeTitleBar();
        setContentView(R.layout.activity_covid_qrscanner);
        initView();
        setLocationLogo();
        setOrgName();
        setAccessPointNo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new detector and camera source are built on every resume because onPause releases the
        // detector.
        createCameraSource();
        startCameraSource();
    }

    /**
     * Leaving out the super call means the back key does nothing, so this screen cannot be
     * dismissed that way.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Toggles the stored camera-facing flag and recreates the activity so the camera is rebuilt
     * with the new facing; with no stored key it stores true, moving from the default front camera
     * to the back one.
     */
    public void onClickRotate(View v) {
        boolean isCameraMode = PreferenceUtility.containkey(this, ConstantValues.CameraModeCovid, "TruMe_Access_Point");
        if(isCameraMode){
            boolean status = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.CameraModeCovid);
            if(status){
                PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeCovid,false,"TruMe_Access_Point");
                recreate();
            }else {
                PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeCovid,true,"TruMe_Access_Point");
                recreate();
            }
        }else {
            PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeCovid,true,"TruMe_Access_Point");
            recreate();
        }
    }


    /**
     * May be called off the UI thread; the count check drops further codes while one is being
     * handled, and the real work is posted to the UI thread.
     */
    @Override
    public void onScanned(Barcode barcode) {
        if (count == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scannedQRString = barcode.displayValue;
                    ++count;
                    Jws<Claims> claims = null;
                    // Signature, format and expiry are checked here; every failure, including an
                    // expired token, shows the same generic message and resets count so the next
                    // code is accepted.
                    try {
                          claims = decryptFile(scannedQRString);
                    }catch (ExpiredJwtException e){
                        count = 0;
                        String msg = "Invalid QR Code";
                        AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, msg);
                    }catch (NoSuchAlgorithmException | DecodingException | MalformedJwtException e){
                        count = 0;
                        String msg = "Invalid QR Code";
                        AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, msg);
                    } catch (Exception e) {
                        String msg = "Invalid QR Code";
                        AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, msg);
                        count = 0;
                    }
                    if (claims != null) {
                       try{
                           Claims body = claims.getBody();
                           if(body ==  null){
                               count = 0;
                               showCommonInvalidStatus();
                               return;
                           }
                           String message =  null;
                           // If a claim is missing, get returns null and unboxing exp or
                           // status_code throws, which the catch below turns into the generic
                           // invalid message.
                           long expiredDate = body.get("exp",Long.class);
                           String name = body.get("name",String.class);
                           String mobileNo = body.get("mobile_no",String.class);
                           String colorCode = body.get("color_code",String.class);
                           int statusCode = body.get("status_code",Integer.class);
                           message = body.get("message",String.class);
                           // exp is in seconds; multiplying by 1000 gives milliseconds to compare
                           // with currentTimeMillis, e.g. exp 1,000 becomes 1,000,000 ms.
                           long expiredTime  = expiredDate* 1000;
                           if (expiredDate <= 0 || TextUtils.isEmpty(mobileNo)) {
                              count = 0;
                              String msg = "Mobile number not found";
                              AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, msg);
                           }else {
                               // A positive difference means now is past the expiry instant, e.g.
                               // now 1,000,500 ms minus 1,000,000 gives 500 and the code is
                               // reported expired.
                               long claimTime = System.currentTimeMillis() - expiredTime;
                               if (claimTime  > 0) {
                                   count = 0;
                                   String msg = "QR Code expired. Please regenerate your QR Code";
                                   AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, msg);
                               }else if (TextUtils.isEmpty(mobileNo) || TextUtils.isEmpty(colorCode)) {
                                   count = 0;
                                   String msg = "Invalid mobile number or color code";
                                   AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, msg);
                               }else {
                                   // Only this branch leaves count at 1; it is cleared when the
                                   // server response or error callback runs.
                                   makeSeverCallForNewRequest(scannedQRString, "SCAN_QR");
                               }
                           }

                       }catch (Exception e){
                           count =0;
                           showCommonInvalidStatus();
                       }
                    }

                }
            });
        }
    }


     /**
      * Builds the access request body and posts it; tag is handed back to volleyRequestResponse or
      * volleyRequestError to pick the handler.
      */
     private void makeSeverCallForNewRequest(String validationResource,String tag) {
         String imeiNumber;

         imeiNumber = MyUtility.getDevId(CovidQRScannerActivity.this);
         String url = PreferenceUtility.getValues(CovidQRScannerActivity.this, "TruMe_Access_Point",
                 "locationURL") + "/api/AccessRequests/newRequestV2";
         String agcId = PreferenceUtility.getValues(CovidQRScannerActivity.this, "My_Shared_Preference", "AGC_ID");
         String accPoi = PreferenceUtility.getValues(CovidQRScannerActivity.this, "My_Shared_Preference", "ACCESS_POINT");
         JSONObject jsonObject = new JSONObject();
         try {
             jsonObject.put("data", validationResource);
             jsonObject.put("agcId", agcId);
             // ts is milliseconds since the epoch and requestId a fresh random UUID, so each
             // submission gets a distinct id even when the same code is sent again.
             jsonObject.put("ts", System.currentTimeMillis());
             jsonObject.put("requestId", UUID.randomUUID().toString());
             jsonObject.put("type", "QR");
             jsonObject.put("device", "");
             jsonObject.put("accPoi", accPoi);
             jsonObject.put("devId", imeiNumber);
             jsonObject.put("devType", "kiosk");
         } catch (JSONException e) {
             count = 0;
             e.printStackTrace();
         }
         // The progress dialog stays up until one of the Volley callbacks dismisses it.
         ProgressDialogUtility.show(this, "Processing..");
         VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
         volleyRequestUtility.volleyRequest(CovidQRScannerActivity.this, Request.Method.POST, url, jsonObject,tag);
    }

    private void showPersonStatus(String name, String mobielNo, int statusCode, String colorCode, String message) {

        TextUtils.isEmpty(name);
    }


    private void showInvalidStatus(String msg){

    }

    private void showExpiredCode(){


    }

    /**
     * Shared fallback for a token with no body or with claims that cannot be read.
     */
    private void showCommonInvalidStatus(){
        AlertDialogBuilderUtility.createAutoCloseAlert(CovidQRScannerActivity.this, "Invalid QR Code");
    }

    /**
     * Stops the preview, cancels pending image-hide runnables and dismisses an open progress
     * dialog; the detector release has its own try block so a failure in the first block still
     * lets it run.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            preview.stop();
            handler.removeCallbacksAndMessages(null);
            ProgressDialogUtility.dismiss();
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            barcodeDetector.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Verifies a compact JWS against an embedded RSA public key and returns its parsed claims; it
     * throws if the signature, structure or expiry check fails.
     */
    public static Jws<Claims> decryptFile(String hash) throws NoSuchAlgorithmException, InvalidKeySpecException, JwtException, SignatureException {
        PublicKey publicKey = null;
        String stringKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAxwI0izb2Zn5GBLUop/AzyE9+79xkF4J7m+Nw9nOqTPixtg6fiKvlH7Mqz+NarljTvWjMVm9MGuf2GcmXNmIhWzjUyj7Wq5EOQPRAQykbM6ekjsXGUa/P2TLlVoogFxlipMD0ge1AFaBcOlZ+Ov+yoJS7qYw3w0577nnHIupZB1YAbPo8ZeOYQCkiU6UiTe9SaCBLpUFuIZdrcvoGWs3kBRz60UtIswMIuYFj1JaK9EGdpEhoTc114yDx6IFtTOccGBMN32Ysw4IVlWJ2iiIWuKJRvUjXbYsu42hokW3lHd9N/djt7qL+l2vM1dDyi9TG+zhuBS8hOGWU1GCZPtikVFQUjAaHJ33xaDE3qtkUw7nK/wIPYJNqJqVDQoQk7oGpRZYIh6sVuDc1CFeMj/9VwGKD+X32SW4ZOs+hEojaAeDw0a/TSGbsy1lodZvLwAPFLvgsNovF6YOL6LbMremKNP119ghYfnCL968+osTPY89ZWQQ/SdBf8ixU8doYAX2OWJ0e9EqUrORkmW1qdOpZdUl7RkDpRJ/zjK7yuKymFAKFiQadmKISHGhjSdTAdvgtFLJDb0RKsltiWNCO3aVcpT3t+JL+ltg83nsSNvclAKPAPL0NRchHwah0k+nn4rGdEKZvWJAEDOE5yMXZSBIb61DZHDpnI2oIaAguh4jEBOsCAwEAAQ==";
        if (TextUtils.isEmpty(stringKey)) {
            throw new SignatureException("Public key is empty");
        }else {
            // The key text is Base64 of an X.509 SubjectPublicKeyInfo structure, which
            // X509EncodedKeySpec expects and KeyFactory turns into an RSA public key.
            byte[] publicBytes = Base64.decode(stringKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        }
        // jjwt checks the signature with this key and throws ExpiredJwtException for a token whose
        // exp claim has passed.
        return Jwts.parserBuilder().setSigningKey(publicKey).build().parseClaimsJws(hash);
    }

    @Override
    public void volleyRequestResponse(JSONObject result, String TAG) {
        // Only the SCAN_QR tag is handled; any other tag falls through the switch with no effect.
        switch (TAG){
            case "SCAN_QR":
                // Skips UI work when the activity is already finishing.
                if (!isFinishing()){
                    CovidQRScannerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing count here re-enables scanning once the server has
                            // answered.
                            count = 0;
                            ProgressDialogUtility.dismiss();
                            handleScannedBarcodeResponse(result.toString());
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String TAG) {
        // On a network or HTTP error the dialog is closed and scanning is re-enabled, with no
        // message shown.
        switch (TAG){
            case "SCAN_QR":
                if (!isFinishing()){
                    CovidQRScannerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            count = 0;
                            ProgressDialogUtility.dismiss();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Maps status "1" to the success image field and "0" to the error image field; any other
     * status leaves number at -1, which matches neither case, so nothing is shown.
     */
    private void handleScannedBarcodeResponse(String response) {
        try {
            JSONObject reader = new JSONObject(response);
            // getString throws JSONException for a missing key, which the outer catch logs.
            String status = reader.getString("status");
            int number = -1;
            switch (status) {
                case "1": //success
                    number = 0;
                    break;
                case "0": //error
                    number = 1;
                    break;
            }
            switch (number) {
                case 0: //success
                        try {
                            String successImgString = reader.getString("responseBase64");
                                if (successImgString != null && !successImgString.equals("")) {
                                    Bitmap bitMap = MyUtility.stringToBitmap(successImgString);
                                    scannedQrUserImage.setVisibility(View.VISIBLE);
                                    scannedQrUserImage.setImageBitmap(bitMap);
                                    // Hides the result image after 4000 ms; onPause cancels this
                                    // if the screen is left first.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scannedQrUserImage.setImageDrawable(null);
                                            scannedQrUserImage.setVisibility(View.GONE);
                                        }
                                    },4000);
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                case 1: //error
                        // getString throws rather than returning null for a missing key, so a
                        // reply without error goes to the outer catch and shows nothing.
                        if(reader.getString("error") != null) {
                            ProgressDialogUtility.dismissCancel();
                            String failedImageString = reader.getString("errorBase64");
                                if (failedImageString != null && !failedImageString.equals("")) {
                                    Bitmap bitMap = MyUtility.stringToBitmap(failedImageString);
                                    scannedQrUserImage.setVisibility(View.VISIBLE);
                                    scannedQrUserImage.setImageBitmap(bitMap);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scannedQrUserImage.setImageDrawable(null);
                                            scannedQrUserImage.setVisibility(View.GONE);
                                        }
                                    },4000);
                                }
                        }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared kiosk menu and hides the access point and face registration entries
        // on this screen.
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        // setOptionalIconsVisible makes icons show in the overflow list; it exists only on the
        // AppCompat MenuBuilder, hence the type check.
        if(menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        MenuItem item1 = menu.findItem(R.id.main_menu_access_point);
        item1.setVisible(false);
        MenuItem item2 = menu.findItem(R.id.main_menu_face_registration);
        item2.setVisible(false);
        MenuItem item3 = menu.findItem(R.id.main_menu_username);
        // Shows the stored login user name as the title of the username entry.
        item3.setTitle(PreferenceUtility.getValues(CovidQRScannerActivity.this, "TruMe_Access_Point", "LoginUsername"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every destination goes through EnterPinActivity, which gets an ActivityName extra naming
        // the flow.
        int id = item.getItemId();
        switch (id) {
            case R.id.main_menu_face_registration:
                // Face registration is allowed when USE_FRS is absent or true; only a stored false
                // shows the upgrade alert.
                boolean isFrs = PreferenceUtility.containkey(this,ConstantValues.USE_FRS, "TruMe_Access_Point");
                if (isFrs) {
                    boolean status = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.USE_FRS);
                    if (status) {
                        startActivity(new Intent(CovidQRScannerActivity.this, EnterPinActivity.class).putExtra("ActivityName", "FaceEnterMobile"));
                    }else
                        MyUtility.alertDialogForAgcId(CovidQRScannerActivity.this, "Alert!","This feature is not active. Please contact us to upgrade.");
                }else {
                    startActivity(new Intent(CovidQRScannerActivity.this, EnterPinActivity.class).putExtra("ActivityName", "FaceEnterMobile"));
                }
                return true;
            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(CovidQRScannerActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskType"));
                return true;
            case R.id.main_menu_settings:
                startActivity(new Intent(CovidQRScannerActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
            // The username entry opens the same KioskSetting flow as the settings entry.
            case R.id.main_menu_username:
                startActivity(new Intent(CovidQRScannerActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
