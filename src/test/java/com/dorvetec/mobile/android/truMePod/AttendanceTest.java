/*
 * Drives the attendance kiosk end to end against the stub server and checks what each screen
 * shows, what the server logged and what was stored in preferences. Most tests reach their screen
 * through the same chain of helpers. home() starts from adminReady() and opens the attendance
 * home. checkInKiosk() also picks the Reception Check-In point, and outPassFormFor() walks from
 * the home to the out-pass form. Camera input is set with cameraSees, and access decisions are
 * read back from the server's access log by lastAccess and lastAccessOrNull, which keep the newest
 * entry for a type and access point.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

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
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import stub.Kit;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server field and the helpers used unqualified here, such as follow, click, waitFor, pref and
 * cameraSees, are not declared in this class and not statically imported, so they come from
 * KioskTestBase.
 */
public class AttendanceTest extends KioskTestBase {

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
        Activity pick = follow(home);
        assertTrue(pick instanceof CheckInLoginActivity);
        chooseAccessPoint(pick.findViewById(R.id.rv_check_in_access_points), "Reception Check-In", "Yes");
        Activity kiosk = follow(pick);
        assertTrue(kiosk instanceof CheckInDualModeActivity);
        assertEquals("107", pref(MSP, "ACCESS_POINT_CHECK_IN"));
        assertEquals("SN-CHECKIN-01", pref(MSP, "SERIAL_NO_CHECK_IN"));
        assertEquals("AGC-07", pref(MSP, "AGC_ID_CHECK_IN"));

        // The next start of the kiosk: launcher, login and mode forward by themselves, and check-in
        // skips the list.
        Activity types = follow(follow(launch(EnterLocationCodeActivity.class)));
        Activity home2 = follow(types);
        assertTrue(home2 instanceof HomeCheckInOutActivity);
        click(home2, R.id.check_in_card);
        Activity pick2 = follow(home2);
        assertTrue(pick2.isFinishing());
        assertTrue(follow(pick2) instanceof CheckInDualModeActivity);
    }

    @Test
    public void checkOutPointIsPickedAndCheckOutByMobileNeedsNoOtpThere() {
        Activity home = home();
        click(home, R.id.check_out_card);
        Activity pick = follow(home);
        assertTrue(pick instanceof CheckOutLoginActivity);
        chooseAccessPoint(pick.findViewById(R.id.rv_check_out_access_points), "Reception Check-Out", "Yes");
        Activity kiosk = follow(pick);
        assertTrue(kiosk instanceof CheckOutDualModeActivity);
        assertEquals("108", pref(MSP, "ACCESS_POINT_CHECK_OUT"));

        ((ViewGroup) kiosk.findViewById(R.id.cv_checkin_with_mobile)).getChildAt(0).performClick();
        Activity mobile = follow(kiosk);
        assertEquals("Check Out", text(mobile, R.id.tv_check_title));
        pressKeys(mobile, R.id.keyboard_view, "9812345678");
        assertTrue(waitFor(() -> shownColour(mobile, R.id.iv_result_image) == GRANTED));
        // lastAccess waits for the MOBILE entry at point 108, so this fails if the grant never
        // reached the server log.
        assertEquals("au-meena", lastAccess("MOBILE", "108").get("userId").getAsString());
        assertNull(server.lastOtp("919812345678"));
    }

    @Test
    public void checkInKioskDrawsItsQrAndAVisitorQrSeenByTheCameraIsGranted() throws Exception {
        cameraSees(qrCode("au-ravi"));
        Activity kiosk = checkInKiosk();
        assertEquals("SN-CHECKIN-01", kioskQrPart(kiosk, 0));
        assertEquals("107", kioskQrPart(kiosk, 1));
        // The time part is kept so that, after ten seconds of main-looper time, the test can show
        // the redraw put a different value there.
        String millis = kioskQrPart(kiosk, 3);

        assertTrue(waitFor(() -> shownColour(kiosk, R.id.iv_show_image11_in) == GRANTED));
        JsonObject logged = lastAccess("QR", "107");
        assertEquals("au-ravi", logged.get("userId").getAsString());
        assertEquals("1", logged.get("status").getAsString());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.ll_print_button).getVisibility());

        // Print: the reply's printHtml goes into a WebView, which prints once the page has loaded.
        ((ViewGroup) kiosk.findViewById(R.id.ll_print_button)).getChildAt(0).performClick();
        printPage(kiosk, "Checked in: Ravi Kumar");

        // Redrawn every 10 s with the time in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // waitFor's result is asserted, so the test fails if the time part never changes after the
        // idle.
        assertTrue(waitFor(() -> !millis.equals(kioskQrPart(kiosk, 3))));
    }

    @Test
    public void aTrackingKioskPutsItsOwnPositionInItsQrAndShowsTheServersAddress() {
        // Tracking is set on the server, and dynamicCoord is set only on the access point whose
        // accessNo is 107, the one the kiosk will use.
        server.settings().addProperty("locationTracking", 2);
        for (JsonElement ap : server.accessPoints())
            if (ap.getAsJsonObject().get("accessNo").getAsInt() == 107) ap.getAsJsonObject().addProperty("dynamicCoord", 1);
        // Robolectric's location manager shadow reports this GPS fix with the provider enabled. QR
        // part 2 must then read exactly "12.9757,77.6051".
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9757);
        here.setLongitude(77.6051);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        Activity kiosk = checkInKiosk();
        assertEquals("12.9757,77.6051", kioskQrPart(kiosk, 2));
        // The address first lands in the MSP preference LOCATION_ADDRESS. The label is checked
        // only after one more second of main-looper time has run.
        assertTrue(waitFor(() -> pref(MSP, "LOCATION_ADDRESS").equals("12 MG Road, Bengaluru")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("12 MG Road, Bengaluru", text(kiosk, R.id.tv_loc_track_address));
        assertTrue(text(kiosk, R.id.tv_loc_track_duration).endsWith("(Within Premise)"));
    }

    @Test
    public void kioskJoinsTheSocketAndShowsTheImageWhenAPhoneScansItsQr() throws Exception {
        Activity kiosk = checkInKiosk();
        // A one-element array lets the lambda store the registration it found, because a lambda
        // cannot assign a local variable.
        JsonObject[] reg = new JsonObject[1];
        assertTrue(waitFor(() -> (reg[0] = registration("107")) != null));
        assertEquals("AGC-07", reg[0].get("agcId").getAsString());
        assertEquals("kiosk", reg[0].get("devType").getAsString());

        server.phoneScan(shownQr(kiosk, R.id.iv_show_barcode1_in), "au-ravi");
        assertTrue(waitFor(() -> shownColour(kiosk, R.id.iv_profile_image1_in) == GRANTED));
    }

    @Test
    public void aFaceInFrontOfTheCheckInKioskIsSentAsFaceImgAndGranted() throws Exception {
        cameraSees(face());
        Activity kiosk = checkInKiosk();
        assertEquals("au-priya", lastAccess("FaceImg", "107").get("userId").getAsString());
        assertTrue(waitFor(() -> shownColour(kiosk, R.id.iv_show_image11_in) == GRANTED));
    }

    @Test
    public void aStrangersFaceIsNotRecognisedAndMeenasIsKnownAsHers() throws Exception {
        cameraSees(face(STRANGER, true));
        Activity kiosk = checkInKiosk();
        JsonObject stranger = lastAccess("FaceImg", "107");
        assertEquals("0 ", stranger.get("status").getAsString() + " " + stranger.get("userId").getAsString());
        cameraSees(face(MEENA, true));
        // Real time passes here, on top of the main-looper time run on the next line.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the refusal shows 2 s, then the scan runs again
        assertTrue(waitFor(() -> "au-meena".equals(lastAccess("FaceImg", "107").get("userId").getAsString())));
        assertEquals("1", lastAccess("FaceImg", "107").get("status").getAsString());
    }

    @Test
    public void withLivenessOnTheFaceIsSentOnlyAfterABlink() throws Exception {
        server.settings().addProperty("faceLiveliness", 1);
        cameraSees(face());
        Activity kiosk = checkInKiosk();
        assertTrue(waitFor(() -> text(kiosk, R.id.tv_face_data).equals("Please blink your eyes for 1 second")));
        Thread.sleep(1500);
        assertNull(lastAccessOrNull("FaceImg", "107"));
        cameraSees(face(PRIYA, false));
        Thread.sleep(1000);
        cameraSees(face());
        assertEquals("au-priya", lastAccess("FaceImg", "107").get("userId").getAsString());
    }

    @Test
    public void aRefusedFaceAsksToTryAgainAsTheLocationsLivenessSettingSays() throws Exception {
        JsonArray lobbyOnly = new JsonArray();
        lobbyOnly.add("111");
        server.user("au-priya").add("access", lobbyOnly);
        cameraSees(face());
        Activity kiosk = checkInKiosk();
        assertEquals("0", lastAccess("FaceImg", "107").get("status").getAsString());
        // The location has liveness detection off (getConfig faceLiveliness 0).
        assertTrue(waitFor(() -> text(kiosk, R.id.tv_face_data).equals("Trying again")));
    }

    @Test
    public void anUnknownVisitorQrIsRefusedWithTheServersImage() throws Exception {
        cameraSees(qrCode("au-nobody"));
        Activity kiosk = checkInKiosk();
        assertEquals("0", lastAccess("QR", "107").get("status").getAsString());
        assertTrue(waitFor(() -> shownColour(kiosk, R.id.iv_show_image11_in) == REFUSED));
        assertEquals(View.GONE, kiosk.findViewById(R.id.ll_print_button).getVisibility());
    }

    @Test
    public void checkInByMobileAsksForTheOtpAndRefusesAWrongOne() {
        Activity kiosk = checkInKiosk();
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.cv_checkin_with_mobile).getVisibility());
        type(kiosk, R.id.et_mobile_number_cidm, "9876543210");
        Activity otp = follow(kiosk);
        assertTrue(otp instanceof CheckInVerifyOtp);
        assertTrue(kiosk.isFinishing());
        String sent = server.lastOtp("919876543210");
        // The wrong code always differs from the sent one: if "000000" was sent, "111111" is
        // typed, otherwise "000000".
        pressKeys(otp, R.id.keyboard_view, sent.equals("000000") ? "111111" : "000000");
        assertTrue(waitFor(() -> dialogText().contains("Invalid OTP")));
        assertNull(lastAccessOrNull("MOBILE", "107"));

        // The Invalid OTP dialog is dismissed before the right code is typed.
        ShadowDialog.getLatestDialog().dismiss();
        pressKeys(otp, R.id.keyboard_view, sent);
        assertTrue(waitFor(() -> shownColour(otp, R.id.iv_checkIn_image) == GRANTED));
        assertEquals("au-ravi", lastAccess("MOBILE", "107").get("userId").getAsString());
    }

    @Test
    public void outPassForAnEmployeeIsStoredOnTheServer() {
        // A type for his gender alone is offered too.
        server.outPassTypes().add(JsonParser.parseString("{'id': 'opt-paternity', 'deleted': 0, 'modified': '2024-01-04T10:00:00.000Z',"
                + " 'data': {'name': 'Paternity', 'status': 1, 'gender': 'Male', 'flexible': 1, 'validity': 8}}"));
        Activity form = outPassFormFor("Arjun");
        // Picking Paternity first proves the extra type reached the spinner, since pickType
        // asserts the selection. Personal is then the type actually sent, as opt-personal.
        pickType(form, "Paternity");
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
        assertEquals(iso(LocalDate.now().plusDays(1).atTime(9, 5)), data.get("eventDate").getAsString());
        assertEquals(iso(LocalDate.now().plusDays(1).atTime(11, 30)), data.get("eventEndDate").getAsString());
        assertEquals(145, data.get("eventDuration").getAsInt());
        assertEquals("opt-personal", data.get("outPassTypeId").getAsString());
        assertEquals("Bank visit", data.get("eventDesc").getAsString());
        // Participant 0 is the employee au-arjun, and participant 1 is the Facilitator au-priya.
        JsonObject member = data.getAsJsonArray("participants").get(0).getAsJsonObject();
        assertEquals("au-arjun", member.get("userId").getAsString());
        JsonObject approver = data.getAsJsonArray("participants").get(1).getAsJsonObject();
        assertEquals("Facilitator", approver.get("role").getAsString());
        assertEquals("au-priya", approver.get("userId").getAsString());
        // The tick view shows only once the save has finished.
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
        tap(room, "Check in");
        Activity pickIn = follow(room);
        RecyclerView points = pickIn.findViewById(R.id.rv_check_in_access_points);
        chooseAccessPoint(points, "Cloak Room In", "Yes");
        assertEquals(1, points.getAdapter().getItemCount());
        // The list finishes without a kiosk being followed, so the room screen is still the one
        // tapped next.
        assertTrue(pickIn.isFinishing());

        cameraSees(qrCode("au-meena"));
        tap(room, "Check in");
        Activity packages = follow(room);
        tap(packages, "3");
        tap(packages, "Next");
        Activity deposit = follow(packages);
        assertEquals("You have selected 3 packages.", text(deposit, R.id.tv_no_of_packages));
        JsonObject in = lastAccess("QR", "109");
        assertEquals("au-meena", in.get("userId").getAsString());
        assertEquals(3, in.get("itemCount").getAsInt());
        assertTrue(waitFor(() -> shownColour(deposit, R.id.iv_show_image11_in) == GRANTED));
        // Five seconds of main-looper time are run before the deposit screen is expected to have
        // started LockerRoomActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(follow(deposit) instanceof LockerRoomActivity);

        tap(room, "Check out");
        Activity pickOut = follow(room);
        chooseAccessPoint(pickOut.findViewById(R.id.rv_check_out_access_points), "Cloak Room Out", "Yes");
        tap(room, "Check out");
        Activity collect = follow(room);
        assertTrue(collect instanceof CRCheckOutDualModeActivity);
        assertEquals("1", lastAccess("QR", "110").get("status").getAsString());
        assertTrue(waitFor(() -> shownColour(collect, R.id.iv_show_image11_out) == GRANTED));
    }

    /**
     * The same steps as the start of checkInPointIsPickedAndTheNextStartGoesStraightToIt, without
     * its preference checks. It returns the dual-mode kiosk for the Reception Check-In point.
     */
    private Activity checkInKiosk() {
        Activity home = home();
        click(home, R.id.check_in_card);
        Activity pick = follow(home);
        chooseAccessPoint(pick.findViewById(R.id.rv_check_in_access_points), "Reception Check-In", "Yes");
        return follow(pick);
    }

    /** A kiosk whose admin login lists no access levels, set up as a cloak room. */
    private Activity lockerRoom() {
        server.admin().addProperty("accessLevel", 0);
        // adminReady returns the kiosk-type screen, where the access-point button leads to the
        // list holding Cloak room.
        Activity kioskType = adminReady();
        click(kioskType, R.id.btn_access_point);
        Activity types = follow(kioskType);
        tap(types, "Cloak room");
        Activity room = follow(types);
        assertTrue(room instanceof LockerRoomActivity);
        return room;
    }

    /** From the attendance home: In/Out pass, search the employee, pick the first match. */
    private Activity outPassFormFor(String name) {
        Activity home = home();
        // The test waits until the local database holds as many out-pass types as the server
        // lists, so the form's spinner includes any type a test added.
        assertTrue(waitFor(() -> MyDbHelper.getInstance(home).getOutPassType().getCount() == server.outPassTypes().size()));
        ((ViewGroup) home.findViewById(R.id.ll_button_layout1)).getChildAt(0).performClick();
        Activity search = follow(home);
        Toolbar bar = search.findViewById(R.id.toolbar_add_location);
        // The search item is only looked up once the toolbar menu holds it.
        assertTrue(waitFor(() -> bar.getMenu().findItem(R.id.action_search) != null));
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(name, true);
        // row finds the list row showing the name. Its host card is clicked to open the form.
        row(search.findViewById(R.id.rv_add_location), name).findViewById(R.id.cv_host_detail).performClick();
        Activity form = follow(search);
        assertTrue(form instanceof CreateOutPassActivity);
        return form;
    }

    /**
     * Every item is compared, so if a name appears twice the last match is the one selected.
     */
    private static void pickType(Activity form, String name) {
        Spinner types = form.findViewById(R.id.spinner_leave_type);
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItemAtPosition(i).equals(name)) types.setSelection(i);
        // As after each step in these helpers, waitFor is called with a condition that is already
        // true before the result is read.
        waitFor(() -> true);
        assertEquals(name, types.getSelectedItem());
    }

    /** Touches the field and sets its date picker to today plus some days. */
    private static void pickDate(Activity form, int field, int daysFromToday) {
        touch(form.findViewById(field));
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().plusDays(daysFromToday);
        // DatePickerDialog months run from 0, so LocalDate's month is lowered by one: March, month
        // 3, is passed as 2.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void pickTime(Activity form, int field, int hour, int minute) {
        touch(form.findViewById(field));
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on the 24-hour clock, so 11 and 30 means 11:30.
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void touch(View v) {
        // The fields open their pickers from a touch, so only an ACTION_DOWN at (0, 0) is sent.
        // The callers then take the picker as the latest dialog.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> true);
    }

    /** The newest access decision of this type at this access point that the server logged (waits for one). */
    private JsonObject lastAccess(String type, String accPoi) {
        // A one-element array lets the polling lambda keep the entry it found.
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> (found[0] = lastAccessOrNull(type, accPoi)) != null);
        // If the wait ends with nothing found, the error names the type and the access point.
        if (found[0] == null) throw new AssertionError("no " + type + " request for " + accPoi + " reached the server");
        return found[0];
    }

    private JsonObject lastAccessOrNull(String type, String accPoi) {
        JsonObject found = null;
        // The whole log is scanned and each later match replaces the earlier one, so the newest
        // entry wins. The result is null when nothing matches.
        for (JsonElement e : server.accessLog()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("type").getAsString().equals(type) && o.get("accPoi").getAsString().equals(accPoi)) found = o;
        }
        return found;
    }

    /** A part of the kiosk's decrypted QR text: serial|accessPoint|lat,lng|millis|1. */
    private static String kioskQrPart(Activity a, int part) {
        try {
            // The QR text is decrypted with StubServer.APP_KEY and split on a literal pipe,
            // escaped because split takes a regex. For the check-in kiosk, part 1 is "107". A bad
            // index or a failed decrypt is caught as Exception and rethrown as AssertionError.
            return Kit.decrypt(shownQr(a, R.id.iv_show_barcode1_in), StubServer.APP_KEY).split("\\|")[part];
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The check-in/out button on the kiosk-type screen leads to HomeCheckInOutActivity.
     */
    private Activity home() {
        Activity kioskType = adminReady();
        click(kioskType, R.id.btn_check_in_out);
        return follow(kioskType);
    }
}
