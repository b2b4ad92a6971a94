package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;

import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.TwoFAActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterHostMobile;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SelectDocumentActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.ShowCapturedDocument;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SubLocationActivity;
import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import static com.dorvetec.mobile.android.truMePod.VisitorRegistrationTest.RAVI;
import static com.dorvetec.mobile.android.truMePod.VisitorRegistrationTest.visitorKiosk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that route a verified visitor: ID document, pass type 0/1/2, the kiosk mode gate. */
public class VisitorRoutingTest extends KioskTestBase {

    @Test
    public void completeVisitorIsRoutedByPassType() {
        visitorKiosk(this);
        assertTrue(verified(RAVI) instanceof EnterHostMobile);

        // As a later getConfig stores another passConfig of the location.
        setPref(TMA, "PassType", "1");
        Activity offices = verified(RAVI);
        assertTrue(offices instanceof SubLocationActivity);
        assertEquals(5, ((RecyclerView) offices.findViewById(R.id.rv_soa)).getAdapter().getItemCount());

        setPref(TMA, "PassType", "2");
        Activity hosts = verified(RAVI);
        assertTrue(hosts instanceof EnterHostDetailsActivity);
        assertTrue(hosts.getIntent().getBooleanExtra("HideBack", false));
    }

    @Test
    public void documentIsAskedForOnceAndThenTheOneOnFileIsShown() {
        // (The COVID form, when asked for, comes first: VisitorRegistrationTest's COVID job.)
        server.settings().addProperty("docReqd", 1);
        visitorKiosk(this);
        assertTrue(verified(RAVI) instanceof SelectDocumentActivity);

        // A document already on file is shown rather than captured again, and the visit goes on.
        server.docs().add(doc("P7654321"));
        Activity shown = verified(RAVI);
        assertTrue(shown instanceof ShowCapturedDocument);
        assertEquals("P7654321", text(shown, R.id.et_document_id));
        tap(shown, "Next");
        assertTrue(follow(shown) instanceof EnterHostMobile);

        // When the location needs the number and the stored one has none, it is captured again.
        server.settings().addProperty("docNumberReq", true);
        server.docs().add(doc(""));
        assertTrue(verified(RAVI) instanceof SelectDocumentActivity);
    }

    @Test
    public void emailVisitorWithADocumentOnFileSeesIt() {
        server.settings().addProperty("docReqd", 1);
        server.docs().add(doc("P7654321"));
        Activity mobile = visitorKiosk(this);
        tap(mobile, "Register with email");
        Activity email = follow(mobile);
        type(email, R.id.et_enter_email, "ravi.kumar@example.com");
        tap(email, "Next");
        Activity verify = follow(email);
        pressKeys(verify, R.id.keyboard_view, server.lastOtp("ravi.kumar@example.com"));
        Activity shown = follow(verify);
        assertTrue(shown instanceof ShowCapturedDocument);
        assertEquals("P7654321", text(shown, R.id.et_document_id));
    }

    @Test
    public void twoFactorModeOpensTheTwoFactorScreen() {
        locationSet();
        setPref(TMA, "LoginSelfRegistration", "YES");
        setFlag("OpenTwoFaModeActivity", true);
        Activity mobile = launch(EnterMobileActivity.class);
        assertEquals(TwoFAActivity.class.getName(), shadowOf(mobile).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the mobile screen through OTP verification to the screen the routing opens. */
    private Activity verified(String digits) {
        Activity mobile = launch(EnterMobileActivity.class);
        pressKeys(mobile, R.id.keyboard_view, digits);
        Activity otp = follow(mobile);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("91" + digits));
        return follow(otp);
    }

    /** A document of Ravi's, as the server keeps one after an upload. */
    private JsonObject doc(String documentNo) {
        JsonObject d = new JsonObject();
        d.addProperty("userId", "au-ravi");
        d.addProperty("docType", "Passport");
        d.addProperty("documentNo", documentNo);
        d.addProperty("fileData", server.user("au-ravi").getAsJsonObject("data").getAsJsonArray("images").get(0).getAsString());
        d.addProperty("revisionNo", server.docs().size() + 1);
        return d;
    }
}
