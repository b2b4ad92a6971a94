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
import android.content.Intent;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CovidQRScannerActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.TwoFAActivity;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
    public void theConfirmDialogRoutesThePickByItsKindAndNoStoresNothing() {
        Activity modes = adminReady();
        Activity picker = picker(modes);
        card(picker, "Main Door");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", pref(MSP, "LOGIN_ACCESS_POINT"));
        assertFalse(picker.isFinishing());

        assertEquals(TwoFAActivity.class.getName(), yes(picker(modes), "Server Room"));
        assertEquals(CovidQRScannerActivity.class.getName(), yes(picker(modes), "COVID Gate"));
        assertEquals(ParkingEnterMobile.class.getName(), yes(picker(modes), "Parking Entry"));
        // A conference room first fetches its office, whose name the room screen shows.
        assertEquals(ConferenceRoomActivity.class.getName(), yes(picker(modes), "Board Room"));
        assertEquals("Board Room", pref(TMA, "SubLocName"));
        assertEquals("off-boardroom", pref(TMA, "ConferenceSubLocId"));
    }

    @Test
    public void dualModeDoorGrantsAVisitorQrAndShowsTheKioskQrResultFromThePhone() throws Exception {
        Activity door = pick("Main Door");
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
        JsonObject d = server.phoneScan(kioskQr[0], "au-meena");
        assertEquals("0", d.get("status").getAsString());
        assertTrue(waitFor(() -> shown(door, R.id.iv_profile_image1)));
    }

    @Test
    public void idleDoorDimsThenSleepsTapWakesItAndTheMenuGoesThroughThePinGate() {
        Activity door = pick("Main Door");
        // No scan for more than 30 s: the brightness check (every 31 s) dims the screen.
        setPref(TMA, "ReduceBrightnessTime", clock(-40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(ConstantValues.MIN_BRIGHTNESS / 255f, door.getWindow().getAttributes().screenBrightness, 0.001);
        // No scan for more than 30 min: the sleep check (every 11 min) darkens the screen.
        setPref(TMA, "AutoSleepTime", clock(-31 * 60 - 40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(View.VISIBLE, door.findViewById(R.id.ll_dark_layout).getVisibility());

        click(door, R.id.ll_dark_layout);
        assertEquals(View.GONE, door.findViewById(R.id.ll_dark_layout).getVisibility());
        assertEquals(ConstantValues.MAX_BRIGHTNESS / 255f, door.getWindow().getAttributes().screenBrightness, 0.001);

        // Kiosk menu → "Kiosk type" → the admin PIN → the mode picker, with the door's keys dropped.
        shadowOf(door).clickMenuItem(R.id.main_menu_kiosk_type);
        Activity pin = follow(door);
        assertTrue(pin instanceof EnterPinActivity);
        pressKeys(pin, R.id.keyboard_view, "1234");
        assertTrue(follow(pin) instanceof SelectKioskTypeActivity);
        assertEquals("", pref(MSP, "LOGIN_ACCESS_POINT"));
    }

    @Test
    public void twoFactorDoorTakesTheFaceOnlyAfterAGrantedQr() throws Exception {
        Activity door = pick("Server Room");
        camera(qr("au-ravi"));
        assertTrue(waitFor(() -> logged("102", "au-ravi", "QR", "1")));
        // The QR's accessId opens the face step; the face from the same camera is verified with it.
        assertTrue(waitFor(() -> logged(null, "au-ravi", "verifyFace", "1")));
        assertTrue(waitFor(() -> shown(door, R.id.iv_show_image11)));
    }

    @Test
    public void twoFactorDoorRefusesAQrWithoutAccessAndAsksNoFace() throws Exception {
        Activity door = pick("Server Room");
        camera(qr("au-meena"));
        assertTrue(waitFor(() -> logged("102", "au-meena", "QR", "0")));
        assertTrue(waitFor(() -> shown(door, R.id.iv_show_image11)));
        // The camera keeps seeing a face, but no face step starts without an accessId.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(2000);
        waitFor(() -> true);
        for (JsonElement e : server.accessLog()) assertNotEquals("verifyFace", e.getAsJsonObject().get("type").getAsString());
        assertNotEquals("Please Scan Your Face", text(door, R.id.tv_face_data));
    }

    @Test
    public void covidGateRefusesUnsignedMalformedAndWronglySignedPasses() throws Exception {
        Activity gate = pick("COVID Gate");
        assertTrue(gate instanceof CovidQRScannerActivity);
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String[] passes = {
                Jwts.builder().setClaims(pass("au-ravi")).compact(),
                "not-a-pass",
                Jwts.builder().setClaims(pass("au-ravi")).signWith(other.getPrivate(), SignatureAlgorithm.RS256).compact()};
        for (String p : passes) {
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            camera(qr(p));
            assertTrue(p, waitFor(() -> ShadowDialog.getLatestDialog() != before && dialogText().contains("Invalid QR Code")));
            System.clearProperty(CameraSource.IMAGE_PROPERTY);
            Thread.sleep(700);
        }
        assertEquals(0, server.accessLog().size());
    }

    @Test
    public void covidGateSendsAVerifiedPassToTheServer() throws Exception {
        Activity gate = pick("COVID Gate");
        // A valid pass is signed with the issuer's private key, which is not in the project (and is
        // not made here): the signature check in onScanned cannot pass. The step after it, the
        // request with the scanned token, is driven directly.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String token = Jwts.builder().setClaims(pass("au-ravi")).signWith(other.getPrivate(), SignatureAlgorithm.RS256).compact();
        Method send = CovidQRScannerActivity.class.getDeclaredMethod("makeSeverCallForNewRequest", String.class, String.class);
        send.setAccessible(true);
        send.invoke(gate, token, "SCAN_QR");
        assertTrue(waitFor(() -> shown(gate, R.id.iv_show_image11)));
        assertTrue(logged("104", "au-ravi", "QR", "1"));
    }

    // ---- helpers of this area ----

    /** The claims of a health pass as the gate reads them, for this user, valid for an hour. */
    private static Map<String, Object> pass(String userId) {
        Map<String, Object> c = new HashMap<>();
        c.put("sub", userId);
        c.put("name", "Ravi Kumar");
        c.put("mobile_no", "919876543210");
        c.put("color_code", "GREEN");
        c.put("status_code", 1);
        c.put("message", "Safe");
        c.put("exp", System.currentTimeMillis() / 1000 + 3600);
        return c;
    }

    private static Activity picker(Activity modes) {
        click(modes, R.id.btn_access_point);
        Activity picker = follow(modes);
        assertTrue(picker instanceof LoginAccessPoint);
        return picker;
    }

    /** Answers Yes on this card and returns the class of the screen it opens; the kiosk-type reset follows. */
    private static String yes(Activity picker, String name) {
        card(picker, name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(picker).getNextStartedActivity()) != null);
        // What the PIN gate's "Kiosk type" removes, so that the picker lists again.
        PreferenceUtility.removeKey(picker, "LOGIN_ACCESS_POINT", MSP);
        return next[0].getComponent().getClassName();
    }

    /** Taps the card with this name in the picker's list. */
    private static void card(Activity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.rv_access_points);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && name.equals(text(h.itemView, R.id.tv_access_point_name))) {
                h.itemView.findViewById(R.id.cv_access_point).performClick();
                assertTrue(waitFor(() -> dialogText().contains("Do you want to set this access point?")));
                return;
            }
        }
        throw new AssertionError("no access point " + name);
    }

    private Activity kiosk(Activity a) {
        kiosks.add(a);
        return a;
    }

    /** The time of day, this many seconds from now, as the kiosk stamps it. */
    private static String clock(int seconds) {
        return new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** The server logged this access decision (accPoi null: any, e.g. a face verification). */
    private boolean logged(String accPoi, String userId, String type, String status) {
        for (JsonElement e : server.accessLog()) {
            JsonObject o = e.getAsJsonObject();
            if ((accPoi == null || o.has("accPoi") && accPoi.equals(o.get("accPoi").getAsString())) && userId.equals(o.get("userId").getAsString())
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
        Activity picker = picker(adminReady());
        card(picker, name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return kiosk(follow(picker));
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    private static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }
}
