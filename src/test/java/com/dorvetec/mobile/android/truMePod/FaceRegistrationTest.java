package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.view.View;

import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.AddFaceDataActivity;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.FaceShowUserInfo;
import com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition.VerifyOtpForFace;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FaceRegistrationTest extends KioskTestBase {

    /**
     * Every test starts with the default face in front of the camera; a test may point it
     * elsewhere before opening screens.
     */
    @Before
    public void camera() throws Exception {
        cameraSees(face());
    }

    @Test
    public void employeeFoundByMobileRegistersThreeFaces() throws Exception {
        // A face of someone with no stored face data, so the count starts at zero.
        cameraSees(face(ARJUN, true));
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_face_registration);
        Activity enter = follow(kiosk);
        assertTrue(enter instanceof FaceEnterMobile);
        pressKeys(enter, R.id.keyboard_view, "9900033344");
        // The location asks for an OTP (GenerateOTP): the code sent to the number opens the user.
        Activity otp = follow(enter);
        assertTrue(otp instanceof VerifyOtpForFace);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("9900033344"));
        Activity info = follow(otp);
        assertTrue(info instanceof FaceShowUserInfo);
        assertEquals("Arjun Mehta", text(info, R.id.tv_user_name_fui));
        // The number is masked apart from its first two and last two digits.
        assertEquals("91********44", text(info, R.id.tv_user_number_fui));
        tap(info, "Next");

        Activity faces = follow(info);
        assertTrue(faces instanceof AddFaceDataActivity);
        tap(faces, "Add face");
        assertTrue(waitFor(() -> dialogText().contains("Face registration completed successfully.")));
        // Waits 1.5 s of wall time while frames keep arriving, then checks the success dialog was
        // shown once, not once per frame.
        long until = System.currentTimeMillis() + 1500; // the camera keeps running until Ok
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(1, dialogsShown("Face registration completed successfully."));
        assertEquals(3, server.faces("au-arjun").size());
        tapDialog("Ok");
        assertTrue(follow(faces) instanceof FaceEnterMobile);
    }

    @Test
    public void byEmployeeCodeCaptureStopsAtTheFaceLimitAndRetrainDeletesTheFaces() {
        // With otpReq off, the employee-code lookup opens the user info directly.
        server.settings().addProperty("otpReq", false); // no OTP step
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_face_registration);
        Activity enter = follow(kiosk);
        click(enter, R.id.tv_register_with_empCode);
        type(enter, R.id.et_emp_code_fem, "EMP999");
        tap(enter, "Next");
        // An unknown code gives a dialog and keeps the screen, so the field can be retyped.
        assertTrue(waitFor(() -> dialogText().contains("No User Found")));
        tapDialog("Ok");
        type(enter, R.id.et_emp_code_fem, "EMP001");
        tap(enter, "Next");
        Activity info = follow(enter);
        assertEquals("Priya Sharma", text(info, R.id.tv_user_name_fui));
        tap(info, "Next");

        Activity faces = follow(info);
        // One stored face plus the new captures reach the limit of three; the screen then keeps
        // the capture panel up.
        assertEquals(1, server.faces("au-priya").size()); // one face registered before
        tap(faces, "Add face");
        assertTrue(waitFor(() -> dialogText().contains("You have captured maximum number of images.")));
        assertEquals(3, server.faces("au-priya").size());
        assertEquals(View.VISIBLE, faces.findViewById(R.id.ll_capture_image).getVisibility());
        long until = System.currentTimeMillis() + 3000; // the camera keeps running: nothing more
        waitFor(() -> System.currentTimeMillis() > until); // is sent until "Add face" again
        assertEquals(1, dialogsShown("You have captured maximum number of images."));
        tapDialog("Ok");

        // Retrain clears every stored face of the user on the server.
        tap(faces, "Retrain face");
        assertTrue(waitFor(() -> dialogText().contains("Face Data Deleted!")));
        assertEquals(0, server.faces("au-priya").size());
        tapDialog("Ok");
        // After the deletion the count starts again: three new images end the registration.
        tap(faces, "Add face");
        assertTrue(waitFor(() -> dialogText().contains("Face registration completed successfully.")));
        assertEquals(3, server.faces("au-priya").size());
        // Pauses the face screen so its camera stops feeding frames.
        pause(faces);
    }

    @Test
    public void byEmployeeCodeTheOtpGoesToTheEmployeesNumber() {
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_face_registration);
        Activity enter = follow(kiosk);
        click(enter, R.id.tv_register_with_empCode);
        type(enter, R.id.et_emp_code_fem, "EMP001");
        tap(enter, "Next");
        Activity otp = follow(enter);
        assertTrue(otp instanceof VerifyOtpForFace);
        pressKeys(otp, R.id.keyboard_view, server.lastOtp("9900011122"));
        assertEquals("Priya Sharma", text(follow(otp), R.id.tv_user_name_fui));
    }

    @Test
    public void withoutFaceRecognitionAtTheLocationTheKioskShowsTheUpgradeAlert() {
        // Turning useFrs off in the location settings blocks the feature on the picker.
        server.settings().addProperty("useFrs", false);
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_face_registration);
        assertTrue(dialogText().contains("This feature is not active. Please contact us to upgrade."));
        // No screen was started: the alert is the only result.
        assertNull(shadowOf(kiosk).getNextStartedActivity());
    }

    /** How many of the dialogs shown in this test carry this text. */
    private static int dialogsShown(String text) {
        int n = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            StringBuilder sb = new StringBuilder();
            collect(d.getWindow().getDecorView(), sb);
            if (sb.toString().contains(text)) n++;
        }
        return n;
    }
}
