/*
 * Runs a kiosk screen that shows an encrypted QR code, rebuilt every ten seconds, for phones to
 * scan. It also hosts a camera fragment for QR and face scans and shows the server's verdict image
 * for a few seconds. Results arrive three ways: socket.io openAccessPoint messages go through
 * onNewMessage to handleSocketResponse, Volley replies tagged ScanQrResult go to
 * handleScannedBarcodeResponse, and ServerCall replies go to serverCallResponse. onResume builds
 * the fragment, the socket thread, the connectivity receiver and the self-reposting Handler loops
 * (QR refresh, auto-sleep, dimming, location duration), and onPause tears all of them down.
 * Auto-sleep and tap-to-wake reuse that pairing by calling the lifecycle methods directly. Shared
 * preferences carry the state between these parts, such as the time stamps the sleep and dimming
 * loops compare with the clock, and an optional BLE beacon advertises the configured major and
 * minor ids.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.common.util.Hex;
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

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener roles: VolleyRequestListener gets the login and ScanQrResult replies, the fragment
 * listener gets face hints and captured images, ServerCallListener gets location-tracking and the
 * other ServerCall replies, and the alert listener gets the answers to the face-access dialogs.
 */
public class DualModeActivity extends LocationBaseActivity implements
        VolleyRequestUtility.VolleyRequestListener, QrScannerFragment.OnFragmentInteractionListener,
        ServerCall.ServerCallListener,AlertDialogBuilderUtility.AlertDialogResponseListener
{


    /***
     *  Global Variables
     */
    private ImageView showBarcode,profileImage,scannedQrUserImage,locationLogo,verified,bluetoothTransfer;
    private LinearLayout darkLayout,faceDataLayout,printLayout;
    private TextView accessPointNo,networkState,faceRelatedText,showTruMeQR,orgName,locTrackDuration,locAddress;
    private RelativeLayout showImageLayout;
    private ImageView gifImage,showFace;

    /***
     *  Volley Utility Variables
     */

    private Socket mSocket;
    private Thread socketThread;
    private boolean isInternetConnected = true;
    /**
     * handler is shared. The QR loop reposts itself here after its first run on qrHandler, and the
     * scan-result hide timers and the login check also post on it, so clearing it in onPause stops
     * all of them.
     */
    private Handler handler = new Handler(),handler1 = new Handler(),qrHandler = new Handler();
    /**
     * Interval between QR regenerations: 10000 ms gives a new code, with a fresh timestamp inside,
     * every ten seconds.
     */
    private int delay = 10000; //milliseconds
    private Runnable runnable, qrRunnable,autoSleepRunnable,brightnessRunnable;
    private String qrString,latitude,longitude;
    private String[] permissions ={Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Toolbar toolbar;
    /**
     * Set true only after initSocketConnection confirms the connection, on the UI thread. onResume
     * and the connectivity receiver start a socket thread only while it is false, and the
     * disconnect listener rebuilds only while it is true.
     */
    private boolean isSocketConnected = false;
    private QrScannerFragment qrScannerFragment;

    private static int serverResponseCount;
    /**
     * Set first thing in onPause and cleared in onResume. The socket thread reads it, so a
     * connection that finishes after a pause does not mark the socket as connected.
     */
    private boolean isActivityPaused;

    /**
     * isAutoSleep marks the dark overlay state, isBrightnessLow keeps the dimming loop from
     * dimming twice, and isGlobal picks the logo source (local database or location URL).
     */
    private boolean isAutoSleep,isBrightnessLow,isGlobal;
    private Handler autoSleepHandler= new Handler();
    private Handler brightnessHandler= new Handler();

    /***
     *  Socket Variables
     */

    private String [] transport = {"websocket", "polling"};

    private String URL = "http://192.168.1.202:3001";

    /*** For print ***/
    String printHtml = "";
    /**
     * Holds the print WebView while its page loads; onPageFinished clears it after the print job
     * is created.
     */
    private WebView  mWebView;
    private TextView socketConnection;

    /**
     * beaconMajorId and beaconMinorId are set only when both preference values are non-empty, and
     * they are reused each time Bluetooth turns on.
     */
    private String urlPROD,subDirectory,beaconMajorId,beaconMinorId;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private AdvertiseSettings mAdvertiseSettings;
    private AdvertiseData mAdvertiseData;
    private AdvertiseCallback mAdvertiseCallback;
    private FragmentManager fragmentManager;
    private BeaconTransmitter beaconTransmitter;
    /**
     * Drives the location-duration loop started by setLocationDuration; onPause clears it.
     */
    private Handler locTrackHandler = new Handler();
    private Runnable locTrackRunnable;


    /***
     *  Socket Connection
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener()
    {
        // socket.io calls this on its own thread, so the work moves to the UI thread before any
        // view is touched.
        @Override
        public void call(final Object... args)
        {
            // The inner runOnUiThread runs at once, because by then the code is already on the UI
            // thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    // The first event argument must be a String holding JSON; any other type
                    // throws ClassCastException here.
                    final String message = (String)args[0];
                    Log.d("SocketImage", message);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Messages that arrive while the activity is finishing are dropped,
                            // since handleSocketResponse writes to views.
                            if(!isFinishing()) {

                                setBrightness(ConstantValues.MAX_BRIGHTNESS);
                                handleSocketResponse(message);

                            }
                        }
                    });
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. The window feature in removeTitleBar must be requested before
        // setContentView, and the views must be bound before the access point label, logo, org
        // name and beacon setup write to them.
        removeTitleBar();
        setContentView(R.layout.activity_dual_mode);
        initView();
        setAccessPointNo();
        setLocationLogo();
        setOrgName();
        checkIfBeaconIdsArePresent();
    }

    /*Title Bar*/
    private void removeTitleBar() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display on. Dimming and the dark sleep overlay are handled by this class
        // instead of the system screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    private void initView()
    {

        locationLogo = findViewById(R.id.iv_loc_logo_dm);
        scannedQrUserImage = findViewById(R.id.iv_show_image11);
        toolbar = findViewById(R.id.toolbar_home1);
        verified = findViewById(R.id.iv_verified11);
        showBarcode = findViewById(R.id.iv_show_barcode1);
        profileImage = findViewById(R.id.iv_profile_image1);
        accessPointNo = findViewById(R.id.tv_scan_qr);
        bluetoothTransfer = findViewById(R.id.iv_bluetooth_transfer);

        darkLayout = findViewById(R.id.ll_dark_layout);
        gifImage = findViewById(R.id.iv_gif_image);
        faceRelatedText = findViewById(R.id.tv_face_data);
        faceDataLayout = findViewById(R.id.ll_face_data);
        orgName = findViewById(R.id.tv_orgName);
        showTruMeQR = findViewById(R.id.tv_show_trume_qr);
        networkState = findViewById(R.id.tv_network_state);
        showImageLayout = findViewById(R.id.rl_showing_image);
        showFace = findViewById(R.id.iv_show_face);
        printLayout = findViewById(R.id.ll_print_button);
        locTrackDuration = findViewById(R.id.tv_loc_track_duration);
        locAddress = findViewById(R.id.tv_location_address);

        // Clears the default activity title before the toolbar becomes the action bar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

    }

    private void setOrgName()
    {
        String org = PreferenceUtility.getValues(this,"TruMe_Access_Point","ORG_NAME");
        orgName.setText(org);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityPaused =false;
        boolean isFace = false;

        /**
         *  Face mode
         */
        String phone = PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference",ConstantValues.AGC_MODE_FACE);

        // Only the exact value "1" turns face mode on; "0", empty or any other value leaves it
        // off. Face mode changes the prompt text and is passed as the fourth argument of the
        // scanner fragment's constructor.
        if(!phone.equals(""))
        {
            if(phone.equals("1")){

                isFace = true;

            }else if(phone.equals("0")){
                isFace = false;
            }else {

                isFace = false;
            }

        }else {

            isFace = false;
        }

        if(isFace){

            showTruMeQR.setText("Show TruMe QR/Face");

        }else {

            showTruMeQR.setText("Show TruMe QR");
        }

        // A new fragment is made on every resume because onPause removes and drops the previous
        // one.
        qrScannerFragment =  new QrScannerFragment(false,false,true,isFace,false,false);    /***** create object for QrScannerFragment  *****/

        try {
            fragmentManager = getSupportFragmentManager();
            // replace swaps the fragment into the scanner container. If the commit throws, the
            // error is printed and the rest of onResume still runs.
            fragmentManager.beginTransaction().replace(R.id.scanner_fragment, qrScannerFragment).commit();
            QrScannerFragment.setFaceValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order of the remaining setup: reset the fragment count, start the QR loop, store the
        // limit values, and stamp the current time for sleep and dimming. Then register the
        // receiver and open the socket. The watchers started last read those stamps, so the stamps
        // must be written first.
        setArgumentForFragment();
        startHandler();
        setPreferenceValue();
        setAutoSleepTime();
        setReduceBrightnessTime();

        /** check internet connection */
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        /** create mSocket */
        if(!isSocketConnected){

            createSocket();
        }

        // Both watchers clear their own handler before posting, so repeated resumes leave one loop
        // of each running.
        autoSleepValidation();
        validationToReduceBrightness();
        setLocationDuration();
    }

    /***
     *  Face functionality, here we can add the face functionality's code
     * */

    @Override
    public void onFragmentInteraction(String data, boolean isQr) {

        // Empty data hides the hint panel. When isQr is true, data is an encoded image shown in
        // showImageLayout; otherwise it is hint text, such as the distance hints starting with Too
        // Far or Too Close, shown in the face panel.
        if(!data.equals("")){

            if(isQr){

                faceDataLayout.setVisibility(View.GONE);

                showImageLayout.setVisibility(View.VISIBLE);
                showFace.setImageBitmap(MyUtility.stringToBitmap(data));

            }else {

                faceDataLayout.setVisibility(View.VISIBLE);

                if(data.startsWith("Too Far") || data.startsWith("Too Close")){

                    faceRelatedText.setText(data);

                }else {

                    faceRelatedText.setText(data);

                }
            }

        }else {

            faceRelatedText.setText("");
            faceDataLayout.setVisibility(View.GONE);
        }

    }

    /**
     *  if want to open rotate camera simple
     *  */
    public void onClickHorizontal(View view) {

        // The tag given here comes back to onReceiveAlertResponse, whose switch matches on it, so
        // both places must use the same string.
        AlertDialogBuilderUtility.createAlert(DualModeActivity.this,"Thank you!",
                "You can now use face access.","Ok","Cancel","HorizontalClick");
    }

    /**
     *  if want to open rotate camera inside user's image
     *  */
    public void onClickVertical(View view) {

        AlertDialogBuilderUtility.createAlert(DualModeActivity.this,"Thank you!",
                "You can now use face access.","Ok","Cancel","VerticalClick");
    }

    /**
     * Toggles the stored camera mode. A missing key counts as off and becomes true, and a stored
     * value is flipped. recreate then rebuilds the activity so the new mode applies to a freshly
     * built screen.
     */
    public void onClickRotate(View view) {

        /**
         *  For camera mode (Rotate / normal)
         * */
        if( PreferenceUtility.containkey(DualModeActivity.this,
                ConstantValues.CameraModeAccessPoint,"TruMe_Access_Point")) {


            // containkey and setBooleanValue take the key before the preference file name, while
            // getBooleanValues takes the file name first.
            if (PreferenceUtility.getBooleanValues(DualModeActivity.this,
                    "TruMe_Access_Point",ConstantValues.CameraModeAccessPoint)) {

                PreferenceUtility.setBooleanValue(DualModeActivity.this,
                        ConstantValues.CameraModeAccessPoint,false,"TruMe_Access_Point");

                recreate();

            } else {

                PreferenceUtility.setBooleanValue(DualModeActivity.this,
                        ConstantValues.CameraModeAccessPoint,true,"TruMe_Access_Point");

                recreate();
            }

        }else {

            PreferenceUtility.setBooleanValue(DualModeActivity.this,
                    ConstantValues.CameraModeAccessPoint,true,"TruMe_Access_Point");

            recreate();
        }

    }

    /**
     *  Rotate image or not (rotate camera)
     * */
    @Override
    public void onReceiveAlertResponse(boolean isYes, String tag) {

        // The preview layout is hidden whatever the answer. Only a Yes stores FIRST_FACE_SCAN
        // true, with IS_ROTATE_IMAGE true for HorizontalClick and false for VerticalClick.
        showImageLayout.setVisibility(View.GONE);

        if(isYes){

            switch (tag){
                case "HorizontalClick":

                    PreferenceUtility.setBooleanValue(this, "FIRST_FACE_SCAN",true,"TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(this, "IS_ROTATE_IMAGE",true,"TruMe_Access_Point");

                    break;

                case "VerticalClick":

                    PreferenceUtility.setBooleanValue(this, "FIRST_FACE_SCAN",true,"TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(this, "IS_ROTATE_IMAGE",false,"TruMe_Access_Point");
                    break;
            }
        }
    }

    /**
     * isGlobal decides the logo source and is kept for setGifImage. Global locations decode the
     * logo string from the local database. Others load locationURL plus /img/company-logo.png
     * through Glide, with the bundled logo shown while loading and on error.
     */
    private void setLocationLogo(){

        isGlobal = PreferenceUtility.getBooleanValues(DualModeActivity.this,
                "TruMe_Access_Point",ConstantValues.LOCATION_TYPE);
        if (isGlobal){

            String logo = null;
            MyDbHelper myDbHelper = MyDbHelper.getInstance(DualModeActivity.this);
            Cursor cursor= myDbHelper.getCompanyLogo();
            // The loop keeps the first column of the last row, so with several rows the last one
            // wins. With no rows logo stays null and the view keeps its image.
            while (cursor.moveToNext()){

                logo = cursor.getString(0);
            }
            cursor.close();

            if(logo != null){
                if (!logo.equals("")) {

                    Bitmap bitmap = MyUtility.stringToBitmap(logo);
                    locationLogo.setImageBitmap(bitmap);
                }
            }

        }else {

            String url = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                    "locationURL") + "/img/company-logo.png";

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(DualModeActivity.this).load(url).apply(options).into(locationLogo);
        }


    }

    /***
     *  Auto-sleep,background brightness functionality
     */

    private void setAutoSleepTime(){

        // The stamp holds only the time of day, e.g. 10:00:00 AM. The watcher parses it with the
        // same pattern, so the date is lost and comparisons only make sense within a 24-hour
        // cycle.
        String sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(DualModeActivity.this,"AutoSleepTime",sdf,"TruMe_Access_Point");
    }

    private void setReduceBrightnessTime(){

        // Clearing isBrightnessLow lets the dimming loop dim again once this new stamp is older
        // than the limit.
        isBrightnessLow = false;
        String sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis()));
        PreferenceUtility.setPrefValue(DualModeActivity.this,"ReduceBrightnessTime",sdf,"TruMe_Access_Point");
    }

    /**
     * Make active the screen
     * */
    public void onClickTapToWake(View view) {

        // onStart, onResume and onPostResume are called directly to rebuild what auto-sleep's
        // onPause and onStop tore down: scanner fragment, timers, receiver and socket. onStart and
        // onPostResume bring the fragments back to started and resumed.
        onStart();
        onResume();
        onPostResume();
        // onResume has already re-stamped AutoSleepTime, so the next sleep is counted from this
        // tap. Clearing isAutoSleep lets the watcher put the screen to sleep again later.
        darkLayout.setVisibility(View.GONE);
        setBrightness(ConstantValues.MAX_BRIGHTNESS);
        isAutoSleep = false;
    }

    private void setPreferenceValue()
    {
        // Both limits are rewritten as "30" on every resume, overwriting any other stored value.
        // Auto-sleep reads the value as minutes and dimming reads it as seconds.
        PreferenceUtility.setPrefValue(DualModeActivity.this,ConstantValues.AUTO_SLEEP_TIME,"30","TruMe_Access_Point");
        PreferenceUtility.setPrefValue(DualModeActivity.this,ConstantValues.AUTO_REDUCE_BRIGHTNESS_TIME,"30","TruMe_Access_Point");
    }

    /**
     * Uses the same source choice as setLocationLogo, but draws into the sleep overlay's image;
     * auto-sleep calls it when the overlay is shown.
     */
    private void setGifImage(){

        if (isGlobal){

            String logo = null;
            MyDbHelper myDbHelper = MyDbHelper.getInstance(DualModeActivity.this);
            Cursor cursor= myDbHelper.getCompanyLogo();
            while (cursor.moveToNext()){

                logo = cursor.getString(0);
            }
            cursor.close();

            if(logo != null){
                if (!logo.equals("")) {

                    Bitmap bitmap = MyUtility.stringToBitmap(logo);
                    gifImage.setImageBitmap(bitmap);
                }
            }

        }else {

            String url = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                    "locationURL") + "/img/company-logo.png";

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);

            Glide.with(DualModeActivity.this).load(url).apply(options).into(gifImage);
        }

    }

    /**
     * Socket Connection
     */

    private Socket getSocket()
    {
        // Builds the socket but does not connect it. It returns null when LOCATION_IP is empty.
        // Otherwise the last path segment of LOCATION_IP is split off and turned into the
        // socket.io path, the access token goes into the query string, and the result is also
        // stored in mSocket.
        try{

            String ACCESS_TOKEN =PreferenceUtility.getValues(this,"TruMe_Access_Point","ACCESS_TOKEN");

            subDirectory = PreferenceUtility.getValues(getApplicationContext(),"My_Shared_Preference","SUB_DIRECTORY");
            urlPROD = PreferenceUtility.getValues(getApplicationContext(),"My_Shared_Preference","LOCATION_IP");

            if(!urlPROD.equals(""))
            {
                try{

                    // Addresses matching the hosted portal prefix always turn their last segment
                    // into the path. E.g. base/site1 reverses to 1etis/esab and splits at its
                    // first slash into 1etis and esab. Reversing each part gives subDirectory
                    // /site1/socket.io and urlPROD base.
                    if(urlPROD.contains("https://portal.example")){

                        // create new server url from string builder
                        String string1 = new StringBuilder(urlPROD).reverse().toString();
                        // convert string to array
                        String [] arr = string1.split("/",2);

                        // convert array to list
                        List<String> valueList = new ArrayList<>(Arrays.asList(arr));

                        // An address with no slash gives a one-element array, so get(1) throws.
                        // The catch prints it and mSocket keeps its previous value.
                        String string2 = new StringBuilder(valueList.get(1)).reverse().toString();

                        subDirectory = "/" + new StringBuilder(valueList.get(0)).reverse().toString()
                                +"/socket.io";

                        urlPROD = string2;

                        IO.Options opts = new IO.Options();
                        opts.transports = transport;
                        if(!subDirectory.equals(""))
                        {
                            opts.path = subDirectory;
                        }

                        opts.query = "token=" + ACCESS_TOKEN + "&foo=bar";


                        mSocket = IO.socket(urlPROD,opts);

                    }else {

                        // create new server url from string builder
                        String string1 = new StringBuilder(urlPROD).reverse().toString();
                        // convert string to array
                        String [] arr = string1.split("/",2);

                        // convert array to list
                        List<String> valueList = new ArrayList<>(Arrays.asList(arr));

                        // create new subdirectory from string builder
                        String string2 = new StringBuilder(valueList.get(1)).reverse().toString();
                        String string3 = new StringBuilder(valueList.get(0)).reverse().toString();

                        // On-premise addresses drop their last segment only when it matches
                        // SUB_DIRECTORY, ignoring case. E.g. base/site1 with SUB_DIRECTORY site1
                        // connects to base, while with SUB_DIRECTORY other the full address is
                        // kept.
                        if(string3.equalsIgnoreCase(subDirectory)){

                            urlPROD = string2;
                        }

                        IO.Options opts = new IO.Options();

                        // this is for the on-premise
                        String sub = "/socket_"+ subDirectory;

                        // The path is /socket_ followed by SUB_DIRECTORY, e.g. /socket_site1. It
                        // is set only when SUB_DIRECTORY is non-empty; otherwise the library's
                        // default path applies.
                        opts.transports = transport;
                        if(!subDirectory.equals(""))
                        {
                            opts.path = sub;
                        }

                        opts.query = "token=" + ACCESS_TOKEN + "&foo=bar";


                        mSocket = IO.socket(urlPROD,opts);

                    }


                }catch (Exception e){
                    e.printStackTrace();
                }

            }else {

                return null;
            }

        }catch (Exception e){

            e.printStackTrace();
        }

        return mSocket;
    }

    private void initSocketConnection()
    {
        // Runs on socketThread, not the UI thread, because it blocks in 3 s sleeps until the
        // socket connects. A paused activity gets no socket.
        if(isActivityPaused){

            return;
        }

        mSocket = getSocket();
        // A pause that arrived while the socket was being built drops the new socket again.
        if (isActivityPaused && mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        if(mSocket != null){

            mSocket.connect();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Calls connect again every 3 s until connected. The loop ends early only when
            // onPause, the connectivity receiver or the disconnect listener sets mSocket to null;
            // an interrupt only cuts the current sleep short.
            while (mSocket != null && !mSocket.connected()){
                mSocket.connect();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            if(mSocket != null && mSocket.connected()){

                // The flag and the icon change on the UI thread, and are skipped if a pause
                // happened in the meantime.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        /**
                         *  Socket connected or not
                         */
                        if (isActivityPaused) {
                            return;
                        }
                        isSocketConnected = true;
                        verified.setImageDrawable(getResources().getDrawable(R.drawable.verified));

                    }
                });

                // The registration payload holds the device id, device type kiosk, AGC_ID,
                // ACCESS_POINT and ACCESS_TOKEN. Gson serializes it and AESUtility encrypts it
                // before it is emitted.
                String devId = MyUtility.getDevId(DualModeActivity.this);
                SocketConnectionModel socketConnection = new SocketConnectionModel();
                socketConnection.setDevId(devId);
                socketConnection.setDevType("kiosk");
                socketConnection.setAgcId(PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference" ,"AGC_ID"));
                socketConnection.setAccessPoint(PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference" ,"ACCESS_POINT"));
                socketConnection.setAccessToken(PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point" ,"ACCESS_TOKEN"));

                String json = new Gson().toJson(socketConnection);
                String encryptedString = AESUtility.encrypt(DualModeActivity.this,json,false);
                try {
                    // The server receives the registration first; openAccessPoint messages are
                    // then routed to onNewMessage.
                    mSocket.emit("register-access-point-client", encryptedString);
                    mSocket.on("openAccessPoint", onNewMessage);

                    // On disconnect the old socket and thread are dropped and createSocket starts
                    // a new connection thread. The flag is checked on the socket thread and again
                    // on the UI thread, so of several disconnect events only the first one
                    // rebuilds.
                    mSocket.on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects)
                        {
                            if (isSocketConnected == false) {

                                return;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (isSocketConnected) {

                                        // pause mSocket and create again
                                        isSocketConnected = false;
                                        verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));

                                        if (mSocket != null) {

                                            mSocket.disconnect();
                                            mSocket = null;
                                        }
                                        if (socketThread != null ){

                                            socketThread.interrupt();
                                            socketThread = null;
                                        }
                                        createSocket();
                                    }
                                }
                            });


                        }
                    });

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call starts a new thread and replaces socketThread, which is why callers check
     * isSocketConnected first. Exceptions inside the thread are printed and end it.
     */
    private void createSocket()
    {

        socketThread = new Thread(){
            @Override
            public void run()
            {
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
     * A non-empty ACCESS_POINT_NAME is shown as it is. If it is empty or null, the label becomes
     * SERIAL_NO/ACCESS_POINT, e.g. S1/7.
     */
    private void setAccessPointNo(){

        String accessPointName =  PreferenceUtility.getValues(DualModeActivity.this,
                "My_Shared_Preference","ACCESS_POINT_NAME");
        if (accessPointName != null){

            if (!accessPointName.equals("")){

                accessPointNo.setText(accessPointName);
            }else {

                String accessPointNo = PreferenceUtility.getValues(DualModeActivity.this,
                        "My_Shared_Preference","SERIAL_NO") + "/" +
                        PreferenceUtility.getValues(DualModeActivity.this,
                                "My_Shared_Preference","ACCESS_POINT");
                this.accessPointNo.setText(accessPointNo);
            }

        }else {

            String accessPointNo = PreferenceUtility.getValues(DualModeActivity.this,
                    "My_Shared_Preference","SERIAL_NO") + "/" +
                    PreferenceUtility.getValues(DualModeActivity.this,
                            "My_Shared_Preference","ACCESS_POINT");
            this.accessPointNo.setText(accessPointNo);
        }
    }

    /**
     * The first run comes after 1 ms on qrHandler. Each run starts a GenerateQrCodeTask and
     * reposts itself on handler after delay, so the chain continues until onPause clears both
     * handlers.
     */
    private void startHandler(){

        qrHandler.postDelayed(qrRunnable = new Runnable() {
            public void run() {

                new GenerateQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                handler.postDelayed(qrRunnable, delay);
            }
        }, 1);
    }

    /**
     * Encodes the QR content off the UI thread and shows it in onPostExecute. Any encoding error
     * yields null, which clears the image view. Tasks run on the thread-pool executor, so a slow
     * task can overlap the next one.
     */
    public class GenerateQrCodeTask extends AsyncTask<Void,Void,Bitmap>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            try {
                Bitmap bitmap = barcodeEncoder.encodeBitmap(generateQrCodeString(), BarcodeFormat.QR_CODE, 1000, 1000);

                return bitmap;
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
     * Builds serial|accessPoint|lat,long|millis|1 and encrypts it; e.g. S1, 7, 12.5, 77.1 and time
     * t give S1|7|12.5,77.1|t|1. The millisecond timestamp makes each ten-second code differ. When
     * no CurrentLatitude is stored, both coordinates come from MyUtility instead.
     */
    private String generateQrCodeString(){

        String accessPoint = PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference" , "ACCESS_POINT");
        String serialNo = PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference" , "SERIAL_NO");

        String timeStamp = String.valueOf(System.currentTimeMillis());

        latitude = PreferenceUtility.getValues(DualModeActivity.this, "TruMe_Access_Point","CurrentLatitude");
        longitude = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point","CurrentLongitude");

        if(latitude.equals(""))
        {
            latitude = MyUtility.getLocLatitude(DualModeActivity.this);
            longitude = MyUtility.getLocLongitude(DualModeActivity.this);
        }

        qrString = serialNo+"|"+accessPoint+"|"+latitude+","+longitude+"|"+timeStamp+"|"+"1";

        return AESUtility.encrypt(DualModeActivity.this,qrString,true,false);
    }

    /**
     * Posts the stored login username and password, with src set to kiosk, to the login path under
     * locationURL. The reply comes back through volleyRequestResponse with tag ACCESS_REQUEST_V2.
     */
    private void makeServerCallForLogin(){


        String userName = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point","LoginUsername");
        String userPassword = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point","LoginPassword");

        VolleyRequestUtility volleyRequestUtility = new VolleyRequestUtility();

        JSONObject bodyJson = new JSONObject();

        try {
            bodyJson.put("username", userName);
            bodyJson.put("password", userPassword);
            bodyJson.put("src", "kiosk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String userLoginUrl = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                "locationURL")+ "/api/MobicoOrgUsers/login";


        volleyRequestUtility.volleyRequest(DualModeActivity.this,Request.Method.POST,
                userLoginUrl,bodyJson,"ACCESS_REQUEST_V2");

    }

    /***
     *  Volley Utility response or error
     */
    @Override
    public void volleyRequestResponse(JSONObject response, String tag) {

        // Each tag matches the one given with its request, and replies are ignored while the
        // activity is finishing. ScanQrResult also closes the progress dialog and restores full
        // brightness before the result is drawn.
        switch (tag){


            case "ACCESS_REQUEST_V2":

                if(!isFinishing()) {

                    handleLoginResponse(response.toString());
                }
                break;

            case "ScanQrResult":

                if(!isFinishing()) {

                    ProgressDialogUtility.dismissCancel();

                    setBrightness(ConstantValues.MAX_BRIGHTNESS);
                    handleScannedBarcodeResponse(response.toString());
                }
                break;
        }

    }

    @Override
    public void volleyRequestError(VolleyError error, String tag) {

        // Only ScanQrResult failures are handled: the fragment count is reset so scanning can go
        // on, and the dialog closes. Errors for other tags are dropped.
        switch (tag){

            case "ScanQrResult":

                if(!isFinishing()) {

                    setArgumentForFragment();
                    ProgressDialogUtility.dismissCancel();
                }
                break;
        }
    }

    /**
     * TimeStamp is written before parsing, so the login check restarts its 24-minute count even
     * when the reply has no id. MyUtility.getCurrentTime must produce the hh:mm:ss aa pattern that
     * validationForLogin parses. A non-empty id replaces ACCESS_TOKEN, which the next socket and
     * its registration read.
     */
    private void handleLoginResponse(String response) {

        try {
            PreferenceUtility.setPrefValue(this, "TimeStamp",
                    MyUtility.getCurrentTime(),"TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            String accessToken = jsonObject.getString("id");
            if(!accessToken.equals("")){

                PreferenceUtility.setPrefValue(this,"ACCESS_TOKEN",accessToken,"TruMe_Access_Point");
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private void handleSocketResponse(String response)
    {

        // Every message counts as activity first: the sleep and dimming stamps are reset and
        // brightness goes to full. The status field then picks what is shown in profileImage for 3
        // s: 1 shows responseBase64, and 0 or 4 show errorBase64.
        try
        {
            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);

            JSONObject jsonObject = new JSONObject(response);
            int status = -1;

            try{

                status = jsonObject.getInt("status");

            }catch (Exception e){

                // A message without an integer status lands here. This branch shows responseBase64
                // if present and leaves status at -1, so neither branch below runs. A missing
                // responseBase64 throws JSONException to the outer catch.
                String json = jsonObject.getString("responseBase64");

                if(json != null){

                    if(!json.equals("")){

                        Bitmap bitmap = MyUtility.stringToBitmap(json);
                        profileImage.setVisibility(View.VISIBLE);
                        profileImage.setImageBitmap(bitmap);

                        try {

                            // The 3 s timer posts on a new main-looper Handler, not on one of the
                            // fields, so onPause does not cancel it.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    profileImage.setVisibility(View.GONE);
                                    profileImage.setImageDrawable(null);
                                }
                            },3000);

                        }catch (Exception ex){

                            ex.printStackTrace();
                        }

                    }
                }

                e.printStackTrace();
            }

            if(status == 1){

                String json = jsonObject.getString("responseBase64");

                faceDataLayout.setVisibility(View.GONE);

                if(json != null){

                    if(!json.equals("")){

                        Bitmap bitmap = MyUtility.stringToBitmap(json);
                        profileImage.setVisibility(View.VISIBLE);
                        profileImage.setImageBitmap(bitmap);

                        try {

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    profileImage.setVisibility(View.GONE);
                                    profileImage.setImageDrawable(null);
                                }
                            },3000);

                        }catch (Exception ex){

                            ex.printStackTrace();
                        }

                    }
                }
            }
            else if(status == 0 || status == 4)
            {
                try {

                    faceDataLayout.setVisibility(View.GONE);

                    String json = jsonObject.getString("errorBase64");

                    if(json != null){

                        if(!json.equals("")){

                            Bitmap bitmap = MyUtility.stringToBitmap(json);
                            profileImage.setVisibility(View.VISIBLE);
                            profileImage.setImageBitmap(bitmap);

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    profileImage.setVisibility(View.GONE);
                                    profileImage.setImageDrawable(null);
                                }
                            },3000);

                        }
                    }
                }catch (Exception e){

                    e.printStackTrace();
                }

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Handles Volley scan replies. Here status is read as a string, unlike the integer read in
     * handleSocketResponse. Each path resets the fragment count through setArgumentForFragment so
     * the scanner takes the next code.
     */
    private void handleScannedBarcodeResponse(String response){

        setArgumentForFragment();

        try {

            faceDataLayout.setVisibility(View.GONE);

            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);

            JSONObject jsonObject = new JSONObject(response);

            String status =  jsonObject.getString("status");

            switch (status){

                case "1":

                    try{
                        String json = jsonObject.getString("responseBase64");
                        if(json != null){
                            if(!json.equals("")){
                                Bitmap bitmap = MyUtility.stringToBitmap(json);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(bitmap);
                                // The print button appears only when the reply carries printHtml.
                                // Without it the catch clears isPrinting and printHtml keeps its
                                // previous value.
                                boolean isPrinting = true;
                                try{
                                    printHtml = jsonObject.getString("printHtml");
                                }catch (Exception e){
                                    e.printStackTrace();
                                    isPrinting = false;
                                }
                                if(isPrinting){
                                    printLayout.setVisibility(View.VISIBLE);
                                }

                                // After 5 s the result image and print button go away. This timer
                                // runs on handler, so onPause cancels it.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        scannedQrUserImage.setImageDrawable(null);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                        printLayout.setVisibility(View.GONE);
                                    }
                                },5000);

                                setArgumentForFragment();

                            }
                        }

                    }catch (Exception ex){

                        setArgumentForFragment();
                        ex.printStackTrace();
                    }

                    break;

                case "0":

                    /***
                     *  In case of "status == 0" with an "error", the image in "errorBase64" is shown
                     * */

                    try {

                        // getString throws when error is missing, so a status 0 reply without
                        // error goes to the catch and only resets the fragment.
                        if(jsonObject.getString("error") !=null)
                        {
                            ProgressDialogUtility.dismissCancel();
                            String json = jsonObject.getString("errorBase64");

                            if(json != null){
                                if(!json.equals("")){
                                    Bitmap bitmap = MyUtility.stringToBitmap(json);
                                    scannedQrUserImage.setVisibility(View.VISIBLE);
                                    scannedQrUserImage.setImageBitmap(bitmap);

                                    // When the 3 s display ends, the fragment count is reset
                                    // again.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setArgumentForFragment();
                                            scannedQrUserImage.setImageDrawable(null);
                                            scannedQrUserImage.setVisibility(View.GONE);
                                        }
                                    },3000);

                                }
                            }

                            setArgumentForFragment();
                        }

                    } catch (JSONException e) {

                        setArgumentForFragment();
                        e.printStackTrace();

                    }

                    break;

                // Status 4 is handled exactly like status 0.
                case "4":

                    try {

                        if(jsonObject.getString("error") !=null)
                        {
                            ProgressDialogUtility.dismissCancel();
                            String json = jsonObject.getString("errorBase64");

                            if(json != null){
                                if(!json.equals("")){
                                    Bitmap bitmap = MyUtility.stringToBitmap(json);
                                    scannedQrUserImage.setVisibility(View.VISIBLE);
                                    scannedQrUserImage.setImageBitmap(bitmap);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setArgumentForFragment();
                                            scannedQrUserImage.setImageDrawable(null);
                                            scannedQrUserImage.setVisibility(View.GONE);
                                        }
                                    },3000);

                                }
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

            // An unparseable reply or one with no status resets the scanner and closes the dialog.
            setArgumentForFragment();
            ProgressDialogUtility.dismissCancel();
            e.printStackTrace();
        }
    }

    /** Print */
    public void onClickPrint(View view)
    {
        // Printing uses the last saved printHtml, and the result overlay closes at once.
        doWebViewPrint(printHtml);
        scannedQrUserImage.setImageDrawable(null);
        scannedQrUserImage.setVisibility(View.GONE);
        printLayout.setVisibility(View.GONE);
    }

    /**
     * Printing waits until the HTML has loaded: onPageFinished builds the print job from the
     * loaded view. loadDataWithBaseURL with a null base URL renders the HTML string directly.
     */
    private void doWebViewPrint(String myHTML) {

        // Create a WebView object specifically for printing
        WebView webView = new WebView(this);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any link itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i("PrintActivity", "page finished loading " + url);

                createWebPrintJob(view);

                mWebView = null;
            }
        });

        // Generate an HTML document on the fly:

        webView.loadDataWithBaseURL(null, myHTML, "text/HTML", "UTF-8", null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView;

    }

    /**
     * The job name is the app name plus Document, and default print attributes are used, so the
     * system print dialog chooses printer and paper.
     */
    private void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /***
     *  Resets the fragment that is used to show the camera.
     * */
    private void setArgumentForFragment() {

        // Sends Count 0 to the fragment through its putArguments. After onPause the fragment is
        // null and the call does nothing.
        Bundle bundle = new Bundle();
        bundle.putInt("Count",0);

        if (qrScannerFragment != null) {
            qrScannerFragment.putArguments(bundle);
        }

    }

    @Override
    protected void onPause()
    {

        super.onPause();
        // The flag is set before anything else so a socket thread that is still running sees the
        // pause.
        isActivityPaused = true;

        // Interrupting only wakes the thread from its sleep; clearing mSocket below is what ends
        // its retry loop.
        if(socketThread != null){

            socketThread.interrupt();
            socketThread = null;
        }

        try{

            // Wrapped because unregisterReceiver throws when the receiver is not registered, e.g.
            // when auto-sleep has already run onPause.
            unregisterReceiver(receiver);
        }catch (Exception e){

            e.printStackTrace();
        }
        /**
         * Disconnect mSocket
         * */
        if(mSocket != null)
        {
            mSocket.disconnect();
            mSocket = null;
        }

        /** Stop recursive call */
        try {

            // Clearing qrHandler, handler1 and handler removes every pending runnable, which stops
            // the QR loop, the result timers and the login check.
            qrHandler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
        }catch (Exception e){

            e.printStackTrace();
        }

        try {

            autoSleepHandler.removeCallbacksAndMessages(null);
            brightnessHandler.removeCallbacksAndMessages(null);

        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            QrScannerFragment.hideProgressBar();
            QrScannerFragment.hideProgressBar();
            // The fragment is removed and both references dropped, so onResume must build a new
            // one. If onPause runs again before onResume, fragmentManager is null and the
            // exception is caught.
            fragmentManager.beginTransaction().remove(qrScannerFragment).commit();

            if(qrScannerFragment != null)
            {
                qrScannerFragment = null;
            }

            if(fragmentManager != null){

                fragmentManager = null;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (locTrackHandler != null){

            locTrackHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * setOptionalIconsVisible on the AppCompat MenuBuilder makes overflow items show their icons.
     * The access point and face registration items are hidden, and the username item shows the
     * stored login name.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);

        if(menu instanceof MenuBuilder){

            MenuBuilder mb = (MenuBuilder) menu;
            mb.setOptionalIconsVisible(true);
        }

        menu.findItem(R.id.main_menu_access_point).setVisible(false);
        menu.findItem(R.id.main_menu_face_registration).setVisible(false);

        MenuItem menuItem = menu.findItem(R.id.main_menu_username);
        menuItem.setTitle(PreferenceUtility.getValues(DualModeActivity.this,
                "TruMe_Access_Point","LoginUsername"));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Every handled item opens EnterPinActivity, which gets the target screen in the
        // ActivityName extra. The username item opens the same KioskSetting target as Settings.
        switch (item.getItemId()) {

            case R.id.main_menu_face_registration:

                // Face registration is allowed when USE_FRS is absent or true; only a stored false
                // shows the upgrade alert.
                if(PreferenceUtility.containkey(DualModeActivity.this,
                        ConstantValues.USE_FRS,"TruMe_Access_Point")){

                    if( PreferenceUtility.getBooleanValues(DualModeActivity.this,
                            "TruMe_Access_Point",ConstantValues.USE_FRS)) {

                        startActivity(new Intent(this,EnterPinActivity.class).
                                putExtra("ActivityName","FaceEnterMobile"));

                    }else {

                        MyUtility.alertDialogForAgcId(DualModeActivity.this, "Alert!",
                                "This feature is not active. Please contact us to upgrade.");
                    }
                }else {
                    startActivity(new Intent(this,EnterPinActivity.class).
                            putExtra("ActivityName","FaceEnterMobile"));
                }

                return true;

            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(this,EnterPinActivity.class).putExtra("ActivityName","KioskType"));
                return true;

            case R.id.main_menu_settings:
                startActivity(new Intent(this,EnterPinActivity.class).putExtra("ActivityName","KioskSetting"));
                return true;

            case R.id.main_menu_username:
                startActivity(new Intent(this,EnterPinActivity.class).putExtra("ActivityName","KioskSetting"));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     *  Back press is ignored
     */

    @Override
    public void onBackPressed() {
    }

    /**
     * Login session validation
     */
    private void validationForLogin(){

        // First run after 1 ms, then every 300000 ms (5 min). If TimeStamp and now differ by more
        // than 24 minutes either way, a new login is made when online, otherwise an alert is
        // shown. An empty TimeStamp returns without reposting, so the loop stops.
        handler.postDelayed(runnable = new Runnable() {
            public void run()
            {
                String startTime =PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point","TimeStamp");
                if(startTime.equals(""))
                {
                    return;
                }

                // It is used to convert milliseconds in to hours and minutes

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String stopTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date d1= null,d2= null;
                try {
                    d1 = simpleDateFormat.parse(startTime);
                    d2 = simpleDateFormat.parse(stopTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Both times parse onto the same day. E.g. 10:00:00 AM and 10:30:00 AM give 1800
                // s, 0 h and 30 min, and 30 > 24 triggers a login. Across midnight the difference
                // turns negative, e.g. 11:50 PM to 12:05 AM gives -1425 min, which the second test
                // catches.
                long difference = d2.getTime() - d1.getTime();
                long diffSeconds = difference / 1000;
                long diffHours   = (diffSeconds % 86400) / 3600;
                long diffMinutes = (diffSeconds % 3600) / 60;
                diffMinutes = diffHours * 60 + diffMinutes;

                if(diffMinutes>24|| diffMinutes < -24)
                {
                    if(MyUtility.checkConnection(DualModeActivity.this))
                    {
                        makeServerCallForLogin();
                    }else {
                        MyUtility.alertDialogForAgcId(DualModeActivity.this,"Internet Error", "No internet connection");
                    }
                }
                handler.postDelayed(runnable, 300000);

            }
        }, 1);
    }

    /** Auto sleep */
    private void autoSleepValidation(){

        // First run after 1 ms, then every 660000 ms (11 min). The limit AUTO_SLEEP_TIME is read
        // fresh each run and counts minutes.
        autoSleepHandler.removeCallbacksAndMessages(null);

        autoSleepHandler.postDelayed(autoSleepRunnable = new Runnable() {
            @Override
            public void run() {

                int autoSleep = Integer.parseInt(PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                        ConstantValues.AUTO_SLEEP_TIME));
                String startTime =PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                        "AutoSleepTime");
                // An empty stamp ends the loop without reposting.
                if(startTime.equals(""))
                {
                    return;
                }

                // It is used to convert milliseconds in to hours and minutes

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String stopTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date d1= null,d2= null;
                try {
                    d1 = simpleDateFormat.parse(startTime);
                    d2 = simpleDateFormat.parse(stopTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // E.g. stamp 10:00:00 AM and now 10:31:00 AM give 1860 s, 0 h and 31 min, and 31 >
                // 30 puts the kiosk to sleep. Checks are 11 minutes apart, so sleep can start up
                // to that long after the limit passes.
                long difference = d2.getTime() - d1.getTime();
                long diffSeconds = difference / 1000;
                long diffHours   = (diffSeconds % 86400) / 3600;
                long diffMinutes = (diffSeconds % 3600) / 60;
                diffMinutes = diffHours * 60 + diffMinutes;

                if(diffMinutes>autoSleep|| diffMinutes < -autoSleep)
                {
                   if(!isAutoSleep){

                       darkLayout.setVisibility(View.VISIBLE);
                       isAutoSleep = true;
                       setGifImage();
                       // onPause and onStop are called directly here to release the socket,
                       // receivers, scanner fragment and timers while the activity stays on
                       // screen. onClickTapToWake reverses this by calling onStart, onResume
                       // and onPostResume. Anything added to onResume needs a matching release
                       // in onPause, or every sleep/wake cycle registers it again.
                       onPause();
                       onStop();
                       setBrightness(ConstantValues.MIN_BRIGHTNESS);
                   }

                }
                // This repost runs after onPause has cleared autoSleepHandler, so the loop keeps
                // ticking during sleep; isAutoSleep stops it from pausing again.
                autoSleepHandler.postDelayed(autoSleepRunnable, 660000);
            }
        },1);

    }

    /** validation to reduce brightness */
    private void validationToReduceBrightness(){

        // First check after 31 s, then every 31 s. The limit AUTO_REDUCE_BRIGHTNESS_TIME is read
        // fresh each run.
        brightnessHandler.removeCallbacksAndMessages(null);

        brightnessHandler.postDelayed(brightnessRunnable = new Runnable() {
            @Override
            public void run() {

                int autoBrightness = Integer.parseInt(PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                        ConstantValues.AUTO_REDUCE_BRIGHTNESS_TIME));
                String startTime =PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point",
                        "ReduceBrightnessTime");
                if(startTime.equals(""))
                {
                    return;
                }

                // It is used to convert milliseconds in to seconds

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String stopTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                Date d1= null,d2= null;
                try {
                    d1 = simpleDateFormat.parse(startTime);
                    d2 = simpleDateFormat.parse(stopTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // This check compares plain seconds, not minutes. With the "30" from
                // setPreferenceValue, the screen dims once the stored ReduceBrightnessTime stamp and now
                // are more than 30 s apart in either direction.
                long difference = d2.getTime() - d1.getTime();
                long diffSeconds = difference / 1000;

                if(diffSeconds>autoBrightness|| diffSeconds < -autoBrightness)
                {
                    // Dims once per stamp; setReduceBrightnessTime clears isBrightnessLow when
                    // activity writes a new stamp.
                    if(!isBrightnessLow)
                    {
                        isBrightnessLow = true;
                        setBrightness(ConstantValues.MIN_BRIGHTNESS);
                    }
                }
                brightnessHandler.postDelayed(brightnessRunnable, 31000);

            }
        },31000);

    }

    /**
     * Takes a 0-255 level and sets the window's screenBrightness fraction, e.g. 255 gives 1.0 and
     * 51 gives 0.2. Only this window changes, not the system brightness setting.
     */
    private void setBrightness(int brightness){

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = brightness / (float)255;

        getWindow().setAttributes(layout);
    }

    /**
     *  New Beacon Code
     */

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Registered in checkIfBeaconIdsArePresent only when both beacon ids exist. When the
        // adapter turns on, advertising starts with those ids and the icon shows; turning off
        // hides the icon. The in-between turning-on and turning-off states are ignored.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action != null){
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            bluetoothTransfer.setVisibility(View.GONE);
                            break;

                        case BluetoothAdapter.STATE_ON:

                            setAdvertiseData(beaconMajorId,beaconMinorId);
                            bluetoothTransfer.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Lays out the 24-byte manufacturer payload: bytes 0-1 the prefix, 2-17 the UUID, 18-19 major,
     * 20-21 minor, 22 the power byte, with 23 left at 0. It then starts advertising through
     * setAdvertiseSettings. major and minor must be decimal strings; anything else throws
     * NumberFormatException.
     */
    protected void setAdvertiseData(String major,String minor) {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();   /**** api 21 ******/

        AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();

        ByteBuffer mManufacturerData = ByteBuffer.allocate(24);

        byte[] uuid = getBytesFromUUID(UUID.fromString("35303264-3431-6130-2d38-3764302d3131"));

        mManufacturerData.put(0, (byte)0xBE);       /**Beacon Identifier / 2 bytes*/
        mManufacturerData.put(1, (byte)0xAC);       /**Beacon Identifier / 2 bytes*/

        for (int i = 2; i <= 17; i++)  /**Adding UUID in a single byte / 16 bytes*/
        {
            mManufacturerData.put(i, uuid[i - 2]);
        }

        // pad to at least 4 hex digits so each id yields two bytes
        String majorData = String.format(Locale.US, "%04x", Integer.parseInt(major));
        String minorData = String.format(Locale.US, "%04x", Integer.parseInt(minor));

        // Values 0..65535 give exactly two bytes, e.g. 300 formats as 012c and becomes 0x01, 0x2C,
        // high byte first.
        byte[] majorByte = Hex.stringToBytes(majorData);
        byte[] minorByte = Hex.stringToBytes(minorData);

        mManufacturerData.put(18, majorByte[0]);       /**First identifier / 2 bytes*/
        mManufacturerData.put(19, majorByte[1]);

        mManufacturerData.put(20, minorByte[0]);    /**Second identifier / 2 bytes*/
        mManufacturerData.put(21, minorByte[1]);

        // (byte)0xB5 is -75 as a signed byte.
        mManufacturerData.put(22, (byte)0xB5);    /**Signal power used to estimate distance / 1 bytes*/

        // Only builds the advertising data; nothing is sent until startAdvertising in
        // setAdvertiseSettings.
        mBuilder.addManufacturerData(0xE0, mManufacturerData.array());
        mAdvertiseData = mBuilder.build();
        setAdvertiseSettings();
    }

    /**
     * Packs the UUID big-endian: the most significant 64 bits fill bytes 0-7 and the least
     * significant bits fill bytes 8-15. The payload loop copies the bytes in that order.
     */
    public static byte[] getBytesFromUUID(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());

        return bb.array();
    }

    /**
     * Reverses getBytesFromUUID by reading two big-endian longs from the first 16 bytes; fewer
     * than 16 bytes throws BufferUnderflowException.
     */
    public static UUID getUUIDFromBytes(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

        Long high = byteBuffer.getLong();
        Long low = byteBuffer.getLong();

        return new UUID(high,low);
    }

    private byte[] getIdAsByte(String uuid) {
        return uuid.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses balanced mode and high transmit power, and the callback only shows a toast with the
     * outcome. The callback is kept in mAdvertiseCallback because onDestroy stops advertising with
     * that same object.
     */
    protected void setAdvertiseSettings() {

        mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                
                Toast.makeText(DualModeActivity.this, "Beacon Start Success",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                Toast.makeText(DualModeActivity.this, "Beacon Start Failed",Toast.LENGTH_SHORT).show();

            }
        };

        AdvertiseSettings.Builder mBuilder = new AdvertiseSettings.Builder();

        mBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        mBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        mAdvertiseSettings = mBuilder.build();

        // Exceptions from starting are printed, and no beacon is advertised.
        try{
            mBluetoothLeAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseCallback);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Advertises through the AltBeacon library instead of the hand-built payload. A null or empty
     * major skips it.
     */
    private void setUpBeacon(String major,String minor){

        if(major == null){

            return;
        }

        if(major.equals("")){

            return;
        }

        final Beacon beacon = new Beacon.Builder()
                .setId1("35303264-3431-6130-2d38-3764302d3131")
                .setId2(major)
                .setId3(minor)
                .setManufacturer(0x0118)
                .setTxPower(-59)
                .setDataFields(Arrays.asList(new Long[]{0L}))
                .build();

        // The layout string tells the parser that bytes 2-3 hold 0215, the three identifiers sit
        // at bytes 4-19, 20-21 and 22-23, and the power byte is byte 24.
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

        beaconTransmitter = new BeaconTransmitter(getApplicationContext(), beaconParser);
        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect)
            {
                super.onStartSuccess(settingsInEffect);

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(DualModeActivity.this, "Beacon started successfully", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(DualModeActivity.this, "Beacon Start Failed ", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * With Bluetooth off, it asks the adapter to enable and returns that result; advertising then
     * starts later from mReceiver on STATE_ON. With Bluetooth already on, advertising starts at
     * once and the icon shows.
     */
    public boolean isBluetoothOn(){

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {

            return mBluetoothAdapter.enable();

        }else {
            setAdvertiseData(beaconMajorId,beaconMinorId);
            bluetoothTransfer.setVisibility(View.VISIBLE);
            return true;
        }

    }

    @Override
    protected void onDestroy() {
        // Each release sits in its own try, so a failure in one, e.g. a receiver never registered
        // because beacon ids were missing, does not skip the rest.
        super.onDestroy();

        try {

            unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            if(beaconTransmitter !=null){
                beaconTransmitter.stopAdvertising();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            if(mBluetoothLeAdvertiser != null){
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            }
        }catch (Exception ex){

            ex.printStackTrace();
        }

    }

    /**
     * Beacon setup runs only when both ids are non-empty. The receiver is registered before
     * isBluetoothOn so a later STATE_ON starts advertising. A false return hides the icon and asks
     * the user to turn Bluetooth on.
     */
    private void checkIfBeaconIdsArePresent(){

        String major = PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference","BeaconMajorId");
        String minor = PreferenceUtility.getValues(DualModeActivity.this,"My_Shared_Preference","BeaconMinorId");

        if( major != null && minor != null ){
            if(!major.equals("") && !minor.equals("")){

                beaconMajorId = major;
                beaconMinorId = minor;

                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(mReceiver, filter);

                if(!isBluetoothOn()) {

                    bluetoothTransfer.setVisibility(View.GONE);
                    MyUtility.alertDialogForAgcId(this, "Error", "Please turn on bluetooth.");
                }
            }
        }
    }

    /**
     *  Touch the screen anywhere to make brightness max.
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only touches that no child view consumed arrive here. Brightness goes to full without
        // changing the sleep or dimming stamps.
        setBrightness(ConstantValues.MAX_BRIGHTNESS);
        return super.onTouchEvent(event);
    }

    /**
     *  Handles the server response: location tracking stores the address,
     *  any other tag shows the access result image and resets the face scan.
     * */
    @Override
    public void serverCallResponse(String response, String tag) {

        // The LOCATION_ADDRESS written here is what setLocationDuration shows; an empty
        // inGeoAddress keeps the previous address.
        switch (tag){

            case "LOCATION_TRACKING":

                try {
                    JSONObject  jsonObject = new JSONObject(response);
                    String inGeo =  jsonObject.getString("inGeoAddress");

                    if(!inGeo.isEmpty()){

                        PreferenceUtility.putKeyValue(this,"LOCATION_ADDRESS",inGeo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            default:

                try {

                    // For other tags the progress bar is hidden, the sleep and dimming stamps are
                    // reset and brightness goes to full, then status decides what is shown.
                    QrScannerFragment.hideProgressBar();


                    isBrightnessLow = false;

                    setReduceBrightnessTime();
                    setAutoSleepTime();
                    setBrightness(ConstantValues.MAX_BRIGHTNESS);

                    JSONObject  jsonObject = new JSONObject(response);
                    String status =  jsonObject.getString("status");
                    String error;

                    // Only 1, 0 and 4 are handled; any other status shows nothing and schedules no
                    // reset.
                    switch (status){

                        case "1":
                            faceDataLayout.setVisibility(View.GONE);
                            String responseBase64 = jsonObject.getString("responseBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(responseBase64));
                            // Each outcome ends with a timer that clears the view and calls
                            // QrScannerFragment.setFaceValue. These timers use new Handlers, so
                            // onPause does not cancel them.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                }
                            },3000);

                            break;

                        case "0":

                            // Status 0 needs both errorCode and error. Error code 10020 shows
                            // errorBase64 for 2.5 s. Any other code shows the error as a toast
                            // plus a retry hint for 2 s, and the hint text depends on
                            // FACE_LIVELINESS_LOCATION.
                            int errorCode = jsonObject.getInt("errorCode");
                            error = jsonObject.getString("error");

                            switch (errorCode){

                                case 10020:
                                    faceDataLayout.setVisibility(View.GONE);
                                    String errorBase64 = jsonObject.getString("errorBase64");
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
                                    },2500);

                                    break;

                                default:

                                    Toast.makeText(this,error,Toast.LENGTH_SHORT).show();
                                    faceDataLayout.setVisibility(View.VISIBLE);
                                    if(PreferenceUtility.getBooleanValues(DualModeActivity.this,
                                            "TruMe_Access_Point",ConstantValues.FACE_LIVELINESS_LOCATION)){

                                        faceRelatedText.setText("Please try again");

                                    }else {
                                        faceRelatedText.setText("Trying again");
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            faceDataLayout.setVisibility(View.GONE);
                                            faceRelatedText.setText("");
                                            QrScannerFragment.setFaceValue();

                                        }
                                    },2000);

                                    break;
                            }

                            break;

                        case "4":

                            faceDataLayout.setVisibility(View.GONE);
                            error = jsonObject.getString("errorBase64");
                            scannedQrUserImage.setVisibility(View.VISIBLE);
                            scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(error));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scannedQrUserImage.setImageBitmap(null);
                                    scannedQrUserImage.setVisibility(View.GONE);
                                    QrScannerFragment.setFaceValue();
                                    faceRelatedText.setText("");
                                }
                            },2500);

                            break;
                    }

                } catch (JSONException e) {

                    // Parse failures and missing fields still clear the view and reset the face
                    // scan after 2 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerFragment.setFaceValue();
                            faceRelatedText.setText("");
                        }
                    },2000);

                    e.printStackTrace();
                }
                break;
        }



    }

    /**
     *  In case of error
     *  */
    @Override
    public void serverCallError(VolleyError error, String tag) {

        // Location-tracking failures are ignored. Other failures hide the progress bar, show an
        // alert and call setFaceValue after 3 s.
        switch (tag){

            case "LOCATION_TRACKING":

                break;

            default:

                if(!isFinishing()){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            QrScannerFragment.setFaceValue();
                        }
                    },3000);

                    QrScannerFragment.hideProgressBar();
                    MyUtility.alertDialogForAgcId(this,"Error","Server is not responding.");
                }

                break;
        }

    }

    // Watches network connectivity changes.
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Going offline acts only when a socket was confirmed: it drops the socket and thread,
        // sets isInternetConnected false and shows the yellow banner. Coming back acts only after
        // such a drop: it hides the banner and, after 3 s, starts a new socket thread if none is
        // connected.
        @Override
        public void onReceive(Context context, Intent intent) {

            if(!ConnectivityStatusUtility.isConnected(DualModeActivity.this)){

                // No Network connected
                if (isSocketConnected) {

                    isSocketConnected = false;

                    // drop the socket until the network is back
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

                            networkState.setText("No Internet Connection");
                            networkState.setBackgroundColor(getResources().getColor(R.color.yellow));
                            networkState.setVisibility(View.VISIBLE);
                            verified.setImageDrawable(getResources().getDrawable(R.drawable.alert));
                        }
                    });

                }

            }else {

                if(!isInternetConnected)
                {
                    isInternetConnected = true;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {

                            networkState.setVisibility(View.GONE);
                        }
                    });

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

    /**
     * Shown only when DUAL_DYANMIC_COORDINATES is 1 and LocationTracking is 2; otherwise the
     * duration label is hidden. The loop starts after 1 s and repeats every 30 s. Once both
     * tracked points exist, it shows the time between the first and last point, plus the stored
     * address.
     */
    private void setLocationDuration() {

        String isFirstLastEnable = PreferenceUtility.getValues(DualModeActivity.this,
                "My_Shared_Preference",ConstantValues.DUAL_DYANMIC_COORDINATES);
        String isTrackingEnable = PreferenceUtility.getValue(DualModeActivity.this,"LocationTracking");

        if(isFirstLastEnable.equals("1") && isTrackingEnable.equals("2")){

            locTrackHandler.removeCallbacksAndMessages(null);

            locTrackHandler.postDelayed(locTrackRunnable = new Runnable() {
                @Override
                public void run() {

                    locTrackDuration.setVisibility(View.VISIBLE);
                    locAddress.setVisibility(View.VISIBLE);

                    if(PreferenceUtility.checkKey(DualModeActivity.this,"FIRST_LOCATION_TRACK") &&
                            PreferenceUtility.checkKey(DualModeActivity.this,"LAST_LOCATION_TRACK")){

                        String diffTime = DateAndTimeUtility.diffTime(PreferenceUtility.getValue(DualModeActivity.this,"FIRST_LOCATION_TRACK"),
                                PreferenceUtility.getValue(DualModeActivity.this,"LAST_LOCATION_TRACK"),DualModeActivity.this);

                        String lastLatitude = PreferenceUtility.getValue(DualModeActivity.this,"LAST_LOCATION_TRACK_LATITUDE");
                        String lastLongitude = PreferenceUtility.getValue(DualModeActivity.this,"LAST_LOCATION_TRACK_LONGITUDE");

                        // A missing or non-numeric GEO_RANGE leaves the range at 0.
                        int geoRange = 0;
                        try{

                            String range = PreferenceUtility.getValues(DualModeActivity.this,"TruMe_Access_Point", "GEO_RANGE");
                            geoRange = Integer.parseInt(range);
                        }catch (Exception e){

                            e.printStackTrace();
                        }

                        // The current location is compared with the last tracked point; when it is
                        // within range, the label gets (Within Premise) added.
                        boolean isGeoRangeMatched = MatchLocationUtility.isGeoRangeMatched(MyUtility.getLocLatitude(DualModeActivity.this),
                                MyUtility.getLocLongitude(DualModeActivity.this),lastLatitude,lastLongitude,geoRange);

                        if(isGeoRangeMatched){

                            locTrackDuration.setText("Duration : "  +diffTime + " (Within Premise)");
                            locTrackDuration.setVisibility(View.VISIBLE);
                            locAddress.setVisibility(View.VISIBLE);

                        }else {
                            locTrackDuration.setText("Duration : "  +diffTime);
                            locTrackDuration.setVisibility(View.VISIBLE);
                            locAddress.setVisibility(View.VISIBLE);
                        }

                        if(PreferenceUtility.checkKey(DualModeActivity.this,"LOCATION_ADDRESS")){

                            String address = PreferenceUtility.getValue(DualModeActivity.this,"LOCATION_ADDRESS");
                            locAddress.setText(address);
                            locAddress.setVisibility(View.VISIBLE);
                        }
                    }

                    locTrackHandler.postDelayed(locTrackRunnable,30000);

                }
            },1000);

        }else {
            locTrackDuration.setVisibility(View.GONE);
        }

    }

}
