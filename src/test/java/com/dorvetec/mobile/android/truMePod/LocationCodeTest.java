/*
 * Tests the kiosk's location-code entry screen. A valid code stores the location's URL and id and
 * opens the self-registration login; later launches skip straight to that login. An empty or
 * unknown code keeps the screen open with an error dialog and stores nothing.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;

import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationCodeTest extends KioskTestBase {

    @Test
    public void validCodeStoresTheLocationAndOpensLoginThenNextStartGoesStraightThere() {
        Activity a = launch(EnterLocationCodeActivity.class);
        type(a, R.id.et_location_code, server.locationCode());
        click(a, R.id.btn_elc_next);
        Activity login = follow(a);
        assertTrue(login instanceof LoginSelfRegistration);
        // The stored URL must equal the "url" field of the server's location record, which ties
        // the preference to the server's reply rather than to the typed code.
        assertEquals(server.location().get("url").getAsString(), pref(TMA, "locationURL"));
        assertEquals(server.locationId(), pref(TMA, "LOCATION_ID"));
        assertEquals("Acme Corp", text(login, R.id.tv_lsr_orgName));
        assertEquals("Head Office", text(login, R.id.tv_lsr_locAdd));

        // A second launch after a successful code should not show the entry screen again. It
        // should immediately start LoginSelfRegistration, so the test reads the next started
        // activity instead of following it.
        Activity again = launch(EnterLocationCodeActivity.class);
        assertEquals(LoginSelfRegistration.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongOrEmptyCodeIsRefusedAndTheScreenStays() {
        Activity a = launch(EnterLocationCodeActivity.class);
        // Pressing next with the field still empty must give the local "Please enter location
        // code." dialog. It is checked at once, without waitFor.
        click(a, R.id.btn_elc_next);
        assertTrue(dialogText().contains("Please enter location code."));

        type(a, R.id.et_location_code, "NOPE99");
        click(a, R.id.btn_elc_next);
        // An unknown code needs a server round trip, so the dialog is polled. The screen must not
        // finish, and locationURL must stay "", meaning nothing was saved.
        assertTrue(waitFor(() -> dialogText().contains("Invalid Location Code")));
        assertFalse(a.isFinishing());
        assertEquals("", pref(TMA, "locationURL"));
    }
}
