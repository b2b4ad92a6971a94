/*
 * Runs a kiosk check-in screen that shows an encrypted QR code, rebuilt every ten seconds, beside
 * a QR/face scanner fragment, and also offers check-in by mobile number. A background thread keeps
 * a socket.io connection open, registers the device, and shows the profile images that arrive on
 * "openAccessPoint" events. Server and Volley results come back through listener callbacks keyed
 * by tag strings. The UI thread, the connectivity receiver and the socket thread share
 * isSocketConnected, isActivityPaused, mSocket and socketThread. onResume starts the scanner, the
 * QR loop, the receiver and the socket, and onPause tears each of them down again; a separate
 * 41-second timer asks whether to stay and closes the screen when nobody answers.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AESUtility;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConnectivityStatusUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.DateAndTimeUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MatchLocationUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PhoneNumberUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.fragment.QrScannerFragment;
import com.dorvetec.mobile.android.truMePod.model.SocketConnectionModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.rilixtech.CountryCodePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from the scanner fragment, Volley, ServerCall and the two alert helpers all arrive
 * here, and each uses its tag string to tell which request or dialog it answers.
 */
public class CheckInDualModeActivity extends LocationBaseActivity implements
        QrScannerFragment.OnFragmentInteractionListener, VolleyRequestUtility.VolleyRequestListener,
        ServerCall.ServerCallListener, AlertDialogBuilderUtility.AlertDialogResponseListener, MyUtility.AlertDialogListener {
    /**
     * A new fragment is created in every onResume and removed in onPause. setArgumentForFragment
     * dereferences this field, so it must only run after the first onResume.
     */
    private QrScannerFragment qrScannerFragment;
    private ImageView showBarcode;
    private ImageView locationLogo, scannedQrUserImage, verified, profileImage, showFace;
    private TextView accessPointNo, networkState, orgName, faceRelatedText, locTrackDuration, locationAddress, showTruMeQR;
    private String latitude, longitude;
    private boolean isGlobal;
    private LinearLayout faceDataLayout, printLayout;

    /**
     * These handlers are created with the activity on the main thread, so their runnables run on
     * the UI thread. `handler` carries both the repeating QR refresh and the delayed clearing of
     * scan-result images, and onPause clears all of them.
     */
    private Handler handler = new Handler();
    private Handler handler1 = new Handler();
    private Handler autoCloseHandler = new Handler();
    /**
     * Only the first QR generation is posted here; the repeats go onto `handler`.
     */
    private Handler qrHandler = new Handler();

    /**
     * The runnables are kept in fields so that each repeating task can post itself again.
     */
    private Runnable runnable, autoCloseRunnable, qrRunnable;
    /**
     * Delay in milliseconds between two QR regenerations in startHandler.
     */
    private int delay = 10000; // 10s
    private Toolbar toolbar;
    /**
     * Holds the last plain QR text before generateQrCodeString encrypts it.
     */
    private String qrString;
    private Socket mSocket;
    /**
     * Written on the UI thread and read by the socket thread, the receiver and the disconnect
     * listener, to avoid starting a second connection while one is up.
     */
    private boolean isSocketConnected = false;
    /**
     * Starts true, so the receiver only reacts once it has seen a loss of connection.
     */
    private boolean isInternetConnected = true;

    private CountryCodePicker countryCodePicker;
    private EditText enterMobile;
    /**
     * Saved by makeServerCallToCheckIn so the OTP branch of handleCheckInWithMobileResponse can
     * pass the same values to the next screen.
     */
    private String mobNumber, mNumber, accessPt, serialNo, countryCode;
    private CardView checkInWithMobileCard;
    private RelativeLayout showImageLayout;

    /**
     * socket.io calls this listener on its own thread. The payload is moved to the UI thread
     * before any view is touched.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            CheckInDualModeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first event argument is expected to be a JSON string;
                    // handleSocketResponse parses it.
                    final String data = (String) args[0];
                    Log.d("SocketImage", data);
                    // This call is already on the UI thread, so runOnUiThread runs the inner block
                    // at once instead of queueing it.
                    CheckInDualModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Events that arrive after finish() has begun are dropped, so views of
                            // a closing screen are left alone.
                            if (!isFinishing()) {
                                handleSocketResponse(data);
                            }
                        }
                    });
                }
            });
        }
    };
    private String subDirectory;
    /**
     * Transport names given to every socket built in getSocket.
     */
    private String[] transport = {"websocket", "polling"};
    private String URL = "http://192.168.1.202:3001", urlPROD;
    /**
     * Set in onPause and cleared in onResume. The socket thread reads it to abandon a connection
     * that was started just before the pause.
     */
    private boolean isActivityPaused;
    /**
     * True means the auto-close follow-up will finish the activity; pressing "Yes" in the prompt
     * sets it to false.
     */
    private boolean cancelDialog = true;
    private AlertDialog alertDialog;
    /**
     * Filled from the last successful scan's "printHtml" field; onClickPrint prints whatever is
     * held here.
     */
    private String printHtml = "";
    private WebView mWebView;
    /**
     * The thread running initSocketConnection. It is interrupted and dropped on pause, on loss of
     * connectivity and on socket disconnect.
     */
    private Thread socketThread;
    private Handler locTrackHandler = new Handler();
    private Runnable locTrackRunnable;
    /**
     * Listens for connectivity changes while the activity is resumed. A loss tears down the live
     * socket and shows an offline banner; a restore hides the banner and reconnects.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityStatusUtility.isConnected(CheckInDualModeActivity.this)) {
                // isInternetConnected becomes false only here, after a live socket is lost, so the
                // reconnect branch below runs only after such a loss.
                if (isSocketConnected) {
                    isSocketConnected = false;
                    isInternetConnected = false;
                    // The socket is disconnected and the thread interrupted so that the connect
                    // loop in initSocketConnection sees a null socket and ends.
                    if (mSocket != null) {
                        mSocket.disconnect();
                        mSocket = null;
                    }
                    if (socketThread != null) {
                        socketThread.interrupt();
                        socketThread = null;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Update UI
                            networkState.setText("No Internet Connection");
                            networkState.setBackgroundColor(getResources().getColor(R.color.yellow));
                            networkState.setVisibility(View.VISIBLE);
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                        }
                    });
                }
            }else {
                // Runs once per restore, because the flag is set back to true straight away and
                // later connectivity broadcasts skip this block.
                if (!isInternetConnected) {
                    isInternetConnected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkState.setVisibility(View.GONE);
                        }
                    });
                    // Initiate socket connection after 3 seconds if not already connected
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSocketConnected) {
                                createSocket();
                            }
                        }
                    }, 3000);
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // removeTitleBar must run before setContentView, because Android only accepts
        // requestWindowFeature before content is set. initView must run before any step that
        // touches a view.
        super.onCreate(savedInstanceState);
        removeTitleBar();
        setContentView(R.layout.activity_check_in_dual_mode2);
        initView();
        setAppBar();
        setAccessPointNo();
        setLocationLogo();
        // Seeds the inactivity timestamp before setAutoCloseHandler makes its first check 41
        // seconds later.
        setAutoCloseActivityTime();
        setAutoCloseHandler();
        initListener();
        setDefaultCountryCode();
        showCheckInWithMobile();
        setOrgName();
    }

    /**
     * Uses the toolbar found in initView and gives it a back arrow tinted with the background
     * colour. Tapping the arrow reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setAppBar(){
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.back);

        int color = ContextCompat.getColor(this, R.color.backgroundColor);
        backIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Binds every view field to the layout. Every other method uses these fields, so this must run
     * right after setContentView.
     */
    private void initView() {
        locationLogo = findViewById(R.id.iv_loc_logo_dm_in);
        scannedQrUserImage = findViewById(R.id.iv_show_image11_in);
        toolbar = findViewById(R.id.toolbar_home_in);
        verified = findViewById(R.id.iv_verified11_in);
        showBarcode = findViewById(R.id.iv_show_barcode1_in);
        profileImage = findViewById(R.id.iv_profile_image1_in);
        accessPointNo = findViewById(R.id.tv_scan_qr_in);
        faceDataLayout = findViewById(R.id.ll_face_data);
        faceRelatedText = findViewById(R.id.tv_face_data);
        orgName = findViewById(R.id.tv_orgName);
        showTruMeQR = findViewById(R.id.tv_show_trume_qr);
        countryCodePicker = findViewById(R.id.et_country_code_cidm);
        enterMobile = findViewById(R.id.et_mobile_number_cidm);
        checkInWithMobileCard = findViewById(R.id.cv_checkin_with_mobile);
        networkState = findViewById(R.id.tv_network_state);
        showImageLayout = findViewById(R.id.rl_showing_image);
        showFace = findViewById(R.id.iv_show_face);
        printLayout = findViewById(R.id.ll_print_button);
        locTrackDuration = findViewById(R.id.tv_loc_track_duration);
        locationAddress = findViewById(R.id.tv_loc_track_address);
    }

    /**
     * Runs only when the dual dynamic-coordinates flag is "1" and location tracking is "2". The
     * status line refreshes after 1 second and then every 30 seconds; in any other case the
     * duration line is hidden.
     */
    private void setLocationDuration(){
        String dualDynamicQrStatus = PreferenceUtility.getValues(this,"My_Shared_Preference", ConstantValues.DUAL_DYANMIC_COORDINATES);
        String locTrackStatus = PreferenceUtility.getValue(this, "LocationTracking");
        if (dualDynamicQrStatus.equals("1") && locTrackStatus.equals("2")){
            // Clears any loop that is still pending, so that repeated onResume calls do not stack
            // several refresh loops.
            locTrackHandler.removeCallbacksAndMessages(null);
            locTrackHandler.postDelayed(locTrackRunnable = new Runnable() {
                @Override
                public void run() {
                    locTrackDuration.setVisibility(View.VISIBLE);
                    // Both timestamps must exist; otherwise only the next 30-second refresh is
                    // scheduled.
                    if ((PreferenceUtility.checkKey(CheckInDualModeActivity.this, "FIRST_LOCATION_TRACK")) && PreferenceUtility.checkKey(CheckInDualModeActivity.this,"LAST_LOCATION_TRACK")) {
                        String duration = DateAndTimeUtility.diffTime(PreferenceUtility.getValue(CheckInDualModeActivity.this, "FIRST_LOCATION_TRACK"), PreferenceUtility.getValue(CheckInDualModeActivity.this, "LAST_LOCATION_TRACK"), CheckInDualModeActivity.this);
                        // An empty duration from DateAndTimeUtility leaves the text as it was.
                        if (!duration.equals("")) {
                            String latitude = PreferenceUtility.getValue(CheckInDualModeActivity.this, "LAST_LOCATION_TRACK_LATITUDE");
                            String longitude = PreferenceUtility.getValue(CheckInDualModeActivity.this, "LAST_LOCATION_TRACK_LONGITUDE");
                            int geoRange = 0;
                            // A missing or non-numeric GEO_RANGE falls back to 0, which is passed
                            // on as the range.
                            try {
                                geoRange = Integer.parseInt(PreferenceUtility.getValues(CheckInDualModeActivity.this, "TruMe_Access_Point", "GEO_RANGE"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Compares the device's current location from MyUtility with the last
                            // tracked point. The suffix "(Within Premise)" is added only when the
                            // two are within geoRange.
                            boolean isWithinGeoRange = MatchLocationUtility.isGeoRangeMatched(MyUtility.getLocLatitude(CheckInDualModeActivity.this), MyUtility.getLocLongitude(CheckInDualModeActivity.this), latitude, longitude, geoRange);
                            if (isWithinGeoRange) {
                                locTrackDuration.setText("Duration : "+duration+" (Within Premise)");
                                locTrackDuration.setVisibility(View.VISIBLE);
                            }else{
                                locTrackDuration.setText("Duration : "+duration);
                                locTrackDuration.setVisibility(View.VISIBLE);
                                locationAddress.setVisibility(View.VISIBLE);
                            }
                            // The address saved by the LOCATION_TRACKING server response is shown
                            // whenever it exists, whatever the range result.
                            if (PreferenceUtility.checkKey(CheckInDualModeActivity.this,"LOCATION_ADDRESS")){
                                String address = PreferenceUtility.getValue(CheckInDualModeActivity.this, "LOCATION_ADDRESS");
                                locationAddress.setText(address);
                                locationAddress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Re-posting from inside the runnable keeps the loop going until onPause or
                    // the next call clears locTrackHandler.
                    locTrackHandler.postDelayed(locTrackRunnable, 30*1000); //30s
                }
            }, 1000);
        }else {
            locTrackDuration.setVisibility(View.GONE);
        }
    }

    /**
     * The card is shown only when CHECKIN_WITH_MOBILE is "1", compared ignoring case; any other
     * value, including empty, hides it.
     */
    private void showCheckInWithMobile(){
        String values = PreferenceUtility.getValues(this, "TruMe_Access_Point", ConstantValues.CHECKIN_WITH_MOBILE);
        if (values.equalsIgnoreCase("1")){
            checkInWithMobileCard.setVisibility(View.VISIBLE);
        }else {
            checkInWithMobileCard.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the stored camera-mode flag, treating a missing key as false so the first tap stores
     * true. recreate() then rebuilds the activity, which runs onPause and the create/resume steps
     * again with the new value.
     */
    public void onClickRotate(View v){
        if (PreferenceUtility.containkey(this, ConstantValues.CameraModeAccessPoint, "TruMe_Access_Point")) {
            boolean value = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.CameraModeAccessPoint);
            if (value) {
                PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeAccessPoint, false, "TruMe_Access_Point");
                recreate();
            }else {
                PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeAccessPoint, true, "TruMe_Access_Point");
                recreate();
            }
        }else {
            PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeAccessPoint, true, "TruMe_Access_Point");
            recreate();
        }
    }

    private void initListener(){
        // Submits on its own once an Indian (+91) number reaches exactly 10 characters, so no Next
        // tap is needed there. It fires on every change that leaves the length at 10, so deleting
        // a digit and retyping it submits again. Other country codes need onClickNext.
        enterMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mobNumber = enterMobile.getText().toString();
                if (countryCodePicker.getSelectedCountryCode().equals("91") && mobNumber.length() == 10) { //call api
                    if (MyUtility.checkConnection(CheckInDualModeActivity.this)) {
                        if (validationToGetUser()) {
                            makeServerCallToCheckIn();
                        }
                    } else {
                        MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Internet Error", "No internet connection");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows a progress dialog that is closed by either handleCheckInWithMobileResponse or
     * serverCallError. The result comes back with the tag "CHECK_IN_MOBILE".
     */
    private void makeServerCallToCheckIn(){
        ProgressDialogUtility.show(this, "Processing..");
        countryCode = countryCodePicker.getSelectedCountryCode();
        // The number is sent with its country code in front, e.g. "91" + "9876543210" gives
        // "919876543210", and the code is also sent on its own.
        mNumber = countryCode + mobNumber;
        accessPt = PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_CHECK_IN");
        serialNo = PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO_CHECK_IN");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileNo", mNumber);
            jsonObject.put("countryCode", countryCode);
            // The stored access point must be numeric, or Integer.parseInt throws
            // NumberFormatException, which this JSONException handler does not catch.
            jsonObject.put("accessNo", Integer.parseInt(accessPt));
            jsonObject.put("serialNo", serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(this, "CHECK_IN_MOBILE", jsonObject, "/api/AccessPoints/checkInWithMob");
    }

    /**
     * Manual submit: checks the connection, then validates, then sends the same request as the
     * auto-submit in initListener.
     */
    public void onClickNext(View v){
        if (MyUtility.checkConnection(this)) {
            if (validationToGetUser()) {
                makeServerCallToCheckIn();
            }
        } else {
            MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Internet Error", "No internet connection");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        // An AGC mode of "1" turns on face scanning; any other value, including empty, leaves it
        // off and the label shows only QR.
        String agcMode = PreferenceUtility.getValues(CheckInDualModeActivity.this, "My_Shared_Preference", ConstantValues.AGC_MODE_CHECK_IN);
        boolean isFace = false;
        if (!agcMode.equals("")) {
            if (agcMode.equals("1")) {
                isFace = true;
            } else if (agcMode.equals("0")) {
                isFace = false;
            }
        }
        if (isFace){
            showTruMeQR.setText("Show TruMe QR/Face");
        }else {
            showTruMeQR.setText("Show TruMe QR");
        }
        // A new scanner fragment is added on every resume and onPause removes it, so only one is
        // attached at a time.
        qrScannerFragment = new QrScannerFragment(true, false, false, isFace, false, false);
        try {
            // commit can throw IllegalStateException if the state has already been saved, so the
            // exception is caught.
            getSupportFragmentManager().beginTransaction().add(R.id.scanner_fragment_in, qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The QR loop, the receiver and the socket all start here and are stopped again in
        // onPause.
        startHandler();
        // Must match the unregisterReceiver in onPause; registering here rather than in onCreate
        // keeps the receiver inactive while the screen is paused.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (!isSocketConnected) {
            createSocket();
        }
        setLocationDuration();
    }

    private void setOrgName(){
        String orgNameStr = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ORG_NAME");
        orgName.setText(orgNameStr);
    }

    /**
     * Global locations read the logo from the local database; since the loop keeps the last row,
     * the last row wins, and a null or empty value keeps the layout's image. Other locations load
     * "<locationURL>/img/company-logo.png" with Glide, which shows the bundled logo while loading
     * or on error.
     */
    private void setLocationLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            String logo = null;
            Cursor cursor = MyDbHelper.getInstance(this).getCompanyLogo();
            while (cursor.moveToNext()) {
                logo = cursor.getString(0);
            }
            cursor.close();
            if (logo != null && !logo.equals("")) {
                locationLogo.setImageBitmap(MyUtility.stringToBitmap(logo));
            }
        } else {
            String logoUrl = PreferenceUtility.getValues(CheckInDualModeActivity.this, "TruMe_Access_Point", "locationURL") + "/img/company-logo.png";
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(this)
                    .load(logoUrl)
                    .apply(options)
                    .into(locationLogo);
        }
    }

    /**
     * Each socket message resets the inactivity timestamp and then shows the returned image for 3
     * seconds. Status 1 uses responseBase64, status 0 uses errorBase64, and any other status
     * changes nothing.
     */
    private void handleSocketResponse(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int status = -1;
            // If the payload has no numeric "status", the catch treats it as a success and shows
            // responseBase64 directly. status then stays -1, so neither branch below runs again.
            try {
                setAutoCloseActivityTime();
                status = jsonObject.getInt("status");
            }catch (Exception e){
                // If "responseBase64" is also missing, this getString throws a JSONException,
                // which goes to the outer catch and shows nothing.
                String profileImageStr = jsonObject.getString("responseBase64");
                if (profileImageStr != null && !profileImageStr.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(profileImageStr);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        // Posted on the main looper, so the image is hidden on the UI thread 3
                        // seconds after it appears.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Code to be executed after the delay

                                profileImage.setVisibility(View.GONE);
                                profileImage.setImageDrawable(null);

                            }
                        }, 3000); // Delay for 3 seconds
                    }catch (Exception ae){
                        ae.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            if (status == 1) {
                String profileImageStr = jsonObject.getString("responseBase64");
                if (profileImageStr != null && !profileImageStr.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(profileImageStr);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Code to be executed after the delay

                                profileImage.setVisibility(View.GONE);
                                profileImage.setImageDrawable(null);

                            }
                        }, 3000); // Delay for 3 seconds

                    }catch (Exception ae){
                        ae.printStackTrace();
                    }
                }
            } else if (status == 0) {
                String profileImageStr = jsonObject.getString("errorBase64");
                if (profileImageStr != null && !profileImageStr.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(profileImageStr);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Code to be executed after the delay
                                profileImage.setVisibility(View.GONE);
                                profileImage.setImageDrawable(null);
                            }
                        }, 3000); // Delay for 3 seconds

                    }catch (Exception ae){
                        ae.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a socket from the stored location URL, sub-directory and check-in token, and returns
     * null when no URL is stored. On any exception the current mSocket field is returned as it
     * stands.
     */
    private Socket getSocket() {
        try {

            String token = PreferenceUtility.getValues(CheckInDualModeActivity.this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_IN");
            subDirectory = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "SUB_DIRECTORY");
            urlPROD = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "LOCATION_IP_CHECK_IN");

            if (urlPROD.equals("")) {
                return null;
            }

            String url, path;
            IO.Options options;

            
                // Reversing the URL and splitting at its first slash separates the last path
                // segment. For "A/B/seg" the reverse splits into the reversed "seg" and the
                // reversed "A/B", and reversing each part back gives the segment "seg" and the
                // base "A/B". A URL with no slash gives a single part, so get(1) throws and the
                // catch below handles it.
                if (urlPROD.contains("https://platform.example")) {
                    String urlReverse = new StringBuilder(urlPROD).reverse().toString();
                    String[] urlPartsReverse = urlReverse.split("/", 2);

                    List<String> urlPartsReverseList = new ArrayList<String>(Arrays.asList(urlPartsReverse));
                    urlPROD = new StringBuilder(urlPartsReverseList.get(1)).reverse().toString();

                    String subDir = new StringBuilder(urlPartsReverseList.get(0)).reverse().toString();
                    // For this kind of URL the socket path is always "/<last segment>/socket.io"
                    // and the base URL is always cut off before that segment.
                    subDirectory = "/"+subDir+"/socket.io";

                    options = new IO.Options();
                    options.transports = transport;
                    if (!subDirectory.equals("")) {
                        options.path = subDirectory;
                    }
                    // The token goes to the server as a query parameter on the connection.
                    options.query = "token=" + token + "&foo=bar";
                    mSocket = IO.socket(urlPROD, options);
                } else {
                    String urlReverse = new StringBuilder(urlPROD).reverse().toString();
                    String[] urlPartsReverse = urlReverse.split("/", 2);

                    List<String> urlPartsReverseList = new ArrayList<String>(Arrays.asList(urlPartsReverse));
                    url = new StringBuilder(urlPartsReverseList.get(1)).reverse().toString();

                    String subDirReverse = new StringBuilder(urlPartsReverseList.get(0)).reverse().toString();
                    // Strip the trailing sub directory from the base url when it matches
                    if (subDirReverse.equalsIgnoreCase(subDirectory)){
                        urlPROD = url;
                    }

                    options = new IO.Options();

                    // The path becomes "/socket_" plus the stored sub-directory, and it is set
                    // only when that sub-directory is not empty.
                    path = "/socket_" + subDirectory;
                    options.transports = transport;
                    if (!subDirectory.equals("")) {
                        options.path = path;
                    }
                    options.query = "token=" + token + "&foo=bar";
                    mSocket = IO.socket(urlPROD, options);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * Runs on socketThread and blocks it. It builds the socket, then retries connect every 3
     * seconds until the socket is connected or another thread sets mSocket to null. Once connected
     * it registers the device and attaches the event listeners.
     */
    private void initSocketConnection() {
        // Check if the activity is paused or resumed
        if (isActivityPaused) {
            // Do not initialize the connection if the activity is paused
            return;
        }
        mSocket = getSocket();
        // A pause that arrived while the socket was being built drops the new socket again.
        if (isActivityPaused && mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        if (mSocket == null) {
            return;

        }
        mSocket.connect();
        try {
            // An interrupt during a sleep only prints the stack trace; the loop ends only when it
            // connects or when onPause, the receiver or the disconnect listener sets mSocket to
            // null.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Wait for the socket to connect
        while (mSocket != null && !mSocket.connected()) {
            mSocket.connect();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        if (mSocket != null && mSocket.connected()) {

            // isSocketConnected is set on the UI thread, so a pause that lands before this runs
            // leaves the flag false.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityPaused) {
                        return;
                    }
                    isSocketConnected = true;
                    verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                }
            });

            // The registration payload holds the device id, type "kiosk", AGC id, access point and
            // check-in token; it is serialised with Gson and encrypted with AESUtility before the
            // emit.
            String devId = MyUtility.getDevId(this);
            SocketConnectionModel socketConnectionModel = new SocketConnectionModel();
            socketConnectionModel.setDevId(devId);
            socketConnectionModel.setDevType("kiosk");
            socketConnectionModel.setAgcId(PreferenceUtility.getValues(this, "My_Shared_Preference", "AGC_ID_CHECK_IN"));
            socketConnectionModel.setAccessPoint(PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_CHECK_IN"));
            socketConnectionModel.setAccessToken(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_IN"));
            String encrypt = AESUtility.encrypt(this, new Gson().toJson(socketConnectionModel), false);
            try {
                mSocket.emit("register-access-point-client", encrypt);
                // Socket messages for this access point reach onNewMessage and then
                // handleSocketResponse.
                mSocket.on("openAccessPoint", onNewMessage);
                mSocket.on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        // Update UI
                        if (!isSocketConnected) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is checked again on the UI thread, so only the first
                                // disconnect tears down and reconnects. createSocket then starts a
                                // new thread with a new socket.
                                if (isSocketConnected) {

                                    isSocketConnected = false;
                                    verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                                    if (mSocket != null) {
                                        mSocket.disconnect();
                                        mSocket = null;
                                    }
                                    if (socketThread != null) {
                                        socketThread.interrupt();
                                        socketThread = null;
                                    }
                                    // Attempt to reconnect
                                    createSocket();
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new connection thread on each call and replaces the field, so only the newest
     * thread can be interrupted through socketThread.
     */
    private void createSocket() {
        socketThread = new Thread() {
            @Override
            public void run() {
                try {
                    initSocketConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        socketThread.start();

    }

    /**
     * Shows the stored access point name, or "<serial>/<access point>" when there is none, e.g.
     * "S12/3".
     */
    private void setAccessPointNo(){
        String AccessPointName = PreferenceUtility.getValues(this,"My_Shared_Preference", "ACCESS_POINT_NAME_CHECK_IN");
        if(AccessPointName!=null && !AccessPointName.equals("")){
            accessPointNo.setText(AccessPointName);
        }else {
            accessPointNo.setText(String.format("%s/%s", PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO_CHECK_IN"), PreferenceUtility.getValues(this,"My_Shared_Preference","ACCESS_POINT_CHECK_IN")));
        }
    }

    /**
     * Sets full-screen, no-title and keep-screen-on flags; onCreate calls it before setContentView
     * because the no-title request must come before content is set.
     */
    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onFragmentInteraction(String value, boolean isImage) {
        if (!value.equals("")) {
            if (isImage){
                faceDataLayout.setVisibility(View.GONE);
                showImageLayout.setVisibility(View.VISIBLE);
                showFace.setImageBitmap(MyUtility.stringToBitmap(value));
            } else {
                faceDataLayout.setVisibility(View.VISIBLE);
                // Both branches set the same text, so the "Too Far"/"Too Close" test does not
                // change what is shown.
                if (value.startsWith("Too Far") || value.startsWith("Too Close")) {
                    faceRelatedText.setText(value);
                } else {
                    faceRelatedText.setText(value);
                }
            }
        } else {
            faceRelatedText.setText("");
            faceDataLayout.setVisibility(View.GONE);
        }
    }

    public void onClickHorizontal(View view) {
        // The tag routes the answer to the "HorizontalClick" case of onReceiveAlertResponse.
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use face access.", "Ok", "Cancel", "HorizontalClick");
    }

    public void onClickVertical(View view) {
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use face access.", "Ok", "Cancel", "VerticalClick");
    }

    @Override
    public void onReceiveAlertResponse(boolean state, String tag) {
        showImageLayout.setVisibility(View.GONE);
        if (state) {
            switch (tag) {
                case "HorizontalClick":
                    QrScannerFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(this, "FIRST_FACE_SCAN", true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(this, "IS_ROTATE_IMAGE", true, "TruMe_Access_Point");
                    break;
                case "VerticalClick":
                    QrScannerFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(this, "FIRST_FACE_SCAN", true, "TruMe_Access_Point");
                    // This case has no break and falls into default, which only breaks.
                    PreferenceUtility.setBooleanValue(this, "IS_ROTATE_IMAGE", false, "TruMe_Access_Point");
                default:
                    break;
            }
        } else {
            QrScannerFragment.setFaceValue();
        }
    }

    public void onClickBackButton(View view) {
        finish();
    }

    @Override
    public void serverCallResponse(String res, String tag) {
        if (!isFinishing()) {
            switch (tag) {
                case "FACE_RESPONSE":
                    handleFaceResponse(res);
                    break;
                case "LOCATION_TRACKING":
                    try {
                        JSONObject object = new JSONObject(res);
                        String inGeoAddress = object.getString("inGeoAddress");
                        if (!inGeoAddress.isEmpty()){
                            PreferenceUtility.putKeyValue(CheckInDualModeActivity.this, "LOCATION_ADDRESS", inGeoAddress);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "CHECK_IN_MOBILE":
                    handleCheckInWithMobileResponse(res);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        if (!isFinishing()) {
            switch (tag) {
                case "FACE_RESPONSE":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                QrScannerFragment.hideProgressBar();
                                int statusCode = 0;
                                try {
                                    statusCode = error.networkResponse.statusCode;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The "FACE_ERROR" tag brings the dismissal back to
                                // alertReceiveListener, which resets the scanner.
                                MyUtility.alertDialog(CheckInDualModeActivity.this, "FACE_ERROR", CheckInDualModeActivity.this, "Error " + statusCode, "Server is not responding.");
                            }
                        }
                    });

                    break;
                case "CHECK_IN_MOBILE":
                    // The progress dialog opened by makeServerCallToCheckIn is dismissed before
                    // the error dialog is posted.
                    ProgressDialogUtility.dismiss();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                int statusCode = 0;
                                try {
                                    statusCode = error.networkResponse.statusCode;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Error " + statusCode, "Server is not responding.");
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Status 0 shows the server's error text. Status 1 either opens the OTP screen and finishes
     * this one, or shows the user image for 3 seconds before resetting. Any other status only
     * dismisses the progress dialog.
     */
    private void handleCheckInWithMobileResponse(String res) {
        try {
            // The progress dialog is dismissed before parsing, so a malformed response cannot
            // leave it on screen.
            ProgressDialogUtility.dismiss();
            JSONObject object = new JSONObject(res);
            int status = object.getInt("status");
            switch (status){
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error",object.getString("error"));
                    break;
                case 1:
                    JSONObject responseObject = object.getJSONObject("response");
                    boolean otpReq = responseObject.getBoolean("otpReq");
                    if (otpReq){
                        String requestId = responseObject.getString("requestId");
                        // The values saved in makeServerCallToCheckIn go to the OTP screen
                        // together with the server's requestId.
                        startActivity(new Intent(CheckInDualModeActivity.this, CheckInVerifyOtp.class).putExtra("requestId",requestId)
                                .putExtra("mNumber",mNumber).putExtra("accessPt",accessPt).putExtra("serialNo",serialNo)
                                .putExtra("countryCode",countryCode));
                        finish();
                    }else {
                        String responseBase64 = responseObject.getString("responseBase64");
                        scannedQrUserImage.setVisibility(View.VISIBLE);
                        scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(responseBase64));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scannedQrUserImage.setImageBitmap(null);
                                scannedQrUserImage.setVisibility(View.GONE);
                                QrScannerFragment.setFaceValue();
                                faceRelatedText.setText("");
                            }
                        }, 3000);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a face-check result: status "1" shows responseBase64 for 3 seconds, while "4" and
     * error code 10020 show errorBase64 for 2 seconds. Other errors show a retry hint. Each of
     * these paths calls setFaceValue after its delay; any other status returns without calling it.
     */
    private void handleFaceResponse(String res) {
        try {
            QrScannerFragment.hideProgressBar();
            JSONObject object = new JSONObject(res);
            String status = object.getString("status");
            // Any parseable face response resets the inactivity timestamp.
            setAutoCloseActivityTime();
            switch (status) {
                case "1":
                    faceDataLayout.setVisibility(View.GONE);
                    String enrollBase64 = object.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(enrollBase64));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                        }
                    }, 3000);
                    break;
                case "0":
                    try {
                        int errorCode = object.getInt("errorCode");
                        String error = object.getString("error");
                        if (errorCode == 10020) {
                            faceDataLayout.setVisibility(View.GONE);
                            String errorBase64 = object.getString("errorBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(errorBase64));

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                }
                            }, 2000);

                        } else {
                            // The retry hint depends on the stored liveness flag ("Please try
                            // again" or "Trying again") and is cleared after 1.5 seconds.
                            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                            faceDataLayout.setVisibility(View.VISIBLE);
                            boolean detect =  PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point",ConstantValues.FACE_LIVELINESS_LOCATION);
                            if (detect) {
                                faceRelatedText.setText("Please try again");
                            } else {
                                faceRelatedText.setText("Trying again");
                            }

                            // Set a Runnable to clear the text after 1.5 seconds (1500 milliseconds)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    faceDataLayout.setVisibility(View.GONE);
                                    faceRelatedText.setText("");
                                    QrScannerFragment.setFaceValue();
                                }
                            }, 1500);
                        }
                    } catch (Exception e) {
                        // Reached when "errorCode" or "error" is missing, or when a 10020 response
                        // has no "errorBase64". The same retry hint is shown, this time for 2
                        // seconds.
                        faceDataLayout.setVisibility(View.VISIBLE);
                        boolean detect =  PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point",ConstantValues.FACE_LIVELINESS_LOCATION);
                        if (detect) {
                            faceRelatedText.setText("Please try again");
                        } else {
                            faceRelatedText.setText("Trying again");
                        }

                        // Set a Runnable to clear the text after 2 seconds (2000 milliseconds)
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                faceDataLayout.setVisibility(View.GONE);
                                faceRelatedText.setText("");
                                QrScannerFragment.setFaceValue();
                            }
                        }, 2000);
                    }
                    break;

                case "4":
                    faceDataLayout.setVisibility(View.GONE);
                    String successBase64 = object.getString("errorBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(successBase64));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                        }
                    }, 2000);
                    break;
            }

        } catch (JSONException e) {
            // Unparseable JSON or a missing field clears the result image after 2 seconds and
            // calls setFaceValue.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scannedQrUserImage.setImageBitmap(null);
                    scannedQrUserImage.setVisibility(View.GONE);
                    QrScannerFragment.setFaceValue();
                    faceRelatedText.setText("");
                }
            }, 2000);
            e.printStackTrace();
        }
    }

    /**
     * Passes the stored access point and serial number to the mobile-entry screen and closes this
     * one.
     */
    public void onClickEnterMobile(View view) {
        startActivity(new Intent(this, EnterMobileCheckIn.class).putExtra("IsCheckIn",true).putExtra("AccessPt", PreferenceUtility.getValues(this,"My_Shared_Preference","ACCESS_POINT_CHECK_IN")).
                putExtra("SerialNo", PreferenceUtility.getValues(this,"My_Shared_Preference","SERIAL_NO_CHECK_IN")));
        finish();
    }

    @Override
    public void alertReceiveListener(String tag) {
        if (tag.equalsIgnoreCase("FACE_ERROR")) {
            QrScannerFragment.hideProgressBar();
            QrScannerFragment.setFaceValue();
        }
    }

    public void onClickPrint(View view){
        // Prints the HTML kept from the last successful scan and hides the result image and the
        // print button at once, without waiting for the 5-second timer.
        doWebViewPrint(printHtml);
        scannedQrUserImage.setImageDrawable(null);
        scannedQrUserImage.setVisibility(View.GONE);
        printLayout.setVisibility(View.GONE);
    }

    /**
     * The first QR is built 1 ms after resume. Each run then posts the next one delay milliseconds
     * later on `handler`, and onPause clears both queues.
     */
    private void startHandler() {
        qrHandler.removeCallbacksAndMessages(null);
        qrHandler.postDelayed(qrRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick starts a new task on the shared thread pool, so encoding never blocks
                // the UI thread.
                new GenerateQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handler.postDelayed(qrRunnable, delay);
            }
        }, 1);
    }

    /**
     * Builds the QR bitmap off the UI thread and sets it on the UI thread. As a non-static inner
     * class it holds a reference to the activity while it runs.
     */
    public class GenerateQrCodeTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            try {
                // The output bitmap is 1000 by 1000 pixels. Any exception makes this return null,
                // and onPostExecute then clears the image.
                return barcodeEncoder.encodeBitmap(generateQrCodeString(), BarcodeFormat.QR_CODE, 1000, 1000);
            } catch (WriterException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showBarcode.setImageBitmap(bitmap);
        }
    }

    /**
     * Builds the QR text and returns it encrypted by AESUtility. Because the millisecond timestamp
     * changes on every call, each ten-second code differs.
     */
    private String generateQrCodeString() {
        // Here we need to generate the QR code String like,
        // serialNo|AccessPoint|Latitude,Longitude|TimeStamp|IsDynamic

        String accessPt = PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_CHECK_IN");
        String serialNo = PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO_CHECK_IN");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        latitude = PreferenceUtility.getValues(this,"TruMe_Access_Point","CurrentLatitude");
        longitude = PreferenceUtility.getValues(this,"TruMe_Access_Point","CurrentLongitude");
        // The coordinates from MyUtility are used only when the stored latitude is empty, and then
        // both values are replaced.
        if (latitude.equals("")) {
            latitude = MyUtility.getLocLatitude(this);
            longitude = MyUtility.getLocLongitude(this);
        }

        // For example, serial "S1", access point "3" and coordinates "12.9" and "77.6" give
        // "S1|3|12.9,77.6|<millis>|1".
        qrString = serialNo + "|" + accessPt + "|" + latitude + "," + longitude + "|" + timeStamp + "|" + "1";
        return AESUtility.encrypt(this, qrString, true, false);
    }

    /**
     * Posts the stored login credentials with the source "kiosk". The tag "ACCESS_REQUEST_V2"
     * makes volleyRequestResponse send the result to handleLoginResponse.
     */
    private void makeServerCallForLogin() {
        String username = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
        String password = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL") + "/api/MobicoOrgUsers/login";
        new VolleyRequestUtility().volleyRequest(this, Request.Method.POST, url, params, "ACCESS_REQUEST_V2");
    }

    @Override
    public void volleyRequestResponse(JSONObject response, String tag) {
        switch (tag) {
            case "ACCESS_REQUEST_V2":
                if (!isFinishing()) {
                    handleLoginResponse(response.toString());
                }
                break;
            case "ScanQrResult":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismissCancel();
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
                    setArgumentForFragment();
                    ProgressDialogUtility.dismissCancel();
                }
                break;
        }
    }

    private void handleLoginResponse(String responeString) {
        // The attempt time is stored before parsing, so it is updated even when the response
        // carries no "id". A non-empty id is saved as ACCESS_TOKEN, a key separate from the
        // ACCESS_TOKEN_CHECK_IN used by the socket.
        try {
            PreferenceUtility.setPrefValue(this, "TimeStamp", MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject object = new JSONObject(responeString);
            String token = object.getString("id");
            if (!token.equals("")) {
                PreferenceUtility.setPrefValue(CheckInDualModeActivity.this, "ACCESS_TOKEN", token, "TruMe_Access_Point");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the fragment counter and the inactivity timestamp first. Status "1" shows the user
     * image for 5 seconds, plus a print button when "printHtml" is present; status "0" shows
     * errorBase64 for 5 seconds.
     */
    private void handleScannedBarcodeResponse(String responeString) {
        setArgumentForFragment();
        setAutoCloseActivityTime();
        try {
            JSONObject object = new JSONObject(responeString);
            String status = object.getString("status");
            switch (status) {
                case "1":
                    try {
                        String profileImageStr = object.getString("responseBase64");
                        if (profileImageStr != null && !profileImageStr.equals("")) {
                            Bitmap bitmap = MyUtility.stringToBitmap(profileImageStr);
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(bitmap);
                            boolean printStatus = true;
                            try {
                                printHtml = object.getString("printHtml");
                            } catch (Exception e) {
                                printStatus = false;
                                e.printStackTrace();
                            }
                            if (printStatus) {
                                printLayout.setVisibility(View.VISIBLE);
                            }
                            // Posted on `handler`, which onPause clears, so a pause within the 5
                            // seconds drops this clean-up.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageDrawable(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    printLayout.setVisibility(View.GONE);
                                }
                            }, 5000);
                            setArgumentForFragment();
                        }

                    } catch (Exception e) {
                        setArgumentForFragment();
                        e.printStackTrace();
                    }
                    break;

                case "0":
                    try {
                        String error = object.getString("error");
                        if (error != null) {
                            ProgressDialogUtility.dismissCancel();
                            String profileImageStr = object.getString("errorBase64");
                            if (profileImageStr != null && !profileImageStr.equals("")) {
                                Bitmap bitmap = MyUtility.stringToBitmap(profileImageStr);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(bitmap);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setArgumentForFragment();
                                        scannedQrUserImage.setImageDrawable(null);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                    }
                                }, 5000);
                            }
                            setArgumentForFragment();
                        }
                    } catch (JSONException e) {
                        setArgumentForFragment();
                        e.printStackTrace();
                    }
                    break;
            }

        } catch (JSONException e) {
            setArgumentForFragment();
            ProgressDialogUtility.dismissCancel();
            e.printStackTrace();
        }
    }

    /**
     * Loads the HTML into a WebView that is never attached to the screen; the print job can only
     * start in onPageFinished, after the page has loaded.
     */
    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(CheckInDualModeActivity.this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PrintActivity", "page finished loading " + url);
                createWebPrintJob(view);
                mWebView = null;
            }
        });

        // A null base URL and "UTF-8" encoding are used for the inline HTML; relative links inside
        // it have no base to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8",
                null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter to the PrintManager
        mWebView = webView;
    }

    /**
     * Names the job "<app name> Document" and prints with default attributes.
     */
    private void createWebPrintJob(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) CheckInDualModeActivity.this.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

    }

    /**
     * The system back key does nothing here. The screen closes only through the toolbar arrow, the
     * back button view, the mobile-entry or OTP hand-off, or the auto-close timer.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sends a "Count" of 0 to the fragment, which resets its count after each scan result or
     * error.
     */
    private void setArgumentForFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("Count", 0);
        qrScannerFragment.putArguments(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set first so that a socket thread still inside initSocketConnection drops
        // the socket it is building.
        isActivityPaused = true;
        if (socketThread != null) {
            socketThread.interrupt();
            socketThread = null;
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped in a try.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        try {
            // autoCloseHandler is not cleared here, so the inactivity check keeps running while
            // paused until onDestroy.
            qrHandler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getSupportFragmentManager().beginTransaction().remove(qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locTrackHandler != null){
            locTrackHandler.removeCallbacksAndMessages(null);
        }
    }

    private void validationForLogin() {
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                String timeStamp = PreferenceUtility.getValues(CheckInDualModeActivity.this, "TruMe_Access_Point", "TimeStamp");
                if (timeStamp.equals("")) {
                    return;
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                    String currentTime = formatter.format(new Date(System.currentTimeMillis()));
                    Date date1 = null;
                    Date date2 = null;
                    try {
                        date1 = formatter.parse(timeStamp);
                        date2 = formatter.parse(currentTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long difference = date2.getTime() - date1.getTime();
                    long seconds = difference / 1000;
                    long hours = seconds % 86400 / 3600;
                    long minutes = ((seconds % 86400) % 3600) / 60 + (hours * 60);
                    if (minutes > 24 || minutes < -24) {
                        if (MyUtility.checkConnection(CheckInDualModeActivity.this)) {
                            makeServerCallForLogin();
                        } else {
                            MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Internet Error", "No internet connection");
                        }
                    }
                    handler.postDelayed(runnable, 5 * 60 * 1000);
                }
            }
        }, 1);
    }

    @Override
    protected void onDestroy() {
        // Stops the auto-close loop so it cannot show its dialog or call finish after the activity
        // is destroyed.
        super.onDestroy();
        try {
            autoCloseHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current wall-clock time as "hh:mm:ss aa" in preferences; the auto-close loop
     * compares the current time against it.
     */
    private void setAutoCloseActivityTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        String currentTime = formatter.format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(CheckInDualModeActivity.this, "AutoCloseCheckInActivityTime", currentTime, "TruMe_Access_Point");
    }

    private void setAutoCloseHandler() {
        // Every 41 seconds it compares the stored time with now. Both strings carry only the time
        // of day, so the difference is taken within one day; for example, 10:00:05 AM against
        // 10:00:46 AM gives 41 seconds. A gap of more than 30 seconds either way shows the prompt.
        autoCloseHandler.postDelayed(autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                String timeStamp = PreferenceUtility.getValues(CheckInDualModeActivity.this, "TruMe_Access_Point", "AutoCloseCheckInActivityTime");
                // With no stored time the runnable returns without posting itself again, which
                // ends the loop.
                if (timeStamp.equals("")) {
                    return;
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                    String currentTime = formatter.format(new Date(System.currentTimeMillis()));
                    Date date1 = null;
                    Date date2 = null;
                    try {
                        date1 = formatter.parse(timeStamp);
                        date2 = formatter.parse(currentTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long difference = date2.getTime() - date1.getTime();
                    long seconds = difference / 1000;
                    // Across midnight the times of day wrap, for example 11:59:50 PM against
                    // 12:00:31 AM, and the large negative gap also passes the -30 test.
                    if (seconds > 30 || seconds < -30) {
                        // Any earlier prompt still showing is closed first, so only one dialog is
                        // on screen.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        cancelDialog = true;
                        alertDialog = new AlertDialog.Builder(CheckInDualModeActivity.this).setCancelable(false)
                                .setMessage(R.string.do_you_want_to_continue).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        cancelDialog = false;
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();

                        // After 10 seconds the dialog is closed, and the activity finishes unless
                        // "Yes" set cancelDialog to false. "Yes" does not refresh the stored time,
                        // so the next check prompts again unless a scan or socket event has
                        // refreshed it.
                        autoCloseHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                if (!cancelDialog) {
                                    return;
                                }
                                finish();
                            }
                        }, 10000);//10sec
                    }
                    // Runs whether or not the prompt was shown, so the check repeats every 41
                    // seconds.
                    autoCloseHandler.postDelayed(autoCloseRunnable, 41 * 1000);//41 seconds
                }
            }
        }, 41 * 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For +91 numbers, fewer than 10 characters is rejected, and so is a first digit from 0 to 5,
     * so "5123456789" fails and "9123456789" passes. Other countries are checked for the picker's
     * ISO region with the phone-number utility, and a null result means invalid.
     */
    private boolean validationToGetUser() {
        if (TextUtils.isEmpty(mobNumber)) {
            MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Error", "Please enter your mobile number");
            return false;
        } else if (countryCodePicker.getSelectedCountryCode().equals("91")) {
            if (mobNumber.length() < 10) {
                MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Invalid number", "Please enter a valid a 10 digit number");
                return false;
            } else {
                if (mobNumber.startsWith("0") || mobNumber.startsWith("1") ||
                        mobNumber.startsWith("2") || mobNumber.startsWith("3") ||
                        mobNumber.startsWith("4") || mobNumber.startsWith("5")) {
                    MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Invalid number", "Please enter a valid mobile number");
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            Phonenumber.PhoneNumber phoneNumber = getValidPhone(mobNumber, countryCodePicker.getSelectedCountryNameCode());
            if (phoneNumber == null) {
                MyUtility.alertDialogForAgcId(CheckInDualModeActivity.this, "Invalid number", "Please enter a valid mobile number");
                return false;
            }
            return true;
        }
    }

    /**
     * Returns whatever PhoneNumberUtility returns for the number and ISO region code;
     * validationToGetUser treats null as invalid.
     */
    public Phonenumber.PhoneNumber getValidPhone(String number, String countryCode) {
        PhoneNumberUtility phoneNumberUtility = new PhoneNumberUtility();
        return phoneNumberUtility.getValidPhoneNumber(number, countryCode);
    }

    /**
     * When a non-empty default ISO code is stored, the picker's default is set to it and then
     * reset so it actually shows that country.
     */
    private void setDefaultCountryCode(){
        if (PreferenceUtility.containkey(this,"DefaultIsoCode", "My_Shared_Preference")){
            String countryCode = PreferenceUtility.getValues(this, "My_Shared_Preference", "DefaultIsoCode");
            if (countryCode != null && !countryCode.equals("")) {
                countryCodePicker.setDefaultCountryUsingNameCode(countryCode);
                countryCodePicker.resetToDefaultCountry();
            }
        }
    }
}
