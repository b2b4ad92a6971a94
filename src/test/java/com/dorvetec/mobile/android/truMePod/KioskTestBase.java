package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's real activities against the in-process stub server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public abstract class KioskTestBase {
    protected static final String TMA = "TruMe_Access_Point";
    protected static final String MSP = "My_Shared_Preference";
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
        org.robolectric.util.ReflectionHelpers.setStaticField(com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper.class, "myDbHelper", null);
        // ... and PreferenceUtility keeps the first SharedPreferences it opened in a static field.
        org.robolectric.util.ReflectionHelpers.setStaticField(PreferenceUtility.class, "sp", null);
        // ... and the socket.io client reuses its connection managers (with their query) per URL.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(com.github.nkzawa.socketio.client.IO.class, "managers")).clear();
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
        System.clearProperty("trume.camera.image");
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            try {
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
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

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the activity to start another one, and starts it as the system would. */
    protected static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        if (next[0] == null) throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        return launchIntent(next[0]);
    }

    @SuppressWarnings("unchecked")
    protected static Activity launchIntent(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    protected static String pref(String file, String key) {
        return PreferenceUtility.getValues(RuntimeEnvironment.getApplication(), file, key);
    }

    protected static void setPref(String file, String key, String value) {
        PreferenceUtility.setPrefValue(RuntimeEnvironment.getApplication(), key, value, file);
    }

    /** Types the digits on a keyboard view (the app's on-screen keypads), key by key. */
    protected static void pressKeys(Activity a, int keyboardId, String digits) {
        for (char c : digits.toCharArray()) pressKey(a, keyboardId, String.valueOf(c));
    }

    /** Presses the key with this label (a digit, "Next", "Back", ...) on a keyboard view. */
    protected static void pressKey(Activity a, int keyboardId, String label) {
        press(a.findViewById(keyboardId), label);
    }

    private static void press(View keyboard, String label) {
        View key = find(keyboard, label);
        if (key == null) throw new AssertionError("no key " + label);
        key.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equalsIgnoreCase(label)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * From the launcher with the location set: the admin logs in, sets the PIN 1234 twice and
     * reaches the kiosk-mode picker, as the app joins these screens.
     */
    protected Activity adminReady() {
        locationSet();
        Activity login = follow(launch(com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity.class));
        type(login, R.id.et_username_sr, server.adminUsername());
        type(login, R.id.et_password_sr, server.adminPassword());
        click(login, R.id.btn_sr_next);
        Activity pin = follow(login);
        pressKeys(pin, R.id.keyboard_view, "1234");
        pressKeys(pin, R.id.keyboard_view, "1234");
        Activity picker = follow(pin);
        pause(pin);
        return picker;
    }

    /** Pauses an activity that has started another and finished, as the system does (its onPause runs). */
    protected static void pause(Activity finished) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
    }

    /** The location-code step done, as a first run of the launcher leaves it. */
    protected void locationSet() {
        setPref(TMA, "locationURL", server.location().get("url").getAsString());
        setPref(TMA, "ORG_NAME", "Acme Corp");
        setPref(TMA, "LOC_NAME", "Head Office");
        setPref(TMA, "LOCATION_ID", server.locationId());
        PreferenceUtility.setBooleanValue(RuntimeEnvironment.getApplication(), "LOCATION_TYPE",
                server.location().get("global").getAsBoolean(), TMA);
    }
}
