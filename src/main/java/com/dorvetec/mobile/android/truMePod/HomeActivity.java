/*
 * Runs an access-point home screen that shows an encrypted QR code, regenerated every ten seconds.
 * In QR mode the code is shown alone; otherwise it sits next to a live Socket.IO connection whose
 * pushed images are displayed briefly. onResume starts the QR loop, starts a five-minute check
 * that logs in again when the stored login time has drifted, registers a connectivity receiver
 * and, outside QR mode, connects the socket on a background thread; onPause undoes all four.
 * Shared preferences carry state between the steps: a successful login writes the token, server
 * address, sub directory and login time that getSocket and the login check later read. Socket
 * callbacks switch to the UI thread before touching views or isSocketConnected.
 */
package com.dorvetec.mobile.android.truMePod;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Activity.ScanQrCodeActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.Utility.AESUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConnectivityStatusUtility;
import com.dorvetec.mobile.android.truMePod.Utility.JsonUtility;
import com.dorvetec.mobile.android.truMePod.Utility.LocationUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.fragment.QrScannerFragment;
import com.dorvetec.mobile.android.truMePod.model.SocketConnectionModel;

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
 * Acts as its own listener for location updates, Volley responses and the QR scanner fragment;
 * location callbacks only store coordinates, and Volley responses drive the re-login flow.
 */
public class HomeActivity extends AppCompatActivity implements LocationUtility.MyLocationListener, VolleyRequestUtility.VolleyRequestListener, QrScannerFragment.OnFragmentInteractionListener {
    /**
     * Runs the repeating login check and also receives the QR runnable's reposts from
     * startHandler; onPause clears it.
     */
    private Handler handler;
    /**
     * Only cleared in onPause; nothing in this class posts to it.
     */
    private Handler handler1;
    /**
     * Holds only the first QR generation; later runs are posted on handler.
     */
    private Handler qrHandler;
    private Runnable runnable;
    private Runnable qrRunnable;
    private ImageView showBarcode;
    private ImageView showBarcodeOnly;
    private LinearLayout barcodeLayout;
    private LinearLayout profileLayout;
    private ImageView verified;
    /**
     * Interval in milliseconds between QR regenerations (10 * 1000 = 10000).
     */
    private int delay = 10 * 1000; //10 seconds
    /**
     * Decided once in onCreate by checkQrMode; true selects the barcode-only layout and keeps
     * onResume and the login response from opening a socket.
     */
    private boolean qrMode = true;
    private TextView socketConnection;
    private ImageView profileImage;
    /**
     * Both location permissions, requested again when the user accepts the rationale dialog.
     */
    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Written by onReceiveLocation, but generateQrCodeString resets both to "0" before building
     * each payload.
     */
    private String longitude, latitude;
    /**
     * Written by background connect threads and set to null by onPause and by the connectivity
     * receiver; the connect loops test it on every pass, so clearing it ends them.
     */
    private Socket mSocket;
    /**
     * Changed only on the UI thread; stops onResume and the login response from starting a second
     * connection while one is up.
     */
    private boolean isSocketConnected = false;
    /**
     * Starts true, so a connected broadcast restarts the socket only after a disconnected
     * broadcast has been seen.
     */
    private boolean isInternetConnected = true;
    /**
     * Server address read from preferences; getSocket trims its last path segment before
     * connecting.
     */
    private String urlPROD;
    private String subDirectory;
    private LinearLayout buttonLayout;
    private TextView accessPointNo;
    /**
     * Kept in a field so the rationale dialog's own buttons can dismiss it.
     */
    private AlertDialog alertDialog;
    private String URL = "http://192.168.1.200:3001";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handlers made with no looper argument bind to the creating thread's looper, here the
        // main thread, so their runnables may touch views.
        handler = new Handler();
        handler1 = new Handler();
        qrHandler = new Handler();
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        removeTitleBar();

        // showLayout reads qrMode, so the mode must be settled before it runs.
        checkQrMode();

        setContentView(R.layout.activity_home);
        // Views must be looked up after setContentView and before showLayout and setAccessPointNo
        // use them.
        initView();


        showLayout();

        initListener();
        setAccessPointNo();


    }

    @Override
    protected void onResume() {
        super.onResume();
        startHandler(); // Generate QR code periodically

        validationForLogin(); // Re-login when the stored login time is stale

        // Paired with unregisterReceiver in onPause, so the receiver is only active while the
        // screen is in the foreground.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // When FullMode is stored as true, the buttons are hidden and OpenAccessPointActivity is
        // set true; when it is stored as false nothing changes; when the key is absent the buttons
        // are shown and the flag is set false.
        if (PreferenceUtility.containkey(HomeActivity.this, "FullMode", "TruMe_Access_Point")) {
            // return true if exists, else return false
            if (PreferenceUtility.getBooleanValues(HomeActivity.this, "TruMe_Access_Point", "FullMode")) {
                // true if login from full mode
                buttonLayout.setVisibility(View.GONE); // View full mode button as OFF
                PreferenceUtility.setBooleanValue(HomeActivity.this, "OpenAccessPointActivity", true, "TruMe_Access_Point");
            }
        } else {
            buttonLayout.setVisibility(View.VISIBLE); // View All full mode button
            PreferenceUtility.setBooleanValue(HomeActivity.this, "OpenAccessPointActivity", false, "TruMe_Access_Point");
        }
        // Only the socket layout needs a server connection, and an existing connection is not
        // opened twice.
        if (!qrMode) {
            if (!isSocketConnected) {
                startSocketConnection();
            }
        }

    }

    /**
     * Builds the label as serial number and access point joined by a slash, e.g. serial "S1" and
     * access point "7" give "S1/7".
     */
    private void setAccessPointNo() {
        String id = PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO") + "/" +
                PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT");
        accessPointNo.setText(id);
    }

    /**
     * Posts a check after 1 ms and then reposts it every 300000 ms (5 minutes) on handler until
     * onPause removes it.
     */
    private void validationForLogin() {


        handler.postDelayed(runnable = new Runnable() {
            public void run() {

                // An empty time means no login has been recorded; returning here also skips the
                // repost, so the loop stops until the next onResume.
                String storedTime = PreferenceUtility.getValues(HomeActivity.this, "TruMe_Access_Point", "TimeStamp");
                if (storedTime.equals("")) {
                    return;
                }
                // Both times keep only the 12-hour time of day, so the difference ignores the date
                // and falls within one day.
                SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String format1 = format.format(new Date(System.currentTimeMillis()));
                Date date1 = null;
                Date date2 = null;
                try {
                    date1 = format.parse(storedTime);
                    date2 = format.parse(format1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // The difference is negative when the current time of day is earlier than the
                // stored one, for example just after midnight.
                long secs = (date2.getTime() - date1.getTime()) / 1000;

                // Splits the seconds into hours and minutes and then folds them into total
                // minutes, e.g. stored 10:00:00 AM and now 10:30:00 AM give 1800 s, 0 h and 30
                // min, which passes the 24-minute limit and triggers a login; 10:20:00 AM gives 20
                // min and does nothing.
                long Hours = secs % 86400 / 3600;
                long Mins = secs % 3600 / 60;

                // total difference in minutes
                Mins = Mins + Hours * 60;
                // The limit applies in both directions, so a negative drift beyond 24 minutes also
                // triggers a login; without internet the dialog appears again on every five-minute
                // pass.
                if (Mins > 24 || Mins < -24) {
                    if (MyUtility.checkConnection(HomeActivity.this))
                        makeServerCallForLogin();
                    else
                        MyUtility.alertDialogForAgcId(HomeActivity.this, "Internet Error", "No internet connection");
                }
                // Reposting the same runnable keeps the check running; onPause removes it through
                // handler.
                handler.postDelayed(runnable, 1000 * 60 * 5);
            }
        }, 1);
    }

    /**
     * Shows the image carried by a socket message for 3000 ms. A message without a numeric status
     * shows responseBase64; status 1 shows responseBase64, status 0 shows errorBase64, and any
     * other status shows nothing.
     */
    private void handleSocketResponse(String data) {
        try {
            int status = -1;
            JSONObject object = new JSONObject(data);
            // parsing data for socket response
            try {

                // getInt throws when status is missing or not a number, which moves to the catch
                // branch; status then stays -1, so neither later branch runs.
                status = object.getInt("status");

            } catch (Exception e) {
                // if status not exists then it will check for image
                String base64 = object.getString("responseBase64");
                // getString above throws when responseBase64 is also missing; that JSONException
                // leaves this catch and ends in the outer catch.
                if (base64 != null && !base64.equals("")) {

                    Bitmap bitmap = MyUtility.stringToBitmap(base64); // base64 to bitmap
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap); // image view is set to bitmap
                    try {
                        // The clear is posted to the main looper so it runs on the UI thread after
                        // 3000 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            profileImage.setImageDrawable(null);
                            profileImage.setVisibility(View.GONE);
                        }, 3000);
                    } catch (Exception i) {
                        i.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            // A missing responseBase64 makes getString throw here, and the outer catch ends the
            // method without changing the view.
            if (status == 1) {

                // status == 1 then show the response image for 3000 millis

                String base64 = object.getString("responseBase64"); // if status == 1 then responseBase64 should be present
                // if image exists
                if (base64 != null && !base64.equals("")) {
                    Bitmap bitmap = MyUtility.stringToBitmap(base64); // base64 to bitmap

                    profileImage.setImageBitmap(bitmap); // image view is set to bitmap

                    profileImage.setVisibility(View.VISIBLE);
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            profileImage.setImageDrawable(null);
                            profileImage.setVisibility(View.GONE);
                        }, 3000);
                    } catch (Exception i) {
                        i.printStackTrace();
                    }

                }

            } else if (status == 0) {

                // status ==0 then show image to user for a while
                String base64 = object.getString("errorBase64");    // if status == 0 then errorBase64 should be present
                // if image exists
                if (base64 != null && !base64.equals("")) {
                    // Same display and 3000 ms clear as the success branch, but with the error
                    // image.
                    Bitmap bitmap = MyUtility.stringToBitmap(base64); // base64 to bitmap

                    profileImage.setImageBitmap(bitmap); // image view is set to bitmap
                    profileImage.setVisibility(View.VISIBLE);
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            profileImage.setImageDrawable(null);
                            profileImage.setVisibility(View.GONE);
                        }, 3000);
                    } catch (Exception i) {
                        i.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an unconnected Socket.IO client from the stored token, address and sub directory,
     * using websocket then polling transports and passing the token in the query string. It
     * returns null when no address is stored. On any exception it returns whatever mSocket already
     * held.
     */
    private Socket getSocket() {
        try {
            String token = PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN");
            subDirectory = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "SUB_DIRECTORY");
            urlPROD = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "LOCATION_IP");

            if (urlPROD.equals("")) {
                return null;
            }


            try {
                // Addresses under the fixed portal address take the first branch; every other
                // stored address takes the second.
                boolean contains = urlPROD.contains("https://portal.acme-access.example");
                if (contains) {

                    // split off the last path segment and use it as the socket sub directory
                    String[] split = new StringBuilder(urlPROD).reverse().toString().split("/", 2);
                    List<String> strings = new ArrayList<>(Arrays.asList(split));
                    urlPROD = new StringBuilder(strings.get(1)).reverse().toString();
                    subDirectory = "/" + new StringBuilder(strings.get(0)).reverse().toString() + "/socket.io";

                    IO.Options options = new IO.Options();

                    String socket = subDirectory;
                    options.transports = transport;

                    // Never empty in this branch, because the path was just built with a leading
                    // slash.
                    if (!subDirectory.equals("")) {
                        options.path = socket;
                    }

                    // The server receives the access token as a query parameter on the connection
                    // request.
                    options.query = "token=" + token + "&foo=bar";

                    mSocket = IO.socket(urlPROD, options);
                } else {

                    // strip the last path segment when it equals the stored sub directory
                    String[] split = new StringBuilder(urlPROD).reverse().toString().split("/", 2);
                    // With no "/" in the address, strings.get(1) throws, the catch below swallows
                    // it, and the method returns the previous mSocket.
                    List<String> strings = new ArrayList<>(Arrays.asList(split));
                    String baseUrl = new StringBuilder(strings.get(1)).reverse().toString();
                    // Drops the last segment only when it matches the stored sub directory,
                    // ignoring case, e.g. "x/gate" with sub directory "GATE" connects to "x" on
                    // path "/socket_GATE".
                    if (new StringBuilder(strings.get(0)).reverse().toString().equalsIgnoreCase(subDirectory))
                        urlPROD = baseUrl;

                    IO.Options options = new IO.Options();

                    String socket = "/socket_" + subDirectory;
                    options.transports = transport;

                    // With an empty sub directory no path is set, so the client keeps its default
                    // path.
                    if (!subDirectory.equals("")) {
                        options.path = socket;
                    }

                    options.query = "token=" + token + "&foo=bar";

                    mSocket = IO.socket(urlPROD, options);


                }
            } catch (Exception e) {

                e.printStackTrace();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the field rather than a local, so failed attempts hand back any earlier socket.
        return mSocket;
    }

    /**
     * Field initializers run during construction, before any method, so getSocket can use this
     * even though it is declared later.
     */
    private String[] transport = {"websocket", "polling"};
    /**
     * Receives openAccessPoint events on the socket's thread; the first argument is cast to
     * String, and handling is skipped once the activity is finishing.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String data = (String) args[0];
                    Log.d("SocketImage", data);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (!isFinishing())
                                handleSocketResponse(data);
                        }
                    });
                }
            });
        }
    };

    /** Runs initSocketConnection on its own thread, since it blocks until the socket connects. */
    private void startSocketConnection() {
        new Thread() {
            @Override
            public void run() {
                try {
                    initSocketConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Blocks its calling thread while it connects. It then marks the screen connected, registers
     * this access point with an encrypted JSON body, and subscribes to openAccessPoint and
     * disconnect events.
     */
    private void initSocketConnection() {
        mSocket = getSocket();
        if (mSocket != null) {

            mSocket.connect();

            // Calls connect again every second until the socket reports connected or mSocket is
            // cleared by onPause or the connectivity receiver.
            while (mSocket != null && !mSocket.connected()) {
                try {
                    mSocket.connect();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // False only when mSocket was cleared during the wait, in which case createSocket
            // finds it null and does nothing.
            if (mSocket != null && mSocket.connected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isSocketConnected = true;
                        socketConnection.setText("Connected to server");
                        verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                    }
                });

                final SocketConnectionModel socketConnectionModel = new SocketConnectionModel();
                // The registration body carries the AGC id, access point and token from
                // preferences, serialized by Gson and then encrypted.
                socketConnectionModel.setAgcId(PreferenceUtility.getValues(this, "My_Shared_Preference", "AGC_ID"));
                socketConnectionModel.setAccessPoint(PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT"));
                socketConnectionModel.setAccessToken(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN"));

                String data = AESUtility.encrypt(this, new Gson().toJson(socketConnectionModel), false);
                try {

                    // The registration event is emitted once per connection; a new socket built
                    // after a disconnect registers again in createSocket.
                    mSocket.emit("register-access-point-client", data);

                    //read from event
                    mSocket.on("openAccessPoint", onNewMessage);

                    //disconnect from event
                    mSocket.on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Resets the flag so onResume and the login response may start
                                    // a connection again.
                                    isSocketConnected = false;
                                    socketConnection.setText("Connecting to server..");
                                    verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                                }
                            });

                            // createSocket blocks in its connect loop, so it runs on a new thread
                            // rather than on the socket's event thread.
                            new Thread() {
                                public void run() {
                                    createSocket();
                                }
                            }.start();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                createSocket();
            }


        }
    }

    /**
     * Rebuilds the socket only while mSocket is non-null, so after onPause or a network loss has
     * cleared it, no reconnect happens here; the receiver and onResume start a fresh one instead.
     * Otherwise it repeats the connect, register and subscribe steps of initSocketConnection on
     * the new socket.
     */
    private void createSocket() {
        if (mSocket != null)
            mSocket = getSocket();

        if (mSocket != null) {
            mSocket.connect();
            // Retries every second; interruptions are ignored, and the loop ends only on connect
            // or when mSocket is cleared.
            while (mSocket != null && !mSocket.connected()) {
                try {

                    mSocket.connect();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
            }
            // Cleared while waiting, so nothing is registered and the screen is not marked
            // connected.
            if (mSocket == null)
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isSocketConnected = true;
                    socketConnection.setText("Connected to server");
                    verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                }
            });

            final SocketConnectionModel socketConnectionModel = new SocketConnectionModel();
            socketConnectionModel.setAgcId(PreferenceUtility.getValues(this, "My_Shared_Preference", "AGC_ID"));
            socketConnectionModel.setAccessPoint(PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT"));
            socketConnectionModel.setAccessToken(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ACCESS_TOKEN"));

            String data = AESUtility.encrypt(this, new Gson().toJson(socketConnectionModel), false);
            try {

                mSocket.emit("register-access-point-client", data);

                //read from event
                mSocket.on("openAccessPoint", onNewMessage);

                // Each rebuilt socket gets its own disconnect listener, so every later drop
                // schedules another rebuild in the same way.
                mSocket.on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isSocketConnected = false;
                                socketConnection.setText("Connecting to server..");
                                verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                            }
                        });

                        new Thread() {
                            public void run() {
                                createSocket();
                            }
                        }.start();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void initListener() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the presence of the key matters; its stored value is never read.
     */
    private void checkQrMode() {
        if (PreferenceUtility.containkey(HomeActivity.this, "IsBarcodeMode", "TruMe_Access_Point")) {
            qrMode = true;
        } else {
            qrMode = false;
        }
    }

    private void showLayout() {
        if (qrMode) {
            barcodeLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);
        } else {
            profileLayout.setVisibility(View.VISIBLE);
            barcodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the toolbar title before installing the toolbar as the action bar.
     */
    private void initView() {

        Toolbar toolbar = findViewById(R.id.toolbar_home);
        verified = findViewById(R.id.iv_verified1);

        showBarcodeOnly = findViewById(R.id.iv_show_barcode_only);
        barcodeLayout = findViewById(R.id.ll_barcode_only);

        profileLayout = findViewById(R.id.ll_barcode_with_socket);
        showBarcode = findViewById(R.id.iv_show_barcode);
        profileImage = findViewById(R.id.iv_profile_image);
        socketConnection = findViewById(R.id.tv_socket_connected);
        buttonLayout = findViewById(R.id.ll_button_layout_ap);
        accessPointNo = findViewById(R.id.tv_ah_show_access_point_no);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);

    }

    /**
     * Hides the title bar, makes the window fullscreen and keeps the screen on while this activity
     * is visible.
     */
    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onClickAccessPoint_HA(View view) {
        MyUtility.alertDialogForAgcId(this, "", "You are already on Access Point.");
    }

    public void onClickSelfRegistration_HA(View view) {
        // CLEAR_TOP followed by finish leaves this screen out of the back stack.
        startActivity(new Intent(this, LoginSelfRegistration.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public void onClickScanQr_HA(View view) {
        // The extra tells the scanner screen which flow to open.
        startActivity(new Intent(this, ScanQrCodeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("ActivityToOpen", "ScanQR"));
        finish();
    }


    /**
     * The first QR is generated after 1 ms, then every delay (10000 ms) by reposting on handler.
     * Each run starts a new GenerateQrCodeTask on the shared thread pool, and onPause stops the
     * loop by clearing both handlers.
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
     * Called from the QR task's background thread. Builds
     * "serial|accessPoint|latitude,longitude|millis|1" with both coordinates forced to "0", e.g.
     * "S1|7|0,0|T|1" for current millis T, and returns it encrypted.
     */
    private String generateQrCodeString() {
        String apAK = PreferenceUtility.getValues(HomeActivity.this, "My_Shared_Preference", "ACCESS_POINT");
        String sno = PreferenceUtility.getValues(HomeActivity.this, "My_Shared_Preference", "SERIAL_NO");
        String timeStamp = String.valueOf(System.currentTimeMillis());

        latitude = "0";
        longitude = "0";


        String data = sno + "|" + apAK + "|" + latitude + "," + longitude + "|" + timeStamp + "|1";
        return AESUtility.encrypt(this, data, true, false);

    }

    /**
     * Sends the stored user name and password with the access point and serial number; the reply
     * reaches volleyRequestResponse under the key "ACCESS_REQUEST_V2".
     */
    private void makeServerCallForLogin() {

        String userName = PreferenceUtility.getValues(HomeActivity.this, "TruMe_Access_Point", "LoginUsername");
        String password = PreferenceUtility.getValues(HomeActivity.this, "TruMe_Access_Point", "LoginPassword");
        JSONObject configureAgcJSON = JsonUtility.getConfigureAgcJSON(HomeActivity.this, PreferenceUtility.getValues(HomeActivity.this, "My_Shared_Preference", "ACCESS_POINT"), userName, password, PreferenceUtility.getValues(this, "My_Shared_Preference", "SERIAL_NO"));
        new VolleyRequestUtility().volleyRequest(HomeActivity.this, Request.Method.POST, "https://portal.acme-access.example/api/Trans/get", configureAgcJSON, "ACCESS_REQUEST_V2");
    }

    /**
     * The back key does nothing, so the screen is left only through its buttons or menu.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onFragmentInteraction(String strResult, boolean isDualMode) {

    }

    @Override
    public void volleyRequestResponse(JSONObject jo, String key) {
        // Only the re-login key is handled; any other key is ignored.
        switch (key) {
            case "ACCESS_REQUEST_V2":
                try {
                    // Reads msg.requestProcesses.response; any missing object or field throws, and
                    // no preference is written.
                    JSONObject jsonObjectRes = new JSONObject(jo.toString()).getJSONObject("msg");
                    try {
                        JSONObject jsonObject = jsonObjectRes.getJSONObject("requestProcesses").getJSONObject("response");
                        String agcId = jsonObject.getString("AgcId");
                        String locationIp = jsonObject.getString("LocationIp");
                        String accessToken = jsonObject.getString("AccessToken");
                        String subDirectory = jsonObject.getString("SubDirectory");

                        // At successful login time store time
                        PreferenceUtility.setPrefValue(this, "TimeStamp", new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis())), "TruMe_Access_Point");

                        // This is set for login successfully
                        PreferenceUtility.setPrefValue(this, "LOGIN_ACCESS_POINT", "YES", "My_Shared_Preference");
                        // storing the login response in shared preference


                        PreferenceUtility.setPrefValue(HomeActivity.this, "AGC_ID", agcId, "My_Shared_Preference");
                        // These are the values getSocket reads, so they must be stored before a
                        // connection is started below.
                        PreferenceUtility.setPrefValue(HomeActivity.this, "LOCATION_IP", locationIp, "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(HomeActivity.this, "ACCESS_TOKEN", accessToken, "TruMe_Access_Point");
                        PreferenceUtility.setPrefValue(HomeActivity.this, "SUB_DIRECTORY", subDirectory, "My_Shared_Preference");

                        // Connects only after the new token and address are saved, and not while a
                        // connection is already up.
                        if (!qrMode) {
                            if (!isSocketConnected) {
                                startSocketConnection();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String key) {

    }

    /**
     * Unregistering is wrapped because it throws if the receiver is not registered. Disconnecting
     * and clearing mSocket also ends any background connect loop and stops createSocket from
     * rebuilding. Clearing all three handlers stops the QR loop and the login check until onResume
     * starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
    }

    /**
     * Requests the given permissions with request code 0 only when fine location has not been
     * granted.
     */
    public void checkLocationPermissions(@NonNull Context context, String... perms) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, perms, 0);
        }
    }

    /**
     * Tracks network changes while registered. On loss it drops the socket and shows the
     * connecting state; on the first connected broadcast after a loss it starts a new socket
     * connection.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityStatusUtility.isConnected(HomeActivity.this)) {

                if (mSocket != null) {
                    mSocket.disconnect();

                    mSocket = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isSocketConnected = false;
                            socketConnection.setText("Connecting to server..");
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                        }
                    });
                }
                // Recorded even when no socket existed, so the next connected broadcast
                // reconnects.
                isInternetConnected = false;
            } else {
                if (!isInternetConnected) {
                    startSocketConnection();
                    isInternetConnected = true;
                }
            }
        }
    };

    /**
     * Acts only when the request code is not 0 or the first result is denied. If the system
     * advises showing a rationale, the dialog is shown; otherwise the activity finishes. Before
     * Android M no rationale is offered, so it finishes. An empty result array throws here, the
     * exception is caught, and nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if (requestCode != 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShouldRequestPermissionRationale = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shouldShouldRequestPermissionRationale = shouldShowRequestPermissionRationale(permissions[0]);
                }
                if (shouldShouldRequestPermissionRationale) {
                    showAlert();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable dialog from a custom layout; No finishes the activity, and Yes
     * requests the location permissions again and closes the dialog.
     */
    private void showAlert() {
        LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = lInflater.inflate(R.layout.hide_done_confirm_layout, null);
        TextView title = view.findViewById(R.id.hide_done_title);
        TextView message = view.findViewById(R.id.hide_done_message);

        TextView no = view.findViewById(R.id.hide_done_no);
        TextView yes = view.findViewById(R.id.hide_done_yes);

        title.setText("Location Permission Required !");
        message.setText("We require this permission to generate QR code. Give Permission?");
        no.setText("  NO  ");
        yes.setText("  YES  ");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialog = builder.setView(view).setCancelable(false).show();
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the listener, permissions refers to the field holding both location
                // permissions.
                ActivityCompat.requestPermissions(HomeActivity.this, permissions, 0);
                alertDialog.dismiss();
            }
        });

    }

    /**
     * OK opens the system location settings and leaves the dialog's handling to the system; Cancel
     * closes the dialog and finishes the activity.
     */
    private void askForLocationAlert() {
        new AlertDialog.Builder(this).setCancelable(false).setMessage("Please turn on location to Scan QR").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).show();
    }

    public boolean canGetLocation() {
        return isLocationEnabled(HomeActivity.this);

    }

    /**
     * From KitKat on, it reads LOCATION_MODE; a missing setting leaves locationMode at 0, which
     * equals LOCATION_MODE_OFF and returns false. Older versions read the same key as a string and
     * treat any non-empty value as enabled.
     */
    @SuppressLint("ObsoleteSdkInt")
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;

            try {
                locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * Encodes the payload into a 1000 x 1000 QR bitmap off the UI thread. Any exception yields
     * null, which clears the target image view in onPostExecute.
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


            // Picks the image view inside whichever layout showLayout made visible.
            if (!qrMode) {
                showBarcode.setImageBitmap(bitmap);
            } else {
                showBarcodeOnly.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * The listener passes longitude first; both values are stored as strings.
     */
    @Override
    public void onReceiveLocation(String longitude, String latitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trume_menu_dual_scanner, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both options open the PIN screen without finishing this one; dual mode passes FullMode true,
     * and logout passes only Logout true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_dual_mode:
                startActivity(new Intent(HomeActivity.this, EnterPinActivity.class).putExtra("ActivityName", "DualMode").putExtra("FullMode", true));
                return true;
            case R.id.menu_logout:
                startActivity(new Intent(HomeActivity.this, EnterPinActivity.class).putExtra("Logout", true));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
