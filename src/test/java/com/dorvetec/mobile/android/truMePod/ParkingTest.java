package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.CreateParkingTicketActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.LoginParkingActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingCheckOutActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingCreateUserActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingFinalCheckout;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingVerifyOtp;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelectAccessPointType;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.google.android.gms.vision.CameraSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: parking check-in and check-out, from the admin's pick of a parking access point. */
public class ParkingTest extends KioskTestBase {

    @After
    public void clearCamera() {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
    }

    @Test
    public void pickedParkingPointOpensItsScreenAndTheNextStartGoesStraightThere() {
        // A login that lists no access points (accessLevel 0) leads through the access-point type
        // screen to the parking list, which the kiosk fetches itself.
        server.admin().addProperty("accessLevel", 0);
        Activity kiosk = adminReady();
        nonGlobalLocation();
        click(kiosk, R.id.btn_access_point);
        Activity type = follow(kiosk);
        assertTrue(type instanceof SelectAccessPointType);
        pressKey(type, android.R.id.content, "Parking");
        Activity picker = follow(type);
        assertTrue(picker instanceof LoginParkingActivity);
        Activity exit = choose(picker, "Parking Exit");
        assertTrue(exit instanceof ParkingCheckOutActivity);
        assertEquals("106", pref(MSP, ConstantValues.ACCESS_POINT_PARKING));
        assertEquals("AGC-06", pref(MSP, ConstantValues.AGC_ID_PARKING));
        assertEquals("Four Wheeler", pref(TMA, ConstantValues.PARKING_VEHICLE_TYPE));

        // The next start of the app: launcher, login screen, kiosk-mode picker, parking, exit.
        Activity a = launch(EnterLocationCodeActivity.class);
        for (int i = 0; i < 4 && !(a instanceof ParkingCheckOutActivity); i++) a = follow(a);
        assertTrue(a instanceof ParkingCheckOutActivity);
    }

    @Test
    public void checkInByQrWithANewVehicleStoresAndPrintsTheTicket() throws Exception {
        Activity entry = pick("Parking Entry");
        cameraSeesQr("au-ravi");
        Activity ticket = follow(entry);
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        assertTrue(ticket instanceof CreateParkingTicketActivity);
        assertEquals("Ravi Kumar", text(ticket, R.id.tv_user_name_fui));
        RecyclerView vehicles = ticket.findViewById(R.id.rv_user_vehicle);
        assertEquals(1, vehicles.getAdapter().getItemCount());

        click(ticket, R.id.tv_add_new_vehicle);
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_vehicle_number_add_vehicle)).setText("KA05MN4321");
        add.findViewById(R.id.btn_add_vehicle).performClick();
        assertTrue(waitFor(() -> vehicles.getAdapter().getItemCount() == 2));
        row(vehicles, 1).itemView.findViewById(R.id.rb_vehicle).performClick();
        pressKey(ticket, android.R.id.content, "Create and print");

        assertTrue(waitFor(() -> ticket.findViewById(R.id.ll_show_tick).getVisibility() == View.VISIBLE));
        assertEquals("Ticket Generated Successfully", text(ticket, R.id.tv_access_granted));
        assertEquals("KA05MN4321", text(ticket, R.id.tv_vehicle_number_crt));
        JsonObject t = openTicket("KA05MN4321");
        assertEquals("au-ravi", t.get("userId").getAsString());
        assertEquals("105", t.get("accessPt").getAsString());
        assertTrue(server.user("au-ravi").get("assets").toString().contains("KA05MN4321"));

        // Printing: the ticket page is loaded into a WebView. Under Robolectric its page-finished
        // callback fires only when the host fires it, so the test fires it; the page then goes to
        // the PrintManager (which keeps no job here) and the activity lets the WebView go.
        Field f = CreateParkingTicketActivity.class.getDeclaredField("mWebView");
        f.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(get(f, ticket) != null);
        WebView web = (WebView) get(f, ticket);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("KA05MN4321"));
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(null, get(f, ticket));
    }

    @Test
    public void checkInByMobileOfAnUnknownUserVerifiesTheOtpAndCreatesUserAndTicket() {
        Activity entry = pick("Parking Entry");
        type(entry, R.id.et_mobile_number_fem, "9123456789");
        Activity otp = follow(entry);
        assertTrue(otp instanceof ParkingVerifyOtp);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("919123456789"));
        Activity create = follow(otp);
        assertTrue(create instanceof ParkingCreateUserActivity);
        type(create, R.id.et_cu_first_name, "Anil Kumar Rao");
        type(create, R.id.et_vehicle_number_cu, "KA09ZZ0001");
        pressKey(create, android.R.id.content, "Create");

        assertTrue(waitFor(() -> create.findViewById(R.id.ll_show_tick).getVisibility() == View.VISIBLE));
        assertEquals("Ticket Generated Successfully", text(create, R.id.tv_access_granted));
        JsonObject user = server.userByMobile("919123456789");
        assertEquals("Anil Kumar", user.getAsJsonObject("data").get("firstName").getAsString());
        assertEquals("Rao", user.getAsJsonObject("data").get("lastName").getAsString());
        assertEquals("91", user.getAsJsonObject("data").getAsJsonArray("mobileNos").get(0).getAsJsonObject().get("countryCode").getAsString());
        assertEquals(user.get("id").getAsString(), openTicket("KA09ZZ0001").get("userId").getAsString());
    }

    @Test
    public void checkOutByQrOfAStayWithPaymentDueShowsTheCostAndTakesThePayment() throws Exception {
        parked("au-ravi", "KA01AB1234", 150);
        Activity exit = pick("Parking Exit");
        cameraSeesQr("au-ravi");
        Activity pay = follow(exit);
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        assertTrue(pay instanceof ParkingFinalCheckout);
        assertEquals("Ravi Kumar", text(pay, R.id.tv_user_name_pfc));
        View card = row(pay.findViewById(R.id.rv_user_vehicle_pfc), 0).itemView;
        assertEquals("Rs 60", text(card, R.id.tv_payment));
        card.findViewById(R.id.cv_show_vehicle_card).performClick();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("KA01AB1234", text(prompt.findViewById(android.R.id.content), R.id.tv_show_vehicle_no));
        assertEquals("60", text(prompt.findViewById(android.R.id.content), R.id.tv_payment));
        prompt.findViewById(R.id.btn_success_alert_done).performClick();

        assertTrue(waitFor(() -> dialogText().contains("Checked out")));
        assertTrue(dialogText().contains("KA01AB1234"));
        JsonObject t = ticket("KA01AB1234");
        assertEquals("closed", t.get("status").getAsString());
        assertEquals("60", t.get("paidAmount").getAsString());
        assertEquals("INR", t.get("currency").getAsString());
    }

    @Test
    public void checkOutByMobileOfAStayWithNothingDueChecksOutAtOnce() throws Exception {
        parked("au-ravi", "KA01AB1234", 5);
        Activity exit = pick("Parking Exit");
        type(exit, R.id.et_mobile_number_pcu, "9876543210");

        assertTrue(waitFor(() -> dialogText().contains("Checked out")));
        assertTrue(dialogText().contains("KA01AB1234"));
        assertEquals("closed", ticket("KA01AB1234").get("status").getAsString());
        assertEquals("0", ticket("KA01AB1234").get("paidAmount").getAsString());
    }

    @Test
    public void theReplysActionDecidesWhatTheCheckInKioskDoes() {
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
        pressKey(create, android.R.id.content, "Create");
        assertTrue(waitFor(() -> openTicket("KA09ZZ0001") != null));
        assertEquals("91", server.userByMobile("919123456789").getAsJsonObject("data").getAsJsonArray("mobileNos")
                .get(0).getAsJsonObject().get("countryCode").getAsString());

        // At a point that issues no tickets, one registered vehicle is let in at once...
        accessPoint("105").addProperty("parkingType", "1");
        type(entry, R.id.et_mobile_number_fem, "9876543210");
        assertTrue(waitFor(() -> dialogText().contains("Vehicle No: KA01AB1234")));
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
    public void eachOpenTicketShowsItsCostAndOnlyAStayWithNothingDueLeavesWithoutPayment() throws Exception {
        parked("au-ravi", "KA01AB1234", 16);
        parked("au-ravi", "KA05MN4321", 5);
        Activity exit = pick("Parking Exit");
        type(exit, R.id.et_mobile_number_pcu, "9876543210");
        Activity pay = follow(exit);
        RecyclerView rows = pay.findViewById(R.id.rv_user_vehicle_pfc);
        assertEquals("Rs 20", text(row(rows, 0).itemView, R.id.tv_payment));
        assertEquals("Rs 0", text(row(rows, 1).itemView, R.id.tv_payment));

        // The free stay runs past the free minutes while its prompt is open: the server wants payment.
        row(rows, 1).itemView.findViewById(R.id.cv_show_vehicle_card).performClick();
        openTicket("KA05MN4321").addProperty("checkInMillis", System.currentTimeMillis() - 20 * 60_000L);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_success_alert_done).performClick();
        assertTrue(waitFor(() -> dialogText().contains("Payment of 20 INR is due")));
        assertEquals("open", ticket("KA05MN4321").get("status").getAsString());

        row(rows, 0).itemView.findViewById(R.id.cv_show_vehicle_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_success_alert_done).performClick();
        assertTrue(waitFor(() -> dialogText().contains("Checked out")));
        assertTrue(dialogText().contains("KA01AB1234"));
        assertEquals("20", ticket("KA01AB1234").get("paidAmount").getAsString());
    }

    // ---- helpers of this area ----

    /** From the launcher: admin set-up, "Access point", the parking card with this name, then Yes. */
    private Activity pick(String name) {
        Activity kiosk = adminReady();
        nonGlobalLocation();
        click(kiosk, R.id.btn_access_point);
        Activity picker = follow(kiosk);
        assertTrue(picker instanceof LoginAccessPoint);
        return choose(picker, name);
    }

    /** Taps the access-point card with this name on a list screen and answers Yes. */
    private static Activity choose(Activity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.rv_access_points);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = row(list, i);
            if (h != null && name.equals(text(h.itemView, R.id.tv_access_point_name))) {
                h.itemView.findViewById(R.id.cv_access_point).performClick();
                assertTrue(waitFor(() -> dialogText().contains("Do you want to set this access point?")));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return follow(picker);
            }
        }
        throw new AssertionError("no access point " + name);
    }

    /** As the location-code step leaves it for this location (global false). */
    private static void nonGlobalLocation() {
        PreferenceUtility.setBooleanValue(RuntimeEnvironment.getApplication(), ConstantValues.LOCATION_TYPE, false, TMA);
    }

    private JsonObject openTicket(String vehicleNo) {
        for (JsonElement e : server.tickets()) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("vehicleNo").getAsString().equals(vehicleNo) && t.get("status").getAsString().equals("open")) return t;
        }
        return null;
    }

    /** The last ticket of this vehicle, open or closed. */
    private JsonObject ticket(String vehicleNo) {
        JsonObject last = null;
        for (JsonElement e : server.tickets())
            if (e.getAsJsonObject().get("vehicleNo").getAsString().equals(vehicleNo)) last = e.getAsJsonObject();
        return last;
    }

    private JsonObject accessPoint(String accessNo) {
        for (JsonElement e : server.accessPoints())
            if (e.getAsJsonObject().get("accessNo").getAsString().equals(accessNo)) return e.getAsJsonObject();
        throw new AssertionError("no access point " + accessNo);
    }

    /** The user's vehicle checked in at the entry (through the server's own check-in) minutesAgo minutes ago. */
    private void parked(String userId, String vehicleNo, int minutesAgo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.location().get("url").getAsString()
                + "/api/ParkingTransactions/checkIn").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "entry-kiosk");
        c.getOutputStream().write(("{\"accessPt\":\"105\",\"agcId\":\"AGC-05\",\"userId\":\"" + userId
                + "\",\"vehicleNo\":\"" + vehicleNo + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        openTicket(vehicleNo).addProperty("checkInMillis", System.currentTimeMillis() - minutesAgo * 60_000L);
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(i);
    }

    private static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    /** Points the camera stand-in at a QR code of this text, as a phone screen shows it. */
    private static void cameraSeesQr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File f = File.createTempFile("parking-qr", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraSource.IMAGE_PROPERTY, f.getPath());
    }
}
