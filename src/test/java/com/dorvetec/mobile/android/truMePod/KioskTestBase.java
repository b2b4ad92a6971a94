package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stub.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's real activities against the in-process stub server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowYuvImageJpeg.class, ShadowSurfaceViewCreated.class})
public abstract class KioskTestBase {
    protected static final String TMA = "TruMe_Access_Point";
    protected static final String MSP = "My_Shared_Preference";
    /** The colours of the stub server's granted and refused pictures. */
    protected static final int GRANTED = 0x2E7D32, REFUSED = 0xC62828;
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        server.reset();
        // A fresh app process: the on-screen keypads keep their digits in static buffers.
        com.dorvetec.mobile.android.truMePod.Utility.CustomPinKeyboard.clearValues();
        com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard.clearValues();
        com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardNew.clearValues();
        com.dorvetec.mobile.android.truMePod.Utility.CustomKeyboardMasterOTP.clearValues();
        // ... and the database helper is a static singleton that would keep the previous test's database.
        ReflectionHelpers.setStaticField(com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper.class, "myDbHelper", null);
        // ... and PreferenceUtility keeps the first SharedPreferences it opened in a static field.
        ReflectionHelpers.setStaticField(PreferenceUtility.class, "sp", null);
        // ... and the socket.io client reuses its connection managers (with their query) per URL.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(com.github.nkzawa.socketio.client.IO.class, "managers")).clear();
        // As an installed kiosk has them: the permissions granted once at set-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Ends the test as the app would be left: the screens still running are paused, so their
     * camera threads stop and feed no frames into the next test; the camera shows nothing.
     */
    @After
    public void pauseRunningScreens() {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            try {
                ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
            } catch (RuntimeException e) {
                // a screen that fails to pause has no camera to stop
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper between short sleeps until the condition holds (at most ~15 s). */
    protected static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** As waitFor, with the main looper's clock moving on by this step before each look. */
    protected static boolean waitFor(Duration step, BooleanSupplier condition) {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.getAsBoolean();
        });
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the activity to start another one: the intent it started it with. */
    protected static Intent startedIntent(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        if (next[0] == null) throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        return next[0];
    }

    /** Waits for the activity to start another one, and starts it as the system would: its controller. */
    protected static ActivityController<? extends Activity> next(Activity from) {
        Intent intent = startedIntent(from);
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one, and starts it as the system would. */
    protected static Activity follow(Activity from) {
        return next(from).get();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the dialog shown last, title and message, or "" when none is showing. */
    protected static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    protected static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    protected static String pref(String file, String key) {
        return PreferenceUtility.getValues(RuntimeEnvironment.getApplication(), file, key);
    }

    protected static void setPref(String file, String key, String value) {
        PreferenceUtility.setPrefValue(RuntimeEnvironment.getApplication(), key, value, file);
    }

    protected static void setFlag(String key, boolean value) {
        PreferenceUtility.setBooleanValue(RuntimeEnvironment.getApplication(), key, value, TMA);
    }

    /** The first visible view under v (v included) that matches, or null. */
    protected static View findView(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findView(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view, or the nearest clickable view around it (e.g. a list row's card). */
    protected static void tap(View v) {
        clickable(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view showing this text: a button, a clickable label, a list row. */
    protected static void tap(Activity a, String label) {
        tap(a.getWindow().getDecorView(), label, a.getClass().getSimpleName());
    }

    /** Clicks the button with this text on the dialog shown last. */
    protected static void tapDialog(String label) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label, "the dialog");
    }

    private static void tap(View root, String label, String where) {
        View v = findView(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equalsIgnoreCase(label)
                && clickable(x) != null);
        if (v == null) throw new AssertionError("no " + label + " on " + where);
        tap(v);
    }

    private static View clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** Types the digits on a keyboard view (the app's on-screen keypads), key by key. */
    protected static void pressKeys(Activity a, int keyboardId, String digits) {
        for (char c : digits.toCharArray()) pressKey(a, keyboardId, String.valueOf(c));
    }

    /** Presses the key with this label (a digit, "Next", "Back", ...) on a keyboard view. */
    protected static void pressKey(Activity a, int keyboardId, String label) {
        View key = findView(a.findViewById(keyboardId),
                v -> v instanceof android.widget.Button && ((TextView) v).getText().toString().equalsIgnoreCase(label));
        if (key == null) throw new AssertionError("no key " + label);
        key.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at this position of the list, scrolled into view and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        if (h == null) throw new AssertionError("no row " + position);
        return h.itemView;
    }

    /** The first row of the list whose text contains this (waits for the list to fill). */
    protected static View row(RecyclerView list, String text) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            StringBuilder sb = new StringBuilder();
            collect(row, sb);
            if (sb.toString().contains(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the card of this access point on a list of access points and answers its question. */
    protected static void chooseAccessPoint(RecyclerView list, String name, String answer) {
        row(list, name).findViewById(R.id.cv_access_point).performClick();
        assertTrue(waitFor(() -> dialogText().contains("Do you want to set this access point?")));
        tapDialog(answer);
    }

    /** "Access point" on the kiosk-mode picker: the list of the login's access points. */
    protected static Activity accessPointPicker(Activity modes) {
        click(modes, R.id.btn_access_point);
        Activity picker = follow(modes);
        assertTrue(picker instanceof com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint);
        return picker;
    }

    /** From the launcher: admin set-up, "Access point", this access point, Yes: the list, which has asked for its screen. */
    protected Activity chosen(String name) {
        Activity picker = accessPointPicker(adminReady());
        chooseAccessPoint(picker.findViewById(R.id.rv_access_points), name, "Yes");
        return picker;
    }

    /** From the launcher: admin set-up, "Access point", this access point, Yes: the screen it opens. */
    protected Activity pick(String name) {
        return follow(chosen(name));
    }

    /** Skin colours of the people the camera sees: Priya and Meena have faces stored, Arjun and a stranger none. */
    protected static final int PRIYA = Color.rgb(200, 170, 150), MEENA = Color.rgb(150, 105, 80),
            ARJUN = Color.rgb(110, 150, 190), STRANGER = Color.rgb(90, 190, 120);

    /** Priya in front of the camera, eyes open. */
    protected static Bitmap face() {
        return face(PRIYA, true);
    }

    /**
     * A camera picture: a face 240 px wide (more than the 180 px the app asks for) of this skin
     * colour on light grey, with two dark eyes above and two dark spots below, placed so that a
     * quarter turn (the registration screens turn the picture) leaves them where they were. With
     * eyes shut the eyes are left out.
     */
    protected static Bitmap face(int skin, boolean eyesOpen) {
        int[] pixels = new int[480 * 480];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 480 - 120, y = i / 480 - 120;
            boolean inFace = x >= 0 && x < 240 && y >= 0 && y < 240;
            boolean spot = spotAt(x) && spotAt(y) && (eyesOpen || y >= 120);
            pixels[i] = !inFace ? Color.rgb(235, 235, 235) : spot ? Color.rgb(40, 40, 40) : skin;
        }
        return Bitmap.createBitmap(pixels, 480, 480, Bitmap.Config.ARGB_8888);
    }

    private static boolean spotAt(int v) {
        return v >= 45 && v < 75 || v >= 165 && v < 195;
    }

    /** A QR code of this text on white, as a phone screen or a printed pass shows it. */
    protected static Bitmap qrCode(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    /** Points the camera stand-in at this picture. */
    protected static void cameraSees(Bitmap picture) throws Exception {
        File f = File.createTempFile("camera", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraSource.IMAGE_PROPERTY, f.getPath());
    }

    /**
     * Points the camera stand-in at a picture and presses Capture until the picture is taken: the
     * screen that opens. The camera screen, finished, is paused as the system does (its camera stops).
     */
    protected static Activity capture(Activity camera) throws Exception {
        cameraSees(face());
        for (int i = 0; i < 50 && shadowOf(camera).peekNextStartedActivity() == null; i++) {
            tap(camera, "Capture");
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity next = follow(camera);
        pause(camera);
        return next;
    }

    /** The text of the QR code that the image view shows (waits until one can be read). */
    protected static String shownQr(Activity a, int id) {
        ImageView v = a.findViewById(id);
        String[] text = new String[1];
        // The kiosks post their first QR 1 ms after resuming: let the main looper's clock move on.
        waitFor(Duration.ofMillis(10), () -> {
            if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap() == null) return false;
            // Read as the kiosks' own scanner reads a camera frame.
            SparseArray<Barcode> codes = new BarcodeDetector.Builder(a).build()
                    .detect(new Frame.Builder().setBitmap(((BitmapDrawable) v.getDrawable()).getBitmap()).build());
            if (codes.size() == 0) return false;
            text[0] = codes.valueAt(0).displayValue;
            return true;
        });
        if (text[0] == null) throw new AssertionError("no readable QR code shown");
        return text[0];
    }

    /** The image view is visible and shows a picture. */
    protected static boolean shown(Activity a, int id) {
        ImageView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE && v.getDrawable() != null;
    }

    /** The colour (RGB) of the corner of the picture the image view shows, or -1 while it shows none. */
    protected static int shownColour(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        if (!shown(a, id) || !(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return -1;
        return ((BitmapDrawable) d).getBitmap().getPixel(2, 2) & 0xFFFFFF;
    }

    /**
     * Prints from the screen: its printing WebView (field mWebView) holds a page with this text; the
     * page-finished callback, which under Robolectric fires only when the host fires it, is fired;
     * the job reaches PrintManager.print (this host has no print service, which PrintManager logs)
     * and the screen lets the WebView go.
     */
    protected static void printPage(Activity a, String text) {
        WebView page = ReflectionHelpers.getField(a, "mWebView");
        assertNotNull(page);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text));
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertTrue(ShadowLog.getLogsForTag("PrintManager").stream().anyMatch(l -> l.msg.contains("print not available")));
        assertNull(ReflectionHelpers.getField(a, "mWebView"));
    }

    /** Local time as the app sends it: UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
    protected static String iso(LocalDateTime local) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .format(local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC));
    }

    protected int post(String path, String body, String token) {
        return post(path, body, token, new String[1]);
    }

    /** POSTs JSON to the location server as another client would; returns the HTTP status, body in out[0]. */
    protected int post(String path, String body, String token, String[] out) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.location().get("url").getAsString() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                out[0] = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return code;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The socket registration of this test's kiosk for the access point, or null: it is known by
     * this session's token, as a kiosk left by an earlier test can still be registering (its
     * connect thread outlives onPause).
     */
    protected JsonObject registration(String accessPoint) {
        for (JsonObject r : server.registrations())
            if (accessPoint.equals(r.get("accessPoint").getAsString())
                    && pref(TMA, "ACCESS_TOKEN").equals(r.get("accessToken").getAsString())) return r;
        return null;
    }

    /** From the launcher with the location set, the admin logged in: the PIN screen. */
    protected Activity loggedIn() {
        locationSet();
        Activity login = follow(launch(com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity.class));
        type(login, R.id.et_username_sr, server.adminUsername());
        type(login, R.id.et_password_sr, server.adminPassword());
        click(login, R.id.btn_sr_next);
        return follow(login);
    }

    /**
     * From the launcher with the location set: the admin logs in, sets the PIN 1234 twice and
     * reaches the kiosk-mode picker, as the app joins these screens.
     */
    protected Activity adminReady() {
        Activity pin = loggedIn();
        pressKeys(pin, R.id.keyboard_view, "1234");
        pressKeys(pin, R.id.keyboard_view, "1234");
        Activity picker = follow(pin);
        pause(pin);
        return picker;
    }

    /** Whether the app's latest progress dialog is still up. */
    protected static boolean busy() {
        android.app.Dialog d = ReflectionHelpers.getStaticField(ProgressDialogUtility.class, "progressDialog");
        return d != null && d.isShowing();
    }

    /** Pauses a screen that another has covered or replaced, as the system does (its onPause runs). */
    protected static void pause(Activity finished) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
    }

    /** The location-code step done, as a first run of the launcher leaves it. */
    protected void locationSet() {
        setPref(TMA, "locationURL", server.location().get("url").getAsString());
        setPref(TMA, "ORG_NAME", "Acme Corp");
        setPref(TMA, "LOC_NAME", "Head Office");
        setPref(TMA, "LOCATION_ID", server.locationId());
        setFlag("LOCATION_TYPE", server.location().get("global").getAsBoolean());
    }
}
