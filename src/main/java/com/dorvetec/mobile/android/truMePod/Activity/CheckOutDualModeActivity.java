/*
 * Runs a full-screen check-out kiosk screen that shows a QR code rebuilt every 10 s, hosts a
 * QR/face scanner fragment, and reacts to results pushed over a Socket.IO connection or returned
 * by HTTP calls. onResume starts the scanner fragment, the QR refresh, the connectivity receiver,
 * the socket thread and the location-duration ticker, and onPause tears them down, so each resume
 * rebuilds that work from scratch. The socket is opened on a background thread; socketThread and
 * mSocket are shared between that thread, the UI thread and the receiver under socketLock. Results
 * show a returned image for a few seconds and refresh a stored last-activity time, which a 31 s
 * timer compares against before offering to close the screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.fragment.QrScannerFragment;
import com.dorvetec.mobile.android.truMePod.model.SocketConnectionModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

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
 * Receives scanner fragment callbacks, Volley and ServerCall results, and alert dialog answers.
 * Each result is dispatched by a tag string in a switch statement, so a tag that no case matches
 * is silently ignored.
 */
public class CheckOutDualModeActivity extends LocationBaseActivity implements
        QrScannerFragment.OnFragmentInteractionListener, VolleyRequestUtility.VolleyRequestListener,
        ServerCall.ServerCallListener, AlertDialogBuilderUtility.AlertDialogResponseListener {
    private ImageView showBarcode, verified, profileImage, locationLogo, scannedQrUserImage;
    /**
     * handler runs every QR refresh after the first one, plus the 5 s image hides for barcode
     * results; qrHandler runs only the first QR tick; autoCloseHandler runs the idle check and its
     * countdown. onPause clears qrHandler, handler and handler1, but autoCloseHandler is cleared
     * only in onDestroy, so the idle check keeps running while the activity is paused.
     */
    private Handler handler = new Handler(), handler1 = new Handler(), autoCloseHandler = new Handler(), qrHandler = new Handler();
    /**
     * Milliseconds between QR regenerations: 10000 gives a new code every 10 s.
     */
    private int delay = 10000;
    private Runnable runnable, autoCloseRunnable, qrRunnable;
    private Toolbar toolbar;
    private QrScannerFragment qrScannerFragment;
    private TextView faceRelatedText, accessPointNo, showTruMeQR, networkState,
            orgName, locTrackDuration;
    private CardView checkInWithMobileCard;
    /**
     * Set from the LOCATION_TYPE preference in setLocationLogo; true loads the logo from the local
     * database, false loads it from the location server.
     */
    private boolean isGlobal;
    private LinearLayout faceDataLayout;
    private ImageView showFace;
    private RelativeLayout showImageLayout;
    /**
     * Plain text of the last generated QR payload before encryption; it is written on the
     * AsyncTask thread pool.
     */
    private String qrString;
    /**
     * Published only by the socket thread, after a connection attempt that is still current; it is
     * cleared under socketLock by onPause, the receiver and the disconnect listener.
     */
    private Socket mSocket;
    /**
     * isSocketConnected becomes true only on the UI thread once a socket has connected.
     * isInternetConnected becomes false only when the receiver sees connectivity loss while a
     * socket was connected.
     */
    private boolean isSocketConnected = false, isInternetConnected = true;
    /**
     * Listener for "openAccessPoint" events. Socket.IO calls it on its own thread, so the payload
     * is handed to the UI thread. The inner runOnUiThread then runs at once because it is already
     * on that thread, and the isFinishing check drops messages that arrive while the screen is
     * closing.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object ... args) {
            CheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String data = (String) args[0];

                    Log.d("SocketImage",data);

                    CheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing())
                                handleSocketResponse(data);
                        }
                    });
                }
            });
        }
    };
    /**
     * subDirectory and urlPROD are overwritten from preferences on every getSocket call, so a
     * changed server address is picked up at the next connection attempt.
     */
    private String subDirectory;
    /**
     * Transport order offered to Socket.IO: WebSocket first, with long polling as the fallback.
     */
    private String[] transport = { "websocket", "polling" };
    private String URL = "http://192.168.1.202:3001" ;
    private String urlPROD;
    private Thread socketThread;
    /**
     * Monitor that guards socketThread and mSocket. The socket thread, the UI thread and the
     * connectivity receiver all replace or clear these two fields, and they do so inside
     * synchronized blocks on this object.
     */
    private final Object socketLock = new Object();
    /**
     * The "continue?" prompt of the idle check. cancelDialog is reset to true for each prompt and
     * becomes false only when Yes is tapped, which stops the 10 s countdown from finishing the
     * activity.
     */
    private AlertDialog alertDialog;
    private boolean cancelDialog = true;
    /**
     * Coordinates embedded in the last QR payload, preferring the stored
     * CurrentLatitude/CurrentLongitude values.
     */
    private String latitude, longitude;
    private TextView locationAddress;

    /**
     * Reacts to connectivity broadcasts, which are delivered on the main thread. On loss it tears
     * down a connected socket and shows a yellow "No Internet Connection" banner. On return it
     * hides the banner and schedules a fresh socket after 3 s.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityStatusUtility.isConnected(CheckOutDualModeActivity.this)) {
                // Teardown happens only if a socket was connected. Losing connectivity while
                // already disconnected leaves isInternetConnected true, so the restore branch
                // below does not fire for that outage.
                if (isSocketConnected) {
                    isSocketConnected = false;
                    isInternetConnected = false;
                    synchronized (socketLock) {
                        if (mSocket != null) {
                            mSocket.disconnect();
                            mSocket = null;
                        }
                        if (socketThread != null) {
                            // Interrupting wakes the connect thread from its sleep, and nulling
                            // socketThread makes its retry loop and its final ownership check
                            // treat it as stale.
                            socketThread.interrupt();
                            socketThread = null;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkState.setText("No Internet Connection");
                            networkState.setBackgroundColor(getResources().getColor(R.color.yellow));
                            networkState.setVisibility(View.VISIBLE);
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                        }
                    });

                }
            } else if (!isInternetConnected) {
                isInternetConnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkState.setVisibility(View.GONE);
                    }
                });
                // The 3 s delay gives the network time to settle. isSocketConnected is checked
                // again when the delay ends, so a connection made in the meantime is not
                // duplicated.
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
    };
    /**
     * Set in onResume and onPause. It is read by the connect thread at its start and by the
     * UI-thread callback that marks the socket as connected.
     */
    private boolean isActivityPaused;


    /**
     * Initialisation order matters: removeTitleBar must precede setContentView, initView must
     * precede every method that touches a view, and the activity time is stored before the idle
     * check is scheduled, so the first check at 31 s sees a fresh value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features can only be requested before content is set, so this call must stay
        // ahead of setContentView or Android throws.
        removeTitleBar();
        setContentView(R.layout.activity_check_out_dual_mode2);
        initView();
        setAppBar();
        setAccessPointNo();
        setLocationLogo();
        setAutoCloseActivityTime();
        setAutoCloseHandler();
        showCheckOutWithMobile();
        setOrgName();

    }

    /**
     * Binds every view field used by this activity; all later UI code assumes these lookups have
     * run.
     */
    private void initView() {
        locationLogo = (ImageView) findViewById(R.id.iv_loc_logo_dm_out);
        scannedQrUserImage = (ImageView) findViewById(R.id.iv_show_image11_out);
        toolbar = findViewById(R.id.toolbar_home_out);
        verified = findViewById(R.id.iv_verified11_out);
        showBarcode = findViewById(R.id.iv_show_barcode1_out);
        profileImage = findViewById(R.id.iv_profile_image1_out);
        accessPointNo = findViewById(R.id.tv_scan_qr_out);
        faceDataLayout = findViewById(R.id.ll_face_data);
        faceRelatedText = findViewById(R.id.tv_face_data);
        orgName = findViewById(R.id.tv_orgName);
        showTruMeQR = findViewById(R.id.tv_show_trume_qr);
        checkInWithMobileCard = findViewById(R.id.cv_checkin_with_mobile);
        networkState = findViewById(R.id.tv_network_state);
        showImageLayout = findViewById(R.id.rl_showing_image);
        showFace = findViewById(R.id.iv_show_face);
        locTrackDuration = findViewById(R.id.tv_loc_track_duration);
        locationAddress = findViewById(R.id.tv_loc_track_address);
    }

    /**
     * Ticker that refreshes the tracked-location duration label; setLocationDuration starts it and
     * onPause clears it.
     */
    private Runnable locTrackRunnable;
    private Handler locTrackHandler = new Handler();


    /**
     * Puts the toolbar in the action bar with an empty title and a tinted back arrow; tapping the
     * arrow reaches onOptionsItemSelected, which finishes the screen.
     */
    private void setAppBar() {
        toolbar.setTitle("");
        CheckOutDualModeActivity.this.setSupportActionBar(toolbar);

        Drawable backIcon = ContextCompat.getDrawable(CheckOutDualModeActivity.this, R.drawable.back);
        // SRC_ATOP keeps the icon's shape and replaces its colour with backgroundColor.
        backIcon.setColorFilter(ContextCompat.getColor(CheckOutDualModeActivity.this, R.color.backgroundColor), PorterDuff.Mode.SRC_ATOP);

        if (CheckOutDualModeActivity.this.getSupportActionBar() != null) {
            CheckOutDualModeActivity.this.getSupportActionBar().setHomeAsUpIndicator(backIcon);
            CheckOutDualModeActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    /**
     * Starts the duration ticker only when dynamic coordinates are enabled ("1") and
     * LocationTracking is "2". For example, "1" and "2" starts the ticker, while "1" and "1" hides
     * the label. The first tick runs after 1 s and each later tick after 30 s.
     */
    private void setLocationDuration(){
        //Location Track
        String searchLocationTrackValue = PreferenceUtility.getValues(this,
                "My_Shared_Preference", ConstantValues.DUAL_DYANMIC_COORDINATES);
        String isLocTrack = PreferenceUtility.getValue(this, "LocationTracking");
        if (searchLocationTrackValue.equals("1") && isLocTrack.equals("2")) {
            // Clears any earlier ticker first, because onResume calls this method each time and
            // would otherwise stack parallel tickers.
            locTrackHandler.removeCallbacksAndMessages(null);
            locTrackHandler.postDelayed(locTrackRunnable = new Runnable() {
                @Override
                public void run() {
                    // The label is made visible even if the FIRST/LAST tracking keys are missing;
                    // in that case it keeps its previous text.
                    locTrackDuration.setVisibility(View.VISIBLE);
                    if (PreferenceUtility.checkKey(CheckOutDualModeActivity.this, "FIRST_LOCATION_TRACK")
                            && PreferenceUtility.checkKey(CheckOutDualModeActivity.this, "LAST_LOCATION_TRACK")) {
                        // diffTime derives the duration from the first and last tracking
                        // timestamps. An empty result skips the update for this tick but still
                        // reschedules it.
                        String time = DateAndTimeUtility.diffTime(PreferenceUtility.getValue(CheckOutDualModeActivity.this, "FIRST_LOCATION_TRACK"),
                                PreferenceUtility.getValue(CheckOutDualModeActivity.this, "LAST_LOCATION_TRACK"), CheckOutDualModeActivity.this);
                        if (!time.equals("")) {
                            String lat = PreferenceUtility.getValue(CheckOutDualModeActivity.this,
                                    "LAST_LOCATION_TRACK_LATITUDE");
                            String longitude = PreferenceUtility.getValue(CheckOutDualModeActivity.this,
                                    "LAST_LOCATION_TRACK_LONGITUDE");
                            // If GEO_RANGE is missing or not an integer, the parse fails and the
                            // range stays 0.
                            int geoRange = 0;
                            try {
                                geoRange = Integer.parseInt(PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                                        "TruMe_Access_Point", "GEO_RANGE"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Compares the device's current coordinates with the last tracked
                            // point, using GEO_RANGE as the allowed range.
                            boolean isLocationMatched = MatchLocationUtility.isGeoRangeMatched(MyUtility.getLocLatitude(CheckOutDualModeActivity.this),
                                    MyUtility.getLocLongitude(CheckOutDualModeActivity.this), lat, longitude, geoRange);
                            if (isLocationMatched) {
                                locTrackDuration.setText("Duration : " + time + " (Within Premise)");
                                locTrackDuration.setVisibility(View.VISIBLE);
                            } else {
                                locTrackDuration.setText("Duration : " + time);
                                locTrackDuration.setVisibility(View.VISIBLE);
                                locationAddress.setVisibility(View.VISIBLE);
                            }
                            if (PreferenceUtility.checkKey(CheckOutDualModeActivity.this, "LOCATION_ADDRESS")) {
                                String address = PreferenceUtility.getValue(CheckOutDualModeActivity.this,
                                        "LOCATION_ADDRESS");
                                locationAddress.setText(address);
                                locationAddress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Reschedules itself every 30 s; only removeCallbacksAndMessages, in onPause
                    // or on the next call of this method, stops the chain.
                    locTrackHandler.postDelayed(locTrackRunnable, 30000);
                }
            }, 1000);
        } else {
            locTrackDuration.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "check out with mobile" card only when the access point's CHECKIN_WITH_MOBILE
     * setting equals "1", ignoring case; any other value, including empty, hides it.
     */
    private void showCheckOutWithMobile(){
        String checkOutWithMobile = PreferenceUtility.getValues(this, "TruMe_Access_Point",
                ConstantValues.CHECKIN_WITH_MOBILE);
        if (checkOutWithMobile.equalsIgnoreCase("1")) {
            checkInWithMobileCard.setVisibility(View.VISIBLE);
        } else {
            checkInWithMobileCard.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the stored CameraModeAccessPoint flag and recreates the activity so the new value is
     * read on rebuild. true becomes false, false becomes true, and a missing key becomes true.
     */
    public void onClickRotate(View view) {
        if (PreferenceUtility.containkey(CheckOutDualModeActivity.this, ConstantValues.CameraModeAccessPoint,
                "TruMe_Access_Point")) {
            boolean mode = PreferenceUtility.getBooleanValues(CheckOutDualModeActivity.this,
                    "TruMe_Access_Point", ConstantValues.CameraModeAccessPoint);
            if (mode) {
                PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, ConstantValues.CameraModeAccessPoint,
                        false, "TruMe_Access_Point");
                CheckOutDualModeActivity.this.recreate();
            } else {
                PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, ConstantValues.CameraModeAccessPoint,
                        true, "TruMe_Access_Point");
                CheckOutDualModeActivity.this.recreate();
            }
        } else {
            PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, ConstantValues.CameraModeAccessPoint,
                    true, "TruMe_Access_Point");
            CheckOutDualModeActivity.this.recreate();
        }
    }

    /**
     * Shows the stored ORG_NAME of the access point as the organisation label.
     */
    private void setOrgName(){
        String orgNameText = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ORG_NAME");
        orgName.setText(orgNameText);
    }

    /**
     * Rebuilds all per-visit work; each item started here has a matching teardown in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        // AGC_MODE_CHECK_OUT "1" enables face mode, and any other value, including empty, leaves
        // it off. The choice sets both the label text and the fragment's fourth constructor
        // argument.
        boolean mode = false;
        String modeValue = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "My_Shared_Preference",
                ConstantValues.AGC_MODE_CHECK_OUT);
        if (!modeValue.equals("")) {
            if (modeValue.equals("1")) {
                mode = true;
            } else if (modeValue.equals("0")) {
                mode = false;
            }
        }
        if (mode) {
            showTruMeQR.setText("Show TruMe QR/Face");
        } else {
            showTruMeQR.setText("Show TruMe QR");
        }
        // A new fragment is created and added on every resume; onPause removes it, which keeps the
        // container from holding several scanners.
        qrScannerFragment = new QrScannerFragment(false, true, false, mode, false, false);
        try {
            // If the commit throws, for example after state has been saved, the error is only
            // logged and no scanner is shown.
            getSupportFragmentManager().beginTransaction().add(R.id.scanner_fragment_out, qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the QR refresh; the first code appears about 1 ms later.
        startHandler();
        // The receiver is registered here and unregistered in onPause, so it listens only while
        // the screen is in front.
        registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // A socket is started only if none is marked connected; onPause disconnects the socket but
        // does not reset isSocketConnected.
        if (!isSocketConnected) {
            createSocket();
        }
        setLocationDuration();
    }

    /**
     * Global locations read the logo from the local database. Other locations fetch locationURL
     * plus "/img/company-logo.png" through Glide, which caches it on disk and shows trume_logo
     * while loading or on failure.
     */
    private void setLocationLogo(){
        isGlobal = PreferenceUtility.getBooleanValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            Cursor cursor = MyDbHelper.getInstance(this).getCompanyLogo();
            String image = null;
            // Every row overwrites image, so the first column of the last row wins. An empty or
            // null value leaves the layout's default logo in place.
            while (cursor.moveToNext()) {
                image = cursor.getString(0);
            }
            cursor.close();
            if (image != null && !image.equals("")){
                locationLogo.setImageBitmap(MyUtility.stringToBitmap(image));
            }
        } else {
            String imagePath = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                    "locationURL")
                    + "/img/company-logo.png";
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(CheckOutDualModeActivity.this)
                    .load(imagePath)
                    .apply(requestOptions)
                    .into(locationLogo);
        }

    }



    /**
     * Handles an "openAccessPoint" payload. status 1 shows responseBase64 and status 0 shows
     * errorBase64; a payload without an integer status falls back to responseBase64. Each image is
     * hidden again after 3 s. Other status values change nothing but the activity time.
     */
    private void handleSocketResponse(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int status = -1;
            try {
                // The activity time is refreshed before status is read, so even a malformed socket
                // message postpones the idle prompt.
                setAutoCloseActivityTime();
                status = jsonObject.getInt("status");
            } catch (Exception e) {
                // Inside this catch, a missing responseBase64 throws a JSONException that escapes
                // to the outer catch and is only logged. status stays -1, so neither branch below
                // runs again for this message.
                String errorImage = jsonObject.getString("responseBase64");
                if (errorImage != null && !errorImage.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(errorImage);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        // Posting to the main looper hides the image after 3000 ms. A newer image
                        // shown within that window is hidden by the older pending runnable.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setVisibility(View.GONE);
                                profileImage.setImageDrawable(null);

                            }
                        }, 3000);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
            // status 1 is the success case and uses the responseBase64 image.
            if (status == 1) {
                String errorImage = jsonObject.getString("responseBase64");
                if (errorImage != null && !errorImage.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(errorImage);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setVisibility(View.GONE);
                                profileImage.setImageDrawable(null);
                            }
                        }, 3000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else if (status == 0) {
                String errorImage = jsonObject.getString("errorBase64");
                if (errorImage != null && !errorImage.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(errorImage);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                profileImage.setVisibility(View.GONE);
                                profileImage.setImageDrawable(null);

                            }
                        }, 3000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Socket.IO client from the stored LOCATION_IP_CHECK_OUT address, SUB_DIRECTORY and
     * checkout access token, which is sent in the query string. Returns null when no address is
     * stored; initSocketConnection then does nothing.
     */
    private Socket getSocket() {
        String accessToken = null;
        try {
            accessToken = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_OUT");
            subDirectory = PreferenceUtility.getValues(getApplicationContext(),
                    "My_Shared_Preference",
                    "SUB_DIRECTORY");

            urlPROD = PreferenceUtility.getValues(getApplicationContext(),
                    "My_Shared_Preference",
                    "LOCATION_IP_CHECK_OUT");

            if (urlPROD.equals("")) {
                return null;
            }
            // For addresses on the hosted-platform prefix checked here, the last path segment of
            // the address becomes the socket path.
            if (urlPROD.contains("https://platform.example")) {
                // Reversing the string and splitting once on "/" splits at the last slash of the
                // original. For example, "a/b/c" reverses to "c/b/a", which splits into "c" and
                // "b/a"; reversed back, these give the base "a/b" and the last segment "c".
                String reverse = new StringBuilder(urlPROD).reverse().toString();
                String[] splitString = reverse.split("/", 2);

                List<String> parts = new ArrayList<>(Arrays.asList(splitString));

                // An address with no "/" yields a single part, so get(1) throws
                // IndexOutOfBoundsException. The catch below then returns the current mSocket.
                String finalURL = new StringBuilder(parts.get(1)).reverse().toString();
                String subD = new StringBuilder(parts.get(0)).reverse().toString();
                // For example, last segment "c" gives the path "/c/socket.io" and the base "a/b"
                // as the connection URL.
                subDirectory = "/" + subD + "/socket.io";
                urlPROD = finalURL;

                IO.Options opts = new IO.Options();
                String secondPath = subDirectory;
                opts.transports = transport;
                if(!subDirectory.equals("")){
                    opts.path = secondPath;
                }
                // The access token travels as a query parameter; a null token appears as the text
                // "null".
                opts.query = "token=" + accessToken + "&foo=bar";
                return IO.socket(urlPROD, opts);
            }else {
                // For other addresses the last segment is stripped only when it equals
                // SUB_DIRECTORY, ignoring case.
                String reverse = new StringBuilder(urlPROD).reverse().toString();
                String[] splitString = reverse.split("/", 2);

                List<String> parts = new ArrayList<>(Arrays.asList(splitString));

                String finalURL = new StringBuilder(parts.get(1)).reverse().toString();
                String subD = new StringBuilder(parts.get(0)).reverse().toString();
                // For example, address "x/y/ab" with SUB_DIRECTORY "ab" connects to "x/y" with
                // path "/socket_ab". With SUB_DIRECTORY "cd", the full "x/y/ab" is kept as the
                // URL, but the path is still "/socket_cd".
                if (subD.equalsIgnoreCase(subDirectory))
                    urlPROD = finalURL;

                IO.Options opts = new IO.Options();
                // With an empty SUB_DIRECTORY no path is set, so the client library's default path
                // applies.
                String secondPath = "/socket_" + subDirectory;
                opts.transports = transport;
                if(!subDirectory.equals("")){
                    opts.path = secondPath;
                }
                opts.query = "token=" + accessToken + "&foo=bar";
                return IO.socket(urlPROD, opts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * Body of the connect thread. It keeps calling connect every 3 s until the socket connects or
     * this thread stops being socketThread. It publishes the socket only if it is still current,
     * and then registers the kiosk and its event listeners.
     */
    private void initSocketConnection() {
        // Threads started after onPause set the flag exit at once without building a socket.
        if (isActivityPaused) return;

        // getSocket runs on this background thread, so its preference reads and URL parsing stay
        // off the UI thread.
        final Socket socket = getSocket();
        if (socket != null) {
            socket.connect();

            // Interruptible sleep
            try {
                // Gives the first connect attempt 3 s before the loop checks connected().
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Interrupting only wakes the sleep. The loop ends when the socket connects or when
            // this thread is no longer the current socketThread.
            while (isCurrentSocketThread() && !socket.connected()) {
                socket.connect();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The ownership check and the publication of mSocket are done under one lock. This
            // keeps onPause or the receiver, which null socketThread under the same lock, from
            // missing a socket that a stale thread would otherwise publish.
            synchronized (socketLock) {
                if (socketThread != Thread.currentThread()) {
                    socket.disconnect();
                    return;
                }
                mSocket = socket;
            }

            // The loop can also end because the thread became stale, but that case returned above,
            // so this check normally sees a connected socket.
            if (socket.connected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen paused while this callback was queued, the socket is not
                        // marked connected, so the next onResume will try again.
                        if (isActivityPaused) {
                            return;
                        }
                        isSocketConnected = true;
                        verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                    }
                });

                // Registration payload: device type "kiosk", device id, and the checkout AGC id,
                // access point and token, serialised by Gson and encrypted with AESUtility before
                // sending.
                String deviceId = MyUtility.getDevId(CheckOutDualModeActivity.this);
                SocketConnectionModel socketConnectionModel = new SocketConnectionModel();
                socketConnectionModel.setDevType("kiosk");
                socketConnectionModel.setDevId(deviceId);
                socketConnectionModel.setAgcId(PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                        "My_Shared_Preference", "AGC_ID_CHECK_OUT"));
                socketConnectionModel.setAccessPoint(PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                        "My_Shared_Preference", "ACCESS_POINT_CHECK_OUT"));
                socketConnectionModel.setAccessToken(PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                        "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_OUT"));
                String encryptData = AESUtility.encrypt(CheckOutDualModeActivity.this,
                        new Gson().toJson(socketConnectionModel), false);

                try {
                    // Registration is emitted first, then listeners are attached. Events that
                    // arrive before on() is called have no listener.
                    socket.emit("register-access-point-client", encryptData);
                    socket.on("openAccessPoint", onNewMessage);
                    // On a server or network disconnect the socket is cleared and a new connect
                    // thread is started.
                    socket.on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // Cheap early exit on the socket thread; the flag is checked again on
                            // the UI thread before acting.
                            if (!isSocketConnected) return;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first disconnect callback that finds the flag set
                                    // performs the teardown, so repeated disconnect events start
                                    // only one new thread.
                                    if (isSocketConnected) {
                                        isSocketConnected = false;
                                        verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                                        synchronized (socketLock) {
                                            if (mSocket != null) {
                                                mSocket.disconnect();
                                                mSocket = null;
                                            }
                                            if (socketThread != null) {
                                                socketThread.interrupt();
                                                socketThread = null;
                                            }
                                        }
                                        // Called after socketThread was nulled, so the new thread
                                        // becomes current and any older thread exits its loop.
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
    }




    /**
     * Starts a new connect thread and records it as socketThread under socketLock. A previous
     * thread is not stopped here; it notices at its next loop check or ownership check that it is
     * no longer current, and it disconnects its own socket.
     */
    private void createSocket() {
        synchronized (socketLock) {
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
    }

    /**
     * A connect thread uses this to learn whether onPause, the receiver, the disconnect listener
     * or a newer createSocket has replaced or cleared it.
     */
    private boolean isCurrentSocketThread() {
        synchronized (socketLock) {
            return socketThread == Thread.currentThread();
        }
    }

    /**
     * Shows the configured access-point name, or falls back to "serial/accessPoint"; for example,
     * serial "S1" and point "A2" display "S1/A2".
     */
    private void setAccessPointNo() {
        String accessPointName = PreferenceUtility.getValues(this, "My_Shared_Preference",
                "ACCESS_POINT_NAME_CHECK_OUT");
        if (accessPointName != null && !accessPointName.equals("")) {
            accessPointNo.setText(accessPointName);
        } else {
            accessPointNo.setText(String.format("%s/%s", PreferenceUtility.getValues(this,
                    "My_Shared_Preference",
                    "SERIAL_NO_CHECK_OUT"), PreferenceUtility.getValues(this, "My_Shared_Preference",
                    "ACCESS_POINT_CHECK_OUT")));
        }
    }

    /**
     * Hides the title bar and status bar, and keeps the screen on while this activity is visible.
     */
    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Callback from the scanner fragment. An empty value clears and hides the hint panel. A face
     * image is shown in the image layout with the hint panel hidden. Any other value is shown as
     * hint text.
     */
    @Override
    public void onFragmentInteraction(String value, boolean isFaceImage) {
        if (!value.equals("")) {
            if (isFaceImage) {
                faceDataLayout.setVisibility(View.GONE);
                showImageLayout.setVisibility(View.VISIBLE);
                showFace.setImageBitmap(MyUtility.stringToBitmap(value));
            } else {
                faceDataLayout.setVisibility(View.VISIBLE);
                // Distance hints ("Too Far", "Too Close") and other messages are displayed in the
                // same way.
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

    /**
     * The horizontal and vertical buttons open the same alert; only the tag differs, and
     * onReceiveAlertResponse uses it to choose the IS_ROTATE_IMAGE value.
     */
    public void onClickHorizontal(View view) {
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use face access.",
                "Ok", "Cancel", "HorizontalClick");
    }

    public void onClickVertical(View view) {
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use face access.",
                "Ok", "Cancel", "VerticalClick");
    }

    /**
     * Always hides the face image layout and calls QrScannerFragment.setFaceValue. On Ok it also
     * sets FIRST_FACE_SCAN to true, and sets IS_ROTATE_IMAGE to true for the horizontal tag or
     * false for the vertical tag; other tags store nothing.
     */
    @Override
    public void onReceiveAlertResponse(boolean isOk, String tag) {
        showImageLayout.setVisibility(View.GONE);
        if (isOk) {
            switch (tag) {
                case "HorizontalClick":
                    QrScannerFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, "FIRST_FACE_SCAN",
                            true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, "IS_ROTATE_IMAGE",
                            true, "TruMe_Access_Point");
                    break;
                case "VerticalClick":
                    QrScannerFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, "FIRST_FACE_SCAN",
                            true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(CheckOutDualModeActivity.this, "IS_ROTATE_IMAGE",
                            false, "TruMe_Access_Point");
                    break;
            }
        } else {
            QrScannerFragment.setFaceValue();
        }
    }


    /**
     * Click handler for the layout's back control; the system back button is disabled in
     * onBackPressed.
     */
    public void onClickBackButton(View view) {
        finish();
    }

    /**
     * Only FACE_RESPONSE is handled; results with other tags are ignored.
     */
    @Override
    public void serverCallResponse(String response, String responseTag) {
        switch (responseTag) {
            case "FACE_RESPONSE":
                handleFaceResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError volleyError, String errorTag) {
        switch (errorTag) {
            case "FACE_RESPONSE":
                // Error callbacks may arrive off the main thread, so the UI work is posted to the
                // main looper. If the screen is finishing, nothing is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()){
                            QrScannerFragment.hideProgressBar();
                            QrScannerFragment.setFaceValue();
                            MyUtility.alertDialogForAgcId(CheckOutDualModeActivity.this,
                                    "Error", "Server is not responding.");
                        }
                    }
                });
                break;
        }
    }

    /**
     * Handles the face-match result. The fragment's progress bar is hidden first; a JSON error
     * anywhere in the parse clears the shown image and calls setFaceValue.
     */
    private void handleFaceResponse(String response) {
        try {
            QrScannerFragment.hideProgressBar();
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            // The activity time is refreshed only after status has parsed; a response without
            // status leaves the idle timer running.
            setAutoCloseActivityTime();
            switch (status) {
                case "0":
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        String errorMsg = jsonObject.getString("error");
                        // Code 10020 shows the returned errorBase64 image for 1.5 s; every other
                        // code shows a toast with the error text and a retry hint for 1.5 s.
                        if (errorCode == 10020) {
                            faceDataLayout.setVisibility(View.GONE);
                            String errorImage = jsonObject.getString("errorBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(errorImage));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                }
                            }, 1500);
                        } else {
                            Toast.makeText(CheckOutDualModeActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            faceDataLayout.setVisibility(View.VISIBLE);
                            // The hint depends on the FACE_LIVELINESS_LOCATION flag: true shows
                            // "Please try again" and false shows "Trying again".
                            if (PreferenceUtility.getBooleanValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                                    ConstantValues.FACE_LIVELINESS_LOCATION))
                                faceRelatedText.setText("Please try again");
                            else
                                faceRelatedText.setText("Trying again");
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
                        // A status-0 response without errorCode or error, or without the image for
                        // code 10020, lands here and shows the same retry hint as other error
                        // codes.
                        faceDataLayout.setVisibility(View.VISIBLE);
                        if (PreferenceUtility.getBooleanValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                                ConstantValues.FACE_LIVELINESS_LOCATION))
                            faceRelatedText.setText("Please try again");
                        else
                            faceRelatedText.setText("Trying again");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {faceDataLayout.setVisibility(View.GONE);
                                faceRelatedText.setText("");
                                QrScannerFragment.setFaceValue();
                            }
                        }, 1500);
                    }
                    break;
                // A match shows responseBase64 for 3 s before the scanner is reset with
                // setFaceValue.
                case "1":
                    faceDataLayout.setVisibility(View.GONE);
                    String matchImage = jsonObject.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(matchImage));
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
                // status 4 shows the errorBase64 image for 2 s. Statuses other than 0, 1 and 4
                // leave the screen unchanged and do not call setFaceValue.
                case "4":
                    faceDataLayout.setVisibility(View.GONE);
                    String errorImage = jsonObject.getString("errorBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(errorImage));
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
            scannedQrUserImage.setImageBitmap(null);
            scannedQrUserImage.setVisibility(View.GONE);
            QrScannerFragment.setFaceValue();
            e.printStackTrace();
        }
    }


    /**
     * Opens mobile-number entry in checkout mode (IsCheckIn false), passes the checkout access
     * point and serial number, and closes this screen.
     */
    public void onClickEnterMobile(View view) {
        startActivity(new Intent(this, EnterMobileCheckIn.class).
                putExtra("IsCheckIn", false).putExtra("AccessPt",
                PreferenceUtility.getValues(CheckOutDualModeActivity.this, "My_Shared_Preference",
                        "ACCESS_POINT_CHECK_OUT")).putExtra("SerialNo",
                PreferenceUtility.getValues(CheckOutDualModeActivity.this, "My_Shared_Preference",
                        "SERIAL_NO_CHECK_OUT")));
        finish();
    }

    /**
     * The first run is posted on qrHandler after 1 ms. Each run starts a GenerateQrCodeTask and
     * reposts itself on handler every delay ms, so onPause must clear both handlers to stop the
     * chain.
     */
    private void startHandler() {

        qrHandler.postDelayed(qrRunnable = new Runnable() {
            @Override
            public void run() {
                new GenerateQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handler.postDelayed(qrRunnable, delay);
            }
        }, 1);

    }

    /**
     * Builds "serial|accessPoint|lat,long|epochMillis|1" and encrypts it with AESUtility. For
     * example, serial "S1", point "A2", coordinates 12.5 and 77.1, and epoch 123456 give
     * "S1|A2|12.5,77.1|123456|1". The millisecond timestamp makes every code differ from the
     * previous one.
     */
    private String generateQrCodeString() {
        String accessPoint = PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                "My_Shared_Preference", "ACCESS_POINT_CHECK_OUT");
        String accessPointNo = PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                "My_Shared_Preference", "SERIAL_NO_CHECK_OUT");
        String epoch = String.valueOf(System.currentTimeMillis());
        latitude = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                "CurrentLatitude");
        longitude = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                "CurrentLongitude");
        // Only latitude is tested. When it is empty, both coordinates come from MyUtility's
        // location values instead of the stored ones.
        if (latitude.equals("")) {
            latitude = MyUtility.getLocLatitude(CheckOutDualModeActivity.this);
            longitude = MyUtility.getLocLongitude(CheckOutDualModeActivity.this);
        }
        qrString = accessPointNo + "|" + accessPoint + "|" + latitude + "," + longitude + "|" + epoch + "|1";
        // Runs inside doInBackground, so the encryption stays off the UI thread.
        return AESUtility.encrypt(CheckOutDualModeActivity.this, qrString, true, false);
    }

    /**
     * POSTs the stored login username and password, with src "kiosk", to the login API under
     * locationURL. The reply comes back with tag ACCESS_REQUEST_V2.
     */
    private void makeServerCallForLogin() {
        String orgName = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                "LoginUsername");
        String password = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                "LoginPassword");
        JSONObject dataJSONObject = new JSONObject();
        try {
            dataJSONObject.put("username", orgName);
            dataJSONObject.put("password", password);
            dataJSONObject.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PreferenceUtility.getValues(CheckOutDualModeActivity.this, "TruMe_Access_Point",
                "locationURL")
                + "/api/MobicoOrgUsers/login";
        VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();
        volleyRequestUtility.volleyRequest(CheckOutDualModeActivity.this, Request.Method.POST,
                url, dataJSONObject, "ACCESS_REQUEST_V2");
    }

    /**
     * Both tags are ignored while finishing. ScanQrResult dismisses the progress dialog before its
     * response is handled.
     */
    @Override
    public void volleyRequestResponse(JSONObject jsonObject, String myTag) {
        switch (myTag) {
            case "ACCESS_REQUEST_V2":
                if(!isFinishing()){
                    handleLoginResponse(jsonObject.toString());
                }
                break;
            case "ScanQrResult":
                if(!isFinishing()){
                    ProgressDialogUtility.dismissCancel();
                    handleScannedBarcodeResponse(jsonObject.toString());
                }
                break;
        }
    }

    /**
     * On a failed QR lookup, the fragment arguments are reset and the progress dialog is
     * dismissed; errors for other tags are ignored.
     */
    @Override
    public void volleyRequestError(VolleyError volleyError, String myTag) {
        switch (myTag) {
            case "ScanQrResult":
                if(!isFinishing()){
                    setArgumentForFragment();
                    ProgressDialogUtility.dismissCancel();
                }
                break;
        }
    }

    /**
     * TimeStamp is stored before parsing, so it updates even if the response has no id. A
     * non-empty id replaces ACCESS_TOKEN.
     */
    private void handleLoginResponse(String response) {
        try {
            PreferenceUtility.setPrefValue(CheckOutDualModeActivity.this, "TimeStamp",
                    MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            String id = jsonObject.getString("id");
            if (!id.equals(""))
                PreferenceUtility.setPrefValue(CheckOutDualModeActivity.this, "ACCESS_TOKEN", id, "TruMe_Access_Point");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the fragment arguments and the activity time before parsing. status 1 shows
     * responseBase64 for 5 s, and status 0 shows errorBase64 for 5 s. Any parse error resets the
     * arguments and dismisses the progress dialog.
     */
    private void handleScannedBarcodeResponse(String response) {
        setArgumentForFragment();
        setAutoCloseActivityTime();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            switch (status) {
                case "1":
                    try {
                        String successImage = jsonObject.getString("responseBase64");
                        if (successImage != null && !successImage.equals("")) {
                            Bitmap bitmap = MyUtility.stringToBitmap(successImage);
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(bitmap);
                            // Posted on handler, so onPause's removeCallbacksAndMessages also
                            // drops this hide; the image is then left as it is until the next
                            // result.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageDrawable(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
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
                        String errorMsg = jsonObject.getString("error");
                        if (errorMsg != null) {
                            ProgressDialogUtility.dismissCancel();
                            String errorImage = jsonObject.getString("errorBase64");
                            if (errorImage != null && !errorImage.equals("")) {
                                Bitmap bitmap = MyUtility.stringToBitmap(errorImage);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(bitmap);
                                // For errors, the fragment arguments are reset once more when the
                                // image is hidden 5 s later.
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
     * Hands the fragment a Bundle with Count set to 0. The result handlers call it on every path,
     * including errors.
     */
    private void setArgumentForFragment() {
        Bundle b = new Bundle();
        b.putInt("Count", 0);
        qrScannerFragment.putArguments(b);
    }


    /**
     * Renders the QR code off the UI thread. It encodes generateQrCodeString() as a 1000×1000 QR
     * bitmap and places the bitmap in showBarcode.
     */
    public class GenerateQrCodeTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bit = null;
            try {
                // Any encoding or encryption failure is logged and null is returned.
                bit = encoder.encodeBitmap(generateQrCodeString(), BarcodeFormat.QR_CODE, 1000, 1000);
                return bit;
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bit;
        }

        @Override
        protected void onPostExecute(Bitmap bit) {
            super.onPostExecute(bit);
            showBarcode.setImageBitmap(bit);
        }
    }

    /**
     * isActivityPaused is set first so a connection attempt started afterwards returns at once.
     * The thread is interrupted to wake its sleep, and socketThread is nulled to end its connect loop.
     */
    @Override
    protected void onPause() {
        // Pausing must undo everything onResume started, or a background thread, receiver, ticker
        // or stacked fragment would outlive the visit.
        super.onPause();
        isActivityPaused = true;
        synchronized (socketLock) {
            if (socketThread != null) {
                socketThread.interrupt();
                socketThread = null;
            }
        }
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The published socket is dropped separately from the thread. A thread that has not yet
        // published sees that it is stale and disconnects its own socket.
        synchronized (socketLock) {
            if (mSocket != null) {
                mSocket.disconnect();
                mSocket = null;
            }
        }
        try {
            // Stops the QR refresh chain, which runs on both qrHandler and handler, and the
            // pending image hides on handler.
            qrHandler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Removes the fragment added in onResume so the next resume does not add a second one.
            getSupportFragmentManager().beginTransaction().remove(qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locTrackHandler != null)
            locTrackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The idle check starts once in onCreate, so it is cancelled only here and not in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            autoCloseHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores only the time of day ("hh:mm:ss aa", US locale) as the last activity time. onCreate
     * and each socket, face or barcode result refresh it.
     */
    private void setAutoCloseActivityTime() {
        PreferenceUtility.setPrefValue(CheckOutDualModeActivity.this, "AutoCloseCheckInActivityTime",
                new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis())),
                "TruMe_Access_Point");
    }


    /**
     * Every 31 s, compares the current time of day with the stored activity time. If they differ
     * by more than 30 s in either direction, it shows a non-cancelable "continue?" prompt that
     * finishes the activity on No, or by itself after 10 s unless Yes was tapped.
     */
    private void setAutoCloseHandler() {
        autoCloseHandler.postDelayed(autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                String previousTime = PreferenceUtility.getValues(CheckOutDualModeActivity.this,
                        "TruMe_Access_Point",
                        "AutoCloseCheckInActivityTime");
                // With no stored time the runnable returns before rescheduling, so the idle check
                // stops for good.
                if (previousTime.equals("")) return;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String formatDateTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date prevDate = null, currentDate = null;
                try {
                    // Both strings are parsed with the same format, so the two Dates share the
                    // same base day and differ only by time of day.
                    prevDate = simpleDateFormat.parse(previousTime);
                    currentDate = simpleDateFormat.parse(formatDateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // For example, a stored "10:00:00 AM" and a current "10:00:45 AM" give 45000 ms,
                // which is 45 s, above 30, so the prompt appears; "10:00:20 AM" gives 20 s and no
                // prompt.
                long difference = currentDate.getTime() - prevDate.getTime();
                long diffSecond = difference / 1000;
                if (diffSecond > 30 || diffSecond < -30) {
                	// Any prompt still shown is dismissed first, so at most one is open.
                	if (alertDialog != null && alertDialog.isShowing()){
                		alertDialog.dismiss();
                	}
                	cancelDialog = true;
                	alertDialog = new AlertDialog.Builder(CheckOutDualModeActivity.this).setCancelable
                        (false).setMessage(R.string.do_you_want_to_continue).
                        setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).
                        show();
				// The 10 s countdown is shorter than the 31 s check interval, so each countdown
				// ends before the next check can open a new prompt.
				autoCloseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog != null && alertDialog.isShowing()){
                            	alertDialog.dismiss();
                            }
                            if (!cancelDialog) return;
                            finish();
                        }
                    },
                        10000);
                }
                // Reschedules the check every 31 s for the life of the activity, until the handler
                // is cleared in onDestroy.
                autoCloseHandler.postDelayed(autoCloseRunnable, 31000);
            }
        }, 31000);
    }


    /**
     * Left empty so the system back button does nothing on the kiosk.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The toolbar's home arrow set up in setAppBar finishes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
