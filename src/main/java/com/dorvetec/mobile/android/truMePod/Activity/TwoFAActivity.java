/*
 * Runs a kiosk screen for a two-step check: a scanner fragment reads a QR code, and the activity
 * shows the server's verdict. On success it hands the returned access id back to the fragment with
 * a prompt to scan a face, and later shows the ServerCall result. Results arrive through the
 * Volley and ServerCall listener callbacks. Each one resets the last-activity timestamps kept in
 * preferences, restores full brightness and re-arms the fragment with a Count of 0. Two
 * self-reposting handler runnables started in onResume compare the clock with those timestamps to
 * dim the screen or to show an auto-sleep overlay, which calls onPause and onStop directly and
 * which onClickTapToWake reverses. onPause tears down the fragment, receiver, handlers and
 * countdown that onResume builds, so the two must stay paired.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConnectivityStatusUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.fragment.QrScannerTwoFaFragment;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four listener interfaces let the fragment, the Volley helper, the ServerCall helper and the
 * alert dialog utility report back here. Every callback except serverCallError touches views
 * directly, so those callbacks must arrive on the UI thread.
 */
public class TwoFAActivity extends AppCompatActivity implements VolleyRequestUtility.VolleyRequestListener,
        QrScannerTwoFaFragment.OnFragmentInteractionListener, ServerCall.ServerCallListener,
        AlertDialogBuilderUtility.AlertDialogResponseListener {

    /**
     * Built anew in every onResume and set to null in onPause, so code that reaches it later
     * checks for null first.
     */
    private QrScannerTwoFaFragment qrScannerFragment;
    private TextView accessPointNo, networkState, orgName, faceRelatedText, showTruMeQR, cancelRequestTimeout;
    private CountDownTimer countDownTimer;
    private ImageView locationLogo, scannedQrUserImage, showBarcode, profileImage, bluetoothTransfer, gifImage, showFace;
    /**
     * isInternetConnected starts true, so the receiver hides the banner only after it has seen a
     * disconnect. isAutoSleep marks the dark overlay as showing. isBrightnessLow stops the
     * brightness check from dimming again until setReduceBrightnessTime clears it.
     */
    private boolean isGlobal, isInternetConnected = true, isAutoSleep, isBrightnessLow;
    private LinearLayout darkLayout, faceDataLayout, cancelRequestLayout;
    private Toolbar toolbar;
    private RelativeLayout showImageLayout;
    private FragmentManager fragmentManager;
    /**
     * Handlers created at field initialisation bind to the looper of the thread building the
     * activity, so their runnables can touch views; onPause clears all five with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler(), handler1 = new Handler(), qrHandler = new Handler(),
            autoSleepHandler = new Handler(), brightnessHandler = new Handler();
    /**
     * Held in fields so each runnable can repost itself from inside its own run method.
     */
    private Runnable autoSleepRunnable, brightnessRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so the title bar is removed
        // first.
        removeTitleBar();
        setContentView(R.layout.activity_two_fa);

        // Views must be bound before the three setters below write into them.
        initView();

        // These read preferences and the logo once per creation; the recreate call in
        // onClickRotate runs them again.
        setAccessPointNo();
        setLocationLogo();
        setOrgName();
    }

    private void initView() {
        locationLogo = findViewById(R.id.iv_loc_logo_dm);
        scannedQrUserImage = findViewById(R.id.iv_show_image11);
        toolbar = findViewById(R.id.toolbar_home1);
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
        cancelRequestLayout = findViewById(R.id.ll_cancel_request);
        cancelRequestTimeout = findViewById(R.id.tv_timeout);

        // The toolbar's title is cleared before it is installed as the action bar that
        // onCreateOptionsMenu fills.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Shows the value stored under "ORG_NAME" in the "TruMe_Access_Point" preferences, with no
     * check for an empty value.
     */
    private void setOrgName() {
        String orgNameValue = PreferenceUtility.getValues(TwoFAActivity.this,
                "TruMe_Access_Point", "ORG_NAME");
        orgName.setText(orgNameValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showTruMeQR.setText("Show TruMe QR");

        // A fresh scanner fragment is made on each resume because onPause removes and drops the
        // previous one; replace puts it into R.id.scanner_fragment.
        qrScannerFragment = new QrScannerTwoFaFragment();
        try {
            fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.scanner_fragment, qrScannerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setArgumentForFragment();
        // The thresholds and both timestamps are written before the two checks below start,
        // because the checks parse these stored values.
        setPreferenceValue();
        setAutoSleepTime();
        setReduceBrightnessTime();

        // Registered on every resume and unregistered in onPause, which keeps the two calls
        // balanced.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The auto-sleep check first runs 1 ms from now, and the brightness check after 31 s.
        autoSleepValidation();
        validationToReduceBrightness();
    }

    /**
     * An empty value clears and hides the face prompt. Otherwise isBitmap decides the path: true
     * decodes value with MyUtility.stringToBitmap into the face preview and hides the text panel,
     * and false shows value as prompt text, such as a distance hint.
     */
    @Override
    public void onFragmentInteraction(String value, boolean isBitmap) {
        if (!value.equals("")) {

            if (isBitmap) {
                faceDataLayout.setVisibility(View.GONE);
                showImageLayout.setVisibility(View.VISIBLE);
                Bitmap bitmap = MyUtility.stringToBitmap(value);
                showFace.setImageBitmap(bitmap);
            } else {
                faceDataLayout.setVisibility(View.VISIBLE);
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
     * Toggles ConstantValues.CameraModeAccessPoint in the "TruMe_Access_Point" preferences, and a
     * missing key counts as false, so the first tap stores true. recreate then runs the full
     * lifecycle again, so onPause removes the current fragment and onResume builds a new one.
     */
    public void onClickRotate(View v) {
        if (PreferenceUtility.containkey(this, ConstantValues.CameraModeAccessPoint,
                "TruMe_Access_Point")) {
            if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point",
                    ConstantValues.CameraModeAccessPoint)) {
                PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeAccessPoint, false,
                        "TruMe_Access_Point");
                recreate();
            } else {
                PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeAccessPoint, true,
                        "TruMe_Access_Point");
                recreate();
            }
        } else {
            PreferenceUtility.setBooleanValue(this, ConstantValues.CameraModeAccessPoint, true,
                    "TruMe_Access_Point");
            recreate();
        }


    }

    /**
     * The captured-face preview is hidden for any answer. A positive answer tagged
     * "HorizontalClick" or "VerticalClick" calls setFaceValue, sets FIRST_FACE_SCAN and stores
     * IS_ROTATE_IMAGE as true or false respectively. A positive answer with any other tag does
     * nothing more, and a negative answer only calls setFaceValue.
     */
    @Override
    public void onReceiveAlertResponse(boolean isAlertResponse, String tag) {
        showImageLayout.setVisibility(View.GONE);

        if (isAlertResponse) {
            switch (tag) {
                case "HorizontalClick":
                    QrScannerTwoFaFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(TwoFAActivity.this, "FIRST_FACE_SCAN", true,
                            "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(TwoFAActivity.this, "IS_ROTATE_IMAGE", true,
                            "TruMe_Access_Point");
                    break;

                case "VerticalClick":
                    QrScannerTwoFaFragment.setFaceValue();
                    PreferenceUtility.setBooleanValue(TwoFAActivity.this, "FIRST_FACE_SCAN", true,
                            "TruMe_Access_Point");
                    PreferenceUtility.setBooleanValue(TwoFAActivity.this, "IS_ROTATE_IMAGE", false,
                            "TruMe_Access_Point");
                    break;
            }
        } else {
            QrScannerTwoFaFragment.setFaceValue();
        }
    }

    /**
     * isGlobal is read here and reused later by setGifImage during auto-sleep, so this must run
     * first, as it does from onCreate.
     */
    private void setLocationLogo() {
        isGlobal = PreferenceUtility.getBooleanValues(this,
                "TruMe_Access_Point", ConstantValues.LOCATION_TYPE);
        if (isGlobal) {
            // If the cursor holds several rows, the first column of the last row wins; the cursor
            // is closed before decoding.
            Cursor companyLogo = MyDbHelper.getInstance(this).getCompanyLogo();
            String logo = null;
            while (companyLogo.moveToNext())
                logo = companyLogo.getString(0);
            companyLogo.close();

            // A null or empty logo leaves the image view unchanged.
            if (logo != null && !logo.equals("")) {
                Bitmap logoBitmap = MyUtility.stringToBitmap(logo);
                locationLogo.setImageBitmap(logoBitmap);
            }

        } else {
            // The logo is fetched from the stored "locationURL" with "/img/company-logo.png"
            // appended. Glide caches it on disk and shows R.drawable.trume_logo while loading and
            // on failure.
            String locationUrl = PreferenceUtility.getValues(TwoFAActivity.this, "TruMe_Access_Point", "locationURL") + "/img/company-logo.png";
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(TwoFAActivity.this).load(locationUrl).apply(options).into(locationLogo);
        }
    }

    /**
     * Stores the current time as the last-activity mark, e.g. "03:07:09 PM". Only the 12-hour
     * clock time and AM/PM are kept, with no date, and both periodic checks read this key.
     */
    private void setAutoSleepTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        PreferenceUtility.setPrefValue(this, "AutoSleepTime",
                simpleDateFormat.format(new Date(System.currentTimeMillis())),
                "TruMe_Access_Point");
    }

    /**
     * Clears isBrightnessLow so the brightness check may dim again, and stores the current time
     * under "ReduceBrightnessTime" in the same format; the brightness check itself measures from
     * "AutoSleepTime".
     */
    private void setReduceBrightnessTime() {
        isBrightnessLow = false;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        PreferenceUtility.setPrefValue(this, "ReduceBrightnessTime",
                simpleDateFormat.format(new Date(System.currentTimeMillis())),
                "TruMe_Access_Point");
    }

    public void onClickTapToWake(View view) {
        // Calling onResume directly re-adds the scanner fragment, re-registers the receiver,
        // resets both timestamps and restarts both checks that auto-sleep stopped. onStart and
        // onPostResume bring the fragments back to started and resumed after auto-sleep's onStop.
        onStart();
        onResume();
        onPostResume();
        darkLayout.setVisibility(View.GONE);
        // Restoring full brightness and clearing isAutoSleep lets a later auto-sleep check show
        // the overlay again.
        setBrightness(ConstantValues.MAX_BRIGHTNESS);
        isAutoSleep = false;
        showTruMeQR.setVisibility(View.VISIBLE);
        QrScannerTwoFaFragment.stopFaceDetection();
    }

    /**
     * Writes "30" to both thresholds on every resume, replacing any stored value. The auto-sleep
     * check treats its value as minutes, and the brightness check treats its value as seconds.
     */
    private void setPreferenceValue() {
        PreferenceUtility.setPrefValue(this, ConstantValues.AUTO_SLEEP_TIME, "30",
                "TruMe_Access_Point");
        PreferenceUtility.setPrefValue(TwoFAActivity.this, ConstantValues.AUTO_REDUCE_BRIGHTNESS_TIME,
                "30", "TruMe_Access_Point");
    }

    /**
     * Uses the same logo lookup as setLocationLogo, but puts the image into the overlay shown
     * during auto-sleep; it relies on isGlobal as set in onCreate.
     */
    private void setGifImage() {
        if (isGlobal) {
            Cursor companyLogo = MyDbHelper.getInstance(this).getCompanyLogo();
            String logo = null;
            while (companyLogo.moveToNext())
                logo = companyLogo.getString(0);
            companyLogo.close();

            if (logo != null && !logo.equals("")) {
                Bitmap logoBitmap = MyUtility.stringToBitmap(logo);
                gifImage.setImageBitmap(logoBitmap);
            }

        } else {
            String locationUrl = PreferenceUtility.getValues(TwoFAActivity.this, "TruMe_Access_Point", "locationURL") + "/img/company-logo.png";
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.trume_logo)
                    .error(R.drawable.trume_logo);
            Glide.with(this).load(locationUrl).apply(options).into(gifImage);
        }
    }

    /**
     * Prefers ACCESS_POINT_NAME from "My_Shared_Preference". When that is null or empty, the label
     * joins SERIAL_NO and ACCESS_POINT with a slash, so values "K12" and "3" show "K12/3".
     */
    private void setAccessPointNo() {
        String accessPointName = PreferenceUtility.getValues(TwoFAActivity.this,
                "My_Shared_Preference", "ACCESS_POINT_NAME");
        if (accessPointName != null && !accessPointName.equals(""))
            accessPointNo.setText(accessPointName);
        else
            accessPointNo.setText(String.format("%s/%s", PreferenceUtility.getValues(TwoFAActivity.this,
                    "My_Shared_Preference", "SERIAL_NO"),
                    PreferenceUtility.getValues(TwoFAActivity.this,
                            "My_Shared_Preference", "ACCESS_POINT")));
    }

    /**
     * FLAG_KEEP_SCREEN_ON stops the system from turning the display off, which leaves idle
     * handling to the dimming and auto-sleep checks.
     */
    private void removeTitleBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only the "ScanQrResult" tag is handled, and other tags are ignored. The isFinishing guard
     * skips view work when a response arrives while the activity is closing.
     */
    @Override
    public void volleyRequestResponse(JSONObject jsonObject, String tag) {
        switch (tag) {
            case "ScanQrResult":
                if (isFinishing()) {
                    return;
                }
                ProgressDialogUtility.dismissCancel();
                setBrightness(ConstantValues.MAX_BRIGHTNESS);
                handleScannedBarcodeResponse(jsonObject.toString());
                break;
        }
    }

    /**
     * A failed QR lookup re-arms the fragment with Count 0 so scanning resumes, and dismisses the
     * progress dialog; nothing is shown to the user.
     */
    @Override
    public void volleyRequestError(VolleyError volleyError, String tag) {
        switch (tag) {
            case "ScanQrResult":
                if (isFinishing()) {
                    return;
                }
                setArgumentForFragment();
                ProgressDialogUtility.dismissCancel();
                break;
        }
    }

    /**
     * Runs for every QR result. It first re-arms the fragment, resets both timestamps and
     * brightness and hides the show-QR label, then branches on the "status" string. "1" starts the
     * face step, "0" and "4" show an error image for 3 s, and any other status leaves only the
     * reset done above.
     */
    private void handleScannedBarcodeResponse(String jsonObject) {
        setArgumentForFragment();
        try {
            faceDataLayout.setVisibility(View.GONE);
            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);
            showTruMeQR.setVisibility(View.GONE);
            // A body that is not JSON, or that lacks "status", throws JSONException; the outer
            // catch re-arms the fragment and dismisses the dialog.
            JSONObject jsonResponseObject = new JSONObject(jsonObject);
            String status = jsonResponseObject.getString("status");
            switch (status) {
                case "1":
                    try {
                        // getString throws when "accessId" is absent, so the inner catch re-arms
                        // the fragment before the prompt or countdown appear.
                        String access_Id = jsonResponseObject.getString("accessId");
                        showTruMeQR.setVisibility(View.GONE);
                        faceRelatedText.setText("Please Scan Your Face");
                        faceDataLayout.setVisibility(View.VISIBLE);
                        // Starts the 45 s countdown, which serverCallResponse status "1" or
                        // onPause cancels.
                        setCountdown();
                        // Replaces the plain Count 0 arguments set at the top with ones that also
                        // carry the access id.
                        setArgumentForStartFace(access_Id);
                    } catch (Exception e) {
                        setArgumentForFragment();
                        e.printStackTrace();
                    }
                    break;

                case "0":
                    try {
                        // org.json getString throws JSONException for a missing "error" key, so
                        // that case goes to the catch below, which re-arms the fragment.
                        if (jsonResponseObject.getString("error") != null) {
                            ProgressDialogUtility.dismissCancel();

                            String errorBase64 = jsonResponseObject.getString("errorBase64");
                            if (errorBase64 != null && !errorBase64.equals("")) {
                                showTruMeQR.setVisibility(View.GONE);
                                Bitmap errorImage = MyUtility.stringToBitmap(errorBase64);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(errorImage);
                                // After 3 s the error image is cleared and the fragment is
                                // re-armed again. The runnable goes through the handler field, so
                                // onPause drops it if the screen pauses first.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setArgumentForFragment();
                                        scannedQrUserImage.setImageDrawable(null);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                            // The fragment is also re-armed at once, whether or not an error image
                            // was shown.
                            setArgumentForFragment();
                        }
                    } catch (JSONException e) {
                        setArgumentForFragment();
                        e.printStackTrace();
                    }
                    break;

                // Same flow as status "0", except that the show-QR label is not hidden again here;
                // it was already hidden at the top.
                case "4":
                    try {
                        if (jsonResponseObject.getString("error") != null) {
                            ProgressDialogUtility.dismissCancel();
                            String errorBase4 = jsonResponseObject.getString("errorBase64");
                            if (errorBase4 != null && !errorBase4.equals("")) {
                                Bitmap errorImage4 = MyUtility.stringToBitmap(errorBase4);
                                scannedQrUserImage.setVisibility(View.VISIBLE);
                                scannedQrUserImage.setImageBitmap(errorImage4);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setArgumentForFragment();
                                        scannedQrUserImage.setImageDrawable(null);
                                        scannedQrUserImage.setVisibility(View.GONE);
                                    }
                                }, 3000);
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
     * Runs on each connectivity broadcast. A lost connection always shows the yellow banner. A
     * restored connection hides the banner only when a loss was recorded, so repeated connected
     * broadcasts do nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityStatusUtility.isConnected(TwoFAActivity.this)) {
                isInternetConnected = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkState.setText("No Internet Connection");
                        networkState.setBackgroundColor(getResources().getColor(R.color.yellow));
                        networkState.setVisibility(View.VISIBLE);
                    }
                });
            } else if (!isInternetConnected) {
                isInternetConnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        networkState.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * Passes Count 0 plus the access id from a successful QR lookup. The null check covers the gap
     * between onPause dropping the fragment and the next onResume.
     */
    private void setArgumentForStartFace(String access_Id) {
        Bundle args = new Bundle();
        args.putInt("Count", 0);
        args.putString("accessId", access_Id);
        if (qrScannerFragment != null) {
            qrScannerFragment.putArguments(args);
        }
    }

    /**
     * Re-arms the fragment with only Count 0 and no access id; the QR result and error paths call
     * it after each outcome.
     */
    private void setArgumentForFragment() {
        Bundle args = new Bundle();
        args.putInt("Count", 0);
        if (qrScannerFragment != null) {
            qrScannerFragment.putArguments(args);
        }
    }

    /**
     * Auto-sleep also calls this directly, so it can run more than once before the next onResume.
     * Each step has its own try block, so one failure does not skip the rest; for example,
     * unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
     * registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Clearing every handler drops pending image resets and both periodic checks; onResume
            // restarts the checks.
            qrHandler.removeCallbacksAndMessages(null);
            handler1.removeCallbacksAndMessages(null);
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
        try {
            QrScannerTwoFaFragment.hideProgressBar();
            QrScannerTwoFaFragment.hideProgressBar();
            QrScannerTwoFaFragment.stopFaceDetection();
            // Removing the fragment and dropping both references makes onResume build a new one.
            fragmentManager.beginTransaction().remove(qrScannerFragment).commit();
            if (qrScannerFragment != null) {
                qrScannerFragment = null;
            }
            if (fragmentManager != null) {
                fragmentManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the UI to its idle state: the prompt is hidden, the show-QR label is visible,
        // and the countdown is stopped with its panel hidden.
        faceDataLayout.setVisibility(View.GONE);
        faceRelatedText.setText("");
        showTruMeQR.setVisibility(View.VISIBLE);
        if (countDownTimer != null)
            countDownTimer.cancel();
        cancelRequestLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * setOptionalIconsVisible is an AppCompat MenuBuilder call that shows icons in the overflow
     * menu, so the cast is checked first. The access-point and face-registration items are hidden,
     * and the username item's title shows the stored login name.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kiosk_main_menu, menu);
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        MenuItem item = menu.findItem(R.id.main_menu_access_point);
        item.setVisible(false);
        item = menu.findItem(R.id.main_menu_face_registration);
        item.setVisible(false);

        item = menu.findItem(R.id.main_menu_username);
        item.setTitle(PreferenceUtility.getValues(TwoFAActivity.this, "TruMe_Access_Point", "LoginUsername"));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each handled item opens EnterPinActivity with an "ActivityName" extra naming the
     * destination, so the PIN screen stands in front of every option. The settings and username
     * items both send "KioskSetting".
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_kiosk_type:
                startActivity(new Intent(this, EnterPinActivity.class)
                        .putExtra("ActivityName", "KioskType"));
                return true;

            case R.id.main_menu_settings:
                startActivity(new Intent(this, EnterPinActivity.class)
                        .putExtra("ActivityName", "KioskSetting"));
                return true;

            case R.id.main_menu_face_registration:
                // Face registration goes ahead when USE_FRS is absent or true; only a stored false
                // shows the upgrade alert instead.
                if (PreferenceUtility.containkey(this, ConstantValues.USE_FRS,
                        "TruMe_Access_Point")) {

                    if (PreferenceUtility.getBooleanValues(this,
                            "TruMe_Access_Point", ConstantValues.USE_FRS)) {
                        startActivity(new Intent(this, EnterPinActivity.class)
                                .putExtra("ActivityName", "FaceEnterMobile"));
                    } else {
                        MyUtility.alertDialogForAgcId(TwoFAActivity.this, "Alert!",
                                "This feature is not active. Please contact us to upgrade.");
                    }
                } else {
                    startActivity(new Intent(TwoFAActivity.this, EnterPinActivity.class)
                            .putExtra("ActivityName", "FaceEnterMobile"));
                }

                return true;
            case R.id.main_menu_username:
                startActivity(new Intent(this, EnterPinActivity.class)
                        .putExtra("ActivityName", "KioskSetting"));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs 1 ms after onResume and then every 660000 ms (11 minutes). It compares the current
     * clock time with the stored "AutoSleepTime". Past the threshold in either direction, it shows
     * the dark overlay, pauses and stops the activity, and drops the brightness.
     */
    private void autoSleepValidation() {
        autoSleepHandler.postDelayed(autoSleepRunnable = new Runnable() {
            @Override
            public void run() {
                int MINUTE = Integer.parseInt(PreferenceUtility.getValues(TwoFAActivity.this,
                        "TruMe_Access_Point", ConstantValues.AUTO_SLEEP_TIME));
                String lastTime = PreferenceUtility.getValues(TwoFAActivity.this,
                        "TruMe_Access_Point", "AutoSleepTime");
                // An empty timestamp returns without reposting, which ends the check until the
                // next onResume.
                if (lastTime.equals("")) {
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String currentTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                Date date1 = null;
                Date date2 = null;

                try {
                    // Both strings hold only a time of day, so parse places them on the same base
                    // date and their difference stays within one day either way.
                    date2 = simpleDateFormat.parse(lastTime);
                    date1 = simpleDateFormat.parse(currentTime);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long difference = date1.getTime() - date2.getTime();
                long differenceDates = difference / 1000;
                // For a 4200 s gap, diffInDays = 4200 % 86400 / 3600 = 1 and diffInHours = 4200 %
                // 3600 / 60 = 10, so the sum below is 10 + 1 * 60 = 70 minutes.
                long diffInDays = differenceDates % 86400 / 3600;
                long diffInHours = differenceDates % 3600 / 60;

                // Total minutes elapsed since the last recorded activity
                int changeInHour = (int) (diffInHours + (diffInDays * 60));

                // With the threshold of 30, a 45-minute gap gives 45 > 30 and sleeps. A last time
                // of 11:50:00 PM read at 12:10:00 AM gives -85200 s. Java's truncating division
                // then makes diffInDays -23 and diffInHours -40, a total of -1420, which the
                // negative test catches.
                if (changeInHour > MINUTE || changeInHour < -MINUTE) {
                    // The runnable reposts itself after the onPause call below has cleared the
                    // handler, so the check keeps running while asleep; isAutoSleep stops the
                    // overlay and lifecycle calls from repeating.
                    if (!isAutoSleep) {
                        darkLayout.setVisibility(View.VISIBLE);
                        isAutoSleep = true;
                        setGifImage();
                        // Lifecycle methods are called directly to stop the scanner fragment,
                        // handlers, receiver and countdown behind the dark overlay;
                        // onClickTapToWake undoes this by calling onStart, onResume and
                        // onPostResume.
                        onPause();
                        onStop();
                        setBrightness(ConstantValues.MIN_BRIGHTNESS);
                    }
                }
                autoSleepHandler.postDelayed(autoSleepRunnable, 660000);
            }
        }, 1);
    }

    /**
     * Runs 31 s after onResume and then every 31 s. It measures the seconds since the stored
     * "AutoSleepTime" and dims once when past the threshold in either direction. isBrightnessLow
     * blocks further dimming until setReduceBrightnessTime clears it.
     */
    private void validationToReduceBrightness() {
        brightnessHandler.postDelayed(brightnessRunnable = new Runnable() {
            @Override
            public void run() {
                int SECONDS = Integer.parseInt(PreferenceUtility.getValues(TwoFAActivity.this,
                        "TruMe_Access_Point",
                        ConstantValues.AUTO_REDUCE_BRIGHTNESS_TIME));
                String lastTime = PreferenceUtility.getValues(TwoFAActivity.this,
                        "TruMe_Access_Point", "AutoSleepTime");
                // An empty timestamp ends the check without reposting.
                if (lastTime.equals("")) {
                    return;
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
                String currentTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                Date date1 = null;
                Date date2 = null;

                try {
                    date2 = simpleDateFormat.parse(lastTime);
                    date1 = simpleDateFormat.parse(currentTime);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long difference = date1.getTime() - date2.getTime();
                // A last time of 03:00:00 PM checked at 03:00:45 PM gives 45 > 30, so the screen
                // dims.
                long changeInTime = difference / 1000;

                if (changeInTime > SECONDS || changeInTime < -SECONDS) {
                    if (!isBrightnessLow) {
                        isBrightnessLow = true;
                        setBrightness(ConstantValues.MIN_BRIGHTNESS);
                    }
                }
                brightnessHandler.postDelayed(brightnessRunnable, 31000);
            }
        }, 31000);
    }

    /**
     * Maps a 0-255 level to the window's 0.0-1.0 screenBrightness, e.g. 128 / 255.0f ≈ 0.502. It
     * changes only this window, and setAttributes applies the change.
     */
    private void setBrightness(int i) {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = i / 255.0f;
        getWindow().setAttributes(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A touch that reaches the activity restores full brightness but leaves the timestamps and
     * isBrightnessLow as they are. So the brightness check does not dim again until a scan result
     * or a resume resets them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setBrightness(ConstantValues.MAX_BRIGHTNESS);
        return super.onTouchEvent(event);
    }

    /**
     * Hides the fragment's progress bar, resets the timestamps and brightness, then branches on
     * "status". "0" shows the error text for 3 s and "4" shows the error image for 3 s, each then
     * calling setFaceValue. "1" shows the returned image for 4 s, cancels the countdown and then
     * calls stopFaceDetection.
     */
    @Override
    public void serverCallResponse(String stringResponse, String requestTag) {
        try {
            QrScannerTwoFaFragment.hideProgressBar();
            isBrightnessLow = false;
            setReduceBrightnessTime();
            setAutoSleepTime();
            setBrightness(ConstantValues.MAX_BRIGHTNESS);
            JSONObject mainObject = new JSONObject(stringResponse);
            switch (mainObject.getString("status")) {
                case "0":
                    String error = mainObject.getString("error");
                    faceDataLayout.setVisibility(View.VISIBLE);
                    faceRelatedText.setText(error);

                    // These delayed runnables use a new Handler rather than the handler fields, so
                    // onPause does not cancel them.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faceDataLayout.setVisibility(View.GONE);
                            faceRelatedText.setText("");
                            QrScannerTwoFaFragment.setFaceValue();
                        }
                    }, 3000);
                    break;

                case "1":
                    showTruMeQR.setVisibility(View.VISIBLE);
                    faceDataLayout.setVisibility(View.GONE);
                    String imageBase64 = mainObject.getString("responseBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(imageBase64));

                    if (countDownTimer != null)
                        countDownTimer.cancel();

                    cancelRequestLayout.setVisibility(View.GONE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerTwoFaFragment.stopFaceDetection();
                            faceRelatedText.setText("");
                        }
                    }, 4000);


                    break;

                case "4":
                    faceDataLayout.setVisibility(View.GONE);
                    imageBase64 = mainObject.getString("errorBase64");
                    scannedQrUserImage.setVisibility(View.VISIBLE);
                    scannedQrUserImage.setImageBitmap(MyUtility.stringToBitmap(imageBase64));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scannedQrUserImage.setImageBitmap(null);
                            scannedQrUserImage.setVisibility(View.GONE);
                            QrScannerTwoFaFragment.setFaceValue();
                            faceRelatedText.setText("");
                        }
                    }, 3000);
                    break;
            }
        } catch (JSONException e) {
            // A malformed body clears any shown image and calls setFaceValue.
            scannedQrUserImage.setImageBitmap(null);
            scannedQrUserImage.setVisibility(View.GONE);
            QrScannerTwoFaFragment.setFaceValue();
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper so the view updates run on the UI thread whichever thread reports
     * the error. It skips them if the activity is finishing; otherwise it clears the prompt, calls
     * setFaceValue and shows a "Server is not responding." alert.
     */
    @Override
    public void serverCallError(final VolleyError error, String requestTag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                faceRelatedText.setText("");
                faceDataLayout.setVisibility(View.GONE);
                QrScannerTwoFaFragment.hideProgressBar();
                QrScannerTwoFaFragment.setFaceValue();
                MyUtility.alertDialogForAgcId(TwoFAActivity.this, "Error",
                        "Server is not responding.");
            }
        });
    }

    /**
     * Cancels any running countdown first so only one timer drives the label, then shows the
     * cancel panel with a 45 s timer that ticks every second.
     */
    private void setCountdown() {
        if (countDownTimer != null)
            countDownTimer.cancel();

        cancelRequestLayout.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(45000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the seconds part of the remaining time, so 44000 ms gives 44 - 0 * 60 =
                // 44; because the timer starts at 45 s, the minutes term is always 0.
                cancelRequestTimeout.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))), null);
            }

            // When 45 s pass without a face result, the panel and prompt hide, face detection
            // stops and the show-QR label returns.
            @Override
            public void onFinish() {
                cancelRequestLayout.setVisibility(View.GONE);
                QrScannerTwoFaFragment.hideProgressBar();
                QrScannerTwoFaFragment.stopFaceDetection();
                showTruMeQR.setVisibility(View.VISIBLE);
                faceDataLayout.setVisibility(View.GONE);

            }
        }.start();
    }
}
