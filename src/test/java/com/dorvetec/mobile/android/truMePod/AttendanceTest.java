package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.CRCheckOutDualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckInDualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckInLoginActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckInVerifyOtp;
import com.dorvetec.mobile.android.truMePod.Activity.CheckOutDualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CheckOutLoginActivity;
import com.dorvetec.mobile.android.truMePod.Activity.CreateOutPassActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LockerRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import stub.Kit;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttendanceTest extends KioskTestBase {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * The keypads keep their digits in statics, and PreferenceUtility keeps the first test's
     * My_Shared_Preference in one; a new app process would start with neither.
     */
    @After
    public void closeScreens() {
        System.clearProperty("trume.camera.image");
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    @Test
    public void attendanceHomeShowsWhatTheLoginAllows() {
        Activity home = home();
        assertTrue(home instanceof HomeCheckInOutActivity);
        assertEquals("Attendance", text(home, R.id.tv_kiosk_type));
        assertEquals(View.VISIBLE, home.findViewById(R.id.check_in_card).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.check_out_card).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_visitor_registration).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_button_layout1).getVisibility());
    }

    @Test
    public void checkInPointIsPickedAndTheNextStartGoesStraightToIt() {
        Activity home = home();
        click(home, R.id.check_in_card);
        Activity pick = open(home);
        assertTrue(pick instanceof CheckInLoginActivity);
        RecyclerView list = pick.findViewById(R.id.rv_check_in_access_points);
        View card = row(list, "Reception Check-In");
        card.findViewById(R.id.cv_access_point).performClick();
        dialogButton("Yes");
        Activity kiosk = open(pick);
        assertTrue(kiosk instanceof CheckInDualModeActivity);
        assertEquals("107", pref(MSP, "ACCESS_POINT_CHECK_IN"));
        assertEquals("SN-CHECKIN-01", pref(MSP, "SERIAL_NO_CHECK_IN"));
        assertEquals("AGC-07", pref(MSP, "AGC_ID_CHECK_IN"));

        // The next start of the kiosk: launcher, login and mode forward by themselves, and check-in
        // skips the list.
        Activity types = follow(follow(launch(EnterLocationCodeActivity.class)));
        Activity home2 = open(types);
        assertTrue(home2 instanceof HomeCheckInOutActivity);
        click(home2, R.id.check_in_card);
        Activity pick2 = open(home2);
        assertTrue(pick2.isFinishing());
        assertTrue(open(pick2) instanceof CheckInDualModeActivity);
    }

    @Test
    public void checkOutPointIsPickedAndCheckOutByMobileNeedsNoOtpThere() {
        Activity home = home();
        click(home, R.id.check_out_card);
        Activity pick = open(home);
        assertTrue(pick instanceof CheckOutLoginActivity);
        row(pick.findViewById(R.id.rv_check_out_access_points), "Reception Check-Out").findViewById(R.id.cv_access_point).performClick();
        dialogButton("Yes");
        Activity kiosk = open(pick);
        assertTrue(kiosk instanceof CheckOutDualModeActivity);
        assertEquals("108", pref(MSP, "ACCESS_POINT_CHECK_OUT"));

        ((ViewGroup) kiosk.findViewById(R.id.cv_checkin_with_mobile)).getChildAt(0).performClick();
        Activity mobile = open(kiosk);
        assertEquals("Check Out", text(mobile, R.id.tv_check_title));
        pressKeys(mobile, R.id.keyboard_view, "9812345678");
        assertTrue(waitFor(() -> color(mobile, R.id.iv_result_image) == GREEN));
        assertEquals("au-meena", lastAccess("MOBILE", "108").get("userId").getAsString());
        assertNull(server.lastOtp("919812345678"));
    }

    @Test
    public void checkInKioskDrawsItsQrAndAVisitorQrSeenByTheCameraIsGranted() throws Exception {
        cameraSees("au-ravi");
        Activity kiosk = checkInKiosk();
        assertEquals("SN-CHECKIN-01", kioskQrPart(kiosk, 0));
        assertEquals("107", kioskQrPart(kiosk, 1));
        String millis = kioskQrPart(kiosk, 3);

        assertTrue(waitFor(() -> color(kiosk, R.id.iv_show_image11_in) == GREEN));
        JsonObject logged = lastAccess("QR", "107");
        assertEquals("au-ravi", logged.get("userId").getAsString());
        assertEquals("1", logged.get("status").getAsString());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.ll_print_button).getVisibility());

        // Print: the reply's printHtml goes into a WebView, which prints once the page has loaded
        // (a host WebView never reports that, so the callback is called here).
        ((ViewGroup) kiosk.findViewById(R.id.ll_print_button)).getChildAt(0).performClick();
        Field f = CheckInDualModeActivity.class.getDeclaredField("mWebView");
        f.setAccessible(true);
        WebView page = (WebView) f.get(kiosk);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Checked in: Ravi Kumar"));
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertNull(f.get(kiosk));

        // Redrawn every 10 s with the time in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(waitFor(() -> !millis.equals(kioskQrPart(kiosk, 3))));
    }

    @Test
    public void aTrackingKioskPutsItsOwnPositionInItsQrAndShowsTheServersAddress() {
        server.settings().addProperty("locationTracking", 2);
        for (JsonElement ap : server.accessPoints())
            if (ap.getAsJsonObject().get("accessNo").getAsInt() == 107) ap.getAsJsonObject().addProperty("dynamicCoord", 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9757);
        here.setLongitude(77.6051);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        Activity kiosk = checkInKiosk();
        assertEquals("12.9757,77.6051", kioskQrPart(kiosk, 2));
        assertTrue(waitFor(() -> pref(MSP, "LOCATION_ADDRESS").equals("12 MG Road, Bengaluru")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("12 MG Road, Bengaluru", text(kiosk, R.id.tv_loc_track_address));
        assertTrue(text(kiosk, R.id.tv_loc_track_duration).endsWith("(Within Premise)"));
    }

    @Test
    public void kioskJoinsTheSocketAndShowsTheImageWhenAPhoneScansItsQr() throws Exception {
        Activity kiosk = checkInKiosk();
        // (A kiosk of an earlier test may still register late: this one is known by its token.)
        String token = pref(TMA, "ACCESS_TOKEN");
        JsonObject[] reg = new JsonObject[1];
        assertTrue(waitFor(() -> {
            for (JsonObject r : server.registrations())
                if (r.get("accessToken").getAsString().equals(token)) reg[0] = r;
            return reg[0] != null;
        }));
        assertEquals("107", reg[0].get("accessPoint").getAsString());
        assertEquals("AGC-07", reg[0].get("agcId").getAsString());
        assertEquals("kiosk", reg[0].get("devType").getAsString());

        server.phoneScan(kioskQr(kiosk, R.id.iv_show_barcode1_in), "au-ravi");
        assertTrue(waitFor(() -> color(kiosk, R.id.iv_profile_image1_in) == GREEN));
    }

    @Test
    public void aFaceInFrontOfTheCheckInKioskIsSentAsFaceImgAndGranted() throws Exception {
        cameraSees(null);
        Activity kiosk = checkInKiosk();
        assertEquals("au-priya", lastAccess("FaceImg", "107").get("userId").getAsString());
        assertTrue(waitFor(() -> color(kiosk, R.id.iv_show_image11_in) == GREEN));
    }

    @Test
    public void aRefusedFaceAsksToTryAgainAsTheLocationsLivenessSettingSays() throws Exception {
        JsonArray lobbyOnly = new JsonArray();
        lobbyOnly.add("111");
        server.user("au-priya").add("access", lobbyOnly);
        cameraSees(null);
        Activity kiosk = checkInKiosk();
        assertEquals("0", lastAccess("FaceImg", "107").get("status").getAsString());
        // The location has liveness detection off (getConfig faceLiveliness 0).
        assertTrue(waitFor(() -> text(kiosk, R.id.tv_face_data).equals("Trying again")));
    }

    @Test
    public void anUnknownVisitorQrIsRefusedWithTheServersImage() throws Exception {
        cameraSees("au-nobody");
        Activity kiosk = checkInKiosk();
        assertEquals("0", lastAccess("QR", "107").get("status").getAsString());
        assertTrue(waitFor(() -> color(kiosk, R.id.iv_show_image11_in) == RED));
        assertEquals(View.GONE, kiosk.findViewById(R.id.ll_print_button).getVisibility());
    }

    @Test
    public void checkInByMobileAsksForTheOtpAndRefusesAWrongOne() {
        Activity kiosk = checkInKiosk();
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.cv_checkin_with_mobile).getVisibility());
        type(kiosk, R.id.et_mobile_number_cidm, "9876543210");
        Activity otp = open(kiosk);
        assertTrue(otp instanceof CheckInVerifyOtp);
        assertTrue(kiosk.isFinishing());
        String sent = server.lastOtp("919876543210");
        pressKeys(otp, R.id.keyboard_view, sent.equals("000000") ? "111111" : "000000");
        assertTrue(waitFor(() -> dialogText().contains("Invalid OTP")));
        assertNull(lastAccessOrNull("MOBILE", "107"));

        ShadowDialog.getLatestDialog().dismiss();
        pressKeys(otp, R.id.keyboard_view, sent);
        assertTrue(waitFor(() -> color(otp, R.id.iv_checkIn_image) == GREEN));
        assertEquals("au-ravi", lastAccess("MOBILE", "107").get("userId").getAsString());
    }

    @Test
    public void outPassForAnEmployeeIsStoredOnTheServer() {
        Activity form = outPassFormFor("Arjun");
        pickType(form, "Personal");
        pickDate(form, R.id.create_pass_validfrom_date1, 1);
        pickTime(form, R.id.create_pass_validfrom_time1, 9, 5);
        pickDate(form, R.id.create_pass_validtill_date1, 1);
        pickTime(form, R.id.create_pass_validtill_time1, 11, 30);
        assertEquals("09:05", text(form, R.id.create_pass_validfrom_time1));
        type(form, R.id.et_leave_description, "Bank visit");
        click(form, R.id.out_pass_done2);

        assertTrue(waitFor(() -> server.outPasses().size() == 1));
        JsonObject data = server.outPasses().get(0).getAsJsonObject().getAsJsonObject("data");
        assertEquals(iso(1, 9, 5), data.get("eventDate").getAsString());
        assertEquals(iso(1, 11, 30), data.get("eventEndDate").getAsString());
        assertEquals(145, data.get("eventDuration").getAsInt());
        assertEquals("opt-personal", data.get("outPassTypeId").getAsString());
        assertEquals("Bank visit", data.get("eventDesc").getAsString());
        JsonObject member = data.getAsJsonArray("participants").get(0).getAsJsonObject();
        assertEquals("au-arjun", member.get("userId").getAsString());
        assertTrue(waitFor(() -> form.findViewById(R.id.rl_show_tick).getVisibility() == View.VISIBLE));
    }

    @Test
    public void outPassEndingBeforeItStartsIsRefused() {
        Activity form = outPassFormFor("Arjun");
        pickType(form, "Personal");
        pickDate(form, R.id.create_pass_validfrom_date1, 1);
        pickTime(form, R.id.create_pass_validfrom_time1, 10, 0);
        pickDate(form, R.id.create_pass_validtill_date1, 1);
        pickTime(form, R.id.create_pass_validtill_time1, 9, 0);
        click(form, R.id.out_pass_done2);
        assertEquals("End time must be greater than start time", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.create_pass_validtill_date1));
        assertEquals(0, server.outPasses().size());
    }

    @Test
    public void aFixedPassTypeEndsItsValidityAfterTheZeroPaddedStartTime() {
        Activity form = outPassFormFor("Arjun");
        pickType(form, "Official Duty");
        assertFalse(form.findViewById(R.id.create_pass_validtill_time1).isEnabled());
        pickDate(form, R.id.create_pass_validfrom_date1, 1);
        pickTime(form, R.id.create_pass_validfrom_time1, 7, 5);
        assertEquals("07:05", text(form, R.id.create_pass_validfrom_time1));
        assertEquals("07:13", text(form, R.id.create_pass_validtill_time1));
        assertEquals(text(form, R.id.create_pass_validfrom_date1), text(form, R.id.create_pass_validtill_date1));
    }

    @Test
    public void cloakRoomCheckInSendsThePackageCountAndCheckOutFollows() throws Exception {
        Activity room = lockerRoom();
        pressKey(room, android.R.id.content, "Check in");
        Activity pickIn = open(room);
        RecyclerView points = pickIn.findViewById(R.id.rv_check_in_access_points);
        row(points, "Cloak Room In").findViewById(R.id.cv_access_point).performClick();
        assertEquals(1, points.getAdapter().getItemCount());
        dialogButton("Yes");
        assertTrue(pickIn.isFinishing());

        cameraSees("au-meena");
        pressKey(room, android.R.id.content, "Check in");
        Activity packages = open(room);
        pressKey(packages, android.R.id.content, "3");
        pressKey(packages, android.R.id.content, "Next");
        Activity deposit = open(packages);
        assertEquals("You have selected 3 packages.", text(deposit, R.id.tv_no_of_packages));
        JsonObject in = lastAccess("QR", "109");
        assertEquals("au-meena", in.get("userId").getAsString());
        assertEquals(3, in.get("itemCount").getAsInt());
        assertTrue(waitFor(() -> color(deposit, R.id.iv_show_image11_in) == GREEN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(open(deposit) instanceof LockerRoomActivity);

        pressKey(room, android.R.id.content, "Check out");
        Activity pickOut = open(room);
        row(pickOut.findViewById(R.id.rv_check_out_access_points), "Cloak Room Out").findViewById(R.id.cv_access_point).performClick();
        dialogButton("Yes");
        pressKey(room, android.R.id.content, "Check out");
        Activity collect = open(room);
        assertTrue(collect instanceof CRCheckOutDualModeActivity);
        assertEquals("1", lastAccess("QR", "110").get("status").getAsString());
        assertTrue(waitFor(() -> color(collect, R.id.iv_show_image11_out) == GREEN));
    }

    // ---- helpers ----

    private static final int GREEN = 0x2E7D32, RED = 0xC62828;

    private Activity checkInKiosk() {
        Activity home = home();
        click(home, R.id.check_in_card);
        Activity pick = open(home);
        row(pick.findViewById(R.id.rv_check_in_access_points), "Reception Check-In").findViewById(R.id.cv_access_point).performClick();
        dialogButton("Yes");
        return open(pick);
    }

    /** A kiosk whose admin login lists no access levels, set up as a cloak room. */
    private Activity lockerRoom() {
        server.admin().addProperty("accessLevel", 0);
        Activity kioskType = adminReady();
        click(kioskType, R.id.btn_access_point);
        Activity types = open(kioskType);
        pressKey(types, android.R.id.content, "Cloak room");
        Activity room = open(types);
        assertTrue(room instanceof LockerRoomActivity);
        return room;
    }

    /** From the attendance home: In/Out pass, search the employee, pick the first match. */
    private Activity outPassFormFor(String name) {
        Activity home = home();
        assertTrue(waitFor(() -> MyDbHelper.getInstance(home).getOutPassType().getCount() == server.outPassTypes().size()));
        ((ViewGroup) home.findViewById(R.id.ll_button_layout1)).getChildAt(0).performClick();
        Activity search = open(home);
        Toolbar bar = search.findViewById(R.id.toolbar_add_location);
        assertTrue(waitFor(() -> bar.getMenu().findItem(R.id.action_search) != null));
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(name, true);
        row(search.findViewById(R.id.rv_add_location), name).findViewById(R.id.cv_host_detail).performClick();
        Activity form = open(search);
        assertTrue(form instanceof CreateOutPassActivity);
        return form;
    }

    private static void pickType(Activity form, String name) {
        Spinner types = form.findViewById(R.id.spinner_leave_type);
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItemAtPosition(i).equals(name)) types.setSelection(i);
        waitFor(() -> true);
        assertEquals(name, types.getSelectedItem());
    }

    /** Touches the field and sets its date picker to today plus some days. */
    private static void pickDate(Activity form, int field, int daysFromToday) {
        touch(form.findViewById(field));
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void pickTime(Activity form, int field, int hour, int minute) {
        touch(form.findViewById(field));
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> true);
    }

    /** Today plus some days at this local time, as the UTC ISO text the app sends. */
    private static String iso(int daysFromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(c.getTime());
    }

    /** The newest access decision of this type at this access point that the server logged (waits for one). */
    private JsonObject lastAccess(String type, String accPoi) {
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> (found[0] = lastAccessOrNull(type, accPoi)) != null);
        if (found[0] == null) throw new AssertionError("no " + type + " request for " + accPoi + " reached the server");
        return found[0];
    }

    private JsonObject lastAccessOrNull(String type, String accPoi) {
        JsonObject found = null;
        for (JsonElement e : server.accessLog()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("type").getAsString().equals(type) && o.get("accPoi").getAsString().equals(accPoi)) found = o;
        }
        return found;
    }

    /** Points the camera stand-in at a picture: a QR code of the text, or (null) a plain frame. */
    private static void cameraSees(String qrText) throws Exception {
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(qrText == null ? Color.GRAY : Color.WHITE);
        g.fillRect(0, 0, 400, 400);
        if (qrText != null) {
            BitMatrix m = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 400, 400);
            for (int x = 0; x < 400; x++)
                for (int y = 0; y < 400; y++)
                    if (m.get(x, y)) img.setRGB(x, y, 0);
        }
        g.dispose();
        File f = File.createTempFile("camera", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        System.setProperty("trume.camera.image", f.getPath());
    }

    /** The text of the QR code that the image view shows (waits until one can be read). */
    private static String kioskQr(Activity a, int id) {
        ImageView v = a.findViewById(id);
        String[] text = new String[1];
        waitFor(() -> {
            if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            try {
                text[0] = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        if (text[0] == null) throw new AssertionError("no readable QR code shown");
        return text[0];
    }

    /** A part of the kiosk's decrypted QR text: serial|accessPoint|lat,lng|millis|1. */
    private static String kioskQrPart(Activity a, int part) {
        try {
            return Kit.decrypt(kioskQr(a, R.id.iv_show_barcode1_in), StubServer.APP_KEY).split("\\|")[part];
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The colour of the corner of the picture the image view shows (-1 when none is shown). */
    private static int color(Activity a, int id) {
        ImageView v = a.findViewById(id);
        if (v.getVisibility() != View.VISIBLE || !(v.getDrawable() instanceof BitmapDrawable)) return -1;
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(2, 2) & 0xFFFFFF;
    }

    private Activity home() {
        Activity kioskType = adminReady();
        click(kioskType, R.id.btn_check_in_out);
        return open(kioskType);
    }

    /** Like follow(), keeping the screen's controller so that it is closed after the test. */
    private Activity open(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        if (next[0] == null) throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next[0]).setup();
            opened.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list row whose text contains this, after a layout pass. */
    private static View row(RecyclerView list, String text) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collect(list.getChildAt(i), sb);
            if (sb.toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Presses the button with this label on the dialog shown last. */
    private static void dialogButton(String label) {
        View b = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (b == null) throw new AssertionError("no dialog button " + label);
        b.performClick();
        waitFor(() -> true);
    }

    private static View button(View v, String label) {
        if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equalsIgnoreCase(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = button(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
