/*
 * A full-screen kiosk check-in screen that shows a QR code rebuilt every 10 seconds, hosts a
 * QR/face scanner fragment, and keeps a socket.io connection to the location server so it can
 * receive "openAccessPoint" events. onCreate reads the package count, fills the header and logo,
 * and starts the idle prompt timer. Each onResume re-adds the scanner fragment, starts the QR
 * timer, registers a connectivity receiver and, unless already flagged connected, starts a
 * background thread that builds and connects the socket. Scan and face results show a returned
 * image briefly and then leave for LockerRoomActivity. onPause undoes the resume work, and
 * isActivityPaused, isSocketConnected, mSocket and socketThread are shared by the UI thread, the
 * socket thread and the socket callbacks.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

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
import com.dorvetec.mobile.android.truMePod.Utility.ConnectivityStatusUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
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
 * Three callback interfaces feed this activity: fragment status messages, Volley JSON responses
 * and ServerCall string responses. The two network callbacks carry a tag and switch on it, so any
 * tag not listed in a switch is ignored.
 */
public class CRCheckInDualModeActivity extends BaseActivity implements
        QrScannerFragment.OnFragmentInteractionListener,
        VolleyRequestUtility.VolleyRequestListener, ServerCall.ServerCallListener {

    private Toolbar toolbar;
    /**
     * handler posts every QR refresh after the first and the 5-second post-scan redirects, and
     * onPause clears it. In the shown code handler1 is only ever cleared, in onPause.
     */
    private Handler handler = new Handler(), handler1 = new Handler();
    private ImageView showBarcode, scannedQrUserImage, verified;
    private String qrString, latitude, longitude;
    /**
     * Holds the idle prompt chain. Only onDestroy clears it, so the prompt keeps being scheduled
     * while the activity is paused.
     */
    private Handler autoCloseHandler = new Handler();
    private LinearLayout faceDataLayout;
    private TextView accessPointNo, noOfPackages, verifyYourselfText, faceRelatedText;
    /**
     * Read from the "PackageCount" intent extra and passed on to each new scanner fragment in
     * onResume.
     */
    private int packageCount;
    /**
     * Posts only the first QR generation. The runnable then reposts itself on handler, and onPause
     * clears both handlers.
     */
    private Handler qrHandler = new Handler();
    private Runnable qrRunnable;
    private Runnable runnable, autoCloseRunnable;
    /**
     * Milliseconds between QR regenerations. The code embeds its creation time, so the code on
     * screen is at most about 10 seconds old plus the encoding time.
     */
    private int delay = 10000;
    /**
     * isSocketConnected becomes true only on the UI thread after a successful connect.
     * isInternetConnected becomes false only when connectivity drops while connected, so the
     * restore branch of the receiver starts a reconnect once per such loss.
     */
    private boolean isSocketConnected = false, isInternetConnected = true;
    private ImageView profileImage, locationLogo;
    private TextView socketConnection;
    /**
     * Volatile because the socket thread, the UI thread, the receiver and the socket callbacks all
     * read and write it. Every teardown path sets it to null, and the connect loop uses that to
     * stop.
     */
    private volatile Socket mSocket;
    /**
     * The thread running initSocketConnection. Each teardown path interrupts it and sets this to
     * null before a new one may be started.
     */
    private Thread socketThread;
    /**
     * Both are overwritten from preferences on every getSocket call, and then rewritten again when
     * the URL is split.
     */
    private String subDirectory;
    private String urlPROD;
    /**
     * Runs on a socket callback thread. It expects the first event argument to be a JSON string,
     * and it moves the handling onto the UI thread because handleSocketResponse touches views.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            CRCheckInDualModeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String editTextString = (String) args[0];
                    Log.d("SocketImage",editTextString);
                    CRCheckInDualModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips view updates once finish() has been called, since a late
                            // server event can still arrive.
                            if (!isFinishing()) {
                                handleSocketResponse(editTextString);
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * socket.io tries websocket first and falls back to HTTP polling.
     */
    private String[] transport = {"websocket", "polling"};
    private String URL = "http://203.0.113.10:3001";
    /**
     * True means that when the idle prompt times out it should leave the screen. Tapping "Yes"
     * sets it to false, and every new prompt resets it to true.
     */
    private boolean cancelDialog = true;
    private QrScannerFragment qrScannerFragment;
    /**
     * Picks the logo source in setLocationLogo: the logo stored in the local database when true,
     * or one loaded from the location URL when false.
     */
    private boolean isGlobal;
    /**
     * Keeps the current idle prompt so that the next prompt, or its timeout, can dismiss it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. removeTitleBar must run before setContentView, and initView must
        // run before getIntentValue and setAccessPointNo write into the views.
        super.onCreate(savedInstanceState);
        removeTitleBar();
        setContentView(R.layout.activity_check_in_dual_mode);
        initView();
        getIntentValue();
        setAccessPointNo();
        setLocationLogo();
        // Starts the idle timer; the first prompt appears 30000 ms after creation.
        closeActivityIn60Sec();
    }

    /**
     * A missing extra gives 0. For example, an extra of 3 shows "You have selected 3 packages."
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            packageCount = intent.getIntExtra("PackageCount", 0);
            noOfPackages.setText("You have selected " + packageCount + " packages.");
        }
    }

    private void initView() {
        locationLogo = findViewById(R.id.iv_loc_logo_dm_in);
        scannedQrUserImage = findViewById(R.id.iv_show_image11_in);
        toolbar = findViewById(R.id.toolbar_home_in);
        verified = findViewById(R.id.iv_verified11_in);
        showBarcode = findViewById(R.id.iv_show_barcode1_in);
        profileImage = findViewById(R.id.iv_profile_image1_in);
        socketConnection = findViewById(R.id.tv_socket_connected_dm_in);
        accessPointNo = findViewById(R.id.tv_scan_qr_in);
        noOfPackages = findViewById(R.id.tv_no_of_packages);
        verifyYourselfText = findViewById(R.id.tv_display_qr_verify);
        faceDataLayout = findViewById(R.id.ll_face_data);
        faceRelatedText = findViewById(R.id.tv_face_data);
        // The title is cleared before the toolbar is installed as the action bar, so no title text
        // is shown.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;

        // isDualMode ends up true only when the stored value is exactly "1". An empty value, "0"
        // or any other string leaves it false.
        String checkDualMode = PreferenceUtility.getValues(this, "My_Shared_Preference", ConstantValues.AGC_MODE_LOCKER_CHECK_IN);
        boolean isDualMode = false;

        if (!checkDualMode.equals("")) {
            if (checkDualMode.equals("1")) {
                isDualMode = true;
            } else if (checkDualMode.equals("0")) {
                isDualMode = false;
            }
        } else {
            isDualMode = false;
        }

        // A new fragment is built on every resume because onPause removes the old one. isDualMode
        // goes in the fourth constructor argument.
        qrScannerFragment = new QrScannerFragment(true, false, false, isDualMode, false
                , true);
        Bundle bundle = new Bundle();
        bundle.putInt("PackageCount", packageCount);
        qrScannerFragment.setArguments(bundle);
        // Any exception from the transaction is logged and onResume carries on with the timers and
        // socket setup.
        try {
            getSupportFragmentManager().beginTransaction().
                    add(R.id.scanner_fragment_in, qrScannerFragment).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The QR timer restarts here on every resume, and onPause clears it.
        startHandler();
        // Connectivity broadcasts are sticky, so the receiver can run right after registration
        // with the current network state. onPause unregisters it.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager
                .CONNECTIVITY_ACTION));
        // A connection thread is started only while the screen is not flagged as connected.
        if(!isSocketConnected){
            createSocket();
        }

    }

    private void setLocationLogo() {

        isGlobal = PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point",ConstantValues.LOCATION_TYPE);

        if (isGlobal){
            Cursor cursor = MyDbHelper.getInstance
                    (this).getCompanyLogo();
            String getCompanyLogo = null;
            while (cursor.moveToNext()) {
                getCompanyLogo = cursor.getString(0);
            }
            cursor.close();
            if (getCompanyLogo != null && !getCompanyLogo.equals("")) {
                Bitmap logoBitmap = MyUtility.stringToBitmap(getCompanyLogo);
                locationLogo.setImageBitmap(logoBitmap);
            }
        } else{
            String locationURL = PreferenceUtility.getValues(this,
                    "TruMe_Access_Point",
                    "locationURL");
            locationURL = locationURL + "/img/company-logo.png";
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(this).load(locationURL)
                    .apply(options)
                    .into(locationLogo);
        }

    }

    /**
     * Builds a socket but does not connect it. It returns null when LOCATION_IP_CHECK_IN is empty.
     * If building throws, the exception is logged and whatever mSocket already held is returned.
     */
    private Socket getSocket() {
        try {

            String accessToken = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_IN");

            subDirectory = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference",
                    "SUB_DIRECTORY");

            urlPROD = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference",
                    "LOCATION_IP_CHECK_IN");

            if (urlPROD.equals("")) return null;

            try {
                // The connection URL and socket path are derived differently depending on whether
                // the stored URL contains this fixed host prefix.
                boolean urlPRODContain = urlPROD.contains("https://platform.provider.example");

                if (urlPRODContain) {
                    // The last path segment of the URL becomes the socket.io path.
                    String[] data = new StringBuilder(urlPROD).reverse().
                            toString().split("/", 2);
                    List<String> arr = new ArrayList<>(Arrays.asList(data));
                    String baseUrl = new StringBuilder(arr.get(1)).reverse().
                            toString();
                    subDirectory = "/" + new StringBuilder(arr.get(0)).
                            reverse().toString() + "/socket.io";
                    urlPROD = baseUrl;

                    String name = subDirectory;

                    IO.Options opts = new IO.Options();

                    opts.transports = transport;
                    if (!subDirectory.equals("")) {
                        opts.path = name;
                    }
                    // The stored access token is sent as a query parameter of the connection.
                    opts.query = "token=" + accessToken + "&foo=bar";
                    mSocket = IO.socket(urlPROD, opts);
                } else {
                    // Strip the sub directory from the URL when it ends with it.
                    String[] data = new StringBuilder(urlPROD)
                            .reverse().toString().
                                    split("/", 2);

                    List<String> arr = new ArrayList<>(Arrays.asList(data));
                    String baseUrl = new StringBuilder(arr.get(1)).reverse().
                            toString();
                    if (new StringBuilder(arr.get(0)).reverse().toString()
                            .equalsIgnoreCase(subDirectory)) {
                        urlPROD = baseUrl;
                    }

                    String name = "/socket_" + subDirectory;

                    IO.Options opts = new IO.Options();

                    opts.transports = transport;
                    // With an empty SUB_DIRECTORY no path is set, so the client's default
                    // socket.io path is used.
                    if (!subDirectory.equals("")) {
                        opts.path = name;
                    }
                    opts.query = "token=" + accessToken + "&foo=bar";
                    mSocket = IO.socket(urlPROD, opts);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * Runs on socketThread and blocks: it connects, then retries every 3 seconds until the socket
     * reports connected or another thread sets mSocket to null. After it connects, it registers
     * the kiosk and subscribes to the server events.
     */
    private void initSocketConnection() {

        // Returns before any network setup if onPause has already run.
        if (isActivityPaused) return;

        mSocket = getSocket();

        // onPause or the connectivity receiver may have cleared mSocket while it was being built.
        if (isActivityPaused || Thread.currentThread().isInterrupted()) {
            // A local copy is used because another thread may set the field to null between the
            // check and the call.
            Socket createdSocket = mSocket;
            if (createdSocket != null) {
                createdSocket.disconnect();
            }
            mSocket = null;
            return;
        }

        if (mSocket != null) {
            // The first connect is followed by a 3-second wait, which gives the handshake time
            // before connected() is checked.
            mSocket.connect();
            try {
                // An interrupt only cuts this sleep short and clears the interrupt flag. The loop
                // ends because every path that interrupts the thread also sets mSocket to null.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The volatile field is re-read on each pass, so a teardown on another thread ends the
            // loop at its next check.
            while (mSocket != null) {
                if (!mSocket.connected()) {
                    mSocket.connect();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else
                    break;
            }

            // Checked again because the loop can also end with mSocket set to null.
            if (mSocket != null && mSocket.connected()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The activity may have paused while the thread slept. In that case
                            // the status views and the flag are left alone.
                            if (isActivityPaused) {
                                return;
                            }
                            isSocketConnected = true;
                            socketConnection.setText("Connected to server");
                            verified.setImageDrawable(getResources().getDrawable
                                    (R.drawable.verified));
                        }
                    });

                    // The registration payload holds the device id, the type "kiosk", the AGC id,
                    // the access point and the token. It is serialized with Gson and encrypted
                    // before it is sent.
                    String getDevId = MyUtility.getDevId(this);
                    SocketConnectionModel socketConnectionModel = new SocketConnectionModel();
                    socketConnectionModel.setDevId(getDevId);
                    socketConnectionModel.setDevType("kiosk");
                    socketConnectionModel.setAgcId(PreferenceUtility.getValues(this,
                            "My_Shared_Preference", "AGC_ID_CHECK_IN"));
                    socketConnectionModel.setAccessPoint(PreferenceUtility.getValues(this,
                            "My_Shared_Preference", "ACCESS_POINT_CHECK_IN"));
                    socketConnectionModel.setAccessToken(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_IN"));
                    Gson gson = new Gson();
                    String json = gson.toJson(socketConnectionModel);
                    String encryptedData = AESUtility.encrypt(this, json, false);
                    try {
                        // The kiosk registers first and then listens. Each connection attempt
                        // builds a new Socket, so the listeners are added again on every
                        // reconnect.
                        mSocket.emit("register-access-point-client", encryptedData);
                        // Called on receiving openAccessPoint from the server.

                        mSocket.on("openAccessPoint", onNewMessage);

                        // Listens for disconnects on the socket's callback thread. The flag is
                        // checked quickly here and again on the UI thread, so repeated disconnect
                        // events start only one reconnect. The reconnect tears down the old socket
                        // and thread before creating a fresh one.
                        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                            @Override
                            public void call(final Object... args) {

                                if (!isSocketConnected) return;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (isSocketConnected) {

                                            isSocketConnected = false;
                                            socketConnection.setText("Connecting to server..");
                                            verified.setImageDrawable(getResources().getDrawable
                                                    (R.drawable.alert));
                                            if (mSocket != null) {
                                                mSocket.disconnect();
                                                mSocket = null;
                                            }
                                            if (socketThread != null) {
                                                socketThread.interrupt();
                                                socketThread = null;
                                            }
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
     * Starts a new thread on every call and overwrites the previous reference. Any exception
     * inside the connection routine is logged and the thread ends.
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
     * Shows the configured access point name. When that name is null or empty it shows serial and
     * access point joined by "/", for example "K12/3".
     */
    private void setAccessPointNo() {
        String accessPointNo = PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_NAME_CHECK_IN");
        if(accessPointNo == null || accessPointNo.equals("")) {
            accessPointNo = PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO_CHECK_IN")
                    + "/" + PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_CHECK_IN");
            this.accessPointNo.setText(accessPointNo);
        } else{
            this.accessPointNo.setText(accessPointNo);
        }
    }

    /**
     * requestWindowFeature must run before any content is set, which is why onCreate calls this
     * first. The screen is also kept on for kiosk use.
     */
    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onFragmentInteraction(String message, boolean isMessageSame) {

        if (!message.equals("")) {
            faceDataLayout.setVisibility(View.VISIBLE);
            if(message.startsWith("Too Far") || message.startsWith("Too Close")){
                faceRelatedText.setText(message);
            } else
                faceRelatedText.setText(message);
        } else {
            faceRelatedText.setText("");
            faceDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes without starting another screen. Because onBackPressed is empty, this is the way
     * back out.
     */
    public void onClickBackButton(View v) {
        finish();
    }


    /**
     * The first run happens after 1 ms. Each run encodes a new code on the AsyncTask thread pool
     * and then reposts itself on handler after delay.
     */
    private void startHandler() {
        qrHandler.postDelayed(qrRunnable = new Runnable() {
            public void run() {

                new GenerateQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handler.postDelayed(qrRunnable, delay);
            }
        }, 1);
    }


    /**
     * Builds "serial|accessPoint|0,0|<current epoch ms>|1" and returns it encrypted. Latitude and
     * longitude are always "0". It runs on the background thread of GenerateQrCodeTask and
     * overwrites the qrString, latitude and longitude fields.
     */
    private String generateQrCodeString() {
        String getAgcAccessPoint = PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_CHECK_IN");
        String serialNo = PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO_CHECK_IN");
        long epoch = System.currentTimeMillis();
        String timeMillis = String.valueOf(epoch);
        latitude = "0";
        longitude = "0";
        qrString = serialNo + "|" + getAgcAccessPoint + "|" + latitude + "," + longitude + "|" + timeMillis + "|1";

        String encryptedQr = AESUtility.encrypt(this, qrString, true,
                false);

        return encryptedQr;
    }


    private void makeServerCallForLogin() {
        String getLoginUsername = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
        String getLoginPassword = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("username", getLoginUsername);
            mainObject.put("password", getLoginPassword);
            mainObject.put("src", "kiosk");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String locationURL = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL");
        locationURL = locationURL + "/api/MobicoOrgUsers/login";
        new VolleyRequestUtility().volleyRequest(this, Request.Method.POST, locationURL, mainObject, "ACCESS_REQUEST_V2");
    }


    /**
     * Only the "FACE_RESPONSE" tag is handled; other tags do nothing.
     */
    @Override
    public void serverCallResponse(String response, String tag) {
        switch (tag) {
            case "FACE_RESPONSE":
                handleFaceResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {

        switch (tag) {
            case "FACE_RESPONSE":
                // The work is posted to the main looper so the fragment reset and the dialog run
                // on the main thread, whichever thread reported the error.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            QrScannerFragment.hideProgressBar();
                            QrScannerFragment.setFaceValue();
                            MyUtility.alertDialogForAgcId(CRCheckInDualModeActivity.this,
                                    "Error", "Server is not responding.");
                        }
                    }
                });
                break;
        }
    }


    /**
     * "ACCESS_REQUEST_V2" saves a login token. "ScanQrResult" closes the progress dialog and shows
     * the scan result. Both are skipped once the activity is finishing.
     */
    @Override
    public void volleyRequestResponse(JSONObject object, String tag) {
        switch (tag) {
            case "ACCESS_REQUEST_V2":
                if (!isFinishing()) {
                    handleLoginResponse(object.toString());
                }
                break;

            case "ScanQrResult":

                if (isFinishing()) return;

                ProgressDialogUtility.dismissCancel();
                handleScannedBarcodeResponse(object.toString());

                break;


        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String tag) {
        switch (tag) {

            // On a failed scan request the fragment's count is reset and the progress dialog is
            // closed, so the user can scan again.
            case "ScanQrResult":
                if (!isFinishing()) {
                    setArgumentForFragment();
                    ProgressDialogUtility.dismissCancel();
                }
                break;
        }

    }

    /**
     * The time is stored before parsing, so a reply that fails to parse still updates "TimeStamp".
     * The token is saved as ACCESS_TOKEN only when "id" is present and not empty; a missing "id"
     * throws and leaves the stored token as it was.
     */
    private void handleLoginResponse(String response) {
        try {
            PreferenceUtility.setPrefValue(this, "TimeStamp", MyUtility.getCurrentTime(),
                    "TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            String id = jsonObject.getString("id");
            if (!id.equals("")) {
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", id,
                        "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the face image pushed over the socket for 3 seconds: "responseBase64" for status 1 and
     * "errorBase64" for status 0. When "status" is missing or not an int, status stays -1 and the
     * catch shows "responseBase64" instead. If that key is missing too, the JSONException reaches
     * the outer catch.
     */
    private void handleSocketResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = -1;
            try {
                status = jsonObject.getInt("status");
            } catch (Exception e) {
                String responseBase64 = jsonObject.getString("responseBase64");
                if (responseBase64 != null && !responseBase64.equals("")) {
                     Bitmap faceBmp = MyUtility.stringToBitmap(responseBase64);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(faceBmp);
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
                e.printStackTrace();
            }

            // Any status other than 1 or 0 shows nothing.
            if (status == 1) {
                String responseBase64 = jsonObject.getString("responseBase64");
                if (responseBase64 != null && !responseBase64.equals("")) {
                    Bitmap faceBmp = MyUtility.stringToBitmap(responseBase64);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(faceBmp);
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
                String responseBase64 = jsonObject.getString("errorBase64");
                if (responseBase64 != null && !responseBase64.equals("")) {
                     Bitmap faceBmp = MyUtility.stringToBitmap(responseBase64);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(faceBmp);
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
     * The progress bar is hidden before parsing, so it goes away even for a malformed reply.
     * getString also accepts a numeric status, turning 1 into "1". A missing status reaches the
     * bottom catch, which clears the image and resets the fragment's face state. Any other status
     * value only hides the progress bar.
     */
    private void handleFaceResponse(String response) {
        try {
            QrScannerFragment.hideProgressBar();
            JSONObject jsonObject = new JSONObject(response);
            String responseBase64;

            String str_status = jsonObject.getString("status");
            switch (str_status) {
                // Face identified
                case "1":
                    // Status 1 shows the matched face for 3 seconds, then resets the scanner,
                    // closes every activity in the task and opens LockerRoomActivity.
                    noOfPackages.setVisibility(View.GONE);
                    verifyYourselfText.setVisibility(View.GONE);
                    faceDataLayout.setVisibility(View.GONE);

                    responseBase64 = jsonObject.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(responseBase64));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                            finishAffinity();
                            startActivity(new Intent(CRCheckInDualModeActivity.this, LockerRoomActivity.class));

                        }
                    }, 3000);
                    break;
                // Face is not identified
                case "0":
                    try {
                        // For any error code other than 10020, a retry message is shown for 1
                        // second and the scanner's face state is reset. Code 10020 shows
                        // "errorBase64" for 1.5 seconds and then leaves for LockerRoomActivity.
                        if (jsonObject.getInt("errorCode") != 10020) {
                            faceDataLayout.setVisibility(View.VISIBLE);
                            // The retry wording depends on the FACE_LIVELINESS_LOCATION flag:
                            // "Please try again" when it is set, "Trying again" otherwise.
                            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",
                                    ConstantValues.FACE_LIVELINESS_LOCATION)) {
                                faceRelatedText.setText("Please try again");
                            } else {
                                faceRelatedText.setText("Trying again");
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    faceDataLayout.setVisibility(View.GONE);
                                    faceRelatedText.setText("");
                                    QrScannerFragment.setFaceValue();
                                }
                            }, 1000);
                        } else {
                            noOfPackages.setVisibility(View.GONE);
                            verifyYourselfText.setVisibility(View.GONE);
                            faceDataLayout.setVisibility(View.GONE);

                            responseBase64 = jsonObject.getString("errorBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(responseBase64));

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                    finishAffinity();
                                    startActivity(new Intent(CRCheckInDualModeActivity.this, LockerRoomActivity.class));
                                }
                            }, 1500);
                        }
                    } catch (Exception e) {
                        // A missing or non-int "errorCode" throws and ends up here, where it gets
                        // the same 1-second retry handling as an ordinary error code.
                        faceDataLayout.setVisibility(View.VISIBLE);
                        if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",
                                ConstantValues.FACE_LIVELINESS_LOCATION)) {
                            faceRelatedText.setText("Please try again");
                        } else {
                            faceRelatedText.setText("Trying again");
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                faceDataLayout.setVisibility(View.GONE);
                                faceRelatedText.setText("");
                                QrScannerFragment.setFaceValue();
                            }
                        }, 1000);
                    }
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
     * The fragment's count is reset first, so it is reset even when parsing fails. Status 1 shows
     * "responseBase64" for 5 seconds and status 0 shows "errorBase64" for 5 seconds, and both then
     * leave for LockerRoomActivity. An empty image string, or any other status, leaves the user on
     * this screen.
     */
    private void handleScannedBarcodeResponse(String response) {
        setArgumentForFragment();
        try {
            JSONObject jsonObject = new JSONObject(response);

            String str_status = jsonObject.getString("status");

            switch (str_status) {
                case "1":
                    try {

                        String base64 = jsonObject.getString("responseBase64");
                        if (base64 != null && !base64.equals("")) {
                            noOfPackages.setVisibility(View.GONE);
                            verifyYourselfText.setVisibility(View.GONE);
                            Bitmap bitmap = MyUtility.stringToBitmap(base64);
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(bitmap);
                            // handler is cleared in onPause, so pausing within the 5 seconds
                            // cancels this redirect.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageDrawable(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    finishAffinity();
                                    startActivity(new Intent(CRCheckInDualModeActivity.this, LockerRoomActivity.class));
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

                        // Status 0 needs an "error" key. If it is missing, getString throws and
                        // the catch below only resets the fragment.
                        String message = jsonObject.getString("error");
                        if (message != null) {
                            ProgressDialogUtility.dismissCancel();
                            String base64 = jsonObject.getString("errorBase64");
                            if (base64 != null && !base64.equals("")) {
                                verifyYourselfText.setVisibility(View.GONE);
                                noOfPackages.setVisibility(View.GONE);
                                Bitmap bitmap = MyUtility.stringToBitmap(base64);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(bitmap);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setArgumentForFragment();
                                        scannedQrUserImage.setImageDrawable(null);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                        finishAffinity();
                                        startActivity(new Intent(CRCheckInDualModeActivity.this, LockerRoomActivity.class));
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
     * Passes a count of 0 to the fragment through its putArguments method. qrScannerFragment is
     * created in onResume, so this must not be called before the first resume.
     */
    private void setArgumentForFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("Count", 0);
        qrScannerFragment.putArguments(bundle);
    }

    @Override
    protected void onPause() {

        // The flag is set first so the socket thread and any pending UI callbacks stop before the
        // socket is torn down.
        super.onPause();
        isActivityPaused = true;
        if (socketThread != null) {
            socketThread.interrupt();
            socketThread = null;
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        try {
            // Stops the QR refresh loop and any pending 5-second scan redirect. autoCloseHandler
            // is not cleared here.
            qrHandler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The fragment is removed so that the next onResume, which adds a new one, does not
            // stack two scanners in the same container.
            getSupportFragmentManager().beginTransaction().remove(qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Volatile because the socket thread reads it between its blocking steps.
     */
    private volatile boolean isActivityPaused;
    /**
     * When connectivity is lost while connected, the socket and its thread are torn down and the
     * status shows "Connecting to server..". When connectivity returns after such a loss, a
     * reconnect is attempted 3 seconds later if the screen is still not connected. A loss during
     * an unfinished connect leaves the flags alone, so the existing connect loop keeps retrying.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityStatusUtility.isConnected(CRCheckInDualModeActivity.this)) {
                if (isSocketConnected) {
                    isSocketConnected = false;
                    isInternetConnected = false;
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
                            socketConnection.setText("Connecting to server..");
                            verified.setImageDrawable(getResources().getDrawable
                                    (R.drawable.alert));
                        }
                    });
                }
            } else if (!isInternetConnected) {
                isInternetConnected = true;
                // Dynamically registered receivers run onReceive on the main thread, so this
                // Handler posts to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isSocketConnected) {
                            // The connection loop sleeps, so keep it off the main thread.
                            createSocket();
                        }
                    }
                }, 3000);
            }
        }
    };

    private void validationForLogin() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                String timeStamp = PreferenceUtility.getValues(CRCheckInDualModeActivity.this, "TruMe_Access_Point",
                        "TimeStamp");
                if (timeStamp.equals("")) {
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);

                String newTimeStamp = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                Date firstTime = null, secondTime = null;

                try {
                    firstTime = simpleDateFormat.parse(timeStamp);
                    secondTime = simpleDateFormat.parse(newTimeStamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long difference = (secondTime.getTime() - firstTime.getTime()) / 1000;
                long hours = (difference % 86400) / 3600;
                long minutes = (difference % 3600) / 60;
                long minutesTotal = minutes + (hours * 60);
                if (minutesTotal > 24 || minutesTotal < -24) {
                    if(MyUtility.checkConnection(CRCheckInDualModeActivity.this)){
                        makeServerCallForLogin();
                    } else {
                        MyUtility.alertDialogForAgcId(CRCheckInDualModeActivity.this,"Internet Error",
                                "No internet connection");
                    }

                }
                handler.postDelayed(runnable, 300000);

            }
        }, 1);
    }

    @Override
    protected void onDestroy() {
        // Only the idle prompt handler is cleared here; onPause already cleared the other
        // handlers.
        super.onDestroy();
        /**
         * Remove handler from memory
         */
        try {
            autoCloseHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Idle timeline: the first prompt appears at 30 s. About 10 s later, unless "Yes" was tapped,
     * the prompt is dismissed and the app returns to LockerRoomActivity. The next prompt is
     * scheduled 30 s after the current one, so a user who keeps tapping "Yes" is asked again about
     * every 30 s.
     */
    private void closeActivityIn60Sec() {
        autoCloseHandler.postDelayed(autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Dismisses any earlier prompt so that only one dialog is on screen.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder
                        (CRCheckInDualModeActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No" returns straight away. CLEAR_TOP pops the activities above
                                // an existing LockerRoomActivity instead of adding another one on
                                // top.
                                startActivity(new Intent(CRCheckInDualModeActivity.this, LockerRoomActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                finish();
                            }
                        })
                        .show();

                autoCloseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // The user chose "Yes" within 10 seconds, so the screen stays open.
                        if (!cancelDialog) {
                            return;
                        }
                        startActivity(new Intent(CRCheckInDualModeActivity.this, LockerRoomActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        MyUtility.hideKeyboard(CRCheckInDualModeActivity.this);
                        finish();
                    }
                }, 10000);
                autoCloseHandler.postDelayed(autoCloseRunnable, 30000);
            }
        }, 30000);
    }

    /**
     * Encodes the QR string on a background thread and shows it on the UI thread. As an inner
     * class it holds a reference to the activity, which the SuppressLint annotation acknowledges.
     */
    @SuppressLint("StaticFieldLeak")
    public class GenerateQrCodeTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            Bitmap bitmap = null;
            BarcodeEncoder encoder = new BarcodeEncoder();

            try {
                // Encodes a 1000 by 1000 pixel QR code. Any exception is logged and null is
                // returned.
                bitmap = encoder.encodeBitmap(generateQrCodeString(), BarcodeFormat.QR_CODE, 1000, 1000);
            } catch (WriterException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Runs on the UI thread. A null result from a failed encode clears the image.
            showBarcode.setImageBitmap(bitmap);

        }
    }


}
