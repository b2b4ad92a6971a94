package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.dorvetec.mobile.android.truMePod.Activity.BeaconDemoActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CovidQRScannerActivity;
import com.dorvetec.mobile.android.truMePod.Activity.DualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.LoginFaceAccessPoint;
import com.dorvetec.mobile.android.truMePod.Activity.FaceTrackerActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginMonitorPod;
import com.dorvetec.mobile.android.truMePod.Activity.MonitorPodActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.PodTypeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelectKioskTypeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.TwoFAActivity;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.JavaClasses.TruMeAccessPoint;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.service.FindBeaconService;
import com.google.android.gms.vision.CameraSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.service.ScanJob;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.SignatureException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The door access-point kiosks, from the admin's pick of an access point. */
public class DoorAccessTest extends KioskTestBase {

    @Before
    public void bluetoothOn() {
        // As the kiosk device has it: Bluetooth LE, switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
        Activity picker = accessPointPicker(modes);
        chooseAccessPoint(picker.findViewById(R.id.rv_access_points), "Main Door", "No");
        assertEquals("", pref(MSP, "LOGIN_ACCESS_POINT"));
        assertEquals("", pref(MSP, "BeaconMajorId"));
        assertFalse(picker.isFinishing());

        assertEquals(TwoFAActivity.class.getName(), yes(accessPointPicker(modes), "Server Room"));
        assertEquals(CovidQRScannerActivity.class.getName(), yes(accessPointPicker(modes), "COVID Gate"));
        assertEquals(ParkingEnterMobile.class.getName(), yes(accessPointPicker(modes), "Parking Entry"));
        // A conference room first fetches its office, whose name the room screen shows.
        assertEquals(ConferenceRoomActivity.class.getName(), yes(accessPointPicker(modes), "Board Room"));
        assertEquals("Board Room", pref(TMA, "SubLocName"));
        assertEquals("off-boardroom", pref(TMA, "ConferenceSubLocId"));
    }

    @Test
    public void aFaceAtTheEdgeOfThePictureIsStillSent() throws Exception {
        pick("Main Door");
        cameraSees(Bitmap.createBitmap(face(), 0, 0, 360, 480));
        assertTrue(waitFor(() -> logged("101", "au-priya", "FaceImg", "1")));
    }

    @Test
    public void dualModeDoorGrantsAVisitorQrAndShowsTheKioskQrResultFromThePhone() throws Exception {
        Activity door = pick("Main Door");
        // The visitor shows his QR (content = user id) to the kiosk's camera.
        cameraSees(qrCode("au-ravi"));
        assertTrue(waitFor(() -> shown(door, R.id.iv_show_image11)));
        assertTrue(logged("101", "au-ravi", "QR", "1"));
        // Then Priya steps up: her face is sent as FaceImg and known.
        cameraSees(face());
        assertTrue(waitFor(() -> logged("101", "au-priya", "FaceImg", "1")));

        // The access point's beacon ids, advertised on the switched-on adapter, as a scanner reads them.
        AdvertiseData ad = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        Beacon beacon = beacon(ad.getManufacturerSpecificData().keyAt(0), ad.getManufacturerSpecificData().valueAt(0));
        assertEquals("35303264-3431-6130-2d38-3764302d3131", beacon.getId1().toString());
        assertEquals(1, beacon.getId2().toInt());
        assertEquals(101, beacon.getId3().toInt());

        // The phone app scans the kiosk's own QR: the server decides and emits openAccessPoint.
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        assertTrue(waitFor(() -> registration("101") != null));
        JsonObject d = server.phoneScan(shownQr(door, R.id.iv_show_barcode1), "au-meena");
        assertEquals("0", d.get("status").getAsString());
        assertTrue(waitFor(() -> shown(door, R.id.iv_profile_image1)));
    }

    @Test
    public void dualModeDoorPrintsWhatTheServerSendsToPrint() throws Exception {
        // A check-in point picked as a door: its granted answer carries a page to print.
        Activity door = pick("Reception Check-In");
        cameraSees(qrCode("au-ravi"));
        assertTrue(waitFor(() -> door.findViewById(R.id.ll_print_button).getVisibility() == View.VISIBLE));
        ((ViewGroup) door.findViewById(R.id.ll_print_button)).getChildAt(0).performClick();
        assertEquals(View.GONE, door.findViewById(R.id.ll_print_button).getVisibility());
        printPage(door, "Checked in: Ravi Kumar");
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
        assertTrue("the new scanner runs", ((FragmentActivity) door).getSupportFragmentManager().findFragmentById(R.id.scanner_fragment).isResumed());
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
    public void theTwoFactorDoorsScannerRunsAgainAfterSleepAndWake() {
        Activity door = pick("Server Room");
        setPref(TMA, "AutoSleepTime", clock(-31 * 60 - 40));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(View.VISIBLE, door.findViewById(R.id.ll_dark_layout).getVisibility());
        click(door, R.id.ll_dark_layout);
        assertTrue(((FragmentActivity) door).getSupportFragmentManager().findFragmentById(R.id.scanner_fragment).isResumed());
    }

    @Test
    public void twoFactorDoorTakesTheFaceOnlyAfterAGrantedQr() throws Exception {
        Activity door = pick("Server Room");
        cameraSees(qrCode("au-priya"));
        assertTrue(waitFor(() -> logged("102", "au-priya", "QR", "1")));
        // The QR's accessId opens the face step. Meena's face is not Priya's: try again (0), more
        // than once, and never granted. Then Priya's own face is.
        // Each "try again" holds the scan 3 s: the clock moves on while waiting.
        cameraSees(face(MEENA, true));
        assertTrue(waitFor(Duration.ofMillis(500), () -> count("verifyFace", "0") >= 2));
        assertFalse(logged(null, "au-priya", "verifyFace", "1"));
        cameraSees(face());
        assertTrue(waitFor(Duration.ofMillis(500), () -> logged(null, "au-priya", "verifyFace", "1")));
        assertTrue(waitFor(() -> shown(door, R.id.iv_show_image11)));
    }

    @Test
    public void twoFactorDoorAsksNoFaceAfterARefusedQrAndRefusesAFaceNotTheQrUsers() throws Exception {
        Activity door = pick("Server Room");
        cameraSees(qrCode("au-meena"));
        assertTrue(waitFor(() -> logged("102", "au-meena", "QR", "0")));
        assertTrue(waitFor(() -> shown(door, R.id.iv_show_image11)));
        // The camera keeps seeing a face, but no face step starts without an accessId.
        Thread.sleep(2000);
        waitFor(() -> true);
        for (JsonElement e : server.accessLog()) assertNotEquals("verifyFace", e.getAsJsonObject().get("type").getAsString());

        // Ravi may pass, but has no face registered: the face step refuses him with the server's image.
        cameraSees(qrCode("au-ravi"));
        assertTrue(waitFor(() -> logged(null, "au-ravi", "verifyFace", "4")));
        assertTrue(waitFor(() -> shownColour(door, R.id.iv_show_image11) == REFUSED));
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
        // The wrong signature is refused for its signature: the gate's key is read and applied.
        assertThrows(SignatureException.class, () -> CovidQRScannerActivity.decryptFile(passes[2]));
        for (String p : passes) {
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            cameraSees(qrCode(p));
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

    @Test
    public void locationQrKioskLogsInAgainJoinsTheSocketWithItsTokenAndShowsThePhoneResult() throws Exception {
        // The access point is picked; the host starts this screen instead of the door screen.
        startedIntent(chosen("Main Door"));
        String loginToken = pref(TMA, "ACCESS_TOKEN");
        // Its last log-in is more than 24 minutes old: the screen logs in again through Trans/get.
        setPref(TMA, "TimeStamp", clock(-30 * 60));
        Activity home = launch(HomeActivity.class);
        assertTrue(waitFor(() -> !pref(TMA, "ACCESS_TOKEN").equals(loginToken)));
        assertEquals("AGC-01", pref(MSP, "AGC_ID"));
        assertEquals(server.settings().get("locationIp").getAsString(), pref(MSP, "LOCATION_IP"));
        assertEquals("SN-ACCESS-01/101", text(home, R.id.tv_ah_show_access_point_no));

        // It joins the socket with a session token of the kiosk in the connection's query (the
        // one it held when connecting).
        JsonObject[] reg = new JsonObject[1];
        assertTrue(waitFor(() -> {
            for (JsonObject r : server.registrations())
                if ("101".equals(r.get("accessPoint").getAsString())) reg[0] = r;
            return reg[0] != null;
        }));
        String queryToken = reg[0].get("queryToken").getAsString();
        assertTrue(queryToken, queryToken.equals(loginToken) || queryToken.equals(pref(TMA, "ACCESS_TOKEN")));

        assertEquals("1", server.phoneScan(shownQr(home, R.id.iv_show_barcode), "au-ravi").get("status").getAsString());
        assertTrue(waitFor(() -> shown(home, R.id.iv_profile_image)));
    }

    @Test
    public void locationQrKioskInBarcodeModeShowsOnlyTheQr() {
        // The barcode mode, as the PIN gate stores it (EnterPinActivity, IsBarcodeMode).
        setFlag("IsBarcodeMode", true);
        Activity home = launch(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_barcode_only).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_barcode_with_socket).getVisibility());
        shownQr(home, R.id.iv_show_barcode_only);
    }

    @Test
    public void faceOnlyKioskSendsTheFaceAndShowsTheAnswer() throws Exception {
        adminReady();
        Activity picker = launch(LoginFaceAccessPoint.class);
        assertTrue(waitFor(() -> picker.findViewById(R.id.rv_access_points).getVisibility() == View.VISIBLE));
        chooseAccessPoint(picker.findViewById(R.id.rv_access_points), "Lobby Face Kiosk", "Yes");
        assertEquals("111", pref(MSP, "ACCESS_POINT"));
        Activity tracker = follow(picker);
        assertTrue(tracker instanceof FaceTrackerActivity);
        cameraSees(face());
        assertTrue(waitFor(() -> shown(tracker, R.id.iv_face_response)));
        assertTrue(logged("111", "au-priya", "FaceImg", "1"));
    }

    @Test
    public void monitorPodLogsInJoinsAsAllAndShowsEveryDoorsResult() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TruMeAccessPoint);
        Activity pods = launch(PodTypeActivity.class);
        click(pods, R.id.btn_monitor_pod);
        Activity login = follow(pods);
        assertTrue(login instanceof LoginMonitorPod);
        // A serial number the server does not know is refused: the screen stays, nothing is stored.
        type(login, R.id.et_username_mp, "monitor");
        type(login, R.id.et_password_mp, "monitor123");
        type(login, R.id.et_serial_no_mp, "MP-9999");
        click(login, R.id.btn_mp_next);
        assertTrue(waitFor(() -> dialogText().contains("Invalid Access Point")));
        tapDialog("Ok");
        assertEquals("", pref(MSP, "AGC_ID"));
        assertFalse(login.isFinishing());

        type(login, R.id.et_serial_no_mp, "MP-0001");
        click(login, R.id.btn_mp_next);
        Activity monitor = follow(login);
        assertTrue(monitor instanceof MonitorPodActivity);
        assertEquals("AGC-MONITOR", pref(MSP, "AGC_ID"));
        assertEquals("the password is not kept", "", pref(MSP, "PASSWORD"));
        assertTrue(waitFor(() -> {
            for (JsonObject r : server.registrations())
                if ("ALL".equals(r.get("accessPoint").getAsString()) && "AGC-MONITOR".equals(r.get("agcId").getAsString())) return true;
            return false;
        }));
        assertEquals(1, server.emitOpenAccessPoint("103", 1));
        assertTrue(waitFor(() -> shown(monitor, R.id.iv_socket_only_profile)));

        // The next start goes straight to the monitor log-in; the application class, as the
        // process starts again, builds its socket to the stored location.
        Activity again = launch(PodTypeActivity.class);
        assertEquals(LoginMonitorPod.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        TruMeAccessPoint app = (TruMeAccessPoint) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertTrue(app.getSocket() != null);
    }

    @Test
    public void beaconDemoAdvertisesAndItsServiceFindsTheBeacon() {
        Activity demo = launch(BeaconDemoActivity.class);
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        assertTrue(waitFor(() -> shadowOf(advertiser).getAdvertisementRequestCount() > 0));
        pressKey(demo, android.R.id.content, "Start service");
        Intent started = shadowOf(demo).getNextStartedService();
        assertEquals(FindBeaconService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FindBeaconService.class, started).create().startCommand(0, 1);

        // A scanner nearby receives the demo's advertisement.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        AdvertiseData ad = shadowOf(advertiser).getLastAdvertisingData();
        byte[] record = record(ad.getManufacturerSpecificData().keyAt(0), ad.getManufacturerSpecificData().valueAt(0));
        shadowOf(scanner).addScanResult(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));
        // Robolectric's job scheduler runs no job: the scan job the ranging scheduled is run as the system would.
        JobInfo scan = ((JobScheduler) demo.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(ScanJob.class.getName(), scan.getService().getClassName());
        Robolectric.buildService(ScanJob.class).create().get()
                .onStartJob(new JobParameters(null, null, scan.getId(), null, null, null, 0, false, false, false, null, null, null));
        // The scan cycle ends on the clock; the service is told what was ranged.
        assertTrue(waitFor(Duration.ofMillis(200), () -> !ShadowLog.getLogsForTag("FindBeaconService").isEmpty()));
        assertTrue(ShadowLog.getLogsForTag("FindBeaconService").get(0).msg.contains(
                "Beacon 35303264-3431-6130-2d38-3764302d3131 major 5005 minor 5005"));
    }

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

    /** Answers Yes on this card and returns the class of the screen it opens; the kiosk-type reset follows. */
    private static String yes(Activity picker, String name) {
        chooseAccessPoint(picker.findViewById(R.id.rv_access_points), name, "Yes");
        String screen = startedIntent(picker).getComponent().getClassName();
        // What the PIN gate's "Kiosk type" removes, so that the picker lists again.
        PreferenceUtility.removeKey(picker, "LOGIN_ACCESS_POINT", MSP);
        return screen;
    }

    /** The time of day, this many seconds from now, as the kiosk stamps it. */
    private static String clock(int seconds) {
        return new SimpleDateFormat("hh:mm:ss aa", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** The server logged this access decision (accPoi null: any, e.g. a face verification). */
    /** How many requests of this type got this status. */
    private int count(String type, String status) {
        int n = 0;
        for (JsonElement e : server.accessLog())
            if (type.equals(e.getAsJsonObject().get("type").getAsString()) && status.equals(e.getAsJsonObject().get("status").getAsString())) n++;
        return n;
    }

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
        return new BeaconParser().setBeaconLayout(BeaconParser.ALTBEACON_LAYOUT).fromScanData(record(manufacturer, data), -60, null, 0);
    }

    /** The scan record a scanner receives for an advertisement of this manufacturer data. */
    private static byte[] record(int manufacturer, byte[] data) {
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = (byte) manufacturer;
        record[3] = (byte) (manufacturer >> 8);
        System.arraycopy(data, 0, record, 4, data.length);
        return record;
    }
}
