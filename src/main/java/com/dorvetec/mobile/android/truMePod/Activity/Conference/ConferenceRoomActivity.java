/*
 * Runs a meeting-room kiosk screen. It shows an encrypted QR code that is regenerated every 10
 * seconds, and it hosts a scanner fragment for QR and face input. It keeps a socket.io connection
 * open for access results and polls the server for the current conference. onResume starts all of
 * it: the fragment, the QR timer, the socket thread, the connectivity receiver and four
 * Handler-driven timers. onPause tears the same pieces down. isActivityPaused and
 * isSocketConnected are shared between the UI thread, the socket thread and socket callbacks.
 * Time-of-day stamps in the "TruMe_Access_Point" preferences drive meeting refresh, auto sleep,
 * dimming and a login check, and every scan or socket result resets the sleep and dimming stamps.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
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
import com.dorvetec.mobile.android.truMePod.Activity.BaseActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.UpcomingEventActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AESUtility;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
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
 * Results from the server, the scanner fragment and dialogs all come back through the listener
 * interfaces, each keyed by a "from" tag string that selects the handler.
 */
public class ConferenceRoomActivity extends BaseActivity implements VolleyRequestUtility.VolleyRequestListener, ServerCall.ServerCallListener, QrScannerFragment.OnFragmentInteractionListener, AlertDialogBuilderUtility.AlertDialogResponseListener {

    private ImageView verified, scannedQrUserImage, showBarcode, profileImage, orgLogoImage, gifImage;
    private ImageView showFace;
    private TextView officeName, meetingAvailableText;
    private LinearLayout darkLayout;
    private RelativeLayout showImageLayout;
    private LinearLayout faceDataLayout;
    private TextView faceRelatedText;
    /**
     * Carries both the QR re-posts after the first one and the delayed image resets after scan and
     * socket results. onPause clears it, which also cancels any pending reset.
     */
    private Handler handler = new Handler();
    /**
     * Used only for the first QR post in startHandler. Later QR posts go through handler.
     */
    private Handler qrHandler = new Handler(Looper.getMainLooper());
    private Runnable qrRunnable;
    /**
     * The auto sleep and brightness runnables each re-post themselves on their own handler, so
     * onPause can stop one timer without touching the others.
     */
    private Handler autoSleepHandler = new Handler();
    private Runnable autoSleepRunnable;
    private Handler brightnessHandler = new Handler();
    private Runnable brightnessRunnable;
    /**
     * Set once the screen has been dimmed so the brightness check dims only once. It stays set
     * until setReduceBrightnessTime clears it after a scan or socket result.
     */
    private boolean isBrightnessLow;
    /**
     * Interval in milliseconds between QR code regenerations.
     */
    private int delay = 10000; // 10000 milliseconds = 10 seconds
    /**
     * Selects where the logo comes from: true reads it from the local database, false loads it
     * from the location URL.
     */
    private boolean isGlobal;
    private AlertDialog alertDialog;

    //variable for socket
    private Socket mSocket;
    /**
     * Background thread running initSocketConnection. The connect loop there sleeps in 3-second
     * steps, so it must stay off the UI thread.
     */
    private Thread socketThread;
    /**
     * Becomes true only on the UI thread after the socket reports connected. onResume and the
     * connectivity receiver check it so they do not start a second connection.
     */
    private boolean isSocketConnected = false;
    /**
     * Starts true and turns false only when connectivity drops while the socket is connected. A
     * reconnect is scheduled only on the change back to connected.
     */
    private boolean isInternetConnected = true;
    private TextView socketConnection;
    private QrScannerFragment qrScannerFragment;
    /**
     * Transport order passed to socket.io: websocket first, with polling as the other allowed
     * transport.
     */
    private String[] transport = new String[]{"websocket", "polling"};
    /**
     * Both are reloaded from preferences and then rewritten on every getSocket call, so they hold
     * the values from the last connection attempt.
     */
    private String subDirectory, urlPROD;
    private String URL = "http://192.168.1.200:3001";
    /**
     * Written on the UI thread and read by the socket thread, so a pause that arrives
     * mid-connection stops the thread from finishing registration.
     */
    private boolean isActivityPaused;

    //time stamp variable for login
    private Handler loginHandler = new Handler();
    private Runnable loginRunnable;

    //time stamp for meeting
    private Handler upcomingMeetingHandler = new Handler();
    private Runnable upcomingMeetingRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android only accepts requestWindowFeature before
        // content is added to the window.
        removeTitleBar();
        setContentView(R.layout.activity_conference_room);
        initView();
        setOfficeName();
        setLocationLogo();
        // Gives the upcoming-meeting check a baseline stamp before its first run, so it does not
        // return early on an empty value.
        setCurrentTimeForConference();
        // Records in preferences that the conference-mode screen is the active kiosk screen.
        PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, "ConferenceModeActivity", true, "TruMe_Access_Point");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        boolean isFaceEnabled = false;
        // Face input is enabled only when the stored value is exactly "1". An empty value, "0" or
        // any other value leaves it disabled.
        String enableFace = PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", ConstantValues.AGC_MODE_CONFERENCE);
        if (!enableFace.equals("")) {
            if (enableFace.equals("1")) {
                isFaceEnabled = true;
            } else if (enableFace.equals("0")) {
                isFaceEnabled = false;
            }
        }
        // A new fragment is built on every resume because onPause removes the previous one. The
        // flag arguments go straight to the fragment constructor.
        qrScannerFragment = new QrScannerFragment(false, false, true, isFaceEnabled, true, false);
        try {
            // A failed fragment transaction is only logged, and the screen then runs without a
            // scanner.
            getSupportFragmentManager().beginTransaction().add(R.id.scanner_fragment, qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the QR refresh cycle. The first code is generated about 1 ms later, then one
        // every delay milliseconds.
        startHandler(); //generate qr code
        setPreferenceValue();
        setAutoSleepTime();
        setReduceBrightnessTime();
        setArgumentForFragment();
        // Registered here and unregistered in onPause, so each resume and pause pair leaves
        // exactly one registration.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); //register broadcast receiver for check connection.
        // Skips connecting when a socket is already up. This matters for onClickTapToWake, which
        // calls onResume directly.
        if (!isSocketConnected) {
            createSocket();
        }
        // Fetches the conference right away. The three timers below each post their first run
        // after 1 ms and then re-post themselves.
        makeServerCallToGetConference();
        validationToGetUpcomingMeetings();
        autoSleepValidation();
        validationToReduceBrightness();
        // Clears shared data held in MyUtility on every resume, so values set on other screens do
        // not carry over.
        MyUtility.setHostDataList(null);
        MyUtility.setCreateMeetingModel(null);
        MyUtility.setEmployeeAppUserObject(null);
    }

    /**
     * Flips the stored camera mode and recreates the activity so the fragment is rebuilt with it.
     * A missing key counts as false, so the first tap stores true. After that each tap alternates
     * true and false.
     */
    public void onClickRotate(View view) {
        if (PreferenceUtility.containkey(ConferenceRoomActivity.this, ConstantValues.CameraModeAccessPoint, "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.CameraModeAccessPoint)) {
                PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, ConstantValues.CameraModeAccessPoint, false, "TruMe_Access_Point");
                recreate();
            } else {
                PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, ConstantValues.CameraModeAccessPoint, true, "TruMe_Access_Point");
                recreate();
            }
        } else {
            PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, ConstantValues.CameraModeAccessPoint, true, "TruMe_Access_Point");
            recreate();
        }
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar_home);
        verified = findViewById(R.id.iv_verified1);
        scannedQrUserImage = findViewById(R.id.iv_show_image1);
        showBarcode = findViewById(R.id.iv_show_barcode);
        profileImage = findViewById(R.id.iv_profile_image);
        socketConnection = findViewById(R.id.tv_socket_connected);
        officeName = findViewById(R.id.tv_office_name);
        orgLogoImage = findViewById(R.id.iv_loc_logo_cr);
        meetingAvailableText = findViewById(R.id.tv_meeting_room);
        darkLayout = findViewById(R.id.ll_dark_layout);
        gifImage = findViewById(R.id.iv_gif_image);
        faceDataLayout = findViewById(R.id.ll_face_data);
        faceRelatedText = findViewById(R.id.tv_face_data);
        showImageLayout = findViewById(R.id.rl_showing_image);
        showFace = findViewById(R.id.iv_show_face);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * For a global location, the logo is decoded from a base64 string stored in the local
     * database. Otherwise Glide loads locationURL + "/img/company-logo.png", caches it on disk and
     * shows the bundled logo while loading or on error.
     */
    private void setLocationLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            Cursor cursor = MyDbHelper.getInstance(ConferenceRoomActivity.this).getCompanyLogo();
            String companyImage = null;
            // Keeps only the first column of the last row. With no rows companyImage stays null
            // and the default image remains.
            while (cursor.moveToNext()) {
                companyImage = cursor.getString(0);
            }
            cursor.close();
            if (companyImage != null && !companyImage.equals("")) {
                Bitmap bitmap = MyUtility.stringToBitmap(companyImage);
                orgLogoImage.setImageBitmap(bitmap);
            }
        } else {
            // If locationURL is empty, the request goes to the bare path and Glide falls back to
            // the error drawable.
            String locationUrl = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "locationURL");
            String imgUrl = locationUrl + "/img/company-logo.png";
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(ConferenceRoomActivity.this).load(imgUrl).apply(requestOptions).into(orgLogoImage);
        }
    }

    private void setOfficeName() {
        String subLocationName = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "SubLocName");
        officeName.setText(subLocationName);
    }

    /**
     * Stores only the time of day in 12-hour form with AM/PM. The timers parse it back and compare
     * it with the current time of day, so the date is lost.
     */
    private void setAutoSleepTime() {
        String startTime = new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, "AutoSleepTime", startTime, "TruMe_Access_Point");
    }

    /**
     * Clearing isBrightnessLow here lets the brightness check dim the screen again after the new
     * stamp ages.
     */
    private void setReduceBrightnessTime() {
        isBrightnessLow = false;
        String startTime = new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, "ReduceBrightnessTime", startTime, "TruMe_Access_Point");
    }

    /**
     * Calls onResume directly to restart everything the sleep path stopped by calling onPause.
     * That includes fresh stamps, the socket, the fragment and all timers. It then hides the dark
     * overlay and restores full brightness.
     */
    public void onClickTapToWake(View view) {
        onResume();
        darkLayout.setVisibility(View.GONE);
        setBrightness(ConstantValues.MAX_BRIGHTNESS);
    }

    /**
     * Maps a 0–255 level onto the window's 0.0–1.0 brightness. For example, 255 gives 1.0 and 51
     * gives 0.2. It affects only this window, not the system setting.
     */
    private void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness / 255.0f;
        getWindow().setAttributes(lp);
    }

    /**
     * Writes "30" on every resume, overwriting any earlier value. Auto sleep reads it as minutes
     * and the brightness check reads it as seconds.
     */
    private void setPreferenceValue() {
        PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, ConstantValues.AUTO_SLEEP_TIME, "30", "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, ConstantValues.AUTO_REDUCE_BRIGHTNESS_TIME, "30", "TruMe_Access_Point");
    }

    /**
     * Same logo lookup as setLocationLogo, but the result goes into the image shown on the dark
     * sleep overlay.
     */
    private void setGifImage() {
        isGlobal = PreferenceUtility.getBooleanValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            Cursor cursor = MyDbHelper.getInstance(ConferenceRoomActivity.this).getCompanyLogo();
            String companyImage = null;
            while (cursor.moveToNext()) {
                companyImage = cursor.getString(0);
            }
            cursor.close();
            if (companyImage != null && !companyImage.equals("")) {
                Bitmap bitmap = MyUtility.stringToBitmap(companyImage);
                gifImage.setImageBitmap(bitmap);
            }
        } else {
            String locationUrl = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "locationURL");
            String imgUrl = locationUrl + "/img/company-logo.png";
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(ConferenceRoomActivity.this).load(imgUrl).apply(requestOptions).into(gifImage);
        }
    }

    /**
     * Hides the title bar and status bar, and keeps the screen on while this window is visible.
     */
    private void removeTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Resets the fragment's "Count" argument to 0. It is called on every resume and after each QR
     * scan result or error.
     */
    private void setArgumentForFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("Count", 0);
        qrScannerFragment.putArguments(bundle);
    }


    @Override
    public void onFragmentInteraction(String dataValue, boolean isSetImage) {
        if (!dataValue.equals("")) {
            if (isSetImage) {
                faceDataLayout.setVisibility(View.GONE);
                showImageLayout.setVisibility(View.VISIBLE);
                Bitmap bitmap = MyUtility.stringToBitmap(dataValue);
                showFace.setImageBitmap(bitmap);
            } else {
                faceDataLayout.setVisibility(View.VISIBLE);
                // All three branches set the same text, so the prefixes checked here do not change
                // what is shown.
                if (dataValue.startsWith("Too Far")) {
                    faceRelatedText.setText(dataValue);
                } else if (dataValue.startsWith("Too Close")) {
                    faceRelatedText.setText(dataValue);
                } else {
                    faceRelatedText.setText(dataValue);
                }
            }
        } else {
            faceRelatedText.setText("");
            faceDataLayout.setVisibility(View.GONE);
        }
    }

    public void onClickHorizontal(View view) {
        // The "HorizontalClick" and "VerticalClick" tags come back in onReceiveAlertResponse and
        // decide the stored image orientation.
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use face access.", "Ok", "Cancel", "HorizontalClick");
    }

    public void onClickVertical(View view) {
        AlertDialogBuilderUtility.createAlert(this, "Thank you!", "You can now use face access.", "Ok", "Cancel", "VerticalClick");
    }

    @Override
    public void onReceiveAlertResponse(boolean isConfirmed, String from) {
        showImageLayout.setVisibility(View.GONE);
        if (isConfirmed) {
            switch (from) {
                case "HorizontalClick":
                    QrScannerFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, "FIRST_FACE_SCAN", true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, "IS_ROTATE_IMAGE", true, "TruMe_Access_Point");
                    break;
                case "VerticalClick":
                    QrScannerFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, "FIRST_FACE_SCAN", true, "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(ConferenceRoomActivity.this, "IS_ROTATE_IMAGE", false, "TruMe_Access_Point");
                    break;
            }
        } else {
           // A cancel stores nothing and only re-arms face scanning in the fragment.
           QrScannerFragment.setFaceValue();
        }
    }


    public void onClickCreateMeeting(View view) {
        startActivity(new Intent(ConferenceRoomActivity.this, ConferenceSelectDate.class));
    }


    /**
     * Builds each QR bitmap on the thread pool so encoding does not block the UI thread. The
     * result is posted back to showBarcode.
     */
    public class GenerateQrCodeTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Stays null if encryption or encoding throws, and the null then clears the barcode
            // view in onPostExecute.
            Bitmap bitmap = null;
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            try {
                String stringToGenerate = generateQrCodeString();
                // Encodes the encrypted string as a 1000×1000 pixel QR code. The ImageView scales
                // it to fit.
                bitmap = barcodeEncoder.encodeBitmap(stringToGenerate, BarcodeFormat.QR_CODE, 1000, 1000);
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the UI thread. A null result from a failed encode leaves the barcode area
            // empty until the next cycle.
            showBarcode.setImageBitmap(result);
        }

    }


    /**
     * The runnable re-posts itself after starting each task, so the cycle continues until onPause
     * clears both qrHandler and handler.
     */
    private void startHandler() {
        qrRunnable = new Runnable() {
            public void run() {
                // executeOnExecutor lets successive QR tasks run in parallel instead of queuing
                // behind other AsyncTasks on the serial executor.
                new GenerateQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handler.postDelayed(qrRunnable, delay);
            }
        };
        qrHandler.postDelayed(qrRunnable, 1);

    }

    /**
     * Builds "serial|accessPoint|latitude,longitude|millis|1" from stored device values and the
     * current location, then encrypts it with AESUtility. The millisecond time stamp makes each
     * code different, even when the other fields are unchanged.
     */
    private String generateQrCodeString() {
        String sapId = PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "ACCESS_POINT");
        String serialNo = PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "SERIAL_NO");
        String timeStampInMili = String.valueOf(System.currentTimeMillis());
        // For example, serial S1, access point A7 and position 12.5,77.3 give
        // "S1|A7|12.5,77.3|<current millis>|1" before encryption.
        String stringToQr = serialNo + "|" + sapId + "|" + MyUtility.getLocLatitude(ConferenceRoomActivity.this) + "," + MyUtility.getLocLongitude(ConferenceRoomActivity.this) + "|" + timeStampInMili + "|1";
        return AESUtility.encrypt(ConferenceRoomActivity.this, stringToQr, true, false);

    }


    //for socket
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On loss of connectivity, it acts only if the socket was connected. It drops the
            // socket and its thread, then shows the reconnecting state. A loss before the socket
            // ever connected leaves isInternetConnected true.
            if (!ConnectivityStatusUtility.isConnected(ConferenceRoomActivity.this)) {
                if (isSocketConnected) {
                    isInternetConnected = false;
                    isSocketConnected = false;
                    if (mSocket != null) {
                        mSocket.disconnect();
                        mSocket = null;
                    }
                    if (socketThread != null) {
                        socketThread.interrupt();
                        socketThread = null;
                    }
                    (ConferenceRoomActivity.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            socketConnection.setText("Connecting to server..");
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                        }
                    });

                }

            } else {
                // Reconnects only after a recorded loss. It waits 3 seconds for the network to
                // settle, then checks isSocketConnected again so it does not race another connect.
                if (!isInternetConnected) {
                    isInternetConnected = true;
                    // new Handler() is created on the main thread here, because broadcast
                    // receivers registered this way are called there.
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


    //for listening socket.

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            (ConferenceRoomActivity.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Socket events arrive on the socket library's thread, so the payload is read
                    // inside a UI-thread runnable. args[0] must be a String, or the cast throws.
                    String data = (String) args[0];
                    Log.d("SocketImage", data);
                    (ConferenceRoomActivity.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update once the activity is finishing, so views are not
                            // changed on a closing screen.
                            if (!isFinishing()) {
                                handleSocketResponse(data);
                            }
                        }
                    });
                }
            });

        }
    };


    //for socket connection.
    private Socket getSocket() {

        // Builds a socket for the server in LOCATION_IP, splitting off its last path segment to
        // form the socket path. The access token is sent as a query parameter. getSocket also
        // assigns the mSocket field and returns it.
        try {

            String accessToken = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "ACCESS_TOKEN");
            // subDirectory and urlPROD are reloaded from preferences on every call because both
            // are rewritten further down.
            subDirectory = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "SUB_DIRECTORY");
            urlPROD = PreferenceUtility.getValues(getApplicationContext(), "My_Shared_Preference", "LOCATION_IP");
            // With no stored server address no socket is built, and initSocketConnection then
            // returns without connecting.
            if (urlPROD.equals("")) {
                return null;
            }
            try {
                // In this branch the last path segment always becomes the socket path. Reversing
                // and splitting once on "/" separates that segment from the rest.
                if (urlPROD.contains("https://platform.example")) {
                    String text1 = new StringBuilder(urlPROD).reverse().toString();
                    String[] parts = text1.split("/", 2);
                    List<String> lastListIp = new ArrayList<>(Arrays.asList(parts));
                    // A URL with no "/" yields one part, so get(1) throws. The catch below logs it
                    // and the current mSocket value is returned.
                    String lastURL = new StringBuilder(lastListIp.get(1)).reverse().toString();
                    String last = new StringBuilder(lastListIp.get(0)).reverse().toString();
                    subDirectory = "/" + last + "/socket.io";
                    urlPROD = lastURL;
                    IO.Options options = new IO.Options();
                    String subDir = subDirectory;
                    options.transports = transport;
                    if (!subDirectory.equals("")) {
                        // subDirectory was just set to a non-empty value, so this branch always
                        // sets the path.
                        options.path = subDir;
                    }
                    // The token is sent in the query string of the connection URL.
                    options.query = "token=" + accessToken + "&foo=bar";
                    mSocket = IO.socket(urlPROD, options);

                } else {
                    String text1 = new StringBuilder(urlPROD).reverse().toString();
                    String[] parts = text1.split("/", 2);
                    List<String> lastListIp = new ArrayList<>(Arrays.asList(parts));
                    String lastURL = new StringBuilder(lastListIp.get(1)).reverse().toString();
                    String last = new StringBuilder(lastListIp.get(0)).reverse().toString();
                    String str = subDirectory;

                    // When the segment does not match, the full stored URL is used unchanged.
                    if (last.equalsIgnoreCase(str)) {
                        urlPROD = lastURL;
                    }

                    IO.Options options = new IO.Options();

                    String socketPath = "/socket_" + str;
                    options.transports = transport;
                    // An empty SUB_DIRECTORY leaves the socket.io library's default path.
                    if (!str.equals("")) {
                        options.path = socketPath;
                    }
                    options.query = "token=" + accessToken + "&foo=bar";
                    mSocket = IO.socket(urlPROD, options);

                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the field rather than a local, so a socket built in an earlier call is returned
        // if this call failed to build one.
        return mSocket;

    }


    //for connection with socket.
    private void initSocketConnection() {

        // Runs on socketThread. It returns right away if a pause has already happened, so no
        // socket is built after onPause.
        if (isActivityPaused) {
            return;
        }
        // The field is assigned here too, so onPause and the receiver can disconnect the socket
        // while this thread is still waiting.
        mSocket = getSocket(); // creating socket.
        // A pause that arrived while the socket was being built drops the new socket again.
        if (isActivityPaused && mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        if (mSocket != null) {
            // Connects, then retries every 3 seconds until connected. An interrupt only makes one
            // sleep end early, because the exception is logged and the loop goes on. The loop
            // stops only when the socket connects or mSocket is set to null by onPause, the
            // receiver or the disconnect handler.
            mSocket.connect();
            try {
                Thread.sleep(1000 * 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Re-reads the shared field on each pass, so a null written from another thread ends
            // the loop.
            while (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
                try {
                    Thread.sleep(1000 * 3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mSocket != null) {
                if (mSocket.connected()) {
                    (ConferenceRoomActivity.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since the activity may have paused
                            // between connecting and this runnable running.
                            if (isActivityPaused) {
                                return;
                            }
                            // Set only on the UI thread. The connectivity receiver and the
                            // disconnect listener read it to decide whether to tear down and
                            // reconnect.
                            isSocketConnected = true;
                            socketConnection.setText("Connected to server");
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));
                        }
                    });
                } else {
                    // A socket nulled or disconnected in the meantime ends the thread without
                    // registering or attaching listeners.
                    return;
                }
            } else {
                return;
            }

            // Builds the registration payload: device id, type "kiosk", AGC id, access point and
            // token. It is serialised to JSON by Gson and then encrypted before being sent.
            String dId = MyUtility.getDevId(ConferenceRoomActivity.this);
            SocketConnectionModel socketModel = new SocketConnectionModel();
            socketModel.setDevId(dId);
            socketModel.setDevType("kiosk");
            socketModel.setAgcId(PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "AGC_ID"));
            socketModel.setAccessPoint(PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "ACCESS_POINT"));
            socketModel.setAccessToken(PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "ACCESS_TOKEN"));
            Gson gson = new Gson();
            String encryptData = AESUtility.encrypt(ConferenceRoomActivity.this, gson.toJson(socketModel), false);
            try {
                // Registers this kiosk first, then subscribes to "openAccessPoint". Its messages
                // go through onNewMessage to handleSocketResponse.
                mSocket.emit("register-access-point-client", encryptData); //emitting data to socket
                //on socket
                mSocket.on("openAccessPoint", onNewMessage); //get data from socket
                // The early check on the socket thread skips disconnects that happen while not
                // connected, such as the one onPause triggers after isSocketConnected is already
                // false.
                mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        if (!isSocketConnected) {
                            return;
                        }
                        (ConferenceRoomActivity.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread so only one disconnect event
                                // clears the state and starts a new connection thread.
                                if (isSocketConnected) {
                                    isSocketConnected = false;
                                    socketConnection.setText("Connecting to server..");
                                    verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                                    if (socketThread != null) {
                                        socketThread.interrupt();
                                        socketThread = null;
                                    }
                                    if (mSocket != null) {
                                        mSocket.disconnect();
                                        mSocket = null;
                                    }
                                    // Reconnects on a new thread with a freshly built socket,
                                    // because the old one was disconnected and dropped just above.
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
     * Each call starts a new thread and overwrites socketThread, so only the latest thread can be
     * interrupted later.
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

    //upcoming events
    public void onClickUpComingEvent(View view) {
        startActivity(new Intent(ConferenceRoomActivity.this, UpcomingEventActivity.class));
    }

    //server response
    @Override
    public void serverCallResponse(String jsonResponse, String from) {
        // Routes by tag. "GET_CONFERENCE" comes from makeServerCallToGetConference, and any tag
        // not listed is ignored.
        switch (from) {
            case "GET_CONFERENCE":
                handleGetConferenceResponse(jsonResponse);
                break;
            case "FACE_RESPONSE":
                handleFaceResponse(jsonResponse);
                break;
        }
    }

    //error response
    @Override
    public void serverCallError(VolleyError error, String from) {
        // A 401 on the conference call starts a new login, which stores a fresh token. Other
        // status codes, or no response at all, show a blocking error dialog.
        switch (from) {
            case "GET_CONFERENCE":
                NetworkResponse response = error.networkResponse;
                // A missing response or body covers cases such as timeouts and no connection, and
                // gets the generic title "Error".
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 401:
                            makeServerCallForLogin();
                            break;
                        default:
                            if (!isFinishing()) {
                                showAlert("Something went wrong while fetching upcoming meeting.", "Error " + response.statusCode);
                            }
                            break;
                    }
                } else {
                    if (!isFinishing()) {
                        showAlert("Something went wrong while fetching upcoming meeting.", "Error");
                    }
                }
                break;
            case "FACE_RESPONSE":
                    // Posted to the main looper because it touches the fragment and shows a
                    // dialog. It hides the progress indicator and re-arms face scanning before
                    // showing the error.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                QrScannerFragment.hideProgressBar();
                                QrScannerFragment.setFaceValue();
                                MyUtility.alertDialogForAgcId(ConferenceRoomActivity.this, "Error", "Server is not responding.");
                            }
                        }
                    });
                break;
        }
    }

    //https response
    @Override
    public void volleyRequestResponse(JSONObject jsonObject, String from) {
        // "ACCESS_REQUEST_V2" is the tag used by makeServerCallForLogin. "ScanQrResult" carries
        // the result of a scanned code.
        switch (from) {
            case "ACCESS_REQUEST_V2":
                try {
                    handleLoginResponse(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "ScanQrResult":
                if (!isFinishing()) {
                    // The progress dialog is closed before the result is shown, and only while the
                    // activity is not finishing.
                    ProgressDialogUtility.dismissCancel();
                    handleScannedBarcodeResponse(jsonObject.toString());
                }
                break;
        }
    }


    /**
     * Each face result first resets the dimming and sleep stamps and restores full brightness, so
     * a scan counts as activity. It then shows the returned image or a retry hint. After a delay
     * it re-arms face scanning in the fragment with setFaceValue.
     */
    private void handleFaceResponse(String jsonResponse) {
        try {
            QrScannerFragment.hideProgressBar();
            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // A response without "status" throws here and goes to the JSONException handler at the
            // end, which clears the image and re-arms scanning.
            String status = jsonObject.getString("status");
            switch (status) {
                case "1":

                    meetingAvailableText.setVisibility(View.GONE);
                    faceDataLayout.setVisibility(View.GONE);
                    profileImage.setVisibility(View.GONE);
                    String base64 = jsonObject.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(base64));
                    // Status "1" shows the returned image for 5 seconds. Then the profile image
                    // comes back, the hint text is cleared and face scanning is re-armed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                        }
                    }, 5000);

                    break;
                case "0":
                    try {
                        int errorCode = jsonObject.getInt("errorCode");
                        // Error code 10020 is shown with its error image for 7 seconds. Any other
                        // code shows a short retry hint for 1.5 seconds.
                        if (errorCode == 10020) {
                            meetingAvailableText.setVisibility(View.GONE);
                            faceDataLayout.setVisibility(View.GONE);
                            profileImage.setVisibility(View.GONE);
                            String errorBase64 = jsonObject.getString("errorBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(errorBase64));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    profileImage.setVisibility(View.VISIBLE);
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                }
                            }, 7000);
                        } else {
                            faceDataLayout.setVisibility(View.VISIBLE);
                            // The hint text depends on FACE_LIVELINESS_LOCATION: "Please try
                            // again" when it is set, "Trying again" otherwise.
                            if (PreferenceUtility.getBooleanValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.FACE_LIVELINESS_LOCATION)) {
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
                        // Reached when errorCode or errorBase64 is missing. It shows the same
                        // retry hint, for 1 second.
                        faceDataLayout.setVisibility(View.VISIBLE);
                        if (PreferenceUtility.getBooleanValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.FACE_LIVELINESS_LOCATION)) {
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
                // Status "4" shows the error image for 5 s, then restores profileImage. A status
                // other than "1", "0" or "4" re-arms nothing here.
                case "4":

                    meetingAvailableText.setVisibility(View.GONE);
                    faceDataLayout.setVisibility(View.GONE);
                    profileImage.setVisibility(View.GONE);
                    String errorBase64 = jsonObject.getString("errorBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(errorBase64));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                        }
                    }, 5000);

                    break;

            }
        } catch (JSONException e) {
            // Clears any half-shown result and re-arms scanning, so the fragment does not stay
            // blocked after a malformed response.
            scannedQrUserImage.setImageBitmap(null);
            scannedQrUserImage.setVisibility(View.GONE);
            QrScannerFragment.setFaceValue();
            e.printStackTrace();
        }
    }

    /**
     * Stores the login time stamp before parsing, so a response without a usable token still
     * resets the login clock. The token is saved only when "id" is present and not empty.
     */
    private void handleLoginResponse(String jsonResponse) {
        try {
            // validationForLogin compares this stamp with the current time to decide when to log
            // in again.
            PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, "TimeStamp", MyUtility.getCurrentTime(), "TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String token = jsonObject.getString("id");
            // An empty "id" keeps the previous token. A missing "id" throws and is logged, which
            // also keeps the previous token.
            if (!token.equals("")) {
                PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, "ACCESS_TOKEN", token, "TruMe_Access_Point");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //error response
    @Override
    public void volleyRequestError(VolleyError error, String from) {
        // A login failure leaves the existing token and time stamp unchanged.
        switch (from) {
            case "ACCESS_REQUEST_V2":
                isFinishing();
                break;

            // A scan request failure resets the fragment argument and closes the progress dialog,
            // without showing an error.
            case "ScanQrResult":
                if (!isFinishing()) {
                    setArgumentForFragment();
                    ProgressDialogUtility.dismissCancel();
                }
                break;
        }
    }


    /**
     * Status 0 clears the profile image and shows the meeting-room text. Status 1 shows the
     * returned base64 image in profileImage. Other values change nothing on screen.
     */
    private void handleGetConferenceResponse(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            int statusCode = jsonObject.getInt("status");
            switch (statusCode) {
                // getInt also accepts a numeric string, so "0" and 0 are handled alike. A missing
                // status is logged and skips the switch.
                case 0:
                    profileImage.setImageBitmap(null);
                    meetingAvailableText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    meetingAvailableText.setVisibility(View.GONE);
                    String imageString = jsonObject.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.GONE);
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(null);
                    Bitmap bitmap = MyUtility.stringToBitmap(imageString);
                    profileImage.setImageBitmap(bitmap);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure, so the next automatic refresh waits until the stamp is
        // more than 5 minutes old again.
        setCurrentTimeForConference();

    }

    /**
     * Handles a QR scan result. Like the face handler, it first resets the dimming and sleep
     * stamps and restores brightness. It then shows the returned image and later fetches the
     * conference again.
     */
    private void handleScannedBarcodeResponse(String jsonResponse) {
        JSONObject jsonObject;
        try {
            // Cleared before setReduceBrightnessTime, which also clears it, so a dimmed screen can
            // be dimmed again after the new stamp ages.
            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);
            jsonObject = new JSONObject(jsonResponse);
            String status = jsonObject.getString("status");
            switch (status) {
                case "1":
                    String imageString;
                    try {
                        imageString = jsonObject.getString("responseBase64");
                        if (imageString != null && !imageString.equals("")) {
                            meetingAvailableText.setVisibility(View.GONE);
                            Bitmap iconBitmap = MyUtility.stringToBitmap(imageString);
                            profileImage.setVisibility(View.GONE);
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageDrawable(null);
                            scannedQrUserImage.setImageBitmap(iconBitmap);
                            // Status "1" shows the result for 5 seconds, then restores the profile
                            // image and fetches the conference again so the display matches the
                            // server.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    profileImage.setVisibility(View.VISIBLE);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    scannedQrUserImage.setImageBitmap(null);
                                    makeServerCallToGetConference();
                                }
                            }, 5000);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        setArgumentForFragment();
                    }
                    // Runs after the try as well, so an exception in the block leads to
                    // setArgumentForFragment being called twice in a row.
                    setArgumentForFragment();
                    break;
                // Statuses "4" and "0" are treated the same: the error image is shown for 7
                // seconds, then the conference is fetched again.
                case "4":
                case "0":
                    String errorString;
                    try {
                        errorString = jsonObject.getString("error");
                        if (errorString != null) {
                            meetingAvailableText.setVisibility(View.GONE);
                            ProgressDialogUtility.dismissCancel();
                            String errorImageString = jsonObject.getString("errorBase64");
                            if (errorImageString != null && !errorImageString.equals("")) {
                                Bitmap iconBitmap = MyUtility.stringToBitmap(errorImageString);
                                profileImage.setVisibility(View.GONE);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageDrawable(null);
                                scannedQrUserImage.setImageBitmap(iconBitmap);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        profileImage.setVisibility(View.VISIBLE);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                        scannedQrUserImage.setImageBitmap(null);
                                        makeServerCallToGetConference();
                                    }
                                }, 7000);
                            }
                            setArgumentForFragment();
                        }
                    } catch (JSONException e) {
                        setArgumentForFragment();
                        e.printStackTrace();
                    }
                    break;
            }

        } catch (JSONException e1) {
            // A body that cannot be parsed, or that has no "status", resets the fragment and
            // closes the progress dialog with dismiss rather than dismissCancel.
            setArgumentForFragment();
            ProgressDialogUtility.dismiss();
            e1.printStackTrace();
        }
    }


    /**
     * Handles "openAccessPoint" socket messages. If the status cannot be read, the message is
     * treated as a plain image result. Status 1 shows the image for 5 seconds and refreshes the
     * conference. Status 0 or 4 shows the error image for 10 seconds without a refresh.
     */
    private void handleSocketResponse(String jsonString) {
        try {
            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);
            JSONObject jsonObject = new JSONObject(jsonString);
            // Stays -1 when "status" is missing, so neither branch below runs after the fallback
            // display in the catch.
            int status = -1;
            try {
                status = jsonObject.getInt("status");
            } catch (Exception e) {
                meetingAvailableText.setVisibility(View.GONE);
                String imageString = jsonObject.getString("responseBase64");
                profileImage.setVisibility(View.GONE);
                scannedQrUserImage.setVisibility(View.VISIBLE);
                scannedQrUserImage.setImageDrawable(null);
                scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(imageString));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        profileImage.setVisibility(View.VISIBLE);
                        scannedQrUserImage.setVisibility(View.GONE);
                        scannedQrUserImage.setImageBitmap(null);
                    }
                }, 10000);
                e.printStackTrace();
            }

            // An empty responseBase64 changes nothing on screen.
            if (status == 1) {
                String imageString = jsonObject.getString("responseBase64");
                if (imageString != null && !imageString.equals("")) {
                    meetingAvailableText.setVisibility(View.GONE);
                    Bitmap iconBitmap = MyUtility.stringToBitmap(imageString);
                    profileImage.setVisibility(View.GONE);
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageDrawable(null);
                    scannedQrUserImage.setImageBitmap(iconBitmap);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setVisibility(View.GONE);
                            scannedQrUserImage.setImageBitmap(null);
                            makeServerCallToGetConference();
                        }
                    }, 5000);
                }
            } else if (status == 0 || status == 4) {
                // An empty errorBase64 leaves the current display as it is.
                String errorString = jsonObject.getString("errorBase64");
                if (errorString != null && !errorString.equals("")) {
                    meetingAvailableText.setVisibility(View.GONE);
                    Bitmap iconBitmap = MyUtility.stringToBitmap(errorString);
                    profileImage.setVisibility(View.GONE);
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageDrawable(null);
                    scannedQrUserImage.setImageBitmap(iconBitmap);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            profileImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setVisibility(View.GONE);
                            scannedQrUserImage.setImageBitmap(null);
                        }
                    }, 10000);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs in again with the stored username and password and the source "kiosk". The POST goes to
     * locationURL + "/api/MobicoOrgUsers/login", and the reply returns with the tag
     * "ACCESS_REQUEST_V2".
     */
    private void makeServerCallForLogin() {
        //creating volley request and passing parameters to server
        String userName = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "LoginUsername");
        String accessPassword = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "LoginPassword");

        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException here is only logged, and the request is still sent with whatever
            // fields were added.
            jsonObject.put("username", userName);
            jsonObject.put("password", accessPassword);
            jsonObject.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String locationUrl = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "locationURL");
        String loginUrl = locationUrl + "/api/MobicoOrgUsers/login";
        new VolleyRequestUtility().volleyRequest(this, Request.Method.POST, loginUrl, jsonObject, "ACCESS_REQUEST_V2");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Forcing optional icons on makes the overflow menu show item icons, which are hidden by
        // default there.
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
        // Two menu entries are hidden on this screen, and the username entry shows the stored
        // login name as its title.
        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);
        menu.findItem(R.id.main_menu_username).setTitle(PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "LoginUsername"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each entry opens EnterPinActivity, so a PIN is asked for first. The username entry goes
        // to the same "KioskSetting" target as settings.
        switch (item.getItemId()) {

            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(ConferenceRoomActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskType"));
                return true;

            case R.id.main_menu_settings:
                startActivity(new Intent(ConferenceRoomActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;

            case R.id.main_menu_username:
                startActivity(new Intent(ConferenceRoomActivity.this, EnterPinActivity.class).putExtra("ActivityName", "KioskSetting"));
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks every 5 minutes whether the stored login stamp is more than 24 minutes old and, if
     * so, logs in again. With an empty stamp it returns without re-posting, which ends the cycle.
     */
    private void validationForLogin() {
        loginRunnable = new Runnable() {
            @Override
            public void run() {
                long minutesDiff = 0;
                //current time
                String existingTime = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "TimeStamp");
                // This return also skips the re-post at the end of the runnable.
                if (existingTime.equals("")) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String currentTime = sdf.format(new Date(System.currentTimeMillis()));
                Date existingDate = null;
                Date currentDate = null;
                try {
                    existingDate = sdf.parse(existingTime);
                    currentDate = sdf.parse(currentTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long time = currentDate.getTime() - existingDate.getTime();
                // Both times are parsed on the same day, so the difference has a sign and Java's %
                // keeps it. Example: stamp 10:00:00 AM and now 10:25:30 AM give 1,530,000 ms, then
                // 1530 s, 0 h and 25 min, so 25 > 24 and a login follows.
                long second = (time / 1000) % 86400;
                long hour = second / 3600;
                long minute = (second % 3600) / 60;
                minutesDiff = minute + hour * 60;
                // Across midnight the value is negative. Stamp 11:50:00 PM and now 12:10:00 AM
                // give -84,000 s, hour -23 and minute -20, so minutesDiff is -1400. That is below
                // -24, so a login follows.
                if (minutesDiff > 24 || minutesDiff < -24) {
                    //if time difference is more than 24 min. login again.
                    if (MyUtility.checkConnection(ConferenceRoomActivity.this)) {
                        makeServerCallForLogin();
                    } else {
                        MyUtility.alertDialogForAgcId(ConferenceRoomActivity.this, "Internet Error", "No internet connection");
                    }
                }
                // Re-posts only when the run reaches this line. A missing stamp ends the cycle,
                // and onPause clears it.
                loginHandler.postDelayed(loginRunnable, 5 * 60 * 1000); //check after every 5 min
            }
        };
        // The first check runs almost at once. Later checks run every 5 minutes.
        loginHandler.postDelayed(loginRunnable, 1);
    }

    /**
     * Left empty without calling super, so the back button never leaves this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Fetches the conference when its stamp is more than 5 minutes old, checking every 3 minutes.
     * The difference is computed as in validationForLogin. Because a response resets the stamp, a
     * refresh happens about every 6 minutes: at 3 minutes the gap is 3, and at 6 minutes it is 6,
     * which is greater than 5.
     */
    private void validationToGetUpcomingMeetings(){
        upcomingMeetingRunnable = new Runnable() {
            @Override
            public void run() {
                long minutesDiff = 0;
                //current time
                String existingTime = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "TimeStampForMeeting");
                if (existingTime.equals("")){
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String currentTime = sdf.format(new Date(System.currentTimeMillis()));
                Date existingDate = null;
                Date currentDate = null;
                try {
                    existingDate = sdf.parse(existingTime);
                    currentDate = sdf.parse(currentTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long time = currentDate.getTime() - existingDate.getTime();
                long second = (time/1000) % 86400;
                long hour = second / 3600;
                long minute = (second % 3600)/60;
                minutesDiff = minute + hour * 60;
                // A symmetric threshold, so a large negative gap after midnight also triggers a
                // refresh.
                if (minutesDiff > 5 || minutesDiff < -5){
                    //if time difference is more than 5 min. get upcoming meetings
                    if (MyUtility.checkConnection(ConferenceRoomActivity.this)) {
                        makeServerCallToGetConference();
                    } else {
                        MyUtility.alertDialogForAgcId(ConferenceRoomActivity.this, "Internet Error", "No internet connection");
                    }
                }
                // The stamp only changes when a conference response arrives, so while offline the
                // dialog comes back on each 3-minute check.
                upcomingMeetingHandler.postDelayed(upcomingMeetingRunnable, 3 * 60 * 1000); //check after every 3 min
            }
        };
        upcomingMeetingHandler.postDelayed(upcomingMeetingRunnable, 1);
    }

    /**
     * Puts the kiosk to sleep when the AutoSleepTime stamp is older than the stored number of
     * minutes, checking every 11 minutes. With "30" and no activity, checks at about 11, 22 and 33
     * minutes mean sleep starts at the 33-minute check.
     */
    private void autoSleepValidation(){
        autoSleepRunnable = new Runnable() {
            @Override
            public void run() {
                long minutesDiff = 0;
                // The value is written as "30" on every resume. A non-numeric value would throw
                // here and stop the cycle.
                int enteredAutoSleepTime = Integer.parseInt(PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.AUTO_SLEEP_TIME));
                String existingTime = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "AutoSleepTime");
                if (existingTime.equals("")){
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String currentTime = sdf.format(new Date(System.currentTimeMillis()));
                Date existingDate = null;
                Date currentDate = null;
                try {
                    existingDate = sdf.parse(existingTime);
                    currentDate = sdf.parse(currentTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long time = currentDate.getTime() - existingDate.getTime();
                long second = (time/1000) % 86400;
                long hour = second / 3600;
                long minute = (second % 3600)/60;
                minutesDiff = minute + hour * 60;
                // The comparison is symmetric, so a stamp from before midnight, which gives a
                // large negative gap, also puts the screen to sleep.
                if (minutesDiff > enteredAutoSleepTime || minutesDiff < -enteredAutoSleepTime){
                    //if difference is more than entered time then sleep.
                    darkLayout.setVisibility(View.VISIBLE);
                    setGifImage();
                    // Calling onPause directly stops the socket, receiver, fragment and the other
                    // timers. onClickTapToWake later calls onResume to undo it.
                    onPause(); //stop service.
                    setBrightness(ConstantValues.MIN_BRIGHTNESS);
                    dismissAlert();
                }
                // This re-post comes after onPause has cleared autoSleepHandler, so the sleep
                // check keeps running while the kiosk sleeps.
                autoSleepHandler.postDelayed(autoSleepRunnable, 11 * 60 * 1000); //check after every 11 min
            }
        };
        autoSleepHandler.postDelayed(autoSleepRunnable, 1);
    }


    private void validationToReduceBrightness(){
        // Dims the screen once the ReduceBrightnessTime stamp is older than the stored number of
        // seconds. It re-checks every 16 seconds and stops only when onPause clears its handler.
        brightnessRunnable = new Runnable() {
            @Override
            public void run() {
                long secondDiff = 0;
                // Reads the same "30" value that setPreferenceValue stores on every resume, here
                // taken as seconds.
                int enteredBrightnessTime = Integer.parseInt(PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", ConstantValues.AUTO_REDUCE_BRIGHTNESS_TIME));
                String existingTime = PreferenceUtility.getValues(ConferenceRoomActivity.this, "TruMe_Access_Point", "ReduceBrightnessTime");
                if (existingTime.equals("")){
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String currentTime = sdf.format(new Date(System.currentTimeMillis()));
                Date existingDate = null;
                Date currentDate = null;
                try {
                    existingDate = sdf.parse(existingTime);
                    currentDate = sdf.parse(currentTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long time = currentDate.getTime() - existingDate.getTime();
                secondDiff = (time/1000);
                // Unlike auto sleep, this compares seconds, not minutes, against the ReduceBrightnessTime
                // stamp, and there is no % 86400 here. With the value "30" and a check every 16 s,
                // dimming happens at the 32-second tick after the stamp was last reset. Across
                // midnight the gap is close to -86400 s, which also passes the test.
                if (secondDiff > enteredBrightnessTime || secondDiff < -enteredBrightnessTime) {
                    //if time difference is more than entered seconds then decrease brightness.
                    if (!isBrightnessLow) {
                        // Setting the flag before dimming keeps later checks from calling
                        // setBrightness again until a scan result clears it.
                        isBrightnessLow = true;
                        setBrightness(ConstantValues.MIN_BRIGHTNESS);
                    }
                }
                // Re-posts even when nothing changed, so the check keeps running at a fixed
                // 16-second rhythm.
                brightnessHandler.postDelayed(brightnessRunnable, 16 * 1000); //check after every 16 sec
            }
        };
        brightnessHandler.postDelayed(brightnessRunnable, 1);
    }



    /**
     * Stops everything onResume started. Everything except the main-thread runnables can also be
     * stopped by the auto sleep path, which calls this method directly.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Set first so the socket thread sees the pause and stops before registering or marking
        // itself connected.
        isActivityPaused = true;
        if (socketThread != null) {
            socketThread.interrupt();
            socketThread = null;
        }
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException, for example when onPause runs twice through the sleep
            // path.
            unregisterReceiver(receiver); //unregister broadcastReceiver for internet connection.
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSocket != null) {
            // Nulling the field also ends the connect loop in initSocketConnection, which
            // re-checks mSocket on every pass.
            mSocket.disconnect(); //disconnect socket.
            mSocket = null;
        }
        try {
            // Clearing handler cancels both the QR cycle and any pending image reset after a scan
            // result.
            qrHandler.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            autoSleepHandler.removeCallbacksAndMessages(null);
            brightnessHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // The fragment is removed here and a new one is added on the next resume.
            getSupportFragmentManager().beginTransaction().remove(qrScannerFragment).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Stops the meeting refresh and login checks. onResume starts the meeting check again,
            // but the login check has its own starter, validationForLogin.
            upcomingMeetingHandler.removeCallbacksAndMessages(null);
            loginHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Synchronized on the activity, so calls from the timers and the scan handlers send one
     * request at a time. The serial number, access point and AGC id go to
     * "/api/AccessRequests/getConference", and the reply returns with the tag "GET_CONFERENCE".
     */
    private synchronized void makeServerCallToGetConference() {
        if (MyUtility.checkConnection(ConferenceRoomActivity.this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("serialNo", PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "SERIAL_NO"));
                jsonObject.put("accPoi", PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "ACCESS_POINT"));
                jsonObject.put("agcId", PreferenceUtility.getValues(ConferenceRoomActivity.this, "My_Shared_Preference", "AGC_ID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When offline, no request is sent and the stamp is not reset, so the next meeting
            // check tries again.
            new ServerCall().makeServerCall(ConferenceRoomActivity.this, "GET_CONFERENCE", jsonObject, "/api/AccessRequests/getConference");
        } else {
            MyUtility.alertDialogForAgcId(ConferenceRoomActivity.this, "Internet Error", "No internet connection");
        }
    }

    /**
     * validationToGetUpcomingMeetings compares this stamp with the current time. It is set on
     * create and after every conference response.
     */
    private void setCurrentTimeForConference() {
        String startTime = new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(ConferenceRoomActivity.this, "TimeStampForMeeting", startTime, "TruMe_Access_Point");
    }

    /**
     * Keeps at most one alert on screen by dismissing the previous one first. The dialog cannot be
     * cancelled and closes only with OK.
     */
    private void showAlert(String message, String title) {
        if (!isFinishing()) {
            // The reference survives dismissal, so dismissAlert can still close a dialog left open
            // when sleep starts.
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
            alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Called when the kiosk goes to sleep so a leftover error dialog does not stay on the dark
     * overlay.
     */
    private void dismissAlert() {
        if (!isFinishing()) {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }
    }

    /**
     * Activity.onTouchEvent only receives touches no view has handled, so only taps on empty areas
     * restore full brightness. isBrightnessLow stays set, so the brightness timer does not dim
     * again until a scan result resets it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setBrightness(ConstantValues.MAX_BRIGHTNESS);
        return super.onTouchEvent(event);
    }


}
