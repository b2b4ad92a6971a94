package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;

import com.dorvetec.mobile.android.truMePod.Activity.ScanQrCodeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera path, from a picture of a QR code to the access decision on screen. */
public class CameraScanTest extends KioskTestBase {

    @Test
    public void scanQrKioskShowsGrantAndRefusal() throws Exception {
        // The admin sets the kiosk up and picks the door access point 101, as the program joins these screens.
        chosen("Main Door");
        assertTrue(waitFor(() -> pref(MSP, "AGC_ID").equals("AGC-01")));

        // The pick opens the door kiosk; the host starts the scanner instead, by explicit intent
        // (nothing in the program opens it). The camera sees Ravi's QR code.
        cameraSees(qrCode("au-ravi"));
        Activity scan = launch(ScanQrCodeActivity.class);
        assertEquals("SN-ACCESS-01/101", text(scan, R.id.tv_access_point_no));
        assertTrue(waitFor(() -> shownColour(scan, R.id.iv_show_image) == GRANTED));
        JsonObject entry = server.accessLog().get(0).getAsJsonObject();
        assertEquals("au-ravi QR 101 1", entry.get("userId").getAsString() + " " + entry.get("type").getAsString()
                + " " + entry.get("accPoi").getAsString() + " " + entry.get("status").getAsString());

        // A code naming no user: the refusal image.
        cameraSees(qrCode("au-nobody"));
        assertTrue(waitFor(() -> shownColour(scan, R.id.iv_show_image) == REFUSED));
        assertEquals("0", server.accessLog().get(1).getAsJsonObject().get("status").getAsString());
        assertEquals(2, server.accessLog().size()); // one request per code, however many frames show it
    }
}
