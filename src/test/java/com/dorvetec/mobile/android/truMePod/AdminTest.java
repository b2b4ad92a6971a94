/*
 * Robolectric tests that walk the kiosk's admin screens end to end. Each test launches activities,
 * types and taps as a user would, then checks the outcome in three places. These are the activity
 * that was started next, preference values read through pref(TMA, ...), and MyDbHelper cursors.
 * Before a step, a test edits the server field's admin, settings and access-point JSON to pick the
 * reply the app sees. post(...) replays raw API calls with a token; 200 means that session is
 * alive and 401 means it ended. Setup builds up through locationSet, loggedIn and adminReady, and
 * the private helpers at the end chain the PIN gate and read cursor columns.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Switch;

import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.EnterPinActivity;
import com.dorvetec.mobile.android.truMePod.Activity.KioskSettingActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Activity.SelectKioskTypeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SetPinActivity;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.service.SessionExpiredService;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kiosk administration: admin login, admin PIN, kiosk mode, PIN gate, settings, session handling. */
public class AdminTest extends KioskTestBase {

    @Test
    public void adminLoginStoresTheConfigAndAccessPointsThenAsksForThePin() {
        locationSet();
        // The location type flag is set before launch because the login screen reads it when it
        // opens.
        setFlag(ConstantValues.LOCATION_TYPE, true);
        // With a location already stored, the code screen forwards at once, so follow yields the
        // login form.
        Activity login = follow(launch(EnterLocationCodeActivity.class));
        // A global location's logo comes from getImage and is kept in the database.
        assertTrue(waitFor(() -> column(MyDbHelper.getInstance(login).getCompanyLogo(), "companyImage").size() == 1));
        type(login, R.id.et_username_sr, server.adminUsername());
        type(login, R.id.et_password_sr, server.adminPassword());
        click(login, R.id.btn_sr_next);

        Activity pin = follow(login);
        assertTrue(pin instanceof SetPinActivity);
        assertEquals("YES", pref(TMA, "LoginSelfRegistration"));
        assertEquals(server.adminUsername(), pref(TMA, "LoginUsername"));
        // A 200 for the stored token shows the kiosk saved the live session token returned by
        // login, not just any value.
        assertEquals(200, post("/api/AppConfigs/getConfig", "{}", pref(TMA, "ACCESS_TOKEN")));
        assertEquals("12 MG Road, Bengaluru", pref(TMA, "LocAddress"));
        // These values come from the getConfig reply, so they show the configuration was fetched
        // and stored after login, before the PIN screen.
        assertEquals("http://127.0.0.1:18081", pref(TMA, "GetConfigLocationIp"));
        List<String> serials = column(MyDbHelper.getInstance(pin).getAccessLevelData(), "serialNo");
        // The counts must match exactly, so an access point lost or stored twice fails here.
        assertEquals(server.accessPoints().size(), serials.size());
        assertTrue(serials.contains("SN-2FA-01"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPasswordAndDeletesAnOpenSessionOnConfirm() {
        locationSet();
        Activity login = follow(launch(EnterLocationCodeActivity.class));
        // Nothing is sent while the username is empty; only its message appears, before any
        // password check.
        click(login, R.id.btn_sr_next);
        assertTrue(dialogText().contains("Please enter username"));
        tapDialog("Ok");
        type(login, R.id.et_username_sr, server.adminUsername());
        click(login, R.id.btn_sr_next);
        assertTrue(dialogText().contains("Please enter password"));
        tapDialog("Ok");

        // A wrong password does reach the server, hence the waitFor on the reply dialog instead of
        // an immediate check.
        type(login, R.id.et_password_sr, "wrong");
        click(login, R.id.btn_sr_next);
        assertTrue(waitFor(() -> dialogText().contains("Invalid username or password.")));
        tapDialog("Ok");

        // Another kiosk holds this admin's session: 409, then "Delete Session" removes it and logs in.
        String other = loginElsewhere();
        type(login, R.id.et_password_sr, server.adminPassword());
        click(login, R.id.btn_sr_next);
        assertTrue(waitFor(() -> dialogText().contains("Please delete previous session to continue.")));
        tapDialog("Delete Session");
        assertTrue(follow(login) instanceof SetPinActivity);
        // The other kiosk's token now gets 401, so Delete Session ended that session on the server
        // rather than just dismissing the dialog.
        assertEquals(401, post("/api/AppConfigs/getConfig", "{}", other));
        // The kiosk holds a new token of its own, not the one taken from the other login.
        assertNotEquals(other, pref(TMA, "ACCESS_TOKEN"));
    }

    @Test
    public void suspendedLocationIsRefusedAndItsScreenClearsTheKioskBackToLogin() {
        locationSet();
        // Suspension reported at login itself shows only a dialog and opens no screen.
        server.setSuspended(true);
        Activity login = follow(launch(EnterLocationCodeActivity.class));
        type(login, R.id.et_username_sr, server.adminUsername());
        type(login, R.id.et_password_sr, server.adminPassword());
        click(login, R.id.btn_sr_next);
        assertTrue(waitFor(() -> dialogText().contains("This location is suspended. Please contact admin.")));
        tapDialog("Ok");

        // Suspended between login and getConfig: the configuration says so.
        server.setSuspended(false);
        server.settings().addProperty("isSuspended", 1);
        click(login, R.id.btn_sr_next);
        Activity suspended = follow(login);
        assertTrue(suspended instanceof LocationSuspendedActivity);
        assertNull("nothing opens behind the suspended screen", shadowOf(login).getNextStartedActivity());
        // The login flag stays empty, so a suspended location leaves the kiosk counted as logged
        // out.
        assertEquals("", pref(TMA, "LoginSelfRegistration"));

        tap(suspended, "Go to home");
        Activity again = follow(suspended);
        assertTrue(again instanceof LoginSelfRegistration);
        assertNull(shadowOf(again).getNextStartedActivity());
        // Going home clears the token and the stored access points but keeps locationURL. This is
        // why the kiosk lands on the login form rather than the location-code screen.
        assertEquals("", pref(TMA, "ACCESS_TOKEN"));
        assertEquals(server.location().get("url").getAsString(), pref(TMA, "locationURL"));
        assertEquals(0, column(MyDbHelper.getInstance(again).getAccessLevelData(), "serialNo").size());
    }

    @Test
    public void notMyLocationForgetsTheLocationAndAsksForTheCode() {
        locationSet();
        Activity login = follow(launch(EnterLocationCodeActivity.class));
        tap(login, "Not my location");
        Activity code = follow(login);
        assertTrue(code instanceof EnterLocationCodeActivity);
        // Clearing locationURL is what makes the code screen stop forwarding, so nothing follows
        // it.
        assertEquals("", pref(TMA, "locationURL"));
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void adminPinMustBeEnteredTwiceAlikeThenOpensTheModePicker() {
        Activity pin = loggedIn();
        pressKeys(pin, R.id.keyboard_view, "1234");
        // The first four digits are held, and the screen switches to confirmation.
        assertEquals("Confirm PIN", text(pin, R.id.set_pin_title));
        pressKeys(pin, R.id.keyboard_view, "5678");
        // A mismatch stores nothing and stays on confirmation. The first entry is kept, so
        // entering 1234 next matches and passes without starting over.
        assertEquals("PIN not matched, Try again.", text(pin, R.id.set_pin_text));
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertEquals("", pref(TMA, "AccessPointPin"));

        pressKeys(pin, R.id.keyboard_view, "1234");
        assertTrue(follow(pin) instanceof SelectKioskTypeActivity);
        assertEquals("1234", pref(TMA, "AccessPointPin"));
    }

    @Test
    public void pickerShowsTheAllowedModesStoresTheChoiceAndReopensItOnTheNextStart() {
        Activity picker = adminReady();
        // With the default admin reply, all five mode buttons show; the next test switches modes
        // off to hide them.
        for (int id : new int[]{R.id.btn_visitor_registration, R.id.btn_employee_registration, R.id.btn_face_registration,
                R.id.btn_access_point, R.id.btn_check_in_out})
            assertEquals(View.VISIBLE, picker.findViewById(id).getVisibility());
        assertEquals("Attendance Kiosk", text(picker, R.id.tv_kiosk_type));

        click(picker, R.id.btn_visitor_registration);
        assertTrue(follow(picker) instanceof HomeCheckInOutActivity);
        // The chosen mode is kept as a boolean flag in TMA; this flag is what lets the picker
        // forward by itself on a later start.
        assertTrue(PreferenceUtility.getBooleanValues(picker, TMA, ConstantValues.VISITOR_REGISTRATION));

        // Next start of the app: launcher -> login -> picker -> the stored mode, without input.
        Activity login = follow(launch(EnterLocationCodeActivity.class));
        Activity picker2 = follow(login);
        assertTrue(picker2 instanceof SelectKioskTypeActivity);
        assertTrue(follow(picker2) instanceof HomeCheckInOutActivity);
    }

    @Test
    public void modesTheLoginDoesNotAllowAreHiddenAndASingleAllowedModeOpensByItself() {
        // Turning off visitor and face registration, setting loginType to none and emptying the
        // access points leaves employee registration as the only allowed mode.
        server.admin().addProperty("visitorReg", 0);
        server.admin().addProperty("faceReg", 0);
        server.admin().addProperty("loginType", "none");
        while (server.accessPoints().size() > 0) server.accessPoints().remove(0);
        Activity picker = adminReady();
        for (int id : new int[]{R.id.btn_visitor_registration, R.id.btn_face_registration, R.id.btn_access_point, R.id.btn_check_in_out})
            assertEquals(View.GONE, picker.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btn_employee_registration).getVisibility());
        // With one visible mode, the picker starts it without a click and still stores that mode's
        // flag.
        assertTrue(follow(picker) instanceof EmployeeEnterMobile);
        assertTrue(PreferenceUtility.getBooleanValues(picker, TMA, ConstantValues.EMPLOYEE_REGISTRATION));
    }

    @Test
    public void pinGateRefusesAWrongPinAndOpensTheSettingsOnTheRightOne() {
        Activity picker = adminReady();
        // clickMenuItem fires the options item as if the user had chosen the Settings entry.
        shadowOf(picker).clickMenuItem(R.id.main_menu_settings);
        Activity gate = follow(picker);
        assertTrue(gate instanceof EnterPinActivity);
        pressKeys(gate, R.id.keyboard_view, "9999");
        // The gate shows mismatches in set_pin_text1, a different view from the set_pin_text used
        // on the set-PIN screen.
        assertEquals("PIN not matched, Try again.", text(gate, R.id.set_pin_text1));
        assertNull(shadowOf(gate).getNextStartedActivity());

        // 1234 is the admin PIN set during setup, the same value the pin helper enters.
        pressKeys(gate, R.id.keyboard_view, "1234");
        Activity settings = follow(gate);
        assertTrue(settings instanceof KioskSettingActivity);
        assertEquals(server.adminUsername(), text(settings, R.id.tv_logged_in_user));
    }

    @Test
    public void kioskTypeThroughThePinDropsTheStoredModeAndLogoutThroughThePinWipesTheKiosk() throws Exception {
        Activity picker = adminReady();
        click(picker, R.id.btn_visitor_registration);
        Activity home = follow(picker);
        shadowOf(home).clickMenuItem(R.id.main_menu_kiosk_type);
        // Choosing kiosk type through the PIN gate removes the stored mode flag, so the picker
        // waits for a choice instead of forwarding.
        Activity picker2 = pin(follow(home));
        assertTrue(picker2 instanceof SelectKioskTypeActivity);
        assertNull("the picker no longer forwards", shadowOf(picker2).getNextStartedActivity());
        assertFalse(PreferenceUtility.containkey(picker2, ConstantValues.VISITOR_REGISTRATION, TMA));

        // The Logout variant, from the location-QR screen's menu (HomeActivity, started by the host).
        File cached = new File(picker2.getCacheDir(), "logo.tmp");
        // A file placed in the cache directory must be gone after logout, which shows that logout
        // also empties the cache.
        assertTrue(cached.createNewFile());
        Activity qr = launch(HomeActivity.class);
        shadowOf(qr).clickMenuItem(R.id.menu_logout);
        Activity login = pin(follow(qr));
        assertTrue(login instanceof LoginSelfRegistration);
        assertNull("the login form shows", shadowOf(login).getNextStartedActivity());
        // Logout through the PIN clears the PIN, the token and the access points but keeps
        // locationURL, so the next screen is the login form.
        assertEquals("", pref(TMA, "AccessPointPin"));
        assertEquals("", pref(TMA, "ACCESS_TOKEN"));
        assertEquals(server.location().get("url").getAsString(), pref(TMA, "locationURL"));
        assertEquals(0, column(MyDbHelper.getInstance(login).getAccessLevelData(), "serialNo").size());
        assertFalse(cached.exists());
    }

    @Test
    public void settingsFetchTheLatestRecordsAndTheConfigAgainAndKeepTheSwitches() {
        Activity settings = settings(adminReady());
        Switch accuracy = settings.findViewById(R.id.switch_face_accuracy);
        // Accuracy starts disabled and unchecked with the default settings, so the user cannot
        // turn it on.
        assertFalse(accuracy.isEnabled());
        assertFalse(accuracy.isChecked());
        settings.findViewById(R.id.switch_face_resolution).performClick();
        // The resolution switch writes to the MSP preferences, unlike the mode flags, which live
        // in TMA.
        assertTrue(PreferenceUtility.getBooleanValues(settings, MSP, ConstantValues.HIGH_RESOLUTION));

        // Offices and out-pass types come in pages of the server's limit (2).
        tap(settings, "Get records");
        Context app = RuntimeEnvironment.getApplication();
        // Waiting on both conditions makes sure every page arrived, not only the first. At a limit
        // of 2, the 3 out-pass types take two requests and the 5 offices take three.
        assertTrue(waitFor(() -> !pref(TMA, "SyncDate").isEmpty() && column(MyDbHelper.getInstance(app).getOutPassType(), "name").size() == 3));
        assertEquals(5, column(MyDbHelper.getInstance(app).getSubLocData(), "locId").size());
        assertTrue(column(MyDbHelper.getInstance(app).getOutPassType(), "name").contains("Official Duty"));
        assertTrue(column(MyDbHelper.getInstance(app).getSubLocData(), "locId").contains("off-sales"));
        // SyncDate holds the records' timestamp exactly as the server sent it.
        assertEquals("2024-01-05T10:00:00.000Z", pref(TMA, "SyncDate"));

        // Settings changed on the server after login are picked up only by Get configuration,
        // which then returns to the picker.
        server.settings().addProperty("faceLiveliness", 1);
        server.settings().addProperty("locAddress", "1 New Street");
        tap(settings, "Get configuration");
        assertTrue(follow(settings) instanceof SelectKioskTypeActivity);
        assertTrue(PreferenceUtility.getBooleanValues(settings, TMA, ConstantValues.FACE_LIVELINESS_LOCATION));
        assertEquals("1 New Street", pref(TMA, "LocAddress"));
    }

    @Test
    public void logoutFromSettingsEndsTheServerSessionAndReturnsToLogin() {
        Activity picker = adminReady();
        setFlag(ConstantValues.LOCATION_TYPE, true); // a global location logs out on the server first
        Activity settings = settings(picker);
        String token = pref(TMA, "ACCESS_TOKEN");
        tap(settings, "Logout");
        // Logout asks for confirmation first; nothing is cleared until Yes is tapped.
        assertTrue(dialogText().contains("Do you want to logout?"));
        tapDialog("Yes");
        Activity login = follow(settings);
        assertTrue(login instanceof LoginSelfRegistration);
        // A 401 for the old token means logout ended the session on the server, not just on the
        // kiosk.
        assertEquals(401, post("/api/AppConfigs/getConfig", "{}", token));
        assertEquals("", pref(TMA, "ACCESS_TOKEN"));
        // The username stays filled in, so only the password needs retyping.
        assertEquals(server.adminUsername(), text(login, R.id.et_username_sr));
    }

    @Test
    public void networkBannerFollowsConnectivityAndAnExpiredSessionLeadsBackToLogin() {
        Activity picker = adminReady();
        click(picker, R.id.btn_employee_registration);
        Activity mobile = follow(picker);
        assertTrue(mobile instanceof EmployeeEnterMobile);

        // NetworkStateChangeReceiver: offline, then back online.
        ConnectivityManager cm = (ConnectivityManager) mobile.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION makes the receiver
        // report offline to the screen's banner.
        shadowOf(cm).setActiveNetworkInfo(null);
        mobile.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> text(mobile, R.id.tv_network_state).equals("No internet connection")));
        // The saved network info is restored before the second broadcast, so the same receiver now
        // reports connected.
        shadowOf(cm).setActiveNetworkInfo(online);
        mobile.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> text(mobile, R.id.tv_network_state).equals("Back Online")));

        // The session expired and the stored password was changed on the server: 401, re-login 401.
        server.expireSessions();
        server.admin().addProperty("password", "n3w-pass");
        // Entering a number makes a server call; with the sessions expired, its 401 brings up the
        // Session Expired dialog.
        type(mobile, R.id.et_mobile_number_em, "9900033344");
        assertTrue(waitFor(() -> dialogText().contains("Session Expired")));
        tapDialog("Ok");
        Activity login = follow(mobile);
        assertTrue(login instanceof LoginSelfRegistration);
        assertNull("the login form shows", shadowOf(login).getNextStartedActivity());
        // Only the password is retyped, since the username is still filled. Login succeeds with
        // the changed password, so the old stored password is not silently reused.
        type(login, R.id.et_password_sr, "n3w-pass");
        click(login, R.id.btn_sr_next);
        assertTrue(follow(login) instanceof SetPinActivity);
    }

    @Test
    public void sessionExpiredServiceIsRegisteredAndLogsInAgainAfterRemovingTheSession() throws Exception {
        adminReady();
        Context app = RuntimeEnvironment.getApplication();
        // getServiceInfo throws when the service is not declared in the manifest, which fails the
        // test.
        app.getPackageManager().getServiceInfo(new ComponentName(app, SessionExpiredService.class), 0);
        String old = pref(TMA, "ACCESS_TOKEN");
        SessionExpiredService service = Robolectric.buildService(SessionExpiredService.class).create().get();
        // Nothing in the app starts the service or raises its dialog: its confirm callback is driven directly.
        service.alertReceiveListener("RemoveSession", false);
        // waitFor is used because the new login finishes after the callback returns.
        assertTrue(waitFor(() -> !pref(TMA, "ACCESS_TOKEN").equals(old)));
        // The old token is rejected and the new one accepted, so the service both removed the old
        // session and logged in again.
        assertEquals(401, post("/api/AppConfigs/getConfig", "{}", old));
        assertEquals(200, post("/api/AppConfigs/getConfig", "{}", pref(TMA, "ACCESS_TOKEN")));
    }

    /** Menu "Settings" of the picker, then the admin PIN. */
    private static Activity settings(Activity picker) {
        shadowOf(picker).clickMenuItem(R.id.main_menu_settings);
        return pin(follow(picker));
    }

    /** The admin PIN on the PIN gate: the screen it opens. */
    private static Activity pin(Activity gate) {
        // Enters the same PIN that setup stored.
        pressKeys(gate, R.id.keyboard_view, "1234");
        Activity next = follow(gate);
        // The gate is paused after its successor has been read, as it would be when the next
        // screen comes forward.
        pause(gate);
        return next;
    }

    /**
     * Returns one column's value from every row and closes the cursor, so each call needs a fresh
     * cursor. getColumnIndexOrThrow fails loudly if the column name is wrong.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return out;
    }

    /** A second kiosk logging in as the same admin; returns its token. */
    private String loginElsewhere() {
        // A one-element array serves as the out-parameter through which post hands back the reply
        // body.
        String[] token = new String[1];
        assertEquals(200, post("/api/MobicoOrgUsers/login", "{\"username\":\"" + server.adminUsername()
                + "\",\"password\":\"" + server.adminPassword() + "\",\"src\":\"kiosk\"}", null, token));
        // The id field of the login reply is the session token, as the other tests use it with
        // post.
        return JsonParser.parseString(token[0]).getAsJsonObject().get("id").getAsString();
    }
}
