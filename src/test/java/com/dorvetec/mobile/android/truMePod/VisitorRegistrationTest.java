/*
 * Tests visitor self-registration one job at a time. Each test starts from visitorKiosk, which
 * sets two admin flags before the admin login and then picks the visitor-registration button.
 * Tests drive the on-screen keyboard, typing, taps and the camera. They then check both the next
 * screen and the test server's users, events, documents and OTPs. Server settings such as otpReq,
 * covid19, docReqd and docNumberReq are changed before the kiosk starts, and they decide which
 * screens appear. The main looper's clock is advanced to reach timed prompts: 60 s resend, 15 s
 * master key, and the idle prompt on the pass screen.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Covid19FormPage;
import com.dorvetec.mobile.android.truMePod.Activity.EmailGenerateOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EmailVerifyOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CaptureImageActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreateNewUserActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreatePassActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterHostMobile;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterHostNewActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.GenerateOtpActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SelectDocumentActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.ShowCapturedDocument;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SubLocationActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.VerifyOtpActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rilixtech.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Visitor self-registration: one test per job, from the kiosk-mode picker to its result. */
public class VisitorRegistrationTest extends KioskTestBase {

    /**
     * Ravi's local 10-digit number. The server keys OTPs and mobiles with the country prefix, so
     * lookups use "91" + RAVI.
     */
    static final String RAVI = "9876543210";

    /** A new visitor with OTP on, from the mobile number to a printed pass for a host found by mobile. */
    @Test
    public void newVisitorWithOtpGetsAPassForAHostAndPrintsIt() throws Exception {
        Activity mobile = visitorKiosk(this);
        // 9123456789 is not a known user, so after the OTP the camera screen comes first to take
        // the new visitor's photo.
        pressKeys(mobile, R.id.keyboard_view, "9123456789");
        Activity otp = follow(mobile);
        assertTrue(otp instanceof VerifyOtpActivity);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("919123456789"));
        Activity camera = follow(otp);
        assertTrue(camera instanceof CaptureImageActivity);

        Activity profile = capture(camera);
        assertTrue(profile instanceof CreateNewUserActivity);
        // "Asha Rao" is split into firstName "Asha" and lastName "Rao". The mobile is stored as
        // Verified because the OTP was checked.
        type(profile, R.id.et_cu_first_name, "Asha Rao");
        type(profile, R.id.et_cu_company_name, "Initech");
        tap(profile, "Next");
        Activity host = follow(profile);
        assertTrue(host instanceof EnterHostMobile);
        JsonObject user = server.userByMobile("919123456789");
        JsonObject data = user.getAsJsonObject("data");
        assertEquals("Asha", data.get("firstName").getAsString());
        assertEquals("Rao", data.get("lastName").getAsString());
        assertEquals("Initech", data.get("companyName").getAsString());
        assertEquals("Verified", data.getAsJsonArray("mobileNos").get(0).getAsJsonObject().get("verificationStatus").getAsString());
        // The captured photo is stored as a string in images. A length above 100 only shows that
        // real image data was uploaded.
        assertTrue(data.getAsJsonArray("images").get(0).getAsString().length() > 100);

        ((CountryCodePicker) host.findViewById(R.id.et_country_code_em1)).setCountryForPhoneCode(91);
        type(host, R.id.et_mobile_number_em1, "9900011122");
        Activity pass = follow(host);
        assertTrue(pass instanceof CreatePassActivity);
        assertEquals("Priya", text(pass, R.id.tv_host_name));
        assertEquals("Pass request to Priya", text(pass, R.id.et_purpose));
        tap(pass, "Done");
        assertTrue(waitFor(() -> pass.findViewById(R.id.ll_show_tick).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.iv_auto_access_image).getVisibility());

        // Exactly one event is expected, with the new user as Member and the host as Facilitator.
        // The purpose is prefilled from the host's first name.
        assertEquals(1, server.events().size());
        JsonObject event = server.events().get(0).getAsJsonObject();
        assertEquals(user.get("id").getAsString(), participant(event, "Member"));
        assertEquals("au-priya", participant(event, "Facilitator"));
        assertEquals("Pass request to Priya", event.getAsJsonObject("data").get("eventPurpose").getAsString());

        tap(pass, "Print pass");
        printPage(pass, "Pass No: " + event.get("shortId").getAsInt());

        // With a pass to print the screen stays until its idle prompt goes unanswered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        assertEquals(EnterMobileActivity.class.getName(), shadowOf(pass).getNextStartedActivity().getComponent().getClassName());
    }

    /** With OTP off: a number of the wrong length is refused, a known visitor goes on by location type. */
    @Test
    public void withoutOtpAKnownVisitorGoesOnByLocationType() {
        server.settings().addProperty("otpReq", false);
        Activity mobile = visitorKiosk(this);
        // Nine digits, "987654321", must be refused on Next. Pressing "0" afterwards makes
        // "9876543210", RAVI's known number, which proceeds without an OTP.
        pressKeys(mobile, R.id.keyboard_view, "987654321");
        pressKey(mobile, R.id.keyboard_view, "Next");
        assertTrue(dialogText().contains("Please enter a valid 10 digit number."));
        assertNull(shadowOf(mobile).peekNextStartedActivity());

        pressKeys(mobile, R.id.keyboard_view, "0");
        Activity host = follow(mobile);
        assertTrue(host instanceof EnterHostMobile);
        // With otpReq false no OTP may exist for the number. The stored GET_USER_DATA preference
        // must hold the known user's id.
        assertNull(server.lastOtp("91" + RAVI));
        assertTrue(pref(TMA, "GET_USER_DATA").contains("au-ravi"));

        // Any location type other than Residence or Corporate picks among the synced offices.
        setPref(TMA, "LocType", "Business_park");
        Activity again = launch(EnterMobileActivity.class);
        pressKeys(again, R.id.keyboard_view, RAVI);
        Activity offices = follow(again);
        assertTrue(offices instanceof SubLocationActivity);
        // A Business_park location type lists the synced offices, five in the test data, instead
        // of going to the host screen.
        assertEquals(5, ((RecyclerView) offices.findViewById(R.id.rv_soa)).getAdapter().getItemCount());
    }

    /** A wrong OTP is refused; resend makes a new one and only that one is accepted. */
    @Test
    public void wrongOtpIsRefusedAndResendMakesANewOne() {
        Activity mobile = visitorKiosk(this);
        pressKeys(mobile, R.id.keyboard_view, RAVI);
        Activity otp = follow(mobile);
        String first = server.lastOtp("91" + RAVI);
        // Picks a code certain to differ from the issued one: 222222 if the server happened to
        // issue 111111, otherwise 111111.
        pressKeys(otp, R.id.keyboard_view, first.equals("111111") ? "222222" : "111111");
        assertTrue(waitFor(() -> dialogText().contains("Invalid OTP")));
        assertNull(shadowOf(otp).peekNextStartedActivity());

        // Resend opens after the 60 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(otp.findViewById(R.id.tv_resend_otp).isEnabled());
        tap(otp, "Resend OTP");
        assertFalse(otp.findViewById(R.id.tv_resend_otp).isEnabled());
        assertTrue(waitFor(() -> "OTP sent".equals(ShadowToast.getTextOfLatestToast())));
        assertNotEquals(first, server.lastOtp("91" + RAVI));
        // The first code must now be refused, so only the latest OTP is accepted.
        pressKeys(otp, R.id.keyboard_view, first);
        assertTrue(waitFor(() -> dialogText().contains("Invalid OTP")));
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("91" + RAVI));
        assertTrue(follow(otp) instanceof EnterHostMobile);
    }

    /** A new visitor registers by e-mail and the profile is created with that address. */
    @Test
    public void newVisitorRegistersByEmail() throws Exception {
        Activity mobile = visitorKiosk(this);
        tap(mobile, "Register with email");
        Activity email = follow(mobile);
        assertTrue(email instanceof EmailGenerateOTP);
        type(email, R.id.et_enter_email, "kiran@example.com");
        tap(email, "Next");
        Activity verify = follow(email);
        assertTrue(verify instanceof EmailVerifyOTP);
        pressKeys(verify, R.id.keyboard_view, server.lastOtp("kiran@example.com"));
        Activity profile = capture(follow(verify));
        type(profile, R.id.et_cu_first_name, "Kiran Das");
        type(profile, R.id.et_cu_company_name, "Hooli");
        tap(profile, "Next");
        assertTrue(follow(profile) instanceof EnterHostMobile);
        // The newly registered user is taken as the last entry of server.users().
        JsonObject data = server.users().get(server.users().size() - 1).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Kiran", data.get("firstName").getAsString());
        JsonObject mail = data.getAsJsonArray("emailIds").get(0).getAsJsonObject();
        assertEquals("kiran@example.com", mail.get("emailId").getAsString());
        assertEquals("Verified", mail.get("verificationStatus").getAsString());
    }

    /** A known visitor without a company completes the profile. */
    @Test
    public void knownVisitorWithoutCompanyUpdatesTheProfile() {
        // Blanking Ravi's company is what sends this known visitor to the profile form after the
        // OTP.
        server.user("au-ravi").getAsJsonObject("data").addProperty("companyName", "");
        Activity mobile = visitorKiosk(this);
        pressKeys(mobile, R.id.keyboard_view, RAVI);
        Activity otp = follow(mobile);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("91" + RAVI));
        Activity profile = follow(otp);
        assertTrue(profile instanceof CreateNewUserActivity);
        assertEquals("Ravi Kumar", text(profile, R.id.et_cu_first_name));
        type(profile, R.id.et_cu_company_name, "Globex Ltd");
        tap(profile, "Next");
        assertTrue(follow(profile) instanceof EnterHostMobile);
        JsonObject data = server.user("au-ravi").getAsJsonObject("data");
        assertEquals("Globex Ltd", data.get("companyName").getAsString());
        assertEquals("Kumar", data.get("lastName").getAsString());
        // The user count stays at 4, so Ravi's record was updated in place and no new user was
        // created.
        assertEquals(4, server.users().size());
    }

    /** With the form asked for, the answers go into the user, then the document step. */
    @Test
    public void covidDeclarationIsStoredWithTheUser() {
        // covid19 and docReqd both on: the form comes after the OTP and the document selection
        // comes after the form.
        server.settings().addProperty("covid19", 1);
        server.settings().addProperty("docReqd", 1);
        Activity mobile = visitorKiosk(this);
        pressKeys(mobile, R.id.keyboard_view, RAVI);
        Activity otp = follow(mobile);
        // The master OTP: its key appears after 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        click(otp, R.id.master_key_layout);
        pressKeys(otp, R.id.keyboard_view_master_otp, server.masterOtp());
        Activity form = follow(otp);
        assertTrue(form instanceof Covid19FormPage);
        click(form, R.id.rb_tested_no);
        // Ticking cough with no date of first symptoms must be refused. Unticking it clears the
        // error, and cough is then stored as false.
        click(form, R.id.cb_symptoms_cough);
        tap(form, "Next");
        assertTrue(dialogText().contains("Please select date on which you first discovered symptoms."));
        click(form, R.id.cb_symptoms_cough);
        click(form, R.id.rb_quarantine_no);
        tap(form, "Next");
        assertTrue(follow(form) instanceof SelectDocumentActivity);
        JsonArray covid = server.user("au-ravi").getAsJsonObject("data").getAsJsonArray("covid19Details");
        assertEquals(1, covid.size());
        JsonObject answers = covid.get(0).getAsJsonObject();
        // Answering "not tested" stores testResult as "N/A", in one covid19Details entry.
        assertEquals("N/A", answers.getAsJsonObject("covidTestDetails").get("testResult").getAsString());
        assertFalse(answers.getAsJsonObject("symptomsDetails").get("cough").getAsBoolean());
    }

    /** The ID document is photographed, its number required, and uploaded. */
    @Test
    public void idDocumentIsCapturedAndUploaded() throws Exception {
        server.settings().addProperty("docReqd", 1);
        // docNumberReq makes the number mandatory. "P12" is refused as invalid and "P1234567" is
        // accepted.
        server.settings().addProperty("docNumberReq", true);
        Activity mobile = visitorKiosk(this);
        pressKeys(mobile, R.id.keyboard_view, RAVI);
        Activity otp = follow(mobile);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("91" + RAVI));
        Activity select = follow(otp);
        assertTrue(select instanceof SelectDocumentActivity);
        click(select, R.id.ll_passport);
        Activity shown = capture(follow(select));
        assertTrue(shown instanceof ShowCapturedDocument);
        type(shown, R.id.et_document_id, "P12");
        tap(shown, "Next");
        assertTrue(dialogText().contains("Please enter valid document number."));
        type(shown, R.id.et_document_id, "P1234567");
        tap(shown, "Next");
        assertTrue(follow(shown) instanceof EnterHostMobile);
        // One document is expected for au-ravi with type Passport and the typed number. fileData
        // longer than 100 characters shows the photo was uploaded.
        assertEquals(1, server.docs().size());
        JsonObject doc = server.docs().get(0).getAsJsonObject();
        assertEquals("au-ravi", doc.get("userId").getAsString());
        assertEquals("Passport", doc.get("docType").getAsString());
        assertEquals("P1234567", doc.get("documentNo").getAsString());
        assertTrue(doc.get("fileData").getAsString().length() > 100);
    }

    /** Host by name, office, and the host-number screen that only the host starts. */
    @Test
    public void hostByNameOrOfficeLeadsToThePass() {
        server.settings().addProperty("otpReq", false);
        Activity mobile = visitorKiosk(this);
        pressKeys(mobile, R.id.keyboard_view, RAVI);
        Activity host = follow(mobile);

        // The residence-pass option opens a host search by name.
        click(host, R.id.rb_residence_pass);
        Activity search = follow(host);
        assertTrue(search instanceof EnterHostDetailsActivity);
        // The search menu item and the result row appear only after layout, so awaitView idles
        // frames until a view with that text shows.
        tap(awaitView(search, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Search")));
        SearchView searchView = (SearchView) awaitView(search, v -> v instanceof SearchView);
        // Submitting "Arj" must list "Arjun Mehta", whose pass names au-arjun as Facilitator.
        searchView.setQuery("Arj", true);
        tap(awaitView(search, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Arjun Mehta")));
        Activity byName = follow(search);
        assertEquals("Arjun Mehta", text(byName, R.id.tv_host_name));
        tap(byName, "Done");
        assertTrue(waitFor(() -> server.events().size() == 1));
        assertEquals("au-arjun", participant(server.events().get(0).getAsJsonObject(), "Facilitator"));

        // The building pass picks an office instead of a person. The event carries subLocId
        // "off-eng" and has no Facilitator user, so participant returns "".
        click(host, R.id.rb_building_pass);
        Activity offices = follow(host);
        assertTrue(offices instanceof SubLocationActivity);
        tap(awaitView(offices, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Engineering")));
        Activity office = follow(offices);
        assertEquals("Engineering", text(office, R.id.tv_location_name));
        assertEquals("Pass for Ravi", text(office, R.id.et_purpose));
        tap(office, "Done");
        assertTrue(waitFor(() -> server.events().size() == 2));
        JsonObject event = server.events().get(1).getAsJsonObject();
        assertEquals("off-eng", event.getAsJsonObject("data").getAsJsonObject("eventSubLocation").get("subLocId").getAsString());
        assertEquals("", participant(event, "Facilitator"));

        // EnterHostNewActivity is launched directly. With country code 91, the number 9900033344
        // resolves to the host shown as "Arjun".
        Activity byNumber = launch(EnterHostNewActivity.class);
        ((CountryCodePicker) byNumber.findViewById(R.id.et_country_code_em1)).setCountryForPhoneCode(91);
        type(byNumber, R.id.et_mobile_number_em1, "9900033344");
        Activity pass = follow(byNumber);
        assertEquals("Arjun", text(pass, R.id.tv_host_name));
        assertEquals("Pass request to Arjun", text(pass, R.id.et_purpose));
    }

    /** The legacy mobile screen, which only the host starts, asks for an OTP. */
    @Test
    public void legacyMobileScreenAsksForAnOtp() {
        // The admin login runs first; the legacy screen is then launched directly.
        adminReady();
        Activity legacy = launch(GenerateOtpActivity.class);
        ((CountryCodePicker) legacy.findViewById(R.id.et_country_code)).setCountryForPhoneCode(91);
        type(legacy, R.id.et_mobile_number, RAVI);
        Activity otp = follow(legacy);
        assertTrue(otp instanceof VerifyOtpActivity);
        // Typing the number must create a server OTP for "91" + RAVI and open VerifyOtpActivity.
        assertNotNull(server.lastOtp("91" + RAVI));

        // Its full-mode link names the mode for the PIN gate, which then opens full registration.
        click(legacy, R.id.tv_full_mode_gotp);
        Activity gate = follow(legacy);
        // The PIN gate accepts "1234" and then opens full registration at EnterMobileActivity.
        pressKeys(gate, R.id.keyboard_view, "1234");
        assertTrue(follow(gate) instanceof EnterMobileActivity);
    }

    /** The kiosk in visitor-registration mode, chosen on the kiosk-mode picker by its button. */
    static Activity visitorKiosk(KioskTestBase t) {
        // checkInOut and inOutPass are set to 0 before adminReady so the admin login already
        // carries them. It takes any KioskTestBase so other test classes can start from the same
        // screen.
        t.server.admin().addProperty("checkInOut", 0);
        t.server.admin().addProperty("inOutPass", 0);
        Activity picker = t.adminReady();
        click(picker, R.id.btn_visitor_registration);
        Activity mobile = follow(picker);
        assertTrue(mobile instanceof EnterMobileActivity);
        return mobile;
    }

    /** The user id of the pass participant with this role, or "" when it is empty or absent. */
    private static String participant(JsonObject event, String role) {
        // Returns the userId of the first participant with the role. A role that is present but
        // has no userId gives "", the same as an absent role.
        for (JsonElement e : event.getAsJsonObject("data").getAsJsonArray("participants")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("role").getAsString().equals(role)) return p.has("userId") ? p.get("userId").getAsString() : "";
        }
        return "";
    }

    /** Waits (letting frames pass, so menus and lists lay out) for a visible view that matches. */
    private static View awaitView(Activity a, java.util.function.Predicate<View> match) {
        View[] found = new View[1];
        // Up to 100 rounds. Each advances the main looper 20 ms and then sleeps 30 ms of real
        // time, so the wait gives up after about 5 s of real time. An interrupt stops waiting
        // early.
        for (int i = 0; i < 100 && found[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            found[0] = findView(a.getWindow().getDecorView(), match);
            if (found[0] == null) try { Thread.sleep(30); } catch (InterruptedException e) { break; }
        }
        // Ends with a test failure naming the activity instead of returning null.
        if (found[0] == null) throw new AssertionError("view not shown on " + a.getClass().getSimpleName());
        return found[0];
    }
}
