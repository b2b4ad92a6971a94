/*
 * Tests parking check-in and check-out against the test server. Each test picks an entry or exit
 * access point through pick(). It then feeds the kiosk a QR code, a mobile number or taps, and
 * checks both the screens and the server's tickets, users and assets. The helpers at the end read
 * server.tickets() and server.accessPoints() in list order. parked() seeds an open ticket through
 * the server's own check-in endpoint and then backdates its checkInMillis. The length of the stay,
 * not the wall clock, therefore decides the cost a test expects.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Parking.CreateParkingTicketActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.LoginParkingActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingCheckOutActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingCreateUserActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingFinalCheckout;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingVerifyOtp;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelectAccessPointType;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parking check-in and check-out, from the admin's pick of a parking access point. */
public class ParkingTest extends KioskTestBase {

    @Test
    public void pickedParkingPointOpensItsScreenAndTheNextStartGoesStraightThere() {
        // A login that lists no access points (accessLevel 0) leads through the access-point type
        // screen to the parking list, which the kiosk fetches itself.
        server.admin().addProperty("accessLevel", 0);
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_access_point);
        Activity type = follow(kiosk);
        assertTrue(type instanceof SelectAccessPointType);
        tap(type, "Parking");
        Activity picker = follow(type);
        assertTrue(picker instanceof LoginParkingActivity);
        chooseAccessPoint(picker.findViewById(R.id.rv_access_points), "Parking Exit", "Yes");
        Activity exit = follow(picker);
        assertTrue(exit instanceof ParkingCheckOutActivity);
        // The stored access point number, AGC id and vehicle type are those of the "Parking Exit"
        // point chosen in the list. They are expected as "106", "AGC-06" and "Four Wheeler".
        assertEquals("106", pref(MSP, ConstantValues.ACCESS_POINT_PARKING));
        assertEquals("AGC-06", pref(MSP, ConstantValues.AGC_ID_PARKING));
        assertEquals("Four Wheeler", pref(TMA, ConstantValues.PARKING_VEHICLE_TYPE));

        // The next start of the app: launcher, login screen, kiosk-mode picker, parking, exit.
        Activity a = launch(EnterLocationCodeActivity.class);
        // At most four hops (launcher to login to kiosk-mode picker to parking to exit). The loop
        // stops early once the exit screen is reached, so a shorter chain also passes.
        for (int i = 0; i < 4 && !(a instanceof ParkingCheckOutActivity); i++) a = follow(a);
        assertTrue(a instanceof ParkingCheckOutActivity);
    }

    @Test
    public void checkInByQrWithANewVehicleStoresAndPrintsTheTicket() throws Exception {
        Activity entry = pick("Parking Entry");
        // The camera is shown a QR code built from the user id "au-ravi". A known user with one
        // registered vehicle lands on the ticket screen with one vehicle row.
        cameraSees(qrCode("au-ravi"));
        Activity ticket = follow(entry);
        assertTrue(ticket instanceof CreateParkingTicketActivity);
        assertEquals("Ravi Kumar", text(ticket, R.id.tv_user_name_fui));
        RecyclerView vehicles = ticket.findViewById(R.id.rv_user_vehicle);
        assertEquals(1, vehicles.getAdapter().getItemCount());

        click(ticket, R.id.tv_add_new_vehicle);
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_vehicle_number_add_vehicle)).setText("KA05MN4321");
        add.findViewById(R.id.btn_add_vehicle).performClick();
        // Adding a vehicle through the dialog is asynchronous. The list is polled until it holds
        // two rows, and the new vehicle is expected as row 1.
        assertTrue(waitFor(() -> vehicles.getAdapter().getItemCount() == 2));
        row(vehicles, 1).findViewById(R.id.rb_vehicle).performClick();
        tap(ticket, "Create and print");

        assertTrue(waitFor(() -> ticket.findViewById(R.id.ll_show_tick).getVisibility() == View.VISIBLE));
        assertEquals("Ticket Generated Successfully", text(ticket, R.id.tv_access_granted));
        assertEquals("KA05MN4321", text(ticket, R.id.tv_vehicle_number_crt));
        // The server must now hold an open ticket for the new vehicle at entry point "105" for
        // au-ravi. The vehicle must also have been added to the user's assets.
        JsonObject t = openTicket("KA05MN4321");
        assertEquals("au-ravi", t.get("userId").getAsString());
        assertEquals("105", t.get("accessPt").getAsString());
        assertTrue(server.user("au-ravi").get("assets").toString().contains("KA05MN4321"));

        // Printing: the ticket page is loaded into a WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        printPage(ticket, "KA05MN4321");
    }

    @Test
    public void anExpiredSessionOnTheTicketScreenLeadsToTheLogin() throws Exception {
        Activity entry = pick("Parking Entry");
        cameraSees(qrCode("au-ravi"));
        Activity ticket = follow(entry);
        row(ticket.findViewById(R.id.rv_user_vehicle), 0).findViewById(R.id.rb_vehicle).performClick();
        // Sessions are expired after the ticket screen is open but before the create request. The
        // failure therefore comes from that request, and the Ok button must lead back to
        // LoginSelfRegistration.
        server.expireSessions();
        tap(ticket, "Create and print");
        assertTrue(waitFor(() -> dialogText().contains("Session Expired")));
        tapDialog("Ok");
        assertTrue(follow(ticket) instanceof LoginSelfRegistration);
    }

    @Test
    public void checkInByMobileOfAnUnknownUserVerifiesTheOtpAndCreatesUserAndTicket() {
        Activity entry = pick("Parking Entry");
        type(entry, R.id.et_mobile_number_fem, "9123456789");
        Activity otp = follow(entry);
        assertTrue(otp instanceof ParkingVerifyOtp);
        // The OTP typed is the one the server last issued for the number with the 91 country
        // prefix, "919123456789".
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("919123456789"));
        Activity create = follow(otp);
        assertTrue(create instanceof ParkingCreateUserActivity);
        // "Anil Kumar Rao" is split at the last space: the server user gets firstName "Anil Kumar"
        // and lastName "Rao", as asserted below.
        type(create, R.id.et_cu_first_name, "Anil Kumar Rao");
        type(create, R.id.et_vehicle_number_cu, "KA09ZZ0001");
        tap(create, "Create");

        assertTrue(waitFor(() -> create.findViewById(R.id.ll_show_tick).getVisibility() == View.VISIBLE));
        assertEquals("Ticket Generated Successfully", text(create, R.id.tv_access_granted));
        JsonObject user = server.userByMobile("919123456789");
        assertEquals("Anil Kumar", user.getAsJsonObject("data").get("firstName").getAsString());
        assertEquals("Rao", user.getAsJsonObject("data").get("lastName").getAsString());
        assertEquals("91", user.getAsJsonObject("data").getAsJsonArray("mobileNos").get(0).getAsJsonObject().get("countryCode").getAsString());
        // The new user's id and the open ticket's userId must match, proving the ticket was issued
        // to the user just created.
        assertEquals(user.get("id").getAsString(), openTicket("KA09ZZ0001").get("userId").getAsString());
    }

    @Test
    public void checkOutByQrOfAStayWithPaymentDueShowsTheCostAndTakesThePayment() throws Exception {
        // A stay of 150 minutes is expected to cost Rs 60. The card shows "Rs 60", and the
        // confirmation prompt shows the bare amount "60".
        parked("au-ravi", "KA01AB1234", 150);
        Activity exit = pick("Parking Exit");
        cameraSees(qrCode("au-ravi"));
        Activity pay = follow(exit);
        assertTrue(pay instanceof ParkingFinalCheckout);
        assertEquals("Ravi Kumar", text(pay, R.id.tv_user_name_pfc));
        View card = row(pay.findViewById(R.id.rv_user_vehicle_pfc), 0);
        assertEquals("Rs 60", text(card, R.id.tv_payment));
        card.findViewById(R.id.cv_show_vehicle_card).performClick();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("KA01AB1234", text(prompt.findViewById(android.R.id.content), R.id.tv_show_vehicle_no));
        assertEquals("60", text(prompt.findViewById(android.R.id.content), R.id.tv_payment));
        // Confirming the prompt takes the payment. The ticket must then be closed with paidAmount
        // "60" and currency "INR".
        prompt.findViewById(R.id.btn_success_alert_done).performClick();

        assertEquals("KA01AB1234", checkedOut());
        JsonObject t = ticket("KA01AB1234");
        assertEquals("closed", t.get("status").getAsString());
        assertEquals("60", t.get("paidAmount").getAsString());
        assertEquals("INR", t.get("currency").getAsString());
    }

    @Test
    public void checkOutByMobileOfAStayWithNothingDueChecksOutAtOnce() {
        // A 5-minute stay is expected to cost nothing, so typing the mobile number alone checks
        // out. No payment screen is followed and paidAmount is "0".
        parked("au-ravi", "KA01AB1234", 5);
        Activity exit = pick("Parking Exit");
        type(exit, R.id.et_mobile_number_pcu, "9876543210");

        assertEquals("KA01AB1234", checkedOut());
        assertEquals("closed", ticket("KA01AB1234").get("status").getAsString());
        assertEquals("0", ticket("KA01AB1234").get("paidAmount").getAsString());
    }

    @Test
    public void checkOutByQrOfAStayWithNothingDueShowsItsVehicle() throws Exception {
        parked("au-ravi", "KA01AB1234", 5);
        pick("Parking Exit");
        cameraSees(qrCode("au-ravi"));
        assertEquals("KA01AB1234", checkedOut());
        assertEquals("closed", ticket("KA01AB1234").get("status").getAsString());
    }

    @Test
    public void theReplysActionDecidesWhatTheCheckInKioskDoes() {
        // With otpReq false, an unknown number goes straight to the new-user form instead of an
        // OTP screen.
        server.settings().addProperty("otpReq", false);
        Activity entry = pick("Parking Entry");
        // No parking in this visitor's access.
        type(entry, R.id.et_mobile_number_fem, "9812345678");
        assertTrue(waitFor(() -> dialogText().contains("You are not allowed to park here")));
        // No vehicle registered: the ticket screen asks for the vehicle number.
        type(entry, R.id.et_mobile_number_fem, "9900033344");
        Activity ticket = follow(entry);
        assertTrue(ticket instanceof CreateParkingTicketActivity);
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.til_vehicle_number).getVisibility());
        assertEquals(View.GONE, ticket.findViewById(R.id.rv_user_vehicle).getVisibility());
        // Unknown, on a kiosk that registers without OTP: the new-user form, with the country code.
        type(entry, R.id.et_mobile_number_fem, "9123456789");
        Activity create = follow(entry);
        assertTrue(create instanceof ParkingCreateUserActivity);
        type(create, R.id.et_cu_first_name, "Anil Rao");
        type(create, R.id.et_vehicle_number_cu, "KA09ZZ0001");
        tap(create, "Create");
        // Creation is asynchronous, so the test waits until an open ticket exists for the new
        // vehicle rather than waiting for a screen.
        assertTrue(waitFor(() -> openTicket("KA09ZZ0001") != null));
        assertEquals("91", server.userByMobile("919123456789").getAsJsonObject("data").getAsJsonArray("mobileNos")
                .get(0).getAsJsonObject().get("countryCode").getAsString());

        // At a point that issues no tickets, one registered vehicle is let in at once...
        accessPoint("105").addProperty("parkingType", "1");
        type(entry, R.id.et_mobile_number_fem, "9876543210");
        assertTrue(waitFor(() -> dialogText().contains("Vehicle No: KA01AB1234")));
        // Even at a point that issues no tickets, the server records an open ticket for the
        // vehicle. That open ticket is what makes the second attempt fail with "already parked
        // in".
        assertEquals("au-ravi", openTicket("KA01AB1234").get("userId").getAsString());
        // ...once,
        type(entry, R.id.et_mobile_number_fem, "9876543210");
        assertTrue(waitFor(() -> dialogText().contains("Your vehicle is already parked in.")));
        // and not for another user of the same car while it is in.
        server.user("au-priya").getAsJsonArray("assets").add(server.user("au-ravi").getAsJsonArray("assets").get(0).deepCopy());
        type(entry, R.id.et_mobile_number_fem, "9900011122");
        assertTrue(waitFor(() -> dialogText().contains("Something went wrong will creating ticket.")));
        // At a ticket point an open ticket is reported as the ticket.
        accessPoint("105").addProperty("parkingType", "0");
        type(entry, R.id.et_mobile_number_fem, "9876543210");
        assertTrue(waitFor(() -> dialogText().contains("Your one ticket is already exist.")));
    }

    @Test
    public void eachOpenTicketShowsItsCostAndOnlyAStayWithNothingDueLeavesWithoutPayment() {
        // The two stays of 16 and 5 minutes are expected to show "Rs 20" and "Rs 0", in the order
        // the tickets were created.
        parked("au-ravi", "KA01AB1234", 16);
        parked("au-ravi", "KA05MN4321", 5);
        Activity exit = pick("Parking Exit");
        type(exit, R.id.et_mobile_number_pcu, "9876543210");
        Activity pay = follow(exit);
        RecyclerView rows = pay.findViewById(R.id.rv_user_vehicle_pfc);
        assertEquals("Rs 20", text(row(rows, 0), R.id.tv_payment));
        assertEquals("Rs 0", text(row(rows, 1), R.id.tv_payment));

        // The free stay runs past the free minutes while its prompt is open: the server wants payment.
        row(rows, 1).findViewById(R.id.cv_show_vehicle_card).performClick();
        // Pushing the free ticket's check-in back to 20 minutes while its prompt is open makes the
        // server ask for 20 INR. The kiosk showed Rs 0, so the check-out is refused and the ticket
        // stays "open".
        openTicket("KA05MN4321").addProperty("checkInMillis", System.currentTimeMillis() - 20 * 60_000L);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_success_alert_done).performClick();
        assertTrue(waitFor(() -> dialogText().contains("Payment of 20 INR is due")));
        assertEquals("open", ticket("KA05MN4321").get("status").getAsString());

        row(rows, 0).findViewById(R.id.cv_show_vehicle_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_success_alert_done).performClick();
        // The paid stay still checks out normally after the refused one, with paidAmount "20".
        assertEquals("KA01AB1234", checkedOut());
        assertEquals("20", ticket("KA01AB1234").get("paidAmount").getAsString());
    }

    /** The vehicle number on the check-out dialog, once it shows. */
    private static String checkedOut() {
        // Waits both for a dialog and for that dialog to have the vehicle-number view. An earlier
        // dialog without it, such as a prompt, must not be read.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_vehicle_no) != null));
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tv_vehicle_no);
    }

    /**
     * Returns the first open ticket for the vehicle in server order, or null when none is open.
     * Closed tickets are skipped.
     */
    private JsonObject openTicket(String vehicleNo) {
        for (JsonElement e : server.tickets()) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("vehicleNo").getAsString().equals(vehicleNo) && t.get("status").getAsString().equals("open")) return t;
        }
        return null;
    }

    /** The last ticket of this vehicle, open or closed. */
    private JsonObject ticket(String vehicleNo) {
        // Keeps overwriting the match, so the latest ticket in list order wins. The result is null
        // if the vehicle never had one.
        JsonObject last = null;
        for (JsonElement e : server.tickets())
            if (e.getAsJsonObject().get("vehicleNo").getAsString().equals(vehicleNo)) last = e.getAsJsonObject();
        return last;
    }

    private JsonObject accessPoint(String accessNo) {
        for (JsonElement e : server.accessPoints())
            if (e.getAsJsonObject().get("accessNo").getAsString().equals(accessNo)) return e.getAsJsonObject();
        // Fails the test immediately instead of returning null, so a wrong access number shows up
        // at the lookup.
        throw new AssertionError("no access point " + accessNo);
    }

    /** The user's vehicle checked in at the entry (through the server's own check-in) minutesAgo minutes ago. */
    private void parked(String userId, String vehicleNo, int minutesAgo) {
        // Checks in at entry point 105 with AGC-05 and expects HTTP 200. The body is built by
        // string concatenation, so the ids must not contain quotes.
        assertEquals(200, post("/api/ParkingTransactions/checkIn", "{\"accessPt\":\"105\",\"agcId\":\"AGC-05\",\"userId\":\"" + userId
                + "\",\"vehicleNo\":\"" + vehicleNo + "\"}", "entry-kiosk"));
        // Relies on the check-in having created an open ticket. minutesAgo is multiplied by a
        // long, so 150 minutes backdates by 9,000,000 ms without int overflow.
        openTicket(vehicleNo).addProperty("checkInMillis", System.currentTimeMillis() - minutesAgo * 60_000L);
    }
}
