/*
 * Drives the employee-registration screens end to end under Robolectric against the stub server.
 * Each test starts from the kiosk-mode picker reached by adminReady and moves from screen to
 * screen with follow, which builds the activity the previous one started. Digits go in through the
 * on-screen keypads. After each flow the tests read back what the stub server stored, employees by
 * employee code and users by id, and compare fields. The first test restarts the server field from
 * KioskTestBase midway, so later lookups in it go to the new instance.
 */
package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.EmailGenerateOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EmailVerifyOTP;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeCaptureImage;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeMergeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeSelectDepartment;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeVerifyEmail;
import com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration.EmployeeVerifyOTP;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.AddFaceDataActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a kiosk-sized screen, so that every department row is laid out. */
@Config(qualifiers = "w800dp-h1280dp")
public class EmployeeRegistrationTest extends KioskTestBase {

    /**
     * Mobile path: the OTP the stub server sent to the typed number is read back with lastOtp and
     * keyed in, and a captured face then opens the details form.
     */
    @Test
    public void newEmployeeRegistersWithDepartmentsAndThreeFaces() throws Exception {
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_employee_registration);
        Activity enter = follow(kiosk);
        assertTrue(enter instanceof EmployeeEnterMobile);
        pressKeys(enter, R.id.keyboard_view, "9876500001");
        Activity otp = follow(enter);
        assertTrue(otp instanceof EmployeeVerifyOTP);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("9876500001"));

        Activity camera = follow(otp);
        assertTrue(camera instanceof EmployeeCaptureImage);
        // capture presses Capture until the camera screen starts another one, then pauses the
        // camera screen so its camera stops.
        Activity details = capture(camera);
        assertTrue(details instanceof EmployeeDetailsActivity);
        type(details, R.id.et_cu_first_name, "Kavya Nair");
        type(details, R.id.et_cu_email, "kavya.nair@acme.example");
        type(details, R.id.et_cu_designation, "Analyst");
        type(details, R.id.et_cu_employee_code, "EMP100");
        click(details, R.id.rb_profile_type_1);
        // A request that fails leaves the new address unverified: Next asks for its code again.
        server.stop();
        try {
            tap(details, "Next");
            assertTrue(waitFor(() -> dialogText().contains("Something went wrong. Please try again.")));
        } finally {
            server = StubServer.start();
        }
        // This second Next goes to the restarted server and still leads to email verification, so
        // the failed attempt did not mark the address as verified.
        tap(details, "Next");

        Activity email = follow(details);
        assertTrue(email instanceof EmployeeVerifyEmail);
        pressKeys(email, R.id.keyboard_view, server.lastOtp("kavya.nair@acme.example"));
        Activity depts = follow(email);
        assertTrue(depts instanceof EmployeeSelectDepartment);
        // The list is expected sorted by name; only laid-out rows are read, and the tall-screen
        // qualifier on the class lays out all of them.
        assertEquals(List.of("Engineering", "HR", "Reception", "Sales"), departments(depts));
        tick(depts, "Engineering");
        tick(depts, "Sales");
        tap(depts, "Done");
        // The tick overlay appears once the save has gone through, so the server lookups below run
        // only after it.
        assertTrue(waitFor(() -> depts.findViewById(R.id.rl_show_tick).getVisibility() == View.VISIBLE));

        JsonObject emp = employee("EMP100");
        // A single name field typed with a space is expected to be split at the space into first
        // and last name, and the mobile number stored with 91 in front.
        assertEquals("Kavya", emp.get("firstName").getAsString());
        assertEquals("Nair", emp.get("lastName").getAsString());
        assertEquals("919876500001", emp.get("mobileNo").getAsString());
        assertEquals("Employee", emp.get("employeeType").getAsString());
        // Compared as JSON text, so the order of the ticked departments' ids matters: Engineering
        // before Sales.
        assertEquals("[\"off-eng\",\"off-sales\"]", emp.get("subLocIds").toString());
        assertTrue(emp.get("mobVerification").getAsBoolean());
        JsonObject user = server.user(emp.get("userId").getAsString());
        assertEquals("kavya.nair@acme.example",
                user.getAsJsonObject("data").getAsJsonArray("emailIds").get(0).getAsJsonObject().get("emailId").getAsString());

        assertEquals(View.VISIBLE, depts.findViewById(R.id.btn_enable_frs).getVisibility());
        click(depts, R.id.btn_enable_frs);
        Activity faces = follow(depts);
        assertTrue(faces instanceof AddFaceDataActivity);
        // Opening the face screen is expected to switch on the employee's frs flag on the server;
        // waitFor polls because the update is not there at once.
        assertTrue(waitFor(() -> employee("EMP100").get("frs").getAsBoolean()));
        tap(faces, "Add face");
        assertTrue(waitFor(() -> dialogText().contains("Face registration completed successfully.")));
        // The stub camera keeps showing the same picture; three stored faces for the user end the
        // registration.
        assertEquals(3, server.faces(emp.get("userId").getAsString()).size());
        tapDialog("Ok");
        assertTrue(follow(faces) instanceof EmployeeEnterMobile);
    }

    @Test
    public void theCameraScreenStillTimesOutAfterAPause() {
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_employee_registration);
        Activity enter = follow(kiosk);
        pressKeys(enter, R.id.keyboard_view, "9876500001");
        Activity otp = follow(enter);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("9876500001"));
        ActivityController<? extends Activity> camera = next(otp);
        camera.pause().resume();
        // 71 s of looper time pass with no capture; by then the screen is expected to have given
        // up and started mobile entry again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        assertTrue(follow(camera.get()) instanceof EmployeeEnterMobile);
    }

    @Test
    public void registersByEmailAfterAnInvalidAddressAndAWrongCodeAreRefused() throws Exception {
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_employee_registration);
        Activity enter = follow(kiosk);
        tap(enter, "Register with email");
        Activity gen = follow(enter);
        assertTrue(gen instanceof EmailGenerateOTP);
        type(gen, R.id.et_enter_email, "kavya.nair@acme");
        tap(gen, "Next");
        // The screen refuses the first address itself: the dialog is already up without waiting.
        assertTrue(dialogText().contains("Please enter a valid email."));
        tapDialog("Ok");
        type(gen, R.id.et_enter_email, "kavya.nair@acme.example");
        tap(gen, "Next");

        Activity verify = follow(gen);
        assertTrue(verify instanceof EmailVerifyOTP);
        String code = server.lastOtp("kavya.nair@acme.example");
        // Types a code that surely differs from the one sent: 000000, or 111111 when that is the
        // real code.
        pressKeys(verify, R.id.keyboard_view, code.equals("000000") ? "111111" : "000000");
        assertTrue(waitFor(() -> dialogText().contains("Invalid OTP")));
        // A wrong code leaves the screen open for another try.
        assertFalse(verify.isFinishing());
        tapDialog("Ok");
        pressKeys(verify, R.id.keyboard_view, code);

        Activity camera = follow(verify);
        assertTrue(camera instanceof EmployeeCaptureImage);
        Activity details = capture(camera);
        type(details, R.id.et_cu_first_name, "Kavya Nair");
        // On this path the details form asks for the number, which is then verified by OTP in
        // place of the email.
        type(details, R.id.et_number, "9876500002");
        type(details, R.id.et_cu_employee_code, "EMP101");
        tap(details, "Next");
        Activity otp = follow(details);
        assertTrue(otp instanceof EmployeeVerifyOTP);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("9876500002"));
        Activity depts = follow(otp);
        assertTrue(depts instanceof EmployeeSelectDepartment);
        tick(depts, "HR");
        tap(depts, "Done");
        assertTrue(waitFor(() -> employee("EMP101") != null));
        JsonObject emp = employee("EMP101");
        assertEquals("kavya.nair@acme.example", emp.get("emailId").getAsString());
        assertEquals("919876500002", emp.get("mobileNo").getAsString());
        // The email path marks the email, not the mobile, as verified.
        assertTrue(emp.get("emailVerification").getAsBoolean());
        assertEquals("[\"off-hr\"]", emp.get("subLocIds").toString());
    }

    @Test
    public void twoMatchingAccountsAreMergedIntoTheChosenOneAndADepartmentIsRequired() throws Exception {
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_employee_registration);
        Activity enter = follow(kiosk);
        pressKeys(enter, R.id.keyboard_view, "9876543210"); // Ravi's number: an app user already
        Activity otp = follow(enter);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("9876543210"));
        Activity details = follow(otp);
        assertTrue(details instanceof EmployeeDetailsActivity);
        // An existing user's name is prefilled on the details form.
        assertEquals("Ravi Kumar", text(details, R.id.et_cu_first_name));
        type(details, R.id.et_cu_email, "meena.iyer@example.com"); // Meena's address: another account
        type(details, R.id.et_cu_employee_code, "EMP200");
        tap(details, "Next");
        Activity email = follow(details);
        pressKeys(email, R.id.keyboard_view, server.lastOtp("meena.iyer@example.com"));

        Activity merge = follow(email);
        assertTrue(merge instanceof EmployeeMergeActivity);
        assertEquals("Ravi Kumar", text(merge, R.id.tv_employee_name));
        assertEquals("Meena Iyer", text(merge, R.id.tv_employee_name1));
        tap(merge, "Next");
        // Next with no account chosen is refused by the screen; the dialog is there without
        // waiting.
        assertTrue(dialogText().contains("Please select one user to continue."));
        tapDialog("Ok");
        // Choosing rb_employee1 keeps the account found by mobile: the checks below expect the
        // other account Inactive and its address added to the kept account's emailIds.
        click(merge, R.id.rb_employee1);
        tap(merge, "Next");
        Activity depts = follow(merge);
        assertTrue(depts instanceof EmployeeSelectDepartment);
        // data reads inactive users too, which is how the deactivated account is still found.
        assertEquals("Inactive", data("au-meena").get("status").getAsString());
        assertTrue(data("au-ravi").getAsJsonArray("emailIds").toString().contains("meena.iyer@example.com"));

        tap(depts, "Done");
        assertTrue(dialogText().contains("Please select department to continue."));
        tapDialog("Ok");
        // The skip label gives the employee every department: four ids are expected, as many as
        // the list showed in the first test.
        click(depts, R.id.tv_sl_skip);
        tap(depts, "Done");
        assertTrue(waitFor(() -> employee("EMP200") != null));
        // The employee record points at the kept user, not at a new one.
        assertEquals("au-ravi", employee("EMP200").get("userId").getAsString());
        assertEquals(4, employee("EMP200").getAsJsonArray("subLocIds").size());
    }

    /** The department names the list shows. */
    private static List<String> departments(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_soa);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.ofc_name)).getText().toString());
        return out;
    }

    /**
     * row waits for the list to fill, lays it out and finds the first row whose text contains the
     * name; the click goes to that row's checkbox.
     */
    private static void tick(Activity a, String department) {
        row(a.findViewById(R.id.rv_soa), department).findViewById(R.id.cb_select_department).performClick();
    }

    /** A user's data as the server holds it, active or not. */
    private JsonObject data(String userId) {
        // Scans every user the server holds, matching on the top-level id, and returns its data
        // object; null when no user has that id.
        for (JsonElement e : server.users())
            if (e.getAsJsonObject().get("id").getAsString().equals(userId)) return e.getAsJsonObject().getAsJsonObject("data");
        return null;
    }

    /** The employee the server stored under this code, or null. */
    private JsonObject employee(String empCode) {
        // Records without an empCode are skipped instead of failing on get; null when none
        // matches, which the waitFor checks above rely on to poll until the save lands.
        for (JsonElement e : server.employees()) {
            JsonObject d = e.getAsJsonObject().getAsJsonObject("data");
            if (d.has("empCode") && d.get("empCode").getAsString().equals(empCode)) return d;
        }
        return null;
    }
}
