/*
 * Tests the conference-room kiosk against the stub server. This covers the room screen reached by
 * picking Board Room, its upcoming events, the slot calendar, and the meeting wizard of date,
 * host, guests and guest details with OTP checks. Screens that nothing in the app opens, or that
 * sit deeper in the flow, are launched directly after roomSet() stores what picking the room
 * leaves. book() puts meetings on the server before a screen loads them. Child screens are driven
 * through ActivityController objects from next(). returnResult hands a child's result to its
 * parent, and closed() then takes the child through pause, stop and destroy.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceCaptureImage;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceCreateUser;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceRoomActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceSearchHost;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceSelectDate;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceUserDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rilixtech.CountryCodePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conference-room kiosk, its upcoming events and meeting creation. */
public class ConferenceTest extends KioskTestBase {

    /**
     * The room's kiosk shows the calendar the server renders for today's meetings; a guest's
     * phone scans the kiosk's QR and the server's openAccessPoint answer shows on it.
     */
    @Test
    public void roomShowsTodaysCalendarAndOpensToAPhoneScan() throws Exception {
        // A 15-minute meeting at midnight today gives the room a meeting to draw. The calendar
        // image then appears and tv_meeting_room is hidden, unlike createMeeting, where no meeting
        // is booked.
        book("off-boardroom", LocalDate.now().atTime(0, 0), 15, "Daily stand-up");
        ConferenceRoomActivity room = (ConferenceRoomActivity) pick("Board Room");
        assertEquals("Board Room", text(room, R.id.tv_office_name));
        assertTrue(waitFor(() -> calendar(room) != null));
        assertEquals(View.GONE, room.findViewById(R.id.tv_meeting_room).getVisibility());

        // The phone scan is sent only after the kiosk has registered for point 103. The server's
        // answer must carry status 1, and the result image must then show.
        assertTrue(waitFor(() -> registration("103") != null));
        assertEquals("1", server.phoneScan(shownQr(room, R.id.iv_show_barcode), "au-ravi").get("status").getAsString());
        assertTrue(waitFor(() -> shown(room, R.id.iv_show_image1)));
    }

    /** The room's upcoming meetings, each with host, times, length and member count. */
    @Test
    public void upcomingEventsListed() {
        // The meeting is tomorrow at 10:00 for 60 minutes with two members. The row must show host
        // Priya, 60 mins and 2.
        book("off-boardroom", LocalDate.now().plusDays(1).atTime(10, 0), 60, "Budget review", "Ravi Kumar", "Meena Iyer");
        ConferenceRoomActivity room = (ConferenceRoomActivity) pick("Board Room");
        tap(room, "Upcoming events");
        Activity events = follow(room);
        // The room is paused once the events screen is in front, as the system would do.
        pause(room);
        RecyclerView list = events.findViewById(R.id.rv_upcoming_event);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        View row = row(list, 0);
        assertEquals("Priya Sharma", text(row, R.id.tv_host_name));
        assertEquals("60 mins", text(row, R.id.tv_event_duration));
        assertEquals("2", text(row, R.id.tv_no_of_participant));
    }

    /**
     * From the room, a meeting now with host Priya and guests found by search or new and
     * verified by OTP (a wrong OTP refused); the server stores it with every guest, and the room's
     * calendar shows it.
     */
    @Test
    public void createMeeting() {
        ConferenceRoomActivity room = (ConferenceRoomActivity) pick("Board Room");
        // With nothing booked there is no calendar bitmap, and tv_meeting_room stays visible.
        assertNull(calendar(room));
        assertEquals(View.VISIBLE, room.findViewById(R.id.tv_meeting_room).getVisibility());

        tap(room, "Create meeting");
        Activity date = next(room).get();
        pause(room);
        RecyclerView slots = date.findViewById(R.id.rv_meeting_calendar);
        // The slots are read only once the latest dialog is no longer showing.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The calendar opens on today at the slot running now: the meeting takes it and the next.
        int first = ((LinearLayoutManager) slots.getLayoutManager()).findFirstVisibleItemPosition();
        row(slots, first).performClick();
        // Two slots make a 30-minute meeting. Math.min keeps the second tap within the last index,
        // 95, of the day's 96 quarter-hour slots.
        row(slots, Math.min(first + 1, 95)).performClick();
        click(date, R.id.btn_select_date_next);

        Activity host = next(date).get();
        search(host, "Priya");
        RecyclerView hosts = host.findViewById(R.id.rv_enter_host);
        assertTrue(waitFor(() -> hosts.getAdapter() != null && hosts.getAdapter().getItemCount() == 1));
        row(hosts, 0).findViewById(R.id.cv_host_detail).performClick();
        ActivityController<?> guests = next(host);
        // Choosing the host fills the title as "Meeting with " plus the host's name.
        assertEquals("Meeting with Priya Sharma", text(guests.get(), R.id.et_add_title));

        addFoundGuest(guests, "Ravi");

        tap(guests.get(), "Add guest");
        Activity search2 = next(guests.get()).get();
        ((CountryCodePicker) search2.findViewById(R.id.ccp_search_guest)).setCountryForPhoneCode(91);
        search(search2, "9988776655");
        assertTrue(waitFor(() -> search2.findViewById(R.id.tv_no_host_found).getVisibility() == View.VISIBLE));
        click(search2, R.id.btn_search_con);
        Activity details = next(search2).get();
        assertEquals("9988776655", text(details, R.id.et_cu_number));
        type(details, R.id.et_cu_first_name, "Nisha Rao");
        assertEquals("IN", ((CountryCodePicker) details.findViewById(R.id.et_country_code)).getSelectedCountryNameCode());
        click(details, R.id.btn_mobile_verify);
        ActivityController<?> otp = next(details);
        // The first code is assumed wrong. The dialog must say Invalid OTP and the OTP screen must
        // stay open.
        pressKeys(otp.get(), R.id.keyboard_view, "000000");
        assertTrue(waitFor(() -> dialogText().contains("Invalid OTP")));
        assertFalse(otp.get().isFinishing());
        pressKeys(otp.get(), R.id.keyboard_view, server.lastOtp("919988776655"));
        assertTrue(waitFor(otp.get()::isFinishing));
        // Only after the OTP screen's result is handed back does the details screen show Verified.
        returnResult(details, otp);
        assertEquals("Verified", text(details, R.id.btn_mobile_verify));
        tap(details, "Next");
        assertTrue(waitFor(details::isFinishing));
        assertFalse(busy());
        // Pausing and resuming the guest screen stands for it coming back to the front after the
        // details screen closed.
        guests.pause().resume();
        addFoundGuest(guests, "Meena");
        // The three guests are Ravi, Nisha and Meena. The server keeps this order in participants
        // 0, 1 and 2.
        assertEquals(3, ((RecyclerView) guests.get().findViewById(R.id.rv_guest_recycler)).getAdapter().getItemCount());

        tap(guests.get(), "Create meeting");
        assertTrue(waitFor(() -> dialogText().contains("Meeting Created Successfully.")));
        JsonArray meetings = server.meetings();
        assertEquals(1, meetings.size());
        JsonObject meeting = meetings.get(0).getAsJsonObject();
        assertEquals("Meeting with Priya Sharma", meeting.get("eventPurpose").getAsString());
        assertEquals("au-priya", meeting.getAsJsonObject("host").get("userId").getAsString());
        assertEquals("off-boardroom", meeting.getAsJsonObject("eventSubLocation").get("subLocId").getAsString());
        // Two 15-minute slots give 30.
        assertEquals(30, meeting.get("eventDuration").getAsInt());
        JsonArray members = meeting.getAsJsonArray("participants");
        assertEquals(3, members.size());
        assertEquals("au-ravi", members.get(0).getAsJsonObject().get("userId").getAsString());
        assertEquals("Nisha Rao", members.get(1).getAsJsonObject().get("name").getAsString());
        // The stored number is the country code 91 followed by 9988776655.
        assertEquals("919988776655", members.get(1).getAsJsonObject().get("mobileNo").getAsString());
        assertEquals("au-meena", members.get(2).getAsJsonObject().get("userId").getAsString());

        // Ok on the success dialog goes back to the room, which now draws a calendar and hides
        // tv_meeting_room.
        tapDialog("Ok");
        Activity back = follow(guests.get());
        assertTrue(back instanceof ConferenceRoomActivity);
        assertTrue(waitFor(() -> calendar(back) != null));
        assertEquals(View.GONE, back.findViewById(R.id.tv_meeting_room).getVisibility());
    }

    /** ConferenceCreateUser, which nothing in the app opens, starts by explicit intent. */
    @Test
    public void createUserScreenStarts() {
        // A non-null resolveActivity means the manifest declares ConferenceCreateUser. The
        // launched screen must not finish by itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConferenceCreateUser.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        assertFalse(launch(ConferenceCreateUser.class, intent).isFinishing());
    }

    /**
     * The day's slots come from the room's booked meetings: a booked slot is shaded and captioned,
     * cannot be picked nor spanned; the slot ending where a meeting starts can. Another room's
     * meeting is not shown.
     */
    @Test
    public void slotsFromBookedMeetings() {
        // Slots are 15 minutes each, so 10:00 is slot 40 (600 minutes divided by 15), and the
        // 60-minute booking covers slots 40 to 43. The 09:00 booking is for off-hr, so slots 36 to
        // 39 must stay white.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        book("off-boardroom", tomorrow.atTime(10, 0), 60, "Budget review", "Ravi Kumar");
        book("off-hr", tomorrow.atTime(9, 0), 30, "Interview");
        roomSet();
        Activity date = launch(ConferenceSelectDate.class);
        RecyclerView slots = date.findViewById(R.id.rv_meeting_calendar);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The date picker is moved to tomorrow, where both bookings fall.
        click(date, R.id.btn_change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        int booked = ContextCompat.getColor(date, R.color.backgroundColorTrial);
        int free = ContextCompat.getColor(date, R.color.white);
        TextView caption = row(slots, 40).findViewById(R.id.tv_host_name);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Booked by: Priya Sharma (10:00 to 11:00)", caption.getText().toString());
        // Slot 44, at 11:00, starts just as the meeting ends, so it is white like slots 36 to 39.
        for (int slot = 36; slot <= 44; slot++)
            assertEquals("slot " + slot, slot >= 40 && slot < 44 ? booked : free, shade(slots, slot));

        row(slots, 41).performClick();
        assertTrue(dialogText().contains("This slot is already booked."));
        tapDialog("Ok");
        // A range from 38 to 44 would span slots 40 to 43, so it is refused like a booked slot.
        row(slots, 38).performClick();
        row(slots, 44).performClick();
        assertTrue(dialogText().contains("This slot is already booked."));
        tapDialog("Ok");
        // 38 followed by 39 covers 09:30 to 10:00 and ends where the meeting starts, so it is
        // accepted with a duration of 30.
        row(slots, 39).performClick();
        assertEquals("09:30 AM to 10:00 AM", text(date, R.id.tv_selected_time));
        click(date, R.id.btn_select_date_next);
        Intent next = shadowOf(date).getNextStartedActivity();
        assertEquals(ConferenceSearchHost.class.getName(), next.getComponent().getClassName());
        // The serialized MeetingModel extra is turned into a Gson tree so its fields can be read
        // by name.
        JsonObject model = new Gson().toJsonTree(next.getSerializableExtra("MeetingModel")).getAsJsonObject();
        assertEquals(iso(tomorrow.atTime(9, 30)), model.get("eventDate").getAsString());
        assertEquals(iso(tomorrow.atTime(10, 0)), model.get("eventEndDate").getAsString());
        assertEquals(30, model.get("eventDuration").getAsInt());
    }

    /**
     * A guest's e-mail OTP: the six typed digits fill the six boxes in order and verify the
     * address; a failed call is reported and closes the progress.
     */
    @Test
    public void emailOtpDigits() {
        roomSet();
        // The details screen starts in e-mail mode, with IsEmail true and the address passed as
        // Data.
        Activity details = launch(ConferenceUserDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ConferenceUserDetailsActivity.class).putExtra("IsEmail", true).putExtra("Data", "nisha@example.com"));
        click(details, R.id.btn_email_verify);
        ActivityController<?> email = next(details);
        Activity e = email.get();
        assertEquals("nisha@example.com", text(e, R.id.tv_votp_email));
        String code = server.lastOtp("nisha@example.com");

        // With the server stopped, the verify call fails and the error dialog must show. The
        // finally block starts a new server and reassigns the field, so the steps after it still
        // have one.
        server.stop();
        try {
            pressKeys(e, R.id.keyboard_view, code);
            assertTrue(waitFor(() -> dialogText().contains("Something went wrong. Please try again.")));
        } finally {
            server = StubServer.start();
        }
        tap(e, "Cancel");
        assertTrue(e.isFinishing());
        // The cancelled screen is taken through its lifecycle before a new one is opened.
        closed(email);

        click(details, R.id.btn_email_verify);
        email = next(details);
        e = email.get();
        code = server.lastOtp("nisha@example.com");
        // Three digits fill boxes 1 to 3 in order, and box 4 stays empty. The remaining three
        // complete the code, and the screen finishes with EmailVerified true.
        pressKeys(e, R.id.keyboard_view, code.substring(0, 3));
        assertEquals(code.substring(0, 3), text(e, R.id.et_otp1) + text(e, R.id.et_otp2) + text(e, R.id.et_otp3));
        assertEquals("", text(e, R.id.et_otp4));
        pressKeys(e, R.id.keyboard_view, code.substring(3));
        Activity verifying = e;
        assertTrue(waitFor(verifying::isFinishing));
        assertEquals(code, text(e, R.id.et_otp1) + text(e, R.id.et_otp2) + text(e, R.id.et_otp3)
                + text(e, R.id.et_otp4) + text(e, R.id.et_otp5) + text(e, R.id.et_otp6));
        assertTrue(shadowOf(e).getResultIntent().getBooleanExtra("EmailVerified", false));
        returnResult(details, email);
        assertEquals("Verified", text(details, R.id.btn_email_verify));
    }

    /**
     * A guest's photo: the picture taken goes on to the guest's details. Nothing in the app opens
     * this screen, so the test starts it.
     */
    @Test
    public void capturedGuestPhotoMovesOn() throws Exception {
        roomSet();
        // The image data is cleared first, so a non-null value afterwards shows the capture stored
        // it.
        MyUtility.setImageData(null);
        Activity next = capture(launch(ConferenceCaptureImage.class));
        assertTrue(next instanceof ConferenceUserDetailsActivity);
        assertNotNull(MyUtility.getImageData());
    }

    /** On the meeting's guest screen: Add guest, search by name, tap the one found, and back. */
    private static void addFoundGuest(ActivityController<?> guests, String name) {
        // Tapping the single match finishes the search screen. It is then closed, and the guest
        // screen is paused and resumed to come back to the front.
        tap(guests.get(), "Add guest");
        ActivityController<?> search = next(guests.get());
        search(search.get(), name);
        RecyclerView found = search.get().findViewById(R.id.rv_enter_host);
        assertTrue(waitFor(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1));
        row(found, 0).findViewById(R.id.cv_host_detail).performClick();
        assertTrue(search.get().isFinishing());
        closed(search);
        guests.pause().resume();
    }

    /** What picking the Board Room access point leaves stored, for the tests that start on a later screen. */
    private void roomSet() {
        // MSP and TMA are separate preference stores. The access point, serial and room data are
        // set as picking Board Room would leave them.
        locationSet();
        setPref(MSP, "ACCESS_POINT", "103");
        setPref(MSP, "SERIAL_NO", "SN-CONF-01");
        setPref(TMA, "SubLocName", "Board Room");
        setPref(TMA, "ConferenceSubLocId", "off-boardroom");
        setPref(TMA, "ConferenceAddress", "First Floor, Head Office");
        setPref(TMA, "ACCESS_TOKEN", "token-of-the-admin-session");
    }

    /** Stores a meeting of a room as createCalendar does, hosted by Priya, with these members. */
    private void book(String subLocId, LocalDateTime start, int minutes, String purpose, String... members) {
        // Each member gets the role Member, and the host is always Priya. The end time is the
        // start plus the minutes: 10:00 plus 60 gives 11:00.
        JsonArray participants = new JsonArray();
        for (String name : members) {
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.addProperty("role", "Member");
            participants.add(p);
        }
        JsonObject host = new JsonObject();
        host.addProperty("name", "Priya Sharma");
        host.addProperty("userId", "au-priya");
        JsonObject room = new JsonObject();
        room.addProperty("subLocId", subLocId);
        JsonObject m = new JsonObject();
        m.addProperty("eventDate", iso(start));
        m.addProperty("eventEndDate", iso(start.plusMinutes(minutes)));
        m.addProperty("eventPurpose", purpose);
        m.add("eventSubLocation", room);
        m.add("host", host);
        m.add("participants", participants);
        server.meetings().add(m);
    }

    /** The calendar image the room shows, or null. */
    private static Bitmap calendar(Activity room) {
        Drawable d = ((ImageView) room.findViewById(R.id.iv_profile_image)).getDrawable();
        // Anything other than a BitmapDrawable, including no drawable at all, counts as no
        // calendar.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int shade(RecyclerView slots, int position) {
        // The row's booked layer must have a ColorDrawable background, or the cast throws.
        return ((ColorDrawable) row(slots, position).findViewById(R.id.ll_meeting_booked).getBackground()).getColor();
    }

    /** Types into the screen's toolbar SearchView and submits. */
    private static void search(Activity a, String query) {
        Toolbar bar = a.findViewById(R.id.toolbar_enter_host);
        ((SearchView) bar.getMenu().findItem(R.id.host_search).getActionView()).setQuery(query, true);
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    private static void returnResult(Activity parent, ActivityController<?> child) {
        // The child's own start intent is passed with its result code and data, so Robolectric can
        // match it to the parent's request. The child is then closed.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        closed(child);
    }

    /** Takes a finished screen through the rest of its lifecycle, as the system does. */
    private static void closed(ActivityController<?> finished) {
        // The looper is given a pass after destroy, through the always-true wait.
        finished.pause().stop().destroy();
        waitFor(() -> true);
    }
}
