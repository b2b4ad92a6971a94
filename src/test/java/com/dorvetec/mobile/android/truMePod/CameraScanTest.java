package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.ScanQrCodeActivity;
import com.dorvetec.mobile.android.truMePod.camera.barcode.BarcodeTrackerFactory;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4: the camera path, from a picture of a QR code to the access decision on screen. */
public class CameraScanTest extends KioskTestBase {

    private static final int GRANTED = 0xFF2E7D32, REFUSED = 0xFFC62828; // the stub's card colours

    @After
    public void clearCamera() {
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
    }

    /** Points the camera at a PNG of a QR code holding the text. */
    private static void showQr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = Files.createTempFile("qr", ".png").toFile();
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        System.setProperty(CameraSource.IMAGE_PROPERTY, f.getPath());
    }

    private static int shownColour(ImageView v) {
        if (v.getVisibility() != View.VISIBLE || !(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b == null ? 0 : b.getPixel(1, 1);
    }

    @Test
    public void scanQrKioskShowsGrantAndRefusal() throws Exception {
        // The admin sets the kiosk up and picks the door access point 101, as the program joins these screens.
        Activity kiosk = adminReady();
        click(kiosk, R.id.btn_access_point);
        RecyclerView list = follow(kiosk).findViewById(R.id.rv_access_points);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        View door = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_access_point_name)).getText().toString().equals("Main Door"))
                door = list.getChildAt(i).findViewById(R.id.cv_access_point);
        door.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> pref(MSP, "AGC_ID").equals("AGC-01")));

        // The pick opens the door kiosk; the host starts the scanner instead, by explicit intent
        // (nothing in the program opens it). The camera sees Ravi's QR code.
        showQr("au-ravi");
        ScanQrCodeActivity scan = launch(ScanQrCodeActivity.class);
        assertEquals("SN-ACCESS-01/101", text(scan, R.id.tv_access_point_no));
        ImageView shown = scan.findViewById(R.id.iv_show_image);
        assertTrue(waitFor(() -> shownColour(shown) == GRANTED));
        JsonObject entry = server.accessLog().get(0).getAsJsonObject();
        assertEquals("au-ravi QR 101 1", entry.get("userId").getAsString() + " " + entry.get("type").getAsString()
                + " " + entry.get("accPoi").getAsString() + " " + entry.get("status").getAsString());

        // A code naming no user: the refusal image.
        showQr("au-nobody");
        assertTrue(waitFor(() -> shownColour(shown) == REFUSED));
        assertEquals("0", server.accessLog().get(1).getAsJsonObject().get("status").getAsString());
        assertEquals(2, server.accessLog().size()); // one request per code, however many frames show it
    }

    @Test
    public void qrFrameComesOutOfBarcodePathAsOnScanned() throws Exception {
        List<String> scanned = new CopyOnWriteArrayList<>();
        BarcodeDetector detector = new BarcodeDetector.Builder(RuntimeEnvironment.getApplication())
                .setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(null, b -> scanned.add(b.displayValue))).build());
        CameraSource camera = new CameraSource.Builder(RuntimeEnvironment.getApplication(), detector).build();
        showQr("au-meena");
        camera.start(null);
        try {
            assertTrue(waitFor(() -> !scanned.isEmpty()));
        } finally {
            camera.release();
        }
        assertEquals("au-meena", scanned.get(0));
    }
}
