/*
 * Runs a full-screen parking check-out kiosk screen where a driver is identified either by a QR
 * code read from the camera or by a typed mobile number. Both paths post a JSON request through
 * ServerCall, and each reply comes back to serverCallResponse or serverCallError with a tag string
 * that picks the handler. A single unpaid transaction is checked out at once and confirmed in a
 * dialog, while a paid single transaction or several transactions are handed to
 * ParkingFinalCheckout as raw JSON. Time-of-day stamps kept in shared preferences drive an
 * auto-sleep overlay that stops the camera after a few minutes without activity, and a periodic
 * re-login that refreshes the stored access token. Camera, detector and timers are built in
 * onResume and torn down in onPause, and several methods call these lifecycle methods directly to
 * restart or stop the scanner.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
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
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeGraphicTracker;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeTrackerFactory;
import com.dorvetec.mobile.android.truMePod.camera.barcode.CameraSourcePreview;
import com.dorvetec.mobile.android.truMePod.camera.barcode.GraphicOverlay;
import com.dorvetec.mobile.android.truMePod.model.ParkingTransactionModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.rilixtech.CountryCodePicker;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to three callback sources: barcode tracker hits, ServerCall replies and
 * VolleyRequestUtility replies, the last two routed by an identification string.
 */
public class ParkingCheckOutActivity extends BaseActivity implements BarcodeGraphicTracker.BarcodeGraphicTrackerListener, ServerCall.ServerCallListener, VolleyRequestUtility.VolleyRequestListener {

    /**
     * Request code handed to the Play services error dialog in startCameraSource.
     */
    private final int RC_HANDLE_GMS = 9001;
    private CameraSource mCameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private BarcodeDetector barcodeDetector;
    private BarcodeTrackerFactory barcodeFactory;
    private RelativeLayout qrLayout;
    private CountryCodePicker countryCodePicker;
    private EditText mobileNumber;
    private RelativeLayout showImageLayout;
    private ImageView showImage;
    /**
     * Drives the periodic re-login check in validationForLogin; runnable keeps a reference to the
     * task so it can repost itself every five minutes.
     */
    private android.os.Handler handler = new Handler();
    private Runnable runnable;
    private Toolbar toolbar;
    private RelativeLayout paymentLayout;
    private ImageView showPaymentImage;
    /**
     * Filled from the single unpaid transaction before PASS_DIRECT_CHECKOUT is sent and shown
     * later in the success dialog; it keeps its last value between check-outs.
     */
    private String vehicleNumber;
    private Dialog checkoutDialog;
    /**
     * Guards against repeat scans: the detector keeps reporting while a code stays in view, so
     * only the first hit starts a request, and the flag is cleared when that request's reply or
     * error arrives.
     */
    private boolean isBarcodeScanned = false;
    /**
     * Read by onClickPaymentReceived, together with transactionId and currency, to build the
     * payment check-out request.
     */
    private int parkingCost;
    private String transactionId;
    private String currency;
    private RelativeLayout showTickLayout;
    private ImageView showTick;
    private LinearLayout darkLayout;
    private ImageView gifImage;
    /**
     * Separate handler for the auto-sleep check, so onPause can clear it alongside the login
     * handler.
     */
    private Handler autoSleepHandler = new Handler();
    private Runnable autoSleepRunnable;
    /**
     * isGlobal picks where the sleep-screen logo comes from; isAutoSleep is true while the dark
     * sleep overlay is showing and stops the overlay from being set up again on each minute tick.
     */
    private boolean isGlobal ,isAutoSleep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView, so the first layout is
        // already full-screen; keep-screen-on stops the device from dimming while the kiosk waits,
        // leaving sleep to the app's own overlay.
        hideHeader(); // full screen screen
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_check_out);
        // Views must exist before initListener attaches the watcher and before
        // setDefaultCountryCode updates the picker.
        initView();
        initListener();
        setDefaultCountryCode();

    }

    /**
     * responsible for hiding action bar
     */
    private void hideHeader() {

        // full screen without notification bar.........
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }



    /**
     * responsible for initializing views
     */
    private void initView() {
        preview = (CameraSourcePreview) findViewById(R.id.camera_preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.overlay);
        qrLayout = (RelativeLayout) findViewById(R.id.rl_qr_scanner);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.et_country_code_pcu);
        mobileNumber = (EditText) findViewById(R.id.et_mobile_number_pcu);
        toolbar = (Toolbar) findViewById(R.id.tb_parking_checkout);
        showImageLayout = (RelativeLayout) findViewById(R.id.rl_show_image_layout);
        showImage = (ImageView) findViewById(R.id.iv_show_parking_result);
        paymentLayout = (RelativeLayout) findViewById(R.id.rl_show_payment_image_layout);
        showPaymentImage = (ImageView) findViewById(R.id.iv_show_payment_parking_result);
        showTickLayout = (RelativeLayout) findViewById(R.id.ll_show_tick);
        showTick = (ImageView) findViewById(R.id.iv_tick);
        darkLayout = (LinearLayout) findViewById(R.id.ll_dark_layout);
        gifImage = (ImageView) findViewById(R.id.iv_gif_image);

        // The toolbar title is the stored access point name, read from the My_Shared_Preference
        // file.
        toolbar.setTitle(PreferenceUtility.getValues(ParkingCheckOutActivity.this, "My_Shared_Preference", ConstantValues.ACCESS_POINT_NAME_PARKING));
        setSupportActionBar(toolbar);
    }

    /**
     * responsible for setting listeners to the views
     */
    private void initListener() {

        mobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The local name shadows the EditText field, so the field is reached through
                // ParkingCheckOutActivity.this, and its whole text is read rather than
                // charSequence.
                String mobileNumber = ParkingCheckOutActivity.this.mobileNumber.getText().toString();

                // For India numbers the request is sent automatically as soon as exactly ten
                // characters are entered, with no tap on Next; other country codes only submit
                // through onClickNext.
                if (countryCodePicker.getSelectedCountryCode().equals("91") && mobileNumber.length() == 10) {
                    if (MyUtility.checkConnection(ParkingCheckOutActivity.this)) {

                        if (validationToGetUser()) {
                            checkOutWithMobileNumber();
                            // Each submission resets the inactivity stamp, so the auto-sleep check
                            // measures from this moment.
                            setAutoSleepTime();
                        }

                    } else {
                        MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Internet Error", "No internet connection");
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * responsible for starting camera during resume mode
     */
    @Override
    protected void onResume() {
        super.onResume();
        // createCameraSource runs on every resume because onPause releases the barcode detector,
        // so a fresh detector and camera source are needed before the preview starts.
        createCameraSource();
        startCameraSource();
        // Resume counts as activity; setAutoSleepTime comes before autoSleepValidation, so the
        // first check, posted a minute later, compares against a fresh stamp.
        setAutoSleepTime();
        autoSleepValidation();
    }

    /**
     * responsible for setting camera properties
     */
    private void createCameraSource() {

        //flag = true for back camera false for front camera......

        boolean flag = false;

        // The helper argument orders differ: containkey takes the key and then the preference
        // file, while getBooleanValues takes the file and then the key. A missing key means the
        // front camera, so the screen opens on the front camera until onClickCameraSwitch stores
        // true.
        if (PreferenceUtility.containkey(ParkingCheckOutActivity.this, ConstantValues.PARKING_CHECK_IN_CAMERA, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", ConstantValues.PARKING_CHECK_IN_CAMERA)) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }


        int cameraFacing;


        if (flag) {

            cameraFacing = CameraSource.CAMERA_FACING_BACK;

        } else {

            cameraFacing = CameraSource.CAMERA_FACING_FRONT;

        }


        // The detector only looks for QR codes; each detected code gets a tracker from
        // BarcodeTrackerFactory, which is given this activity as its listener, so hits arrive in
        // onScanned.
        barcodeDetector =
                new BarcodeDetector.Builder(ParkingCheckOutActivity.this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());


        mCameraSource = new CameraSource.Builder(ParkingCheckOutActivity.this, barcodeDetector)
                .setFacing(cameraFacing)
                .setRequestedPreviewSize(1280, 960)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();


    }

    /**
     * responsible for checking google availability
     */
    private void startCameraSource() {


        // If Play services are missing or need an update, the platform error dialog is shown, but
        // the code still goes on to try starting the preview.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                ParkingCheckOutActivity.this);
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (mCameraSource != null) {
            try {
                // On an IOException the camera source is released and nulled, so the scanner stays
                // off until the next onResume builds a new one.
                preview.start(mCameraSource, graphicOverlay);
            } catch (IOException e) {
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * responsible for stopping camera during pause mode
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            // The preview is stopped before the detector it feeds is released.
            preview.stop();
        }

        if (barcodeDetector != null) {


            barcodeDetector.release();

        }

        //remove handler callbacks.........

        try {
            // Clears every pending task on both handlers, including the self-reposting login and
            // auto-sleep runnables; onResume posts the auto-sleep check again.
            handler.removeCallbacksAndMessages(null);
            autoSleepHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when a barcode is available from the camera source.
     *
     * @param barcode
     */
    @Override
    public void onScanned(final Barcode barcode) {

        // The flag is checked and set here, before the hop to the UI thread, so later hits
        // delivered by the detector are dropped at once.
        if (!isBarcodeScanned) {

            isBarcodeScanned = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // Only the barcode's displayValue text is forwarded; the dialogs and views
                    // touched in handleBarcodeScan need the UI thread.
                    handleBarcodeScan(barcode.displayValue);

                }
            });

        }


    }


    /**
     * responsible for handling barcode scan
     *
     * @param barcodeData
     */
    private void handleBarcodeScan(String barcodeData) {

        // The progress dialog opened here is dismissed in handleBarcodeCheckOutResponse or, on
        // failure, in handleServerResponseError.
        ProgressDialogUtility.show(ParkingCheckOutActivity.this, "Processing..");
        JSONObject jsonObject = new JSONObject();

        try {
            // Each scan gets a fresh random requestId and a millisecond timestamp sent as a
            // string; a failed put is only logged, so a partly filled request can still be sent.
            jsonObject.put("requestId", UUID.randomUUID().toString());
            jsonObject.put("agcId", PreferenceUtility.getValues(ParkingCheckOutActivity.this, "My_Shared_Preference", ConstantValues.AGC_ID_PARKING));
            jsonObject.put("accPoi", PreferenceUtility.getValues(ParkingCheckOutActivity.this, "My_Shared_Preference", ConstantValues.ACCESS_POINT_PARKING));
            jsonObject.put("data", barcodeData);
            jsonObject.put("type", "QR");
            jsonObject.put("ts", "" + System.currentTimeMillis());
            jsonObject.put("scan", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The BARCODE_CHECK_OUT tag is what serverCallResponse and serverCallError switch on to
        // route the reply back.
        new ServerCall().makeServerCall(ParkingCheckOutActivity.this, "BARCODE_CHECK_OUT", jsonObject, "/api/AccessRequests/newRequestV2");
        setAutoSleepTime();
    }

    /**
     * responsible for checkout with mobile number
     *
     * @param view
     */
    public void onClickNext(View view) {

        // Manual path for the Next button; it runs the same validation and request as the
        // automatic ten-digit path in the text watcher.
        if (validationToGetUser()) {

            checkOutWithMobileNumber();
            setAutoSleepTime();

        }
    }

    /**
     * Sends the mobile-number check-out; the reply is routed by CHECK_OUT_WITH_MOBILE to
     * handleCheckoutWithNumber.
     */
    private void checkOutWithMobileNumber() {

        ProgressDialogUtility.show(ParkingCheckOutActivity.this, "Processing..");
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("agcId", PreferenceUtility.getValues(ParkingCheckOutActivity.this, "My_Shared_Preference", ConstantValues.AGC_ID_PARKING));
            // This endpoint uses the key accessPt, while the barcode request uses accPoi for the
            // same stored access point value.
            jsonObject.put("accessPt", PreferenceUtility.getValues(ParkingCheckOutActivity.this, "My_Shared_Preference", ConstantValues.ACCESS_POINT_PARKING));
            jsonObject.put("countryCode", countryCodePicker.getSelectedCountryCode());
            // mobileNo carries the dialling code in front of the trimmed digits, so code 91 and
            // 9123456789 give 919123456789; countryCode is also sent on its own.
            jsonObject.put("mobileNo", countryCodePicker.getSelectedCountryCode() + mobileNumber.getText().toString().trim());
            jsonObject.put("scan",1);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerCall().makeServerCall(ParkingCheckOutActivity.this, "CHECK_OUT_WITH_MOBILE", jsonObject, "/api/ParkingTransactions/checkOut");

    }

    /**
     * handling all server call response for checkout
     *
     * @param response
     * @param IdentificationString
     */
    @Override
    public void serverCallResponse(String response, String IdentificationString) {


        // Tags not listed here fall through with no action.
        switch (IdentificationString) {

            case "CHECK_OUT_WITH_MOBILE":

                handleCheckoutWithNumber(response);

                break;

            case "BARCODE_CHECK_OUT":

                handleBarcodeCheckOutResponse(response);

                break;

            case "CHECK_OUT_PAYMENT":

                handlePaymentCheckOutResponse(response);

                break;

            case "PASS_DIRECT_CHECKOUT":

                handlePassDirectResponse(response);

                break;
        }

    }

    /**
     * Handles the reply to the one-transaction direct check-out: status 1 shows the success dialog
     * with the vehicle number stored before the request, status 0 shows the server's error text,
     * and any other status does nothing. A parse failure shows a generic error.
     */
    private void handlePassDirectResponse(String response) {

        try {

            JSONObject jsonObject = new JSONObject(response);

            int status = jsonObject.getInt("status");


            switch (status) {

                case 0:

                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", error);

                    break;

                case 1:

                    showCheckedOutDialog();

                    break;
            }


        } catch (Exception ex) {
            MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Something went wrong. Please try again later.");
            ex.printStackTrace();

        }

    }

    private void handleCheckoutWithNumber(String response) {


        try {

            // The number field is cleared and the keyboard hidden before parsing, so the screen is
            // ready for the next driver even if the reply fails to parse.
            mobileNumber.setText("");
            MyUtility.hideKeyboard(ParkingCheckOutActivity.this);
            mobileNumber.clearFocus();

            // Closes the dialog opened in checkOutWithMobileNumber before any result dialog or
            // screen is shown.
            ProgressDialogUtility.dismiss();

            JSONObject jsonObject = new JSONObject(response);

            int status = jsonObject.getInt("status");


            switch (status) {

                case 0:

                    String error = jsonObject.getString("error");
                    MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", error);
                    break;

                case 1:

                    // A successful call wraps a second result: the outer status reports the
                    // request, and the inner response.status reports the check-out itself.
                    JSONObject object = jsonObject.getJSONObject("response");
                    int responseStatus = object.getInt("status");

                    switch (responseStatus) {

                        case 0:

                            // Inner status 0 carries a Base64 image describing the problem; it is
                            // decoded and shown in the overlay until onClickDone hides it.
                            String base6Code = object.getString("errorBase64");
                            showImage.setImageBitmap(MyUtility.stringToBitmap(base6Code));
                            showImageLayout.setVisibility(View.VISIBLE);

                            break;

                        case 1:


                            Gson gson = new Gson();
                            String modelJson = object.toString();
                            // The inner object is mapped onto ParkingTransactionModel; modelJson
                            // is also kept as text because ParkingFinalCheckout receives the raw
                            // JSON in the Transaction extra.
                            ParkingTransactionModel pkModel = gson.fromJson(modelJson, ParkingTransactionModel.class);

                            if (pkModel.getTransactions() != null) {

                                // Routing by count: exactly one transaction with isPaid "0" is
                                // checked out here through PASS_DIRECT_CHECKOUT; a single
                                // transaction with any other isPaid, or two or more transactions,
                                // opens ParkingFinalCheckout; a null or empty list does nothing.
                                if (pkModel.getTransactions().size() == 1 ) {


                                    if (pkModel.getTransactions().get(0).getData().getIsPaid().equals("0")) {

                                        vehicleNumber = pkModel.getTransactions().get(0).getData().getVehicleNo();


                                        JSONObject jsonObject1 = new JSONObject();
                                        // The direct check-out needs only the transaction id and
                                        // the model's accessId; its reply goes to
                                        // handlePassDirectResponse.
                                        jsonObject1.put("transactionId", pkModel.getTransactions().get(0).getId());
                                        jsonObject1.put("accessId", pkModel.getAccessId());

                                        new ServerCall().makeServerCall(ParkingCheckOutActivity.this, "PASS_DIRECT_CHECKOUT", jsonObject1, "/api/ParkingTransactions/checkOutWithTransaction");

                                    } else {

                                        startActivity(new Intent(ParkingCheckOutActivity.this, ParkingFinalCheckout.class).putExtra("Transaction", modelJson));

                                    }


                                } else if (pkModel.getTransactions().size() > 1) {

                                    startActivity(new Intent(ParkingCheckOutActivity.this, ParkingFinalCheckout.class).putExtra("Transaction", modelJson));

                                }

                            }

                    }


                    break;
            }


        } catch (Exception e) {
            MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Something went wrong. Please try again later.");
            e.printStackTrace();


        }

    }

    private void handleBarcodeCheckOutResponse(String response) {

        try {
            // The scan guard is cleared first, so the camera can accept a new code whatever this
            // reply contains.
            isBarcodeScanned = false;
            ProgressDialogUtility.dismiss();

            JSONObject jsonObject = new JSONObject(response);

            // Unlike the mobile reply, this response is not nested: status and the transaction
            // fields sit at the top level, and status 0 carries the Base64 error image directly.
            int status = jsonObject.getInt("status");

            switch (status) {

                case 0:

                    String base6Code = jsonObject.getString("errorBase64");
                    showImage.setImageBitmap(MyUtility.stringToBitmap(base6Code));
                    showImageLayout.setVisibility(View.VISIBLE);

                    break;

                case 1:


                    Gson gson = new Gson();
                    String modelJson = jsonObject.toString();
                    ParkingTransactionModel pkModel = gson.fromJson(modelJson, ParkingTransactionModel.class);

                    if (pkModel.getTransactions() != null) {

                        // Uses the same routing as the mobile path: one unpaid transaction is
                        // checked out directly, a paid single transaction or several transactions
                        // go to ParkingFinalCheckout, and none does nothing.
                        if (pkModel.getTransactions().size() == 1 ) {

                            if (pkModel.getTransactions().get(0).getData().getIsPaid().equals("0")) {

                                vehicleNumber = pkModel.getTransactions().get(0).getData().getVehicleNo();

                                JSONObject jsonObject1 = new JSONObject();
                                jsonObject1.put("transactionId", pkModel.getTransactions().get(0).getId());
                                jsonObject1.put("accessId", pkModel.getAccessId());

                                new ServerCall().makeServerCall(ParkingCheckOutActivity.this, "PASS_DIRECT_CHECKOUT", jsonObject1, "/api/ParkingTransactions/checkOutWithTransaction");

                            } else {

                                startActivity(new Intent(ParkingCheckOutActivity.this, ParkingFinalCheckout.class).putExtra("Transaction", modelJson));

                            }


                        } else if (pkModel.getTransactions().size() > 1) {

                            startActivity(new Intent(ParkingCheckOutActivity.this, ParkingFinalCheckout.class).putExtra("Transaction", modelJson));

                        }

                    }

                    break;
            }


        } catch (Exception e) {
            MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Something went wrong. Please try again later.");
            e.printStackTrace();
        }


    }

    /**
     * Handles the reply to the payment request: status 1 swaps the payment overlay for an animated
     * tick that hides itself after 1500 ms, and status 0 shows a generic error.
     */
    private void handlePaymentCheckOutResponse(String response) {

        try {

            ProgressDialogUtility.dismiss();

            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");


            switch (status) {

                case 0:

                    MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Something went wrong. Please try again later.");

                    break;

                case 1:

                    paymentLayout.setVisibility(View.GONE);
                    showPaymentImage.setImageBitmap(null); // to free memory
                    showTickLayout.setVisibility(View.VISIBLE);
                    ((Animatable) showTick.getDrawable()).start();
                    // The tick is hidden by a delayed task on a new Handler, which onPause does
                    // not clear, so it still runs if the screen pauses within the 1.5 seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTickLayout.setVisibility(View.GONE);
                        }
                    }, 1500);
                    break;

            }


        } catch (JSONException e) {
            MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Something went wrong. Please try again later.");
            e.printStackTrace();
        }

    }

    /**
     * responsible for detecting server call error
     *
     * @param e VolleyError is responsible for getting server error
     */
    @Override
    public void serverCallError(VolleyError e, String IdentificationString) {

        // Errors that arrive after the activity has started finishing are ignored, so no dialog is
        // shown on a closing window.
        if (!isFinishing()) {

            // The number field is reset for every tag, including barcode and payment failures.
            mobileNumber.setText("");
            MyUtility.hideKeyboard(ParkingCheckOutActivity.this);
            mobileNumber.clearFocus();

            switch (IdentificationString) {

                case "CHECK_OUT_WITH_MOBILE":

                    handleServerResponseError(e);


                    break;

                case "BARCODE_CHECK_OUT":

                    // Only the barcode path reopens its guard here, so the scanner can read again
                    // after a failed request.
                    isBarcodeScanned = false;
                    handleServerResponseError(e);

                    break;

                case "CHECK_OUT_PAYMENT":

                    handleServerResponseError(e);

                    break;

                case "PASS_DIRECT_CHECKOUT":

                    handleServerResponseError(e);

                    break;


            }

        }

    }

    /**
     * Closes the progress dialog and picks a message from the HTTP reply: 401 shows nothing, any
     * other code is shown in the title (500 gives "Error 500"), and a missing response or body
     * gives a plain "Error".
     */
    private void handleServerResponseError(VolleyError error) {

        ProgressDialogUtility.dismiss();

        NetworkResponse response = error.networkResponse;

        if (response != null && response.data != null) {

            switch (response.statusCode) {

                case 401:


                    break;

                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error " + response.statusCode, "Server is not responding.");
                    }
            }

        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Server is not responding.");
            }
        }

    }

    /**
     * responsible for making server call for checkout payment
     *
     * @param parkingCost   for making payment
     * @param transactionId id for transaction id
     * @param currency      location payment currency
     */
    private void makeServerCallPaymentCheckOut(int parkingCost, String transactionId, String currency) {

        // Uses the same checkOut endpoint as the mobile path, but the CHECK_OUT_PAYMENT tag sends
        // the reply to handlePaymentCheckOutResponse instead.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("transactionId", transactionId);
            jsonObject.put("parkingCost", parkingCost);
            jsonObject.put("currency", currency);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerCall().makeServerCall(ParkingCheckOutActivity.this, "CHECK_OUT_PAYMENT", jsonObject, "/api/ParkingTransactions/checkOut");

    }


    /**
     * Responsible for validation for
     * getting user data in checkout process of parking management
     *
     * @return true if all validation are right
     */

    private boolean validationToGetUser() {

        // The trimmed text is checked; an empty field shows an error and returns false without any
        // request.
        String phnNo = mobileNumber.getText().toString().trim();

        if (TextUtils.isEmpty(phnNo)) {
            MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Error", "Please enter your mobile number.");
            return false;
        } else {

            // special validation for indian numbers
            if (countryCodePicker.getSelectedCountryCode().equals("91")) {


                // India rule: fewer than ten digits fails, a first digit from 0 to 5 fails, and
                // anything else passes, so 5123456789 fails and 9123456789 passes. Only a lower
                // length bound is applied in this branch.
                if (phnNo.length() < 10) {

                    MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Invalid number", "Please enter a valid 10 digit number.");
                    return false;
                } else if (phnNo.startsWith("0") || phnNo.startsWith("1") || phnNo.startsWith("2") || phnNo.startsWith("3") || phnNo.startsWith("4") || phnNo.startsWith("5")) {

                    MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Invalid number", "Please enter a valid mobile number.");
                    return false;
                } else {
                    return true;
                }


            } else {
                //validation using third party library.

                Phonenumber.PhoneNumber phoneNumber = getValidPhone(phnNo, countryCodePicker.getSelectedCountryNameCode());

                // Other countries are checked against the picker's two-letter name code, not the
                // dialling code; a null result means the number failed that check.
                if (phoneNumber == null) {
                    MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Invalid number", "Please enter a valid mobile number.");
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * responsible for validating the phone number for a country
     *
     * @param phone              to validate
     * @param countryNameCodeStr to get country name code
     * @return the parsed phone number, or null if it is not valid
     */
    public Phonenumber.PhoneNumber getValidPhone(String phone, String countryNameCodeStr) {

        // A new PhoneNumberUtility is created on each call, so no state is kept between
        // validations.
        PhoneNumberUtility util = new PhoneNumberUtility();
        return util.getValidPhoneNumber(phone, countryNameCodeStr);

    }


    /**
     * setting default country name code
     */
    private void setDefaultCountryCode() {

        // A stored non-empty ISO code becomes the picker's default and is selected at once;
        // otherwise the picker keeps its own default. containkey takes the key before the file,
        // and getValues takes the file before the key.
        if (PreferenceUtility.containkey(ParkingCheckOutActivity.this, "DefaultIsoCode", "My_Shared_Preference")) {

            String defaultIsoCode = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "My_Shared_Preference", "DefaultIsoCode");

            if (defaultIsoCode != null && !defaultIsoCode.equals("")) {

                countryCodePicker.setDefaultCountryUsingNameCode(defaultIsoCode);
                countryCodePicker.resetToDefaultCountry();

            }

        }

    }

    /**
     * responsible for inflating options menu
     *
     * @param menu
     * @return menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.kiosk_main_menu, menu);
        // setOptionalIconsVisible on the support MenuBuilder makes item icons show in the overflow
        // list; the instanceof check skips this for other menu types.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }

        // Hiding options menu items..........
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        // The face registration and access point items from the shared kiosk menu are hidden on
        // this screen.
        menu.findItem(R.id.main_menu_access_point).setVisible(false);

        // The username item shows the stored login name; choosing it opens the same PIN-protected
        // settings route as Settings.
        menu.findItem(R.id.main_menu_username).setTitle(PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "LoginUsername"));

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * responsible for setting listener to options menu items
     *
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each route goes through EnterPinActivity first, with ActivityName naming the target
        // screen.
        switch (item.getItemId()) {

            case R.id.main_menu_kiosk_type:

                startActivity(new Intent(ParkingCheckOutActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskType"));

                return true;


            case R.id.main_menu_settings:

                startActivity(new Intent(ParkingCheckOutActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));

                return true;

            case R.id.main_menu_username:

                startActivity(new Intent(ParkingCheckOutActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does nothing, so the kiosk cannot be left with the back button.
     */
    @Override
    public void onBackPressed() {

        // back press is disabled
    }

    /**
     * responsible for login validation
     */
    private void validationForLogin() {

        // The first run is posted after 1 ms, and the task then reposts itself every 300000 ms,
        // which is five minutes. If no TimeStamp is stored it returns without reposting, and the
        // loop ends until it is started again.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {

                String timeStamp = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "TimeStamp");


                if (timeStamp.equals("")) {

                    return;

                } else {


                    //getting current time from system
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                    // Both times are formatted and parsed with the same hh:mm:ss aa pattern, so
                    // the dates are dropped and only the time of day is compared.
                    String currentTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                    Date d1 = null;
                    Date d2 = null;

                    try {
                        d1 = simpleDateFormat.parse(timeStamp);
                        d2 = simpleDateFormat.parse(currentTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    //in seconds
                    long diff = (d2.getTime() - d1.getTime()) / 1000;

                    //in minutes
                    long minits = ((diff % 86400) % 3600) / 60 + (((diff % 86400) / 3600) * 60);


                    // diff is the gap in seconds and minits folds it into minutes within a day. A
                    // stamp of 10:00:00 AM against now 10:30:00 AM gives diff 1800 and minits 30,
                    // which is over 24 and triggers a login; 11:50:00 PM against 12:10:00 AM gives
                    // diff -85200 and minits -1420, so the lower bound covers the midnight wrap.
                    if (minits > 24 || minits < -24) {

                        if (MyUtility.checkConnection(ParkingCheckOutActivity.this)) {

                            // Login is only attempted with a connection; otherwise an alert is
                            // shown, and the five-minute repost still runs.
                            makeServerCallForLogin();

                        } else {

                            MyUtility.alertDialogForAgcId(ParkingCheckOutActivity.this, "Internet Error", "No internet connection");

                        }

                    }

                    //running the runnable after 5 minutes................
                    handler.postDelayed(runnable, 300000);

                }


            }
        }, 1);


    }

    private void makeServerCallForLogin() {

        // The login URL is the stored location base URL plus the login path; the credentials come
        // from the same TruMe_Access_Point preferences, and src marks the caller as a kiosk.
        final String loginUrl = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "locationURL") + "/api/MobicoOrgUsers/login";

        String userName = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "LoginUsername");
        String userPassword = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "LoginPassword");


        JSONObject credentialJson = new JSONObject();

        try {
            credentialJson.put("username", userName);
            credentialJson.put("password", userPassword);
            credentialJson.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent through VolleyRequestUtility, so the reply returns to volleyRequestResponse under
        // the LoginFromGenerateOTP tag rather than to serverCallResponse.
        new VolleyRequestUtility().volleyRequest(ParkingCheckOutActivity.this, Request.Method.POST, loginUrl, credentialJson, "LoginFromGenerateOTP");


    }

    @Override
    public void volleyRequestResponse(JSONObject responseJsonObject, String IdentificationString) {

        switch (IdentificationString) {

            case "LoginFromGenerateOTP":

                // Any exception from handling the login reply is logged and dropped.
                try {
                    handleLoginResponse(responseJsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

        }

    }

    @Override
    public void volleyRequestError(VolleyError error, String IdentificationString) {

        if (!isFinishing()) {

            // need to handle  further

        }

    }

    private void handleLoginResponse(String loginResponse) {

        try {

            // The new TimeStamp is stored before the reply is parsed, so the 24-minute window
            // restarts even when the body has no id.
            String currentTime = MyUtility.getCurrentTime();

            PreferenceUtility.setPrefValue(ParkingCheckOutActivity.this, "TimeStamp", currentTime, "TruMe_Access_Point");

            JSONObject jsonObject = new JSONObject(loginResponse);
            // getString throws when id is absent, which is caught below; a non-empty id replaces
            // the stored ACCESS_TOKEN.
            String idUrl = jsonObject.getString("id");

            if (!idUrl.equals("")) {
                PreferenceUtility.setPrefValue(ParkingCheckOutActivity.this, "ACCESS_TOKEN", idUrl, "TruMe_Access_Point");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the error-image overlay and drops its bitmap so the decoded image can be freed.
     */
    public void onClickDone(View view) {

        showImageLayout.setVisibility(View.GONE);
        showImage.setImageBitmap(null);

    }

    /**
     * Opens a progress dialog that handlePaymentCheckOutResponse or handleServerResponseError
     * closes, then sends the values held in parkingCost, transactionId and currency.
     */
    public void onClickPaymentReceived(View view) {


        ProgressDialogUtility.show(ParkingCheckOutActivity.this, "Processing..");

        makeServerCallPaymentCheckOut(parkingCost, transactionId, currency);

    }

    /**
     * Closes the payment overlay without any server call.
     */
    public void onClickCancel(View view) {

        paymentLayout.setVisibility(View.GONE);
        showPaymentImage.setImageBitmap(null); // to free memory

    }

    /**
     * Calls onResume directly to rebuild the camera, reset the inactivity stamp and post a new
     * sleep check, then removes the overlay and clears the sleep flag.
     */
    public void onClickTapToWake(View view) {

        onResume();
        darkLayout.setVisibility(View.GONE);
        isAutoSleep = false;


    }

    private void autoSleepValidation() {

        // Every minute, compares the last activity stamp with now using the same time-of-day
        // arithmetic as the login check, with a two-minute bound: a stamp of 10:00:00 AM and now
        // 10:03:00 AM give diff 180 and minits 3, so the screen sleeps. An empty stamp ends the
        // loop without reposting.
        autoSleepHandler.postDelayed(autoSleepRunnable = new Runnable() {
            @Override
            public void run() {

                String timeStamp = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "AutoSleepTimeParkingCheckOut");


                if (timeStamp.equals("")) {
                    return;
                } else {

                    //getting current time from system
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                    String currentTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                    Date d1 = null;
                    Date d2 = null;

                    try {
                        d1 = simpleDateFormat.parse(timeStamp);
                        d2 = simpleDateFormat.parse(currentTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    //in seconds
                    long diff = (d2.getTime() - d1.getTime()) / 1000;

                    //in minutes
                    long minits = ((diff % 86400) % 3600) / 60 + (((diff % 86400) / 3600) * 60);

                    if (minits > 2 || minits < -2) {

                        // Sleep is entered only once: the dark overlay is shown, the logo is
                        // loaded, and onPause is called directly to stop the camera, release the
                        // detector and clear both handlers.
                        if (!isAutoSleep){

                            darkLayout.setVisibility(View.VISIBLE);
                            isAutoSleep=true;

                            setGifImage();

                            onPause();

                        }


                   }

                    // The repost comes after that onPause call, so the check keeps running every
                    // minute while asleep; with isAutoSleep set it changes nothing until
                    // tap-to-wake clears it.
                    autoSleepHandler.postDelayed(autoSleepRunnable, 60 * 1000);

                }


            }
        }, 60 * 1000);


    }

    private void setGifImage() {

        // A LOCATION_TYPE of true reads the logo from the local database, and false loads it from
        // the location server.
        isGlobal = PreferenceUtility.getBooleanValues(ParkingCheckOutActivity.this,"TruMe_Access_Point",ConstantValues.LOCATION_TYPE);

        if (isGlobal) {


            Cursor cursor = MyDbHelper.getInstance(ParkingCheckOutActivity.this).getCompanyLogo();

            String logoStringBase64 = null;

            // Reads every row and keeps the first column of the last one; an empty cursor leaves
            // the image unchanged.
            while (cursor.moveToNext()) {

                logoStringBase64 = cursor.getString(0);

            }
            cursor.close();

            if (logoStringBase64 != null && !logoStringBase64.equals("")) {
                gifImage.setImageBitmap(MyUtility.stringToBitmap(logoStringBase64));
            }


        } else {


            // The logo URL is the stored location base URL plus /img/company-logo.png; Glide
            // caches it on disk and shows the bundled logo while loading and on failure.
            String companyLogoURL = PreferenceUtility.getValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", "locationURL") + "/img/company-logo.png";

            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(ParkingCheckOutActivity.this).load(companyLogoURL)
                    .apply(requestOptions)
                    .into(gifImage);



        }


    }

    /**
     * Records now as the last activity time, in the same hh:mm:ss aa format that
     * autoSleepValidation parses; called on resume, on each submitted number and on each scan.
     */
    private void setAutoSleepTime() {

        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        String currentTime = simpleDateFormat2.format(new Date(System.currentTimeMillis()));

        PreferenceUtility.setPrefValue(ParkingCheckOutActivity.this, "AutoSleepTimeParkingCheckOut", currentTime, "TruMe_Access_Point");

    }

    /**
     * responsible for switching the camera
     *
     * @param view
     */
    public void onClickCameraSwitch(View view) {

        //flag = true for back camera false for front camera

        if (PreferenceUtility.containkey(ParkingCheckOutActivity.this, ConstantValues.PARKING_CHECK_IN_CAMERA, "TruMe_Access_Point")) {
            // Toggles the setting: stored true becomes false and false becomes true, and a missing
            // key counts as the front camera, so the first switch stores true for the back camera.
            if (PreferenceUtility.getBooleanValues(ParkingCheckOutActivity.this, "TruMe_Access_Point", ConstantValues.PARKING_CHECK_IN_CAMERA)) {

                PreferenceUtility.setBooleanValue(ParkingCheckOutActivity.this, ConstantValues.PARKING_CHECK_IN_CAMERA, false, "TruMe_Access_Point");

            } else {

                PreferenceUtility.setBooleanValue(ParkingCheckOutActivity.this, ConstantValues.PARKING_CHECK_IN_CAMERA, true, "TruMe_Access_Point");

            }
        } else {

            PreferenceUtility.setBooleanValue(ParkingCheckOutActivity.this, ConstantValues.PARKING_CHECK_IN_CAMERA, true, "TruMe_Access_Point");
        }

        // Calling onPause and then onResume stops and releases the current camera and detector and
        // rebuilds them with the new facing; it also resets the sleep stamp and reposts the sleep
        // check.
        onPause();
        onResume();
    }


    private void showCheckedOutDialog() {

        // A fresh, non-cancellable dialog is built each time, so only its Done button closes it.
        checkoutDialog = new Dialog(ParkingCheckOutActivity.this);
        checkoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkoutDialog.setCancelable(false);
        checkoutDialog.setContentView(R.layout.success_checkout_dialog);

        //Setting vehicle number...................
        TextView vehicleNumberTv = (TextView) checkoutDialog.findViewById(R.id.tv_vehicle_no);

        // The vehicle number line is hidden when no number was stored, rather than showing empty
        // text.
        if (vehicleNumber != null && !vehicleNumber.equals("")) {

            vehicleNumberTv.setText(vehicleNumber);

        } else {


            vehicleNumberTv.setVisibility(View.GONE);

        }

        Button done = (Button) checkoutDialog.findViewById(R.id.btn_success_alert_done);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkoutDialog.dismiss();

            }
        });
        checkoutDialog.show();

    }

}
