/*
 * Runs the check-out screen of a locker kiosk. It shows a rotating QR code, hosts a QR scanner
 * fragment and keeps a socket.io link to the location server, so that scans made elsewhere can
 * push result images to this screen. onCreate sets up the views, the access point label, the logo
 * and the recurring continue prompt. onResume adds a fresh scanner fragment, starts the QR refresh
 * loop, registers a connectivity receiver and starts a background thread that connects and
 * registers the socket; onPause undoes all of these. mSocket, socketThread, isSocketConnected and
 * isActivityPaused are shared between the UI thread, the socket thread and the socket callbacks.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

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
 * Listens to three sources: the scanner fragment reports face guidance text through
 * onFragmentInteraction, Volley replies arrive tagged ACCESS_REQUEST_V2 or ScanQrResult, and
 * ServerCall replies arrive tagged FACE_RESPONSE. Any other tag falls through the switches and is
 * ignored.
 */
public class CRCheckOutDualModeActivity extends BaseActivity implements QrScannerFragment.OnFragmentInteractionListener, VolleyRequestUtility.VolleyRequestListener, ServerCall.ServerCallListener {


    private Toolbar toolbar;
    private ImageView locationLogo, showBarcode, profileImage, scannedQrUserImage, verified;
    private TextView accessPointNo;
    /**
     * Field initialisers run as the activity is created on the main thread, so these handlers post
     * to the UI thread. handler carries the repeating QR runs, the delayed navigation after a scan
     * result and the login check, while qrHandler starts the QR loop; onPause clears these two and
     * handler1.
     */
    private Handler handler = new Handler();
    private Handler handler1 = new Handler();
    /**
     * Drives the continue prompt and is cleared only in onDestroy, so the prompt keeps its
     * schedule while the screen is paused.
     */
    private Handler autoCloseHandler = new Handler();
    private Handler qrHandler = new Handler();
    /**
     * Gap between QR regenerations: a new code every 10 s, each carrying a fresh millisecond
     * timestamp.
     */
    private int delay = 10000; // 1 second=1000 milisecond, 10sec = 10000 milisecond
    /**
     * Kept in fields so that each runnable can post itself again; autoCloseRunnable reposts itself
     * every 30 s.
     */
    private Runnable runnable,autoCloseRunnable,qrRunnable; // Runnable for handler
    private QrScannerFragment qrScannerFragment;
    private TextView socketConnection;
    /**
     * Set true only on the UI thread, once the socket thread sees a connection, and cleared by the
     * connectivity receiver and the disconnect listener. onResume and the receiver read it so that
     * they do not start a second socket thread.
     */
    private boolean isSocketConnected=false;  //check socket is connected or not
    /**
     * Starts true, so a broadcast that reports a working network does not trigger a reconnect.
     * Only a loss seen while connected clears it, and that arms the delayed reconnect.
     */
    private boolean isInternetConnected = true;

    private Socket mSocket;
    /**
     * Socket transports in order of preference: websocket first, with polling as the fallback.
     */
    private String[] transport = {"websocket", "polling"};
    private String URL = "http://192.168.1.202:3001";
    /**
     * Both are overwritten from preferences on every getSocket call, then rewritten to the host
     * and socket path that are actually used.
     */
    private String urlPROD,subDirectory;
    private LinearLayout faceDataLayout;
    private TextView faceRelatedText;
    /**
     * cancelDialog stays true until the user taps Yes, and the 10 s timeout closes the screen only
     * while it is true. isActivityPaused is set in onPause and read by the socket thread to
     * abandon connecting. isGlobal chooses whether the logo comes from the local database or from
     * the location URL.
     */
    private boolean cancelDialog=true,isActivityPaused,isGlobal;
    private AlertDialog alertDialog;
    /**
     * qrString holds the last plain QR payload before encryption. latitude and longitude are
     * always written as "0" in generateQrCodeString.
     */
    private String qrString,latitude,longitude;

    private TextView verifyYourselfText;

    /**
     * removeTitleBar must run before setContentView, because window features can only be requested
     * before content is added. The continue prompt is scheduled here once per creation, while the
     * scanner, the QR loop and the socket are started in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removeTitleBar();
        setContentView(R.layout.activity_check_out_dual_mode);
        initView();
        setAccessPointNo();
        setLocationLogo();
        closeActivityIn60Sec();
    }

    //init view components
    private void initView() {
        locationLogo = findViewById(R.id.iv_loc_logo_dm_out);
        scannedQrUserImage = findViewById(R.id.iv_show_image11_out);
        toolbar = findViewById(R.id.toolbar_home_out);
        verified = findViewById(R.id.iv_verified11_out);
        showBarcode = findViewById(R.id.iv_show_barcode1_out);
        profileImage = findViewById(R.id.iv_profile_image1_out);
        socketConnection = findViewById(R.id.tv_socket_connected_dm_out);
        accessPointNo=findViewById(R.id.tv_scan_qr_out);
        verifyYourselfText=findViewById(R.id.tv_verify_yourself);
        faceDataLayout = findViewById(R.id.ll_face_data);
        faceRelatedText = findViewById(R.id.tv_face_data);
        // The empty title is set before the toolbar becomes the action bar, so no title text is
        // shown in it.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first, so the socket work started below is not dropped by the pause checks in
        // initSocketConnection.
        isActivityPaused = false;

        //Setting the value of camera from shared preference
        String stringValue = PreferenceUtility.getValues(CRCheckOutDualModeActivity.this, "My_Shared_Preference", ConstantValues.AGC_MODE_LOCKER_CHECK_OUT);
        boolean isFrontCamera = false;
        if (!stringValue.equals("")) {
            if (stringValue.equals("1")) {
                isFrontCamera = true;
            } else if (stringValue.equals("0")) {
                isFrontCamera = false;
            }
        }

        //QrScannerFragment bundle is constructed
        // isFrontCamera is true then front camera otherwise rear camera should work
        qrScannerFragment = new QrScannerFragment(false, true, false, isFrontCamera, false, true);

        //Fragment is inflated over the page
        try {
            // The commit can throw if the activity state is already saved; the error is only
            // logged.
            getSupportFragmentManager().beginTransaction().add(R.id.scanner_fragment_out, qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Dynamic qr code generation handler. qr code string should be unique at one time
        startHandler();

        // Connectivity changes are watched so the socket can be dropped and reconnected
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Skips starting a socket thread while an earlier connection is still flagged as live.
        if (!isSocketConnected)
            createSocket();

    }

    //Location logo set according to location logo preference
    private void setLocationLogo() {
        // Global locations use a base64 logo stored in the local database. Other locations load
        // locationURL plus /img/company-logo.png through Glide, caching it on disk and showing the
        // app logo while it loads or when loading fails.
        isGlobal = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            MyDbHelper dbHelper = MyDbHelper.getInstance(this);
            Cursor logo = dbHelper.getCompanyLogo();
            String iconEncodedImage = null;
            // Each row overwrites the value read before it, so the first column of the last row
            // wins; with no rows the default image stays.
            while (logo.moveToNext()) {
                iconEncodedImage = logo.getString(0);
            }
            logo.close();
            if (iconEncodedImage != null && !iconEncodedImage.equals("")) {
                Bitmap bitmap = MyUtility.stringToBitmap(iconEncodedImage);
                locationLogo.setImageBitmap(bitmap);
            }
        } else {
            String url = PreferenceUtility.getValues(CRCheckOutDualModeActivity.this, "TruMe_Access_Point", "locationURL") + "/img/company-logo.png";
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(this).
                    load(url).apply(options).into(locationLogo);
        }
    }

    //    broadcast receiver is implemented when internet is failing or when internet is connected
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each connectivity change. On a loss, teardown happens
            // only if the socket was flagged connected. On recovery, a reconnect is scheduled only
            // if that teardown happened, which isInternetConnected records.
            if (!ConnectivityStatusUtility.isConnected(CRCheckOutDualModeActivity.this)) {
                if (isSocketConnected) {
                    isSocketConnected = false;
                    isInternetConnected = false;
                    if (mSocket != null) {
                        // Setting mSocket to null also ends the retry loop in
                        // initSocketConnection, which tests mSocket on each pass.
                        mSocket.disconnect();
                        mSocket = null;
                    }
                    if (socketThread != null) {
                        // The interrupt cuts a pending 3 s sleep in that loop short; the loop
                        // catches the InterruptedException.
                        socketThread.interrupt();
                        socketThread = null;
                    }


                    CRCheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            socketConnection.setText("Connecting to server..");
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                        }
                    });
                }
            } else {
                if (!isInternetConnected) {
                    isInternetConnected = true;
                    // The reconnect waits 3 s, and the check inside skips it if the socket has
                    // been marked connected in the meantime.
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



    //Checking intent string value from socket. When scan QR code on locker then string value received from socket
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        // Called on the socket library's thread for each openAccessPoint event, with args[0]
        // expected to be a JSON string. The inner runOnUiThread runs at once, because by then it
        // is already on the UI thread.
        @Override
        public void call(Object... args) {
            CRCheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String data = (String) args[0];
                    String TAG = "SocketImage";
                    Log.d(TAG, data);
                    CRCheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Messages that arrive while the screen is closing are dropped.
                            if (!CRCheckOutDualModeActivity.this.isFinishing()) { // if activity is not finished then socket response data should handle
                                handleSocketResponse(data);
                            }

                        }
                    });
                }
            });
        }
    };

    // Receiving Socket response and set profile image
    private void handleSocketResponse(String data) {
        // Three shapes are handled. If status is missing or not an integer, getInt throws and the
        // catch shows responseBase64 instead; status then stays -1 and neither branch below runs.
        // status 1 shows responseBase64, status 0 shows errorBase64, and any other value shows
        // nothing. Each image stays visible for 3 s and is then hidden and cleared; for example,
        // {"status":0,"errorBase64":"..."} shows the error image, which disappears 3 s later.
        try {
            final JSONObject obj = new JSONObject(data);
            int status=-1;
            String encodedImage;
            try {
                status = obj.getInt("status");
            } catch (Exception e) {
                // If responseBase64 is missing here, the JSONException escapes this catch to the
                // outer one, so nothing is shown.
                encodedImage = obj.getString("responseBase64");
                if (encodedImage!=null&&!encodedImage.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(encodedImage);

                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    try {
                        // A Handler on the main looper, so the reset runs on the UI thread.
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
            if (status==1){
                encodedImage=obj.getString("responseBase64");

                if (encodedImage!=null&&!encodedImage.equals("")){
                    Bitmap bitmap= MyUtility.stringToBitmap(encodedImage);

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
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }else if (status==0){
                encodedImage=obj.getString("errorBase64");
                if (encodedImage!=null&&!encodedImage.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(encodedImage);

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
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //socket is created here
    private Socket getSocket() {
        // Builds the socket without connecting it, and returns null when no server address is
        // stored. Any exception, for example from an address that has no '/', is logged, and
        // whatever mSocket already holds is returned.
        try {

            String accessToken=PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_OUT");
            subDirectory=PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "SUB_DIRECTORY");

            urlPROD=PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "LOCATION_IP_CHECK_OUT");

            if (urlPROD.equals("")) {
                return null;
            }
            /*
             * For the platform host the last path segment is the service name and the socket path
             * becomes /<service>/socket.io; otherwise the path is /socket_<subDirectory>.
             */
            boolean isUrlAvailable = urlPROD.contains("https://socket-host.example");
            if (isUrlAvailable) {
                // Reversing the URL and splitting once on '/' splits the original at its last '/'.
                // Element 0, reversed back, is the last path segment; element 1, reversed back, is
                // everything before it. For example, a URL ending in "/svc" connects to the part
                // before it with the socket path "/svc/socket.io".
                String _subDir = new StringBuilder(urlPROD).reverse().toString();
                String[] strings = _subDir.split("/", 2);
                List<String> stringList = new ArrayList<>(Arrays.asList(strings));

                String _ip = new StringBuilder(stringList.get(1)).reverse().toString();
                _subDir = new StringBuilder(stringList.get(0)).reverse().toString();
                subDirectory = "/" + _subDir + "/socket.io";
                urlPROD = _ip;
                IO.Options options = new IO.Options();
                options.path = subDirectory;
                options.transports = transport;
                // The access token travels as a query parameter on the connection request.
                options.query = "token=" + accessToken + "&foo=bar";
                mSocket = IO.socket(urlPROD, options);

            } else {
                String _subDir = new StringBuilder(urlPROD).reverse().toString();
                String[] strings = _subDir.split("/", 2);
                List<String> stringList = new ArrayList<>(Arrays.asList(strings));
                String _ip = new StringBuilder(stringList.get(1)).reverse().toString();
                _subDir = new StringBuilder(stringList.get(0)).reverse().toString();
                if (_subDir.equalsIgnoreCase(subDirectory)) {
                    urlPROD = _ip;
                }
                IO.Options options = new IO.Options();
                String socketPath = "/socket_" + subDirectory;
                options.transports = transport;
                // With an empty SUB_DIRECTORY no path is set, and the library's default socket
                // path is used.
                if (!subDirectory.equals("")) {
                    options.path = socketPath;
                }
                options.query = "token=" + accessToken + "&foo=bar";
                mSocket = IO.socket(urlPROD, options);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }


    /* Connects the socket and retries every 3 seconds until it is connected or dropped,
     then registers this access point and listens for messages and disconnects. */
    private void initSocketConnection() {
        // Runs only on socketThread, since it sleeps and loops until connected. Each pass sleeps 3
        // s after connect(). The loop ends when the socket connects or when another thread sets
        // mSocket to null (onPause, the receiver or the disconnect listener). Once connected, it
        // updates the status display, registers this kiosk and listens for openAccessPoint and
        // disconnect events.
        if (isActivityPaused) {
            return;
        }
        mSocket = getSocket();
        // A pause that arrived while the socket was being built drops the new socket again.
        if (isActivityPaused && mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        if (mSocket!=null) {
            mSocket.connect();
            String registerEvent = "register-access-point-client";
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // For example, a server that becomes reachable after 7 s is seen on the third check,
            // about 9 s after the first connect().
            while (mSocket != null) {
                if (!mSocket.connected()) {
                    mSocket.connect();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            if (mSocket != null) {
                if (mSocket.connected()) {
                    CRCheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A pause that arrives while connecting leaves the status text
                            // unchanged and the flag false.
                            if (isActivityPaused) {
                                return;
                            }
                            isSocketConnected = true;
                            socketConnection.setText("Connected to server");
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                        }
                    });
                    // The registration model is filled from the check-out preferences, turned into
                    // JSON by Gson and passed through AESUtility.encrypt before it is emitted.
                    String deviceId = MyUtility.getDevId(this);
                    // Creating and setting the values of the model
                    SocketConnectionModel socketConnectionModel = new SocketConnectionModel();
                    socketConnectionModel.setDevType("kiosk");
                    socketConnectionModel.setDevId(deviceId);
                    socketConnectionModel.setAgcId(PreferenceUtility.getValues(this, "My_Shared_Preference", "AGC_ID_CHECK_OUT"));
                    socketConnectionModel.setAccessPoint(PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_CHECK_OUT"));
                    socketConnectionModel.setAccessToken(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN_CHECK_OUT"));

                    String url = new Gson().toJson(socketConnectionModel);

                    //Encrypting the value using AESUtility for socket
                    url = AESUtility.encrypt(this, url, false);

                    try {
                        // The register event is emitted before the listeners are attached.
                        mSocket.emit(registerEvent, url);
                        mSocket.on("openAccessPoint", onNewMessage);
                        // On a drop the flag is checked twice: first here on the socket thread, so
                        // nothing is posted when it is already cleared, and again on the UI
                        // thread, where it is cleared. One drop therefore leads to one teardown
                        // and one new socket thread through createSocket.
                        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                if (!isSocketConnected)
                                    return;
                                CRCheckOutDualModeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isSocketConnected) {
                                            isSocketConnected = false;
                                            socketConnection.setText("Connecting to server..");
                                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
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

        }
        /**
         * Thread running initSocketConnection. It is interrupted and cleared on pause, on
         * connectivity loss and on a server disconnect.
         */
        private Thread socketThread;

//Socket connection thread
    private void createSocket() {
                  // Each call starts a new thread, and any exception from initSocketConnection is
                  // logged there, so the thread ends quietly. Callers check isSocketConnected
                  // first, except the disconnect listener, which clears the flag before calling.
                  socketThread = new Thread(){
                      @Override
                      public void run() {
                        try {
                            initSocketConnection();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                      }
                  };
                  socketThread.start();
    }


    private void setAccessPointNo(){
        // Shows the configured access point name, or "serial/accessPoint" when the name is null or
        // empty; with serial S1 and access point 7 the label reads "S1/7".
        String accessPointName=PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT_NAME_CHECK_OUT");
        if (accessPointName==null||accessPointName.equals("")){
            String serialNo= PreferenceUtility.getValues(this,"My_Shared_Preference","SERIAL_NO_CHECK_OUT");
            String accessPoint=PreferenceUtility.getValues(this,"My_Shared_Preference","ACCESS_POINT_CHECK_OUT");
            accessPointNo.setText(String.format("%s/%s",serialNo,accessPoint));
        }else {
            accessPointNo.setText(accessPointName);
        }
    }
    //Title bar removed and screen set to full screen
    private void removeTitleBar() {
        // Must come before setContentView, and onCreate calls it first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep the screen on always
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //    Fragment Interation listener, fragment message is send and checked here.
    @Override
    public void onFragmentInteraction(String data,boolean isorientation) {
        // Any non-empty text, including distance hints that start with "Too Far" or "Too Close",
        // is shown unchanged in the face panel; an empty string hides and clears the panel.
        if (!data.equals("")) {
            faceDataLayout.setVisibility(View.VISIBLE);
            if (data.startsWith("Too Far") || data.startsWith("Too Close")) {
                faceRelatedText.setText(data);
            } else {
                faceRelatedText.setText(data);
            }
        } else {
            faceRelatedText.setText("");
            faceDataLayout.setVisibility(View.GONE);
        }
    }

    //Back button is disabled
    @Override
    public void onBackPressed() {

    }

    /**
     * Finishes the screen directly, while the hardware back key does nothing because onBackPressed
     * is empty.
     */
    public void onClickBackButton(View view) {
        finish();
    }


    private void startHandler() {
        // The first run is posted on qrHandler after 1 ms, and each run reposts itself on handler
        // every delay ms, so new codes appear at about 0, 10 and 20 s. onPause clears both
        // handlers, which ends the loop. Each run starts a GenerateQrCodeTask on the thread pool,
        // so encoding stays off the UI thread.
        qrHandler.postDelayed(qrRunnable = new Runnable() {
            @Override
            public void run() {
                new GenerateQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handler.postDelayed(qrRunnable, delay);
            }
        }, 1);
    }

    //Async task generating the QR code bitmap in background
    public class GenerateQrCodeTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute()  {
            super.onPreExecute();

        }



        /**
         * Encodes the encrypted payload as a 1000 by 1000 pixel QR bitmap on a pool thread; any
         * failure returns null.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            try {
                return barcodeEncoder.encodeBitmap(generateQrCodeString(), BarcodeFormat.QR_CODE, 1000, 1000);
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the UI thread. A null bitmap clears the image view rather than keeping the
            // previous code.
            showBarcode.setImageBitmap(bitmap);
        }
    }

    // qr generation string
    private String generateQrCodeString() {
        // The payload is serial|accessPoint|lat,long|millis|1, for example S1|7|0,0|<millis>|1,
        // passed through AESUtility.encrypt. The current time makes each code differ from the one
        // before it. This runs on the AsyncTask pool thread, where it also writes qrString,
        // latitude and longitude.
        String accessPoint = PreferenceUtility.getValues(CRCheckOutDualModeActivity.this, "My_Shared_Preference", "ACCESS_POINT_CHECK_OUT");
        String devId = PreferenceUtility.getValues(CRCheckOutDualModeActivity.this, "My_Shared_Preference", "SERIAL_NO_CHECK_OUT");

        String dateTime = String.valueOf(System.currentTimeMillis());
        latitude="0";
        longitude="0";
        qrString = devId + "|" + accessPoint + "|" + latitude + "," + longitude + "|" + dateTime + "|" + "1";
        return AESUtility.encrypt(CRCheckOutDualModeActivity.this, qrString, true, false);
    }

    //Request Login from server for getting the id value
    private void makeServerCallForLogin() {
        // Posts the stored login name and password, with src "kiosk", to locationURL plus
        // /api/MobicoOrgUsers/login. The reply returns through volleyRequestResponse under
        // ACCESS_REQUEST_V2 and is stored by handleLoginResponse. validationForLogin calls this
        // method.
        String username = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername");
        String password = PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginPassword");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlVerify = PreferenceUtility.getValues(this, "TruMe_Access_Point", "locationURL") + "/api/MobicoOrgUsers/login";
        new VolleyRequestUtility().volleyRequest(this, Request.Method.POST, urlVerify, jsonObject, "ACCESS_REQUEST_V2");
    }

    //Server call response listener
    @Override
    public void serverCallResponse(String response, String tag) {
        // Only FACE_RESPONSE replies are handled.
        switch (tag) {
            case "FACE_RESPONSE":
                handleFaceResponse(response);
                break;
        }
    }

    //server call error listener
    @Override
    public void serverCallError(VolleyError error, String tag) {
        switch (tag) {
            case "FACE_RESPONSE":
                // Posted to the main looper so the fragment and dialog calls run on the UI thread.
                // Unless the screen is finishing, it hides the fragment's progress bar, calls
                // setFaceValue and shows a server error alert.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) { // check if activity not finishing then hide the progress bar
                            QrScannerFragment.hideProgressBar();
                            QrScannerFragment.setFaceValue();

                            MyUtility.alertDialogForAgcId(CRCheckOutDualModeActivity.this, "Error", "Server is not responding.");
                        }
                    }
                });
                break;
        }
    }

    //handle face response if face is success or failure
    private void handleFaceResponse(String response) {
        // status "1" shows responseBase64 for 5 s, then closes this task's activities and opens
        // LockerRoomActivity; status "0" with errorCode 10020 does the same with errorBase64. Any
        // other errorCode shows a retry message and resets after 1.5 s. A reply whose errorCode or
        // image cannot be read shows the same message and resets after 1 s. Other status values
        // only hide the progress bar.
        try {
            QrScannerFragment.hideProgressBar();
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            switch (status) {
                case "0":
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        if (errorCode == 10020) {
                            verifyYourselfText.setVisibility(View.GONE);
                            faceDataLayout.setVisibility(View.GONE);
                            String encodedImage = jsonObject.getString("errorBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(encodedImage));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                    // Activities below this one in the task that share its
                                    // affinity are finished too, before LockerRoomActivity is
                                    // started.
                                    finishAffinity();
                                    startActivity(new Intent(CRCheckOutDualModeActivity.this, LockerRoomActivity.class));
                                }
                            }, 5000);
                        } else {
                            faceDataLayout.setVisibility(View.VISIBLE);
                            // The liveliness preference changes only the wording: "Please try
                            // again" when it is on, "Trying again" when it is off.
                            boolean isLivelinessDetection = PreferenceUtility.getBooleanValues(CRCheckOutDualModeActivity.this, "TruMe_Access_Point", ConstantValues.FACE_LIVELINESS_LOCATION);
                            if (isLivelinessDetection) {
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
                            }, 1500);
                        }
                    } catch (Exception e) {
                        faceDataLayout.setVisibility(View.VISIBLE);
                        boolean isLivelinessDetection = PreferenceUtility.getBooleanValues(CRCheckOutDualModeActivity.this, "TruMe_Access_Point", ConstantValues.FACE_LIVELINESS_LOCATION);
                        if (isLivelinessDetection) {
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
                case "1":
                    verifyYourselfText.setVisibility(View.GONE);
                    faceDataLayout.setVisibility(View.GONE);
                    String encodedImage = jsonObject.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(encodedImage));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                            finishAffinity();
                            startActivity(new Intent(CRCheckOutDualModeActivity.this, LockerRoomActivity.class));
                        }
                    }, 5000);
                    break;
            }
        } catch (JSONException e) {
            // A reply that is not JSON, or that lacks status, clears any shown image and calls
            // setFaceValue.
            scannedQrUserImage.setImageBitmap(null);
            scannedQrUserImage.setVisibility(View.GONE);
            QrScannerFragment.setFaceValue();
            e.printStackTrace();
        }
    }

    //Volley request response from server
    @Override
    public void volleyRequestResponse(JSONObject jsonObject, String tag) {
        // Replies that arrive while the screen is finishing are dropped.
        switch (tag) {
            case "ACCESS_REQUEST_V2":
                if (!isFinishing()) {
                    handleLoginResponse(jsonObject.toString());
                }
                break;

            case "ScanQrResult":
                if (!isFinishing()) {
                    ProgressDialogUtility.dismissCancel();
                    handleScannedBarcodeResponse(jsonObject.toString());
                }
                break;
        }
    }

    //Error occured from volley
    @Override
    public void volleyRequestError(VolleyError error, String tag) {
        // Only scan failures are handled: the fragment count is reset and the progress dialog
        // dismissed. Login failures leave the stored token and timestamp as they are.
        switch (tag) {
            case "ScanQrResult":
                if (!isFinishing()) {
                    setArgumentForFragment();
                    ProgressDialogUtility.dismissCancel();
                }
                break;
        }
    }

    //handle login response from server and save the time stamp and access token
    private void handleLoginResponse(String response) {
        try {
            // The time is saved before parsing, so even a reply without an id restarts the 24
            // minute window tested in validationForLogin, which parses the value with the pattern
            // hh:mm:ss aa.
            PreferenceUtility.setPrefValue(this, "TimeStamp", MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            String id = jsonObject.getString("id");
            // A missing id throws a JSONException, which is logged, and an empty id leaves the
            // previous value in place. This key is ACCESS_TOKEN, separate from the
            // ACCESS_TOKEN_CHECK_OUT key that getSocket sends.
            if (!id.equals("")) {
                PreferenceUtility.setPrefValue(this, "ACCESS_TOKEN", id, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //handle the barcode response from server
    private void handleScannedBarcodeResponse(final String response) {
        // The fragment count is reset first, and again on several paths. status "1" with an image,
        // or status "0" with an error field and an image, shows that image for 5 s and then opens
        // LockerRoomActivity; an empty image leaves the screen as it is. The delayed navigation is
        // posted on handler, so a pause before the 5 s have passed cancels it.
        setArgumentForFragment();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            switch (status) {
                case "1":
                    try {
                        String encodedImage = jsonObject.getString("responseBase64");
                        if (encodedImage != null && !encodedImage.equals("")) {
                            verifyYourselfText.setVisibility(View.GONE);
                            Bitmap bitmap = MyUtility.stringToBitmap(encodedImage);
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(bitmap);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageDrawable(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    finishAffinity();
                                    startActivity(new Intent(CRCheckOutDualModeActivity.this, LockerRoomActivity.class));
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
                        // getString throws when "error" is missing, which sends this case to the
                        // catch below without showing anything.
                        String error = jsonObject.getString("error");
                        if (error != null) {
                            ProgressDialogUtility.dismissCancel();
                            String encodedImage = jsonObject.getString("errorBase64");
                            verifyYourselfText.setVisibility(View.GONE);
                            if (encodedImage != null && !encodedImage.equals("")) {
                                Bitmap bitmap = MyUtility.stringToBitmap(encodedImage);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(bitmap);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setArgumentForFragment();
                                        scannedQrUserImage.setImageDrawable(null);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                        finishAffinity();
                                        startActivity(new Intent(CRCheckOutDualModeActivity.this, LockerRoomActivity.class));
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

    //setting time interval count value
    private void setArgumentForFragment() {
        // Hands the scanner fragment a bundle whose Count is 0 through its putArguments method;
        // qrScannerFragment is assigned in onResume.
        Bundle bundle = new Bundle();
        bundle.putInt("Count", 0);
        qrScannerFragment.putArguments(bundle);
    }

    //onpause method is called
    @Override
    protected void onPause() {        super.onPause();
        // The flag is set first, so a socket thread that is still building or waiting sees the
        // pause and drops its socket. Then the thread is interrupted and the receiver
        // unregistered; an exception from an unregistered receiver is only logged. Next the socket
        // is closed, the QR and delayed-result callbacks removed and the fragment detached, so
        // onResume can rebuild everything. autoCloseHandler is left running.
        isActivityPaused=true;
        if (socketThread!=null){
            socketThread.interrupt();
            socketThread=null;
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        try {
            qrHandler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Removing the fragment from inflating
        try {
            getSupportFragmentManager().beginTransaction().remove(qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Validation for login and refresh code
    private void validationForLogin() {
        // Runs at once and then every 5 minutes on handler, until onPause clears it; an empty
        // TimeStamp returns without reposting, which ends the loop. Only the time of day is
        // compared, so the difference is in minutes within one day and can be negative. More than
        // 24 minutes either way triggers a new login when online, and an alert otherwise.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                String timeStamp = (PreferenceUtility.getValues(CRCheckOutDualModeActivity.this, "TruMe_Access_Point", "TimeStamp"));
                if (timeStamp.equals("")){
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa",Locale.US);
                String currentTime=simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date startDate=null,endDate=null;
                try {
                    startDate=simpleDateFormat.parse(timeStamp);
                    endDate=simpleDateFormat.parse(currentTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // seconds
                long different = (endDate.getTime() - startDate.getTime()) / 1000;
                long elapsedHours = different % 86400 / 3600;
                long elapsedMinutes = different % 3600 / 60 + elapsedHours * 60;
                if ((elapsedMinutes>24)||(elapsedMinutes<-24)){
                    if (MyUtility.checkConnection(CRCheckOutDualModeActivity.this)) {
                        makeServerCallForLogin();
                    }
                    else {
                        MyUtility.alertDialogForAgcId(CRCheckOutDualModeActivity.this,"Internet Error","No internet connection");
                    }
                }
                handler.postDelayed(runnable, 5 * 60 * 1000); // repeat the validation every 5 minutes

            }

        }, 1); // start immediately

    }

    //onDestroy method is called
    @Override
    protected void onDestroy() {
        // Clears the continue-prompt callbacks, which onPause leaves running, so no dialog or
        // navigation fires after the screen is gone.
        super.onDestroy();
        try {
            autoCloseHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first prompt appears 30 s after onCreate. Yes sets cancelDialog to false, and No returns
     * to LockerRoomActivity at once. 10 s after the prompt the dialog is dismissed and, unless Yes
     * was tapped, the screen returns to LockerRoomActivity. The next prompt is posted 30 s after
     * this one whatever the answer, giving prompts at 30, 60 and 90 s.
     */
    private void closeActivityIn60Sec() {
        autoCloseHandler.postDelayed(autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset on each cycle, so a Yes counts only for the current prompt.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(CRCheckOutDualModeActivity.this)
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
                                Intent intent = new Intent(CRCheckOutDualModeActivity.this, LockerRoomActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LockerRoomActivity in
                                // this task by finishing the activities above it, instead of
                                // stacking another instance.
                                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                finish();
                            }
                        }).show();
                autoCloseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog)
                            return;
                        Intent intent = new Intent(CRCheckOutDualModeActivity.this, LockerRoomActivity.class);
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        MyUtility.hideKeyboard(CRCheckOutDualModeActivity.this);
                        finish();
                    }
                }, 10000);
                autoCloseHandler.postDelayed(autoCloseRunnable, 30000);
            }
        }, 30000);
    }
}
