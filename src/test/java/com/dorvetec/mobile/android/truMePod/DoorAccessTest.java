package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvetec.mobile.android.truMePod.Activity.DualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelectKioskTypeActivity;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint;
import com.google.android.gms.vision.CameraSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the door access-point kiosks, from the admin's pick of an access point. */
public class DoorAccessTest extends KioskTestBase {

    @Before
    public void bluetoothOn() {
        // As the kiosk device has it: Bluetooth switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The kiosk screens this test left running: paused at its end, as leaving them would, so their sockets close. */
    private final List<Activity> kiosks = new ArrayList<>();

    @After
    public void leaveKiosks() {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        for (Activity a : kiosks) InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    @Test
    public void pickedAccessPointIsStoredAndOpensTheDualModeDoor() {
        Activity door = pick("Main Door");
        assertTrue(door instanceof DualModeActivity);
        assertEquals("101", pref(MSP, "ACCESS_POINT"));
        assertEquals("SN-ACCESS-01", pref(MSP, "SERIAL_NO"));
        assertEquals("AGC-01", pref(MSP, "AGC_ID"));
        assertEquals("Main Door", text(door, R.id.tv_scan_qr));
    }

    @Test
    public void dualModeDoorGrantsAVisitorQrAndShowsTheKioskQrResultFromThePhone() throws Exception {
        Activity door = pick("Main Door");
        System.out.println("DBG clock0 " + android.os.SystemClock.uptimeMillis());
        // The visitor shows his QR (content = user id) to the kiosk's camera.
        camera(qr("au-ravi"));
        assertTrue(waitFor(() -> shown(door, R.id.iv_show_image11)));
        assertTrue(logged("101", "au-ravi", "QR", "1"));
        // The same frames hold a face (the stand-in reports one per frame): sent as FaceImg.
        assertTrue(waitFor(() -> logged("101", "au-priya", "FaceImg", "1")));

        // The access point's beacon ids, advertised on the switched-on adapter, as a scanner reads them.
        AdvertiseData ad = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        Beacon beacon = beacon(ad.getManufacturerSpecificData().keyAt(0), ad.getManufacturerSpecificData().valueAt(0));
        assertEquals("35303264-3431-6130-2d38-3764302d3131", beacon.getId1().toString());
        assertEquals(1, beacon.getId2().toInt());
        assertEquals(101, beacon.getId3().toInt());

        // The phone app scans the kiosk's own QR: the server decides and emits openAccessPoint.
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        assertTrue(waitFor(() -> registered("101")));
        String[] kioskQr = new String[1];
        assertTrue(waitFor(() -> (kioskQr[0] = shownQr(door, R.id.iv_show_barcode1)) != null));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DBG regs " + server.registrations() + " clients " + server.registeredAccessPoints());
        JsonObject d = server.phoneScan(kioskQr[0], "au-meena");
        assertEquals("0", d.get("status").getAsString());
        boolean ok = waitFor(() -> shown(door, R.id.iv_profile_image1));
        ImageView pi = door.findViewById(R.id.iv_profile_image1);
        System.out.println("DBG clock " + android.os.SystemClock.uptimeMillis() + " conn " + field(door, "isSocketConnected") + " sock " + field(door, "mSocket") + " paused " + field(door, "isActivityPaused") + " regs " + server.registrations().size());
        System.out.println("DBG door " + door + " fin " + door.isFinishing() + " vis " + pi.getVisibility() + " d " + pi.getDrawable());
        assertTrue(ok);
    }

    @Test
    public void idleDoorDimsThenSleepsTapWakesItAndTheMenuGoesThroughThePinGate() {
        long t0 = System.currentTimeMillis();
        Activity door = pick("Main Door");
        System.out.println("TIMING pick " + (System.currentTimeMillis() - t0));
        // No scan for more than 30 s: the brightness check (every 31 s) dims the screen.
        setPref(TMA, "ReduceBrightnessTime", clock(-40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(ConstantValues.MIN_BRIGHTNESS / 255f, door.getWindow().getAttributes().screenBrightness, 0.001);
        // No scan for more than 30 min: the sleep check (every 11 min) darkens the screen.
        setPref(TMA, "AutoSleepTime", clock(-31 * 60 - 40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(View.VISIBLE, door.findViewById(R.id.ll_dark_layout).getVisibility());
        System.out.println("TIMING sleep " + (System.currentTimeMillis() - t0));

        click(door, R.id.ll_dark_layout);
        assertEquals(View.GONE, door.findViewById(R.id.ll_dark_layout).getVisibility());
        assertEquals(ConstantValues.MAX_BRIGHTNESS / 255f, door.getWindow().getAttributes().screenBrightness, 0.001);

        // Kiosk menu → "Kiosk type" → the admin PIN → the mode picker, with the door's keys dropped.
        shadowOf(door).clickMenuItem(R.id.main_menu_kiosk_type);
        Activity pin = follow(door);
        System.out.println("TIMING pin " + (System.currentTimeMillis() - t0));
        assertTrue(pin instanceof EnterPinActivity);
        pressKeys(pin, R.id.keyboard_view, "1234");
        System.out.println("TIMING keys " + (System.currentTimeMillis() - t0));
        System.out.println("DBG " + text(pin, R.id.set_pin_text1) + "|" + text(pin, R.id.set_pin_title1) + "|" + text(pin, R.id.et_otp4) + "|" + pref(TMA, "AccessPointPin") + "|" + pin.isFinishing());
        assertTrue(follow(pin) instanceof SelectKioskTypeActivity);
        assertEquals("", pref(MSP, "LOGIN_ACCESS_POINT"));
        System.out.println("TIMING end " + (System.currentTimeMillis() - t0));
    }

    // ---- helpers of this area ----

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            return e;
        }
    }

    private Activity kiosk(Activity a) {
        kiosks.add(a);
        return a;
    }

    /** The time of day, this many seconds from now, as the kiosk stamps it. */
    private static String clock(int seconds) {
        return new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    private boolean logged(String accPoi, String userId, String type, String status) {
        for (JsonElement e : server.accessLog()) {
            JsonObject o = e.getAsJsonObject();
            if (accPoi.equals(o.get("accPoi").getAsString()) && userId.equals(o.get("userId").getAsString())
                    && type.equals(o.get("type").getAsString()) && status.equals(o.get("status").getAsString())) return true;
        }
        return false;
    }

    /** Reads an advertisement's manufacturer data with altbeacon's parser for the AltBeacon layout. */
    private static Beacon beacon(int manufacturer, byte[] data) {
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = (byte) manufacturer;
        record[3] = (byte) (manufacturer >> 8);
        System.arraycopy(data, 0, record, 4, data.length);
        return new BeaconParser().setBeaconLayout(BeaconParser.ALTBEACON_LAYOUT).fromScanData(record, -60, null, 0);
    }

    /**
     * This test's kiosk joined the socket for the access point, with this session's token: a kiosk
     * left by an earlier test can still be registering (its connect thread outlives onPause).
     */
    private boolean registered(String accessPoint) {
        for (JsonObject r : server.registrations())
            if (accessPoint.equals(r.get("accessPoint").getAsString())
                    && pref(TMA, "ACCESS_TOKEN").equals(r.get("accessToken").getAsString())) return true;
        return false;
    }

    private static boolean shown(Activity a, int id) {
        ImageView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE && v.getDrawable() != null;
    }

    /** Points the camera stand-in at this picture. */
    private static void camera(Bitmap picture) throws Exception {
        File f = File.createTempFile("camera", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraSource.IMAGE_PROPERTY, f.getPath());
    }

    /** A QR code of this text on white, as a phone screen or a printed pass shows it. */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    /** The text of the QR code an image view shows, or null while it shows none. */
    private static String shownQr(Activity a, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        try {
            return d instanceof BitmapDrawable ? decode(((BitmapDrawable) d).getBitmap()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** From the launcher: admin set-up, "Access point", the card with this name, then Yes. */
    private Activity pick(String name) {
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_access_point);
        Activity picker = follow(kiosk);
        assertTrue(picker instanceof LoginAccessPoint);
        RecyclerView list = picker.findViewById(R.id.rv_access_points);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && name.equals(text(h.itemView, R.id.tv_access_point_name))) {
                h.itemView.findViewById(R.id.cv_access_point).performClick();
                waitFor(() -> dialogText().contains("Do you want to set this access point?"));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return kiosk(follow(picker));
            }
        }
        throw new AssertionError("no access point " + name);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    private static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }
}
